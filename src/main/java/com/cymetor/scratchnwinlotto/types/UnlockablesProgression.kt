/*
 * Maps each category name to a list of gems-and-value entries, and stores the name of its key in
 * KEY.
 */
package com.cymetor.scratchnwinlotto.types

data class UnlockablesProgression(
    var categories: Map<String, List<KeyValue>>
) {
    data class KeyValue(
        val gems: Int,
        val value: Int?
    )

    companion object {
        const val KEY = "unlockables_progression"
    }
}
