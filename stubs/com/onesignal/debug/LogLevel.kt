// Stands in for OneSignal's log levels.
package com.onesignal.debug

enum class LogLevel { NONE, DEBUG }
