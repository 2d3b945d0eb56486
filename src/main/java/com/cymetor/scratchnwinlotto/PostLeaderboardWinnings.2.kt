package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Leaderboard
import com.cymetor.scratchnwinlotto.types.Player

/**
 * Winnings are widened to Long and filed under the date key derived from now.
 */
internal suspend fun postLeaderboardWinnings(player: Player, totalWinnings: Int, now: Long) {
    API.postLeaderboardWinnings(
        player,
        totalWinnings.toLong(),
        Leaderboard.dateKeyForUnixtime(now)
    )
}
