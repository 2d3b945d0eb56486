// Stands in for Ktor's Gson content converter: JSON bodies read and written by Gson.
package io.ktor.serialization.gson

import com.google.gson.Gson
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.withCharset
import io.ktor.serialization.Configuration
import io.ktor.serialization.ContentConverter
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import java.nio.charset.Charset

/** Registers Gson for `application/json`. */
fun Configuration.gson() {
    // This stub always registers a plain Gson(), while Ktor's gson() also takes a content type and
    // a GsonBuilder block.
    register(ContentType.Application.Json, GsonConverter(Gson()))
}

class GsonConverter(private val gson: Gson) : ContentConverter {
    override suspend fun serializeNullable(
        contentType: ContentType,
        charset: Charset,
        typeInfo: TypeInfo,
        value: Any?
    ): OutgoingContent = TextContent(gson.toJson(value), contentType.withCharset(charset))

    override suspend fun deserialize(charset: Charset, typeInfo: TypeInfo, content: ByteReadChannel): Any? =
        gson.fromJson(content.readRemaining().readText(charset), typeInfo.reifiedType)
}
