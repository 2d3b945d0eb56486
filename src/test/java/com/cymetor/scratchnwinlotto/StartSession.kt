// The start command's entry (./start <session file>): launches MainActivity and plays the page's part
// from the session file given as -Dsession, one line at a time, printing what happens.
package com.cymetor.scratchnwinlotto

import android.app.Activity
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.auth
import java.io.File
import java.time.Instant
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class StartSession {
    @Test
    fun run() {
        val page = Page.launch(System.out)
        File(System.getProperty("session")).forEachLine { line ->
            try { play(page, line.trim()) } catch (e: Exception) { println("!! $line: $e") }
        }
        page.settle()
    }

    private fun play(page: Page, line: String) {
        if (line.isEmpty() || line.startsWith("#")) return
        val (command, rest) = line.replace("\$uid", if ("\$uid" in line) Firebase.auth.uid.toString() else "")
            .split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
        val (first, second) = rest.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
        when (command) {
            // a bare word is a string; anything else is read as JSON
            "answer" -> page.answer(first, if (second.isEmpty() || second[0] in "{[\"-0123456789" || second in setOf("true", "false", "null"))
                JSONTokener(second.ifEmpty { "null" }).nextValue() else second)
            "push" -> JSONObject(rest).let { o -> page.push(o.keys().asSequence().associateWith { o.getString(it) }) }
            "tap" -> page.tap()
            "result" -> page.result(if (first == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED, JSONObject(second.ifEmpty { "{}" }))
            "pause" -> page.pause()
            "resume" -> page.resume()
            "restart" -> page.restart()
            "alarms" -> page.fireAlarms()
            "dump" -> page.dump(rest)
            "put" -> @Suppress("UNCHECKED_CAST") page.put(first, value(page, JSONObject(second)) as Map<String, Any?>)
            "link" -> page.link(rest)
            "onesignal" -> page.oneSignalTap(JSONObject(rest))
            "popup" -> page.popup(rest)
            "network" -> page.network(rest == "on")
            "press" -> page.press(rest)
            else -> {
                val (messages, loads) = page.messages.size to page.loads.size
                page.send(command, rest.ifEmpty { "{}" })
                page.settle { page.messages.drop(messages).any { it.first == command } || page.loads.size > loads }
                // The app's saves and snapshot updates that follow the reply, before the next line.
                page.settle(500)
            }
        }
    }

    // A JSON value as Firestore holds it: "ts:<ISO instant>" is a timestamp, "ref:<path>" a document reference.
    private fun value(page: Page, v: Any?): Any? = when {
        v is JSONObject -> v.keys().asSequence().associateWith { value(page, v.get(it)) }
        v is JSONArray -> List(v.length()) { value(page, v.get(it)) }
        v == JSONObject.NULL -> null
        "$v".startsWith("ts:") -> Timestamp(Date.from(Instant.parse("$v".drop(3))))
        "$v".startsWith("ref:") -> page.ref("$v".drop(4))
        else -> v
    }
}
