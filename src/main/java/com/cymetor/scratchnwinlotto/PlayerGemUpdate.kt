/*
 * Takes gems from a player by sending field updates through API.updatePlayer and returns its
 * success flag.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue

internal suspend fun updatePlayerGems(player: Player, gemValue: Int): Boolean {
    // "g" is raised by minus gemValue, so 5 takes five gems; a negative value adds gems instead.
    val updates = mapOf(
        "g" to FieldValue.increment(-gemValue.toLong()),
        "ut" to Timestamp.now()
    )
    return API.updatePlayer(player, updates)
}
