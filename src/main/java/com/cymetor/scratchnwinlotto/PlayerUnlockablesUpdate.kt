/*
 * Writes one category's unlockables list, null entries included, to the player's unlockables
 * progress document.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player

internal suspend fun updatePlayerUnlockables(player: Player, category: String, playerUnlockables: List<Int?>): Boolean {
    return API.updatePlayerProgress(player, Player.Progress.DocId.UNLOCKABLES.value, category, playerUnlockables)
}
