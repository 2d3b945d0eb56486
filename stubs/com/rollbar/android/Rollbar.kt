// Stands in for Rollbar for Android (error reporting): logs each item through android.util.Log and keeps it; configure sets the person through rollbar-java's ConfigBuilder.
package com.rollbar.android

import android.content.Context
import android.util.Log
import com.rollbar.api.payload.data.Level
import com.rollbar.api.payload.data.Person
import com.rollbar.notifier.config.Config
import com.rollbar.notifier.config.ConfigBuilder
import com.rollbar.notifier.config.ConfigProvider
import java.util.concurrent.CopyOnWriteArrayList

class Rollbar private constructor(accessToken: String?, environment: String) {
    @Volatile var config: Config = ConfigBuilder.withAccessToken(accessToken).environment(environment).build()
        private set

    /** Each item reported, with its level. */
    val items: MutableList<Pair<Level, String>> = CopyOnWriteArrayList()

    /** The person that configure set, or null. */
    val person: Person? get() = config.person()?.provide()

    fun configure(provider: ConfigProvider) {
        config = provider.provide(ConfigBuilder.withConfig(config))
    }

    fun log(message: String, level: Level) = report(level, message, null)

    fun log(error: Throwable, level: Level) = report(level, error.toString(), error)

    fun error(error: Throwable) = log(error, Level.ERROR)

    fun error(message: String) = log(message, Level.ERROR)

    /**
     * This stub only keeps items and writes them to Logcat, unlike Rollbar, which sends them to
     * the Rollbar service.
     */
    private fun report(level: Level, message: String, error: Throwable?) {
        items += level to message
        val priority = when (level) {
            Level.CRITICAL, Level.ERROR -> Log.ERROR
            Level.WARNING -> Log.WARN
            Level.INFO -> Log.INFO
            Level.DEBUG -> Log.DEBUG
        }
        val stack = if (error != null) "\n" + Log.getStackTraceString(error) else ""
        Log.println(priority, "Rollbar", "[${config.environment()}] person=${person?.id} $message$stack")
    }

    companion object {
        /**
         * The context goes unused in this stub.
         */
        @JvmStatic
        fun init(context: Context, accessToken: String?, environment: String) = Rollbar(accessToken, environment)
    }
}
