/*
 * Holds manifest data, including wrapper version strings for iOS and Android. FILENAME is a var,
 * so any code can change the manifest file name for everyone.
 */
package com.cymetor.scratchnwinlotto

class FGAssetManifest(
        val hash: String,
        val index: String,
        val ts: Long,
        val assets: List<String>,
        val wrapper: WrapperVersion
) {

    companion object {
        var FILENAME: String = "manifest.json"
    }

    data class WrapperVersion(
            val ios: String,
            val android: String
    )
}
