/*
 * Holds a player record stored under the "players" path, with nested record types for rewards,
 * progress, inbox, missions and linked sign-in providers. Each stored field uses the same short
 * key for Firestore and for Gson, so both mappings read and write the same names. Fields in the
 * class body are kept only in memory. One of them is a buffer of change records: appendHistory
 * fills it, and startHistorySync starts a once-a-minute check that uploads it through
 * API.updatePlayerHistory, tagged with a UTC hour window and a minute. determineRtp picks an RTP
 * value from a VariableRTP config, and the companion turns XP into levels from cumulative
 * per-level deltas.
 */
package com.cymetor.scratchnwinlotto.types

import com.facebook.Profile
import com.cymetor.scratchnwinlotto.API
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.UserInfo
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every constructor parameter has a default, so a no-argument constructor exists for Firestore.
 * equals, hashCode and copy use only these parameters. A copy therefore gets fresh body state: no
 * loaded lists and an empty history buffer.
 */
data class Player(
    @DocumentId var id: String = "",
    @SerializedName("c") @get:PropertyName("c") @set:PropertyName("c") var coins: Int = 0,
    @SerializedName("g") @get:PropertyName("g") @set:PropertyName("g") var gems: Int = 0,
    @SerializedName("xp") @get:PropertyName("xp") @set:PropertyName("xp") var xp: Int = 0,
    @SerializedName("n") @get:PropertyName("n") @set:PropertyName("n") var name: String? = "",
    @SerializedName("un") @get:PropertyName("un") @set:PropertyName("un") var username: String? = "",
    @SerializedName("unl") @get:PropertyName("unl") @set:PropertyName("unl") var usernameLowercase: String? = "",
    @SerializedName("pic") @get:PropertyName("pic") @set:PropertyName("pic") var photo: String? = "",
    @SerializedName("eml") @get:PropertyName("eml") @set:PropertyName("eml") var email: String? = "",
    @SerializedName("ga") @get:PropertyName("ga") @set:PropertyName("ga") var giftAllowance: Double? = 0.0,
    @SerializedName("tum") @get:PropertyName("tum") @set:PropertyName("tum") var totalUnreadMessages: Int? = 0,
    @SerializedName("fcm") @get:PropertyName("fcm") @set:PropertyName("fcm") var fcmToken: String = "",
    @SerializedName("ldc") @get:PropertyName("ldc") @set:PropertyName("ldc") var lastDailiesClaimAt: Date? = null,
    @SerializedName("cdc") @get:PropertyName("cdc") @set:PropertyName("cdc") var consecutiveDailiesCount: Int = 0,
    @SerializedName("lhc") @get:PropertyName("lhc") @set:PropertyName("lhc") var lastHourlyBonusClaimAt: Date? = null,
    @SerializedName("lg") @get:PropertyName("lg") @set:PropertyName("lg") var lastGiftAt: Date? = null,
    @SerializedName("b") @get:PropertyName("b") @set:PropertyName("b") var totalBet: Int? = 0,
    @SerializedName("w") @get:PropertyName("w") @set:PropertyName("w") var totalWon: Int? = 0,
    @SerializedName("ftu") @get:PropertyName("ftu") @set:PropertyName("ftu") var isFirstTimeUser: Boolean = true,
    @SerializedName("frt") @get:PropertyName("frt") @set:PropertyName("frt") var freeRoomTickets: Map<String, Int> = mapOf(),
    @SerializedName("tpc") @get:PropertyName("tpc") @set:PropertyName("tpc") var ticketPlayCount: Map<String, Int> = mapOf(),
    @SerializedName("ira") @get:PropertyName("ira") @set:PropertyName("ira") var inviteRewardAllowance: Int? = 10,
    @SerializedName("irc") @get:PropertyName("irc") @set:PropertyName("irc") var inviteRewardCount: Int = 0,
    @SerializedName("apc") @get:PropertyName("apc") @set:PropertyName("apc") var autoPlayCount: Int = 0,
    @SerializedName("eot") @get:PropertyName("eot") @set:PropertyName("eot") var enhancedOddsExpireAt: Date? = null,
    @SerializedName("ls") @get:PropertyName("ls") @set:PropertyName("ls") var lastSessionAt: Date? = null,
    @SerializedName("ct") @get:PropertyName("ct") @set:PropertyName("ct") var createdAt: Date = Date(),
    @SerializedName("ut") @get:PropertyName("ut") @set:PropertyName("ut") var updatedAt: Date = Date()
) {
    // The @Exclude on getter and setter keeps these separately loaded lists out of Firestore
    // mapping.
    @get:Exclude @set:Exclude var auth: List<Auth>? = null
    @get:Exclude @set:Exclude var inbox: List<Inbox>? = null
    @get:Exclude @set:Exclude var missions: MutableList<Mission>? = null
    @get:Exclude @set:Exclude var progress: MutableList<Progress>? = null

    // The Long division already truncates toward zero before floor runs, so 5,400,000 ms gives 1
    // and -1,800,000 ms gives 0. With no claim recorded, the count runs from the epoch and is very
    // large.
    fun hoursSinceLastDailiesClaim(now: Long): Int {
        return floor(((now - (lastDailiesClaimAt?.time ?: 0L)) / 3600000L).toDouble()).toInt()
    }

    // Works the same way as hoursSinceLastDailiesClaim, using the last hourly bonus claim.
    fun hoursSinceLastHourlyBonusClaim(now: Long): Int {
        return floor(((now - (lastHourlyBonusClaimAt?.time ?: 0L)) / 3600000L).toDouble()).toInt()
    }

    // history synchronization

    private var historySync: TimerTask? = null
    // Pending change records, each written as "key,property,old,new,hexTime;" and separated by
    // semicolons.
    private var historySegment = ""
    // Start of the UTC hour that uploads are tagged with, set when the object is built.
    private var historyWindowStart = topOfTheHour()
    // Minute of the window that was last handled. checkHistory compares it with the current minute
    // to decide whether to upload.
    private var historyWindowMinute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE)

    // Locks on this instance, as the trim in checkHistory does, so appends from other threads
    // never interleave with removing uploaded records. For example, key "a", property "c", 10 to
    // 15 at time 255 appends "a,c,10,15,ff;".
    @Synchronized
    fun appendHistory(key: String, property: String, old: Int, new: Int, time: Long) {
        val s = time.toString(16)
        historySegment += "$key,$property,$old,$new,$s;"
    }

    // Records are only uploaded once this has been called; appendHistory on its own just buffers
    // them.
    fun startHistorySync() {
        historySync?.cancel()
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // run returns at once and checkHistory continues on the IO dispatcher. If an
                // upload is slow, two checks can therefore be in progress together.
                GlobalScope.launch(Dispatchers.IO) {
                    checkHistory()
                }
            }
        }
        // The first check runs after 60 s and then every 60 s, each on an IO coroutine. Every call
        // cancels the task of the call before and creates its own Timer.
        timer.schedule(task, 60000, 60000)
        historySync = task
    }

    // Copies every stored field except id, lastSessionAt, createdAt and updatedAt. The loaded
    // lists, the history buffer and a running sync stay on this instance. Maps are assigned by
    // reference, so both objects share the same map instances.
    fun updateRealtimeProperties(updatedPlayer: Player) {
        coins = updatedPlayer.coins
        gems = updatedPlayer.gems
        xp = updatedPlayer.xp
        name = updatedPlayer.name
        username = updatedPlayer.username
        usernameLowercase = updatedPlayer.usernameLowercase
        photo = updatedPlayer.photo
        email = updatedPlayer.email
        giftAllowance = updatedPlayer.giftAllowance
        totalUnreadMessages = updatedPlayer.totalUnreadMessages
        fcmToken = updatedPlayer.fcmToken
        lastDailiesClaimAt = updatedPlayer.lastDailiesClaimAt
        consecutiveDailiesCount = updatedPlayer.consecutiveDailiesCount
        lastHourlyBonusClaimAt = updatedPlayer.lastHourlyBonusClaimAt
        lastGiftAt = updatedPlayer.lastGiftAt
        totalBet = updatedPlayer.totalBet
        totalWon = updatedPlayer.totalWon
        isFirstTimeUser = updatedPlayer.isFirstTimeUser
        freeRoomTickets = updatedPlayer.freeRoomTickets
        ticketPlayCount = updatedPlayer.ticketPlayCount
        inviteRewardAllowance = updatedPlayer.inviteRewardAllowance
        inviteRewardCount = updatedPlayer.inviteRewardCount
        autoPlayCount = updatedPlayer.autoPlayCount
        enhancedOddsExpireAt = updatedPlayer.enhancedOddsExpireAt
    }

    // Whole minutes since the window start: with the window at 10:00:00 and now 10:07:30, minute
    // is 7. Nothing is uploaded while the minute equals the last handled one and the hour has not
    // run out.
    private suspend fun checkHistory() {
        val now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time
        val minute = floor((now.time - historyWindowStart.time).toDouble() / 60000).toInt()
        // The comparison is strict. At exactly 11:00:00, minute 60 differs from the stored value,
        // so the buffer is uploaded and the minute set to 60. The next check after that resets the
        // window to the new hour with minute 0.
        val needTopOfTheHour = now.time - historyWindowStart.time > 3600000
        if (
            historyWindowMinute == minute &&
            !needTopOfTheHour
        ) return
        // Commit runs before the window fields change, so the upload is tagged with the window the
        // records were collected in. Records appended during the upload stay for the next one.
        val segment = historySegment
        commitHistory(segment)
        // Only the uploaded prefix is removed. If commitHistory throws, this line and the window
        // updates below are skipped, so the next check sends the same records again.
        synchronized(this) { historySegment = historySegment.removePrefix(segment) }
        if (needTopOfTheHour) {
            historyWindowStart = topOfTheHour()
            historyWindowMinute = 0
        } else {
            historyWindowMinute = minute
        }
    }

    // Sends nothing when the segment is empty. Calling this directly does not clear the buffer, so
    // the next check uploads those records again.
    suspend fun commitHistory(segment: String = historySegment) {
        if (segment.isNotEmpty()) {
            API.updatePlayerHistory(this, historyWindowStart, historyWindowMinute, segment)
        }
    }

    // Returns the current UTC time with minutes, seconds and milliseconds set to zero:
    // 14:37:12.500 becomes 14:00:00.000 UTC.
    private fun topOfTheHour(): Date {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    // Triggers are tested in a fixed order and the first match wins. A trigger is skipped if it is
    // missing, lacks its duration or threshold, or names a tier absent from rtpTiers. A null now
    // turns off the new-player check and the recent-purchase check.
    fun determineRtp(vRtp: VariableRTP, now: Long?): Double {
        // Matches while now is no later than createdAt plus durationSeconds. With 86400 s, a
        // player created 23 hours ago qualifies.
        vRtp.triggers["newPlayer"]?.let { trigger ->
            trigger.durationSeconds?.let { durationSeconds ->
                vRtp.rtpTiers[trigger.rtpTier]?.let { rtpTier ->
                    if (now != null && now - createdAt.time <= durationSeconds * 1000L) {
                        return rtpTier
                    }
                }
            }
        }

        // durationSeconds must be present, but only enhancedOddsExpireAt sets the window, and the
        // end is inclusive.
        vRtp.triggers["recentPurchase"]?.let { trigger ->
            trigger.durationSeconds?.let { durationSeconds ->
                vRtp.rtpTiers[trigger.rtpTier]?.let { rtpTier ->
                    if (enhancedOddsExpireAt != null && now != null &&
                        now <= enhancedOddsExpireAt!!.time
                    ) {
                        return rtpTier
                    }
                }
            }
        }

        // The three balance tiers are tested from lowest name upward. With coins 40 and thresholds
        // 50, 200 and 1000, the extremely-low tier is chosen. With 10, 200 and 1000, the very-low
        // tier wins instead.
        vRtp.triggers["extremelyLowCoinBalance"]?.let { trigger ->
            trigger.coinThreshold?.let { coinThreshold ->
                vRtp.rtpTiers[trigger.rtpTier]?.let { rtpTier ->
                    if (coins < coinThreshold) {
                        return rtpTier
                    }
                }
            }
        }

        vRtp.triggers["veryLowCoinBalance"]?.let { trigger ->
            trigger.coinThreshold?.let { coinThreshold ->
                vRtp.rtpTiers[trigger.rtpTier]?.let { rtpTier ->
                    if (coins < coinThreshold) {
                        return rtpTier
                    }
                }
            }
        }

        vRtp.triggers["lowCoinBalance"]?.let { trigger ->
            trigger.coinThreshold?.let { coinThreshold ->
                vRtp.rtpTiers[trigger.rtpTier]?.let { rtpTier ->
                    if (coins < coinThreshold) {
                        return rtpTier
                    }
                }
            }
        }

        // Used when no trigger matches. If the config has no "standard" tier, 0.90 is returned.
        return vRtp.rtpTiers["standard"] ?: 0.90
    }

    data class Reward(
        @DocumentId var id: String = "",
        @SerializedName("cnt") @get:PropertyName("cnt") @set:PropertyName("cnt") var count: Int = 0,
        @SerializedName("cpl") @get:PropertyName("cpl") @set:PropertyName("cpl") var completions: Int = 0,
        @SerializedName("alw") @get:PropertyName("alw") @set:PropertyName("alw") var allowance: Double = 0.0,
        @SerializedName("ct") @get:PropertyName("ct") @set:PropertyName("ct") var createdAt: Date = Date(),
        @SerializedName("ut") @get:PropertyName("ut") @set:PropertyName("ut") var updatedAt: Date = Date()
    ) {
        companion object {
            const val PATH = "rewards"
        }

        /**
         * Refills the allowance for the whole seconds since updatedAt, at rate per periodSeconds,
         * and caps it at rate. For example, with rate 5.0 and period 3600, 1800 s adds 2.5.
         * updatedAt is not changed here, so the caller has to advance it or the same interval is
         * counted again.
         */
        fun updateAllowance(placement: RewardProgression.Placement, now: Long) {
            val delta = (now - updatedAt.time) / 1000
            allowance += delta * (placement.throttle.rate /  placement.throttle.periodSeconds)
            if (allowance > placement.throttle.rate) allowance = placement.throttle.rate
        }
    }

    // values maps keys to lists of nullable ints, read from the document named by a DocId value.
    data class Progress(
        @DocumentId var id: String = "",
        @SerializedName("values") @get:PropertyName("values") @set:PropertyName("values") var values: MutableMap<String, MutableList<Int?>> = mutableMapOf()
    ) {
        companion object {
            const val PATH = "progress"
        }
        enum class DocId(val value: String) {
            UNLOCKABLES("unlockables")
        }
    }

    data class Inbox(
        @DocumentId var id: String = "",
        @SerializedName("t") @get:PropertyName("t") @set:PropertyName("t") var topic: String = "",
        @SerializedName("r") @get:PropertyName("r") @set:PropertyName("r") var read: Boolean = false,
        @SerializedName("ct") @get:PropertyName("ct") @set:PropertyName("ct") var createdAt: Date = Date(),
        @SerializedName("ut") @get:PropertyName("ut") @set:PropertyName("ut") var updatedAt: Date = Date()
    ) {
        companion object {
            const val PATH = "inbox"
        }
    }

    // state is stored as a plain Int and is compared through MissionState.value.
    data class Mission(
        @DocumentId var id: String = "",
        @SerializedName("ad") @get:PropertyName("ad") @set:PropertyName("ad") var ad: Boolean? = null,
        @SerializedName("cnt") @get:PropertyName("cnt") @set:PropertyName("cnt") var count: MutableList<Int> = mutableListOf(),
        @SerializedName("s") @get:PropertyName("s") @set:PropertyName("s") var state: Int = 0,
        @SerializedName("pos") @get:PropertyName("pos") @set:PropertyName("pos") var position: Int = 0,
        @SerializedName("ct") @get:PropertyName("ct") @set:PropertyName("ct") var createdAt: Date = Date(),
        @SerializedName("ut") @get:PropertyName("ut") @set:PropertyName("ut") var updatedAt: Date = Date()
    ) {
        companion object {
            const val PATH = "missions"
        }

        /**
         * These numbers are what the state field holds in storage.
         */
        enum class MissionState(val value: Int) {
            IN_PROGRESS(0),
            GOALS_FINISHED(1),
            COMPLETED(2),
            SKIPPED(3)
        }
    }

    // The document id is the provider id, so a player has one record for each provider.
    data class Auth(
        @DocumentId var id: String = "",
        @SerializedName("uid") @get:PropertyName("uid") @set:PropertyName("uid") var uid: String = "",
        @SerializedName("dn") @get:PropertyName("dn") @set:PropertyName("dn") var displayName: String? = null,
        @SerializedName("pic") @get:PropertyName("pic") @set:PropertyName("pic") var photoURL: String? = null,
        @SerializedName("eml") @get:PropertyName("eml") @set:PropertyName("eml") var email: String? = null,
        @SerializedName("phn") @get:PropertyName("phn") @set:PropertyName("phn") var phoneNumber: String? = null,
        @SerializedName("lnk") @get:PropertyName("lnk") @set:PropertyName("lnk") var linked: Boolean = false
    ) {
        companion object {
            const val PATH = "auth"
        }

        /**
         * Copies the fields of a Firebase provider entry, using its provider id as the document
         * id.
         */
        constructor(providerData: UserInfo) : this() {
            id = providerData.providerId
            uid = providerData.uid
            displayName = providerData.displayName
            photoURL = providerData.photoUrl?.toString()
            email = providerData.email
            phoneNumber = providerData.phoneNumber
            linked = true
        }

        /**
         * Throws NullPointerException if the account has no id. A missing display name becomes an
         * empty string.
         */
        constructor(account: GoogleSignInAccount) : this() {
            id = "google.com"
            uid = account.id!!
            displayName = account.displayName ?: ""
            photoURL = account.photoUrl?.toString()
            email = account.email
            phoneNumber = null
            linked = true
        }

        /**
         * Throws NullPointerException if the profile has no id. The display name is the first and
         * last name joined by a space through a string template.
         */
        constructor(profile: Profile) : this() {
            id = "facebook.com"
            uid = profile.id!!
            displayName = "${profile.firstName} ${profile.lastName}"
            photoURL = null
            email = null
            phoneNumber = null
            linked = true
        }
    }

    // Holds only the collection path for the uploaded history.
    class History {
        companion object {
            const val PATH = "history"
        }
    }

    companion object {
        const val PATH = "players"
        const val USERNAME_MIN_LENGTH = 3
        const val USERNAME_MAX_LENGTH = 20
        /**
         * Regex matching any character that is not a letter, digit, underscore, hyphen or
         * whitespace.
         */
        const val USERNAME_INVALID_CHARS = "[^a-zA-Z0-9_\\-\\s]"

        /**
         * xpDelta[i] is the extra XP needed to go from level i+1 to level i+2. With deltas [100,
         * 200, 300], xp 250 gives level 2, xp 0 gives 1, and xp 600 or more gives 4. The result
         * never exceeds the number of deltas plus one, and an empty list always gives 1.
         */
        fun level(progression: LevelProgression, xp: Int): Int {
            var requiredXp = 0
            var level = 1
            while (requiredXp <= xp && level - 1 < progression.xpDelta.size) {
                requiredXp += progression.xpDelta[level - 1]
                if (requiredXp <= xp) level++
            }
            return level
        }

        /**
         * Sums the first level-1 deltas: level 3 with [100, 200, 300] needs 300. Levels of 1 or
         * less need 0. Levels beyond the list add nothing more, so level 10 needs 600.
         */
        fun xpToLevel(progression: LevelProgression, level: Int): Int {
            var totalXp = 0
            for (i in 0 until level - 1) {
                totalXp += progression.xpDelta.getOrNull(i) ?: continue
            }
            return totalXp
        }
    }
}
