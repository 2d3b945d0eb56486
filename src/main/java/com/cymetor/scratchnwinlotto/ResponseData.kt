/*
 * Holds one value of any type as its only property.
 */
package com.cymetor.scratchnwinlotto

data class ResponseData(val data: Any)
