// Stands in for the object mapping that Firestore and the Realtime Database share (their CustomClassMapper), and their ordering of stored values.
package com.google.firebase

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import com.google.firebase.database.Exclude as DbExclude
import com.google.firebase.database.PropertyName as DbPropertyName
import com.google.firebase.firestore.Exclude as FsExclude
import com.google.firebase.firestore.PropertyName as FsPropertyName

/**
 * Only get, is and set methods are mapped here, unlike the Firestore SDK, which also maps public
 * fields.
 */
internal object CustomClassMapper {
    // Stored form: whole numbers as Long, Date as Timestamp, enums as names, objects as maps of their properties.
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference, is FieldValue -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to encode(v) }
        is Collection<*> -> value.map(::encode)
        else -> value.javaClass.methods.mapNotNull { m ->
            val bean = property(m, "get", 0) ?: property(m, "is", 0) ?: return@mapNotNull null
            if (isDocumentId(value.javaClass, bean)) return@mapNotNull null
            storedName(m, bean)?.let { it to encode(m.invoke(value)) }
        }.toMap()
    }

    // Builds the type through its no-argument constructor and setters; @DocumentId fields get the id.
    fun <T> toObject(data: Map<*, *>, type: Class<T>, id: String?): T {
        val o = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (m in type.methods) {
            val key = storedName(m, property(m, "set", 1) ?: continue) ?: continue
            if (!data.containsKey(key)) continue
            val v = decode(data[key], m.genericParameterTypes[0])
            if (v != null || !m.parameterTypes[0].isPrimitive) m.invoke(o, v)
        }
        type.declaredFields.filter { it.isAnnotationPresent(DocumentId::class.java) }
            .forEach { it.isAccessible = true; it.set(o, id) }
        return o
    }

    fun decode(value: Any?, type: Type): Any? {
        if (value == null) return null
        if (type is WildcardType) return decode(value, type.upperBounds[0])
        if (type is ParameterizedType) {
            val args = type.actualTypeArguments
            return if (Map::class.java.isAssignableFrom(type.rawType as Class<*>))
                (value as Map<*, *>).entries.associateTo(LinkedHashMap()) { (k, v) -> k to decode(v, args[1]) }
            else (value as Collection<*>).mapTo(ArrayList()) { decode(it, args[0]) }
        }
        val cls = type as Class<*>
        return when {
            cls == Int::class.java || cls == Int::class.javaObjectType -> (value as Number).toInt()
            cls == Long::class.java || cls == Long::class.javaObjectType -> (value as Number).toLong()
            cls == Double::class.java || cls == Double::class.javaObjectType -> (value as Number).toDouble()
            cls == Float::class.java || cls == Float::class.javaObjectType -> (value as Number).toFloat()
            cls == Date::class.java && value is Timestamp -> value.toDate()
            cls.isEnum -> cls.enumConstants.first { (it as Enum<*>).name == value }
            value is Map<*, *> && !cls.isAssignableFrom(value.javaClass) -> toObject(value, cls, null)
            else -> value
        }
    }

    // Stored values order as null < boolean < number < timestamp < string < others; numbers by value.
    fun compare(a: Any?, b: Any?): Int = when {
        // NaN sorts above every other number here through Double.compareTo, while Firestore sorts
        // NaN below all numbers.
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        // Strings compare by UTF-16 units here, while Firestore orders them by UTF-8 bytes; the
        // two differ for characters outside the Basic Multilingual Plane.
        a is Comparable<*> && b != null && a.javaClass == b.javaClass -> @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
        else -> rank(a).compareTo(rank(b))
    }

    /**
     * Maps, lists and references all share rank 5 and tie with each other, unlike Firestore, which
     * orders these kinds among themselves.
     */
    private fun rank(v: Any?) = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        else -> 5
    }

    private fun property(m: Method, prefix: String, params: Int): String? =
        if (m.name.length > prefix.length && m.name.startsWith(prefix) && m.parameterCount == params &&
            !Modifier.isStatic(m.modifiers) && m.declaringClass != Any::class.java
        ) m.name.substring(prefix.length).replaceFirstChar { it.lowercaseChar() } else null

    private fun storedName(m: Method, bean: String): String? =
        if (m.isAnnotationPresent(FsExclude::class.java) || m.isAnnotationPresent(DbExclude::class.java)) null
        else m.getAnnotation(FsPropertyName::class.java)?.value ?: m.getAnnotation(DbPropertyName::class.java)?.value ?: bean

    private fun isDocumentId(type: Class<*>, bean: String) =
        type.declaredFields.any { it.name == bean && it.isAnnotationPresent(DocumentId::class.java) }
}
