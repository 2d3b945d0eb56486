/*
 * Holds a list of ints, a max and a changeable count.
 */
package com.cymetor.scratchnwinlotto

data class DifficultyRange(
    val range: List<Int>,
    val max: Int,
    var count: Int
)
