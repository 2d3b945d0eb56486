/*
 * An immutable value that pairs two boolean flags, success and send.
 */
package com.cymetor.scratchnwinlotto.types

data class InviteSendResponse(val success: Boolean, val send: Boolean)
