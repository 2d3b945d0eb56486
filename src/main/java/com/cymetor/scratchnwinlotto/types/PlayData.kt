/*
 * Mutable play state: rounds start as an empty list, ftue as false.
 */
package com.cymetor.scratchnwinlotto.types

data class PlayData(
    val rounds: MutableList<Round> = mutableListOf(),
    var ftue: Boolean = false,
)
