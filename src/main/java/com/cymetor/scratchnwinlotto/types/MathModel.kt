/*
 * Describes areas, each with a spot count and typed, weighted draws carrying rtp values and win
 * factors. Gson maps the snake_case JSON names onto them. PopulatedArea keeps a spot count with
 * draws whose outcome lists can change.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.gson.annotations.SerializedName

data class MathModel(
    val type: String,
    val areas: List<Area>
) {
    data class Area(
        @SerializedName("spot_count")
        val spotCount: Int,
        val draws: List<Draw>,
        var placement: String? = null
    ) {
        data class Draw(
            val type: String,
            val weight: Double,
            @SerializedName("draw_count")
            val drawCount: Int,
            val rtp: Double,
            @SerializedName("enhanced_rtp")
            val enhancedRtp: Double,
            @SerializedName("ev_delta")
            val evDelta: Double,
            @SerializedName("win_factors")
            val winFactors: List<Int>
        )
    }

    data class PopulatedArea(
        @SerializedName("spot_count")
        val spotCount: Int,
        var draws: MutableList<OutcomeDraw> = mutableListOf()
    ) {
        data class OutcomeDraw(
            val type: String,
            var outcomes: MutableList<Int>,
            @SerializedName("win_factors")
            val winFactors: List<Int>
        )
    }
}
