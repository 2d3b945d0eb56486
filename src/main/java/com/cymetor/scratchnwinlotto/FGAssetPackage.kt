/*
 * Provides a local cache directory of texture assets and the index entry from the manifest that
 * applies, choosing the "astc" or "default" set from the activity's compressed texture support.
 * indexURI drives the flow. It fetches the remote manifest and reads the cached one. On first run
 * it unpacks the bundled zip; otherwise, when the app version is new enough and the hashes differ,
 * it downloads the missing files. It then validates the assets and saves the manifest. Downloads,
 * unpacking and cleanup all write into the same directory, and cleanup runs in the background once
 * a cached manifest is chosen.
 */
package com.cymetor.scratchnwinlotto

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.rollbar.api.payload.data.Level
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

public class FGAssetPackage(
        private val mContext: Context,
        private val downloadProgress: (progress: Double) -> Unit,
        private val mActivity: MainActivity = mContext as MainActivity) {

    /**
     * This one name picks the cache subdirectory, the bundled archive name and the remote path
     * prefix; a null support flag counts as "default".
     */
    private val textureSet: String get() {
        if (mActivity.supportsCompressedTextures == true) {
            return "astc"
        }
        return "default"
    }

    /**
     * Recomputed on each access, so it always follows the current texture set.
     */
    private val cacheAssetsFile: File get() {
        return mContext.getFilesDir().resolve(textureSet)
    }

    /**
     * Each access opens a new stream on the bundled archive.
     */
    private val bundleArchiveInputStream: InputStream get() {
        return mContext.assets.open("$textureSet.zip")
    }

    /**
     * The remote manifest is fetched before anything else, so a network or parse failure there
     * leaves this method before the cache is used.
     */
    suspend fun indexURI(): Pair<File, String> {
        if (!cacheAssetsFile.exists()) {
            if (!cacheAssetsFile.mkdir()) {
                throw FGAssetError.CREATE_DIR_FAILED
            }
        }
        val remoteManifest: FGAssetManifest = fetchManifest()

        // A missing or unparseable cached manifest leaves this null, which selects the first-run
        // path below.
        var cacheManifest: FGAssetManifest? = null
        try {
            cacheManifest =  openManifest(FileInputStream(cacheAssetsFile.resolve(FGAssetManifest.FILENAME)))
        }
        catch (e: Exception) {}
        try {
            if (cacheManifest == null) {
                if (mActivity.supportsCompressedTextures != true) {
                    throw FGAssetError.WEB_ASSETS_FALLBACK
                }
                // No cached manifest yet: unpack the bundled archive into the cache directory
                withContext(Dispatchers.IO) {
                    val zip = ZipInputStream(bundleArchiveInputStream)
                    var entry: ZipEntry? = zip.nextEntry

                    // One buffer is reused for every entry in the archive.
                    val buffer = ByteArray(2048)

                    while (entry != null) {
                        if (entry.isDirectory) {
                            resolveInside(cacheAssetsFile, entry.name).mkdirs()
                        } else {
                            // Entry names go through resolveInside, so a name such as "../x"
                            // throws instead of writing outside the cache directory.
                            val file = resolveInside(cacheAssetsFile, entry.name)
                            val fos = FileOutputStream(file)
                            var len = zip.read(buffer)
                            while (len != -1) {
                                fos.write(buffer, 0, len)
                                len = zip.read(buffer)
                            }
                            fos.close()
                            zip.closeEntry()
                        }
                        entry = zip.nextEntry
                    }
                    zip.close()
                }
                // The manifest read here is the one shipped inside the archive; if it is absent,
                // FileInputStream throws and the catch below downloads from the remote instead.
                return Pair(cacheAssetsFile, openManifest(FileInputStream(cacheAssetsFile.resolve(FGAssetManifest.FILENAME))).index)
            }

            var finalManifest: FGAssetManifest = cacheManifest
            // For example, with an app version of 2.3 and a remote minimum of 2.4.0, no update
            // happens and the cached manifest stays in effect.
            if (updateAvailable(finalManifest, remoteManifest)) {
                fetchAssets(remoteManifest)
                // The manifest switches only if every listed asset exists and the save succeeded;
                // otherwise the old manifest is kept, though the newly downloaded files stay on
                // disk.
                if (validateAssets(remoteManifest, cacheAssetsFile) && saveManifest(remoteManifest, cacheAssetsFile)) {
                    finalManifest = remoteManifest
                }
            }
            // Not awaited, so the result is returned before any deletion finishes.
            GlobalScope.launch {
                val deprecatedAssetsCleaned = cleanupDeprecatedCacheAssets(finalManifest)
                if (deprecatedAssetsCleaned) {
                    Log.d("SnW", "Deprecated assets cleanup successful.")
                }
            }
            return Pair(cacheAssetsFile, finalManifest.index)
        }
        catch (e: Exception) {
            // A failure anywhere in the cache path falls back to downloading whatever remote
            // assets are missing; if this call throws, the exception leaves indexURI.
            fetchAssets(remoteManifest)
        }

        // The `||` short-circuits, so the manifest is written only after every listed asset is
        // present.
        if (!validateAssets(remoteManifest, cacheAssetsFile) || !saveManifest(remoteManifest, cacheAssetsFile)) {
            throw FGAssetError.WEB_ASSETS_DOWNLOAD_FAILED
        }
        return Pair(cacheAssetsFile, remoteManifest.index)
    }

    // The caller closes the stream once it has used its descriptor.
    public fun streamForFile(file: String): FileInputStream? {
        try {
            return FileInputStream(cacheAssetsFile.resolve(file))
        }
        catch (e: Exception) { return null }
    }

    private fun openManifest(inputStream: InputStream): FGAssetManifest {
        // `use` closes the reader, and with it the stream that was passed in.
        return inputStream.bufferedReader().use { Gson().fromJson(it, FGAssetManifest::class.java) }
    }

    private suspend fun fetchManifest(): FGAssetManifest {
        return withContext(Dispatchers.IO) {
            val url = mActivity.host.resolve("/$textureSet/${FGAssetManifest.FILENAME}").toURL()
            val manifestJSON = url.openStream().use {
                it.bufferedReader().readText()
            }
            Gson().fromJson(manifestJSON, FGAssetManifest::class.java)
        }
    }

    /**
     * Reports failure as false instead of throwing, so the caller can keep the previous manifest;
     * the error goes to Rollbar.
     */
    private fun saveManifest(manifest: FGAssetManifest, inDirectory: File): Boolean {
        try {
            val json = Gson().toJson(manifest)
            inDirectory.resolve(FGAssetManifest.FILENAME).writeText(json)
            return true
        } catch (e: Exception) {
            mActivity.rollbar.log("Could not save file $e", Level.ERROR)
        }
        return false
    }

    private fun updateAvailable(local: FGAssetManifest, remote: FGAssetManifest): Boolean {
        try {
            // "2.10" becomes 2.10.0, and a non-numeric patch such as "1-beta" becomes 0. Fewer
            // than two parts, non-numeric major or minor parts, or parts outside the 0..255 range
            // that KotlinVersion accepts all throw, and the catch then reports no update.
            val appVersion = BuildConfig.VERSION_NAME.split(".").let {
                KotlinVersion(it[0].toInt(), it[1].toInt(), it.getOrNull(2)?.toIntOrNull() ?: 0)
            }
            val minAppVersion = remote.wrapper.android.split(".").let {
                KotlinVersion(it[0].toInt(), it[1].toInt(), it.getOrNull(2)?.toIntOrNull() ?: 0)
            }
            return minAppVersion <= appVersion && remote.hash != local.hash
        }
        catch (e: Exception) {
            return false
        }
    }

    private fun validateAssets(manifest: FGAssetManifest, fromDirectory: File): Boolean {
        // Checks only that each file exists and is a regular file, not its contents.
        for (file: String in manifest.assets) {
            val f: File = fromDirectory.resolve(file)
            if (!(f.exists() && f.isFile)) {
                return false
            }
        }
        return true
    }

    private suspend fun fetchAssets(manifest: FGAssetManifest): Unit {
        val assetsNotCached: ArrayList<String> = ArrayList<String>()
        for (file: String in manifest.assets) {
            // Files already on disk are skipped, so an interrupted earlier run picks up where it
            // stopped.
            if (!cacheAssetsFile.resolve(file).exists()) {
                assetsNotCached.add(file)
            }
        }
        if (assetsNotCached.isNotEmpty()) {
            // At most five downloads run at the same time
            val s = Semaphore(5)
            val downloadCount = AtomicInteger()
            assetsNotCached.map { file ->
                GlobalScope.async {
                    s.acquire()
                    try {
                        fetchResource(file, cacheAssetsFile)
                        // With 4 missing files, the callback gets 0.25, 0.5, 0.75 and 1.0 in
                        // completion order, called from a GlobalScope worker thread rather than
                        // the caller's.
                        downloadProgress((downloadCount.incrementAndGet().toDouble()/assetsNotCached.size.toDouble()))
                    }
                    finally {
                        s.release()
                    }
                }
            } .awaitAll()
        }
    }

    private suspend fun fetchResource(filename: String, destination: File): Long {
        // Returns the number of bytes copied, the Long from copyTo.
        return withContext(Dispatchers.IO) {
            val target = resolveInside(destination, filename)
            // A download that fails midway leaves no partial file, so the next fetch tries again.
            try {
                return@withContext mActivity.host.resolve("/$textureSet/${filename}").toURL().openStream().use { input ->
                    FileOutputStream(
                        target
                    ).use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                target.delete()
                throw e
            }
        }
    }

    private fun resolveInside(base: File, name: String): File {
        // Both paths are made canonical so ".." and symlinks are resolved before comparing.
        // Appending the separator keeps a sibling such as "astc2" from passing as inside "astc".
        val baseDir = base.canonicalFile
        val target = baseDir.resolve(name).canonicalFile
        if (target != baseDir && !target.path.startsWith(baseDir.path + File.separator)) {
            throw IllegalArgumentException("Asset path outside cache directory: $name")
        }
        return target
    }

    private fun cleanupDeprecatedCacheAssets(manifest: FGAssetManifest): Boolean {
        try {
            val cachedAssets = cacheAssetsFile.listFiles() ?: return false
            // Compares each top-level entry's name with the manifest's asset names and always
            // keeps the manifest file itself.
            val deprecatedAssets = cachedAssets.filter { file -> file.name != FGAssetManifest.FILENAME && !manifest.assets.contains(file.name) }
            if (deprecatedAssets.isNotEmpty()) {
                deprecatedAssets.forEach { deprecatedFile -> deprecatedFile.delete() }
                // Returns true once stale entries were found, whatever each delete() returned.
                return true
            }
            else return false
        }
        catch (e: Exception) {
            mActivity.rollbar.log(e, Level.WARNING)
            return false
        }
    }
}
