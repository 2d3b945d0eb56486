/*
 * Holds an ad mission result: a fixed success flag plus a mutable name, amount and mission.
 */
package com.cymetor.scratchnwinlotto.types

data class AdMissionResponse(val success: Boolean, var name: String, var amount: Int, var mission: Player.Mission)
