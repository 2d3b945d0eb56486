/*
 * Immutable result of an unlock, holding its category, index, value and gem value.
 */
package com.cymetor.scratchnwinlotto.types

data class UnlockResponse(
    val category: String,
    val index: Int,
    val value: Int,
    val gemValue: Int
)
