// Stands in for Ktor's Jetty engine: hands everything on to a CIO engine; start returns this engine.
package io.ktor.server.jetty

import io.ktor.server.engine.ApplicationEngine

class JettyApplicationEngine(private val engine: ApplicationEngine) : ApplicationEngine by engine {
    override fun start(wait: Boolean): ApplicationEngine {
        engine.start(wait)
        return this
    }
}
