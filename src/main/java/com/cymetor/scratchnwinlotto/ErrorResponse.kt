/*
 * An error payload; code defaults to null and success to false.
 */
package com.cymetor.scratchnwinlotto

data class ErrorResponse(val error: String, val code: String? = null, val success: Boolean = false)
