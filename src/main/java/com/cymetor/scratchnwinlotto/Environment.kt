/*
 * Three environments, each with its own string, and each mapped to a label for Rollbar.
 */
package com.cymetor.scratchnwinlotto

enum class Environment(val str: String) {

    DEV("dev"),
    STAGING("staging"),
    PRODUCTION("production");

    /**
     * Only DEV differs: it gives "development", while the others give their own str value.
     */
    fun getRollbar(): String {
        return when (this) {
            DEV -> "development"
            STAGING -> "staging"
            PRODUCTION -> "production"
        }
    }
}
