// FGAssetPackage's rules against an asset host of the test's own (the first fetch and the bundled
// astc.zip are LaunchJobsTest's): cache reuse on an equal hash, and updates gated by the wrapper
// version (the app is 1.7.2.1).
package com.cymetor.scratchnwinlotto

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetPackageTest {
    /**
     * A fresh temporary root per test, served over HTTP. Host files go under its "default" folder.
     */
    private val root = Files.createTempDirectory("host").toFile()
    /**
     * Written by the server's thread while the test reads it, hence the copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    /**
     * Download progress reported by the package. If it stays empty, nothing was fetched.
     */
    private val progress = CopyOnWriteArrayList<Double>()

    @Before
    fun serve() {
        server = Page.serve(root) { requests += it }
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Both wrapper entries get the same version, and "ts" is fixed at 1, so only hash, version,
     * index and assets vary.
     */
    private fun manifest(hash: String, android: String, index: String, vararg assets: String) =
        JSONObject().put("hash", hash).put("index", index).put("ts", 1).put("assets", JSONArray(assets.toList()))
            .put("wrapper", JSONObject().put("ios", android).put("android", android)).toString()

    private fun write(dir: File, files: Map<String, String>) = files.forEach { (n, t) -> dir.resolve(n).apply { parentFile!!.mkdirs() }.writeText(t) }

    /** The package of an activity (not started) whose host is this test's server. */
    private fun assets(astc: Boolean = false): Pair<FGAssetPackage, File> {
        // The host property is set only while the activity is built and then restored, so the
        // package must read it at construction.
        val saved = System.getProperty("snw.host")
        System.setProperty("snw.host", "http://localhost:${server.address.port}")
        val activity = try { Robolectric.buildActivity(MainActivity::class.java).get() }
            finally { if (saved == null) System.clearProperty("snw.host") else System.setProperty("snw.host", saved) }
        // Set through reflection; it decides whether the "astc" or the "default" cache folder is
        // used.
        MainActivity::class.java.getDeclaredField("supportsCompressedTextures").apply { isAccessible = true }.set(activity, astc)
        return FGAssetPackage(activity, { progress += it }) to activity.filesDir.resolve(if (astc) "astc" else "default")
    }

    @Test
    fun equalHashReusesTheCacheWithoutDownloadAndDropsFilesNoLongerListed() {
        // The host lists one file more under the same hash: nothing is fetched.
        write(root.resolve("default"), mapOf("manifest.json" to manifest("h1", "1.7.0", "index.html", "index.html", "a.js", "b.js"),
            "index.html" to "new page", "a.js" to "new", "b.js" to "new"))
        val (pkg, dir) = assets()
        write(dir, mapOf("manifest.json" to manifest("h1", "1.7.0", "index.html", "index.html", "a.js"),
            "index.html" to "cached page", "a.js" to "cached", "stale.js" to "old"))
        // An equal hash returns the cached index from the cache folder, and only the host manifest
        // is requested.
        assertEquals(dir to "index.html", runBlocking { pkg.indexURI() })
        assertEquals(listOf("/default/manifest.json"), requests)
        assertEquals("cached page", dir.resolve("index.html").readText())
        assertFalse(dir.resolve("b.js").exists())
        // stale.js may be removed after indexURI returns, so it is polled for up to five seconds.
        val until = System.currentTimeMillis() + 5000
        while (dir.resolve("stale.js").exists() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertFalse(dir.resolve("stale.js").exists())
        assertTrue(dir.resolve("a.js").isFile)
        assertTrue(progress.isEmpty())
    }

    @Test
    fun newHashIsFetchedOnlyWhenTheWrapperIsRecentEnough() {
        val (pkg, dir) = assets()
        write(dir, mapOf("manifest.json" to manifest("h1", "1.7.0", "index.html", "index.html"), "index.html" to "cached"))
        val host = root.resolve("default")
        write(host, mapOf("manifest.json" to manifest("h2", "1.7.3", "game.html", "index.html", "b.js"), "b.js" to "b"))
        assertEquals(dir to "index.html", runBlocking { pkg.indexURI() })
        assertEquals(listOf("/default/manifest.json"), requests)
        assertEquals("h1", JSONObject(dir.resolve("manifest.json").readText()).getString("hash"))

        // At 1.7.2 the update is applied. b.js is still on the host from the earlier write.
        write(host, mapOf("manifest.json" to manifest("h2", "1.7.2", "game.html", "index.html", "b.js")))
        assertEquals(dir to "game.html", runBlocking { pkg.indexURI() })
        assertEquals("b", dir.resolve("b.js").readText())
        assertEquals("h2", JSONObject(dir.resolve("manifest.json").readText()).getString("hash"))
        // A single progress value of 1.0 is reported for the one file fetched.
        assertEquals(1.0, progress.single(), 0.0)
    }

    @Test
    fun aDownloadCutShortLeavesNoFileAndIsFetchedAgain() {
        val (pkg, dir) = assets()
        write(dir, mapOf("manifest.json" to manifest("h1", "1.7.0", "index.html", "index.html"), "index.html" to "cached"))
        write(root.resolve("default"), mapOf("manifest.json" to manifest("h2", "1.7.2", "index.html", "index.html", "c.js"), "c.js" to "whole file"))
        // The host sends part of c.js, then drops the connection.
        server.createContext("/default/c.js") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.apply { write("part".toByteArray()); flush() }
            throw IOException("cut")
        }
        // The I/O failure reaches the caller of indexURI.
        assertThrows(IOException::class.java) { runBlocking { pkg.indexURI() } }
        // The partial body is not left behind as c.js.
        assertFalse(dir.resolve("c.js").exists())
        // With the failing route removed, the file is served from disk again and the next call
        // fetches it whole.
        server.removeContext("/default/c.js")
        assertEquals(dir to "index.html", runBlocking { pkg.indexURI() })
        assertEquals("whole file", dir.resolve("c.js").readText())
    }
}
