/*
 * Gson maps the JSON field min_multiplier onto minMultiplier, and KEY names this setting.
 */
package com.cymetor.scratchnwinlotto.types

import com.google.gson.annotations.SerializedName

data class BigHitsProgression(
    @SerializedName("min_multiplier") val minMultiplier: Int
) {

    companion object {

        const val KEY = "big_hits_progression"
    }
}
