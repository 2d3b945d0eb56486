/*
 * Pairs a success flag with a provider ID string as an authentication result.
 */
package com.cymetor.scratchnwinlotto

data class AuthResponse(
    val success: Boolean,
    val providerId: String
)
