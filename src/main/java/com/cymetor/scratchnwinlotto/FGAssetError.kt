/*
 * An exception type for asset errors. The three companion instances are shared, so their stack
 * traces come from companion setup, not from where they are thrown.
 */
package com.cymetor.scratchnwinlotto

class FGAssetError(msg: String) : Exception(msg) {
    companion object {
        val CREATE_DIR_FAILED = FGAssetError("Could not create directory.")
        val WEB_ASSETS_FALLBACK = FGAssetError("Fallback to web assets.")
        val WEB_ASSETS_DOWNLOAD_FAILED = FGAssetError("Web assets download failed.")
    }
}
