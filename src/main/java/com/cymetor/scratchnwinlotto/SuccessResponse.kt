package com.cymetor.scratchnwinlotto

/**
 * Holds only a success flag, with no message or error code.
 */
data class SuccessResponse(val success: Boolean)
