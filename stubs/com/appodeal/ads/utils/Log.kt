// Stands in for Appodeal's log settings.
package com.appodeal.ads.utils

class Log {
    enum class LogLevel { none, verbose }
}
