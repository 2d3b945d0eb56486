/*
 * Groups a range of big-hit scores, an optional standing, and two times.
 */
package com.cymetor.scratchnwinlotto.types

data class BigHitsResponse(
    val range: List<BigHit.Score>,
    val standing: BigHit.Score?,
    val currentTime: Long,
    val midnightTime: Long
)
