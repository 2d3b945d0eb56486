/*
 * Carries a leaderboard slice, an optional own standing and two timestamps.
 */
package com.cymetor.scratchnwinlotto.types

data class LeaderboardResponse(
    val range: List<Leaderboard.Score>,
    val standing: Leaderboard.Score?,
    val currentTime: Long,
    val midnightTime: Long
)
