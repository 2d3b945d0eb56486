/*
 * A one-field data class; copies and equality follow the completed flag.
 */
package com.cymetor.scratchnwinlotto

data class CompletedResponse(val completed: Boolean)
