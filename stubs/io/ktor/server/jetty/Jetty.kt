// Stands in for Ktor's Jetty engine factory: the engine it makes serves through Ktor's CIO engine.
package io.ktor.server.jetty

import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngineEnvironment
import io.ktor.server.engine.ApplicationEngineFactory
import io.ktor.server.engine.BaseApplicationEngine

object Jetty : ApplicationEngineFactory<JettyApplicationEngine, BaseApplicationEngine.Configuration> {
    override fun create(
        environment: ApplicationEngineEnvironment,
        configure: BaseApplicationEngine.Configuration.() -> Unit
    ): JettyApplicationEngine = JettyApplicationEngine(CIO.create(environment, configure))
}
