/*
 * Describes one ticket type as Gson reads it from JSON: its bet, the font and rectangle for the
 * printed id, and the scratch areas with their placements. Width and height arrive as w and h, and
 * the scratch areas arrive as scratch_areas.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.gson.annotations.SerializedName

data class TicketConfig (
    val name: String,
    val key: String,
    val bet: Int,
    val font: Font,
    val id: Rectangle,
    @SerializedName("scratch_areas")
    val scratchAreas: List<ScratchArea>,
) {
    /**
     * The outline list can hold several colour and thickness pairs.
     */
    data class Font (
        val size: Int,
        val color: String,
        val outline: List<ColorOutline>,
    ) {
        data class ColorOutline (
            val color: String,
            val thickness: Int
        )
    }

    data class Rectangle (
        val x: Int,
        val y: Int,
        @SerializedName("w")
        val width: Int,
        @SerializedName("h")
        val height: Int,
    )

    data class ScratchArea (
        val asset: String,
        val x: Int,
        val y: Int,
        val ext: String,

        // Rectangles grouped by key
        val placements: Map<String, List<Rectangle>>,
    )
}
