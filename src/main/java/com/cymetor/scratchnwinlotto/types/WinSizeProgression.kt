/*
 * Lists win sizes, each with a multiple range and a gems count, and stores the name of its key in
 * KEY.
 */
package com.cymetor.scratchnwinlotto.types

data class WinSizeProgression(
    val sizes: List<Size>
) {
    data class Size(
        val size: String,
        val multiple: Multiple,
        val gems: Int
    ) {
        /**
         * The min value is always required, while max may be null.
         */
        data class Multiple(
            val min: Int,
            val max: Int?
        )
    }

    companion object {
        const val KEY = "win_size_progression";
    }
}
