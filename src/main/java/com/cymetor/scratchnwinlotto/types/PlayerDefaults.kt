/*
 * Holds nullable coin, gem and free-room-ticket counts, with tickets keyed by string.
 */
package com.cymetor.scratchnwinlotto.types

data class PlayerDefaults(

    val coins: Int?,
    val gems: Int?,
    val freeRoomTickets: Map<String, Int>?
) {
    companion object {
        const val KEY: String = "player_defaults"
    }
}
