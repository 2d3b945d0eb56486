// Stands in for firebase-common's Timestamp: a point in time, to the millisecond.
package com.google.firebase

import java.util.Date

class Timestamp(date: Date) : Comparable<Timestamp> {
    private val time = date.time

    fun toDate() = Date(time)

    override fun compareTo(other: Timestamp) = time.compareTo(other.time)
    override fun equals(other: Any?) = other is Timestamp && other.time == time
    override fun hashCode() = time.hashCode()
    override fun toString() = "Timestamp(${toDate()})"

    companion object {
        @JvmStatic
        fun now() = Timestamp(Date())
    }
}
