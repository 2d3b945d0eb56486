/*
 * Groups a frequency, a gem amount and a list of type names.
 */
package com.cymetor.scratchnwinlotto.types

data class RecurringAd(
    val frequency: Int,
        val gems: Int,
        val types: List<String>
) {
    companion object {
        const val KEY: String = "recurring_ad"
    }
}
