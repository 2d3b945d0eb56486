package com.cymetor.scratchnwinlotto

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.rollbar.api.payload.data.Level

class FGAudioPlayer(private val mActivity: MainActivity) {

    /**
     * One player per file name; stopFile and once checks look players up by this key.
     */
    private val players = mutableMapOf<String, MediaPlayer>()

    fun pause() {
        for ((k, p) in players) {
            p.pause()
        }
    }

    fun resume() {
        for ((k, p) in players) {
            p.start()
        }
    }

    // return value is true only when the file is playing
    fun playFile(file: String, loop: Boolean = false, once: Boolean = false): Boolean {
        // EARLY RETURN THIS FILE ALREADY BEING PLAYED AND PLAY-ONLY-ONCE ENABLED
        if (once && players.containsKey(file)) {
            return true
        }

        val player = MediaPlayer()
        try {
            val attributes = AudioAttributes.Builder()
            attributes.setUsage(AudioAttributes.USAGE_MEDIA)
            attributes.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC)
            player.setAudioAttributes(attributes.build())
            player.isLooping = loop
            // Finished players leave the map and are released, so a once request can play them
            // again. Looping players never complete and stay until stopFile.
            player.setOnCompletionListener {
                removePlayer(file)
                it.release()
            }

            // A missing file returns false before the player is tracked. The player keeps its own
            // copy of the descriptor, so the file is closed once it is set.
            val input = mActivity.assetPackage.streamForFile(file) ?: run {
                player.release()
                return false
            }
            input.use { player.setDataSource(it.fd) }
            player.prepare()
            player.start()
            // Stored only after start succeeds, so a failed prepare leaves no entry. A player
            // already playing this file is stopped and released in its place.
            stopFile(file)
            players[file] = player
            return true
        } catch (e: Exception) {
            player.release()
            mActivity.rollbar.log(e, Level.WARNING)
            return false
        }
    }

    /**
     * Stops and releases the player; returns false if the file is not tracked.
     */
    fun stopFile(file: String): Boolean {
        if (players.containsKey(file)) {
            players[file]?.stop()
            players[file]?.release()
            return removePlayer(file)
        }
        return false
    }

    private fun removePlayer(file: String): Boolean {
        if (players.containsKey(file)) {
            players.remove(file)
            return true
        }
        return false
    }
}
