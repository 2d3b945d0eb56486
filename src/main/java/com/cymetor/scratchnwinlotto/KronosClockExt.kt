/*
 * Returns the NTP epoch time of 23:59:59.000 on the current day in a fixed UTC-7 zone, or null
 * while the clock has no NTP time.
 */
package com.cymetor.scratchnwinlotto

import com.lyft.kronos.KronosClock
import java.util.Calendar
import java.util.SimpleTimeZone

fun KronosClock.getMidnightNtpTimeMs() : Long? {
    val currentTimeMs : Long = this.getCurrentNtpTimeMs() ?: return null
    val calendar : Calendar = Calendar.getInstance(SimpleTimeZone((-7 * 60 * 60 * 1000), "PST"))
    calendar.setTimeInMillis(currentTimeMs)
    calendar[Calendar.HOUR_OF_DAY] = 23
    calendar[Calendar.MINUTE] = 59
    calendar[Calendar.SECOND] = 59
    calendar[Calendar.MILLISECOND] = 0
    return calendar.getTimeInMillis()
}
