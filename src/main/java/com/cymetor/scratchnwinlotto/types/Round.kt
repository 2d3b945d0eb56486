/*
 * Holds the data for one played round: a ticket with its key, stake, winnings and per-placement
 * results, plus the events the round produced. ClientTicket.generate works out the stake and key
 * from a ticket config and bet multiplier. It then hands them to the matchThree or matchPick
 * builder, chosen by the math model type. Each ticket builds a display id when it is constructed.
 * Event and PlayerChange offer secondary constructors that each fill only the fields one kind of
 * event uses.
 */
package com.cymetor.scratchnwinlotto.types

import com.cymetor.scratchnwinlotto.matchPick
import com.cymetor.scratchnwinlotto.matchThree
import java.util.Date
import kotlin.random.Random

data class Round (
    var ticket: ClientTicket,
    val events: List<Event>,
    var ftue: Boolean = false
) {
    data class ClientTicket(
        val key: String,
        val bet: Int,
        var winnings: Int = 0,
        var result: MutableList<Result> = mutableListOf(),
        val createdAt: Date
    ) {

        companion object {

            fun generate(
                ticketConfig: TicketConfig,
                betMultiplier: Int,
                mathModel: MathModel,
                rtp: Double,
                createdAt: Date,
                triggerOutcome: Int? = null
            ): ClientTicket {

                // A multiplier above 1 tags the key, so key "k" with multiplier 3 becomes "k.3x";
                // a multiplier of 1 or less leaves the key unchanged, while the stake always
                // scales, e.g. a config bet of 5 times 3 gives 15.
                val keySuffix = if (betMultiplier>1) ".${betMultiplier}x" else ""
                val key = ticketConfig.key + keySuffix
                val bet = ticketConfig.bet * betMultiplier

                // Only the two listed model type strings are accepted; any other value throws, so
                // a new model type needs its own branch here.
                return when (mathModel.type) {
                    "match_three" -> {
                        mathModel.matchThree(
                            key,
                            bet,
                            rtp,
                            createdAt,
                            triggerOutcome
                        )
                    }
                    "match_pick" -> {
                        mathModel.matchPick(
                            key,
                            bet,
                            rtp,
                            createdAt,
                            triggerOutcome
                        )
                    }
                    else -> throw Exception("Invalid math model type")
                }
            }
        }
        /**
         * Declared outside the primary constructor, so id is left out of equals, hashCode and
         * toString, and copy() runs init again and produces a new random prefix.
         */
        val id: String

        init {
            // Four random digits followed by two slices of the creation timestamp
            val vendorIdPrefix = (1..4).map { Random.nextInt(0,10) }.joinToString("")
            // Expects the millisecond value to have at least nine digits; for 1234567890123 the
            // middle slice is "789" and the suffix is "0123".
            val timestampMiddle = createdAt.time.toString().substring(6,9)
            val timestampSuffix = createdAt.time.toString().substring(9)

            id = listOf(vendorIdPrefix, timestampMiddle, timestampSuffix).joinToString("-")
        }

        data class Result (
            val placement: String,
            val display: String,
            val value: Int,
            val hit: Boolean
        )
    }

    data class Event (
        val type: String,
        var player: PlayerChange? = null,
        var winSize: WinSizeProgression.Size? = null,
        var room: Int? = null,
        var achievement: AutoplayAchievement? = null,
        var pendingMultiplierAvailable: Boolean? = false,
        var adPlacement: String? = null
    ) {

        /**
         * Each secondary constructor passes only the type to the primary one and then sets its own
         * fields, so every other field keeps its default: null, or false for
         * pendingMultiplierAvailable.
         */
        constructor(type: String, player: PlayerChange, winSize: WinSizeProgression.Size? = null) : this(type) {
            this.player = player
            this.winSize = winSize
        }

        constructor(type: String, room: Int) : this(type) {
            this.room = room
        }

        constructor(type: String, player: PlayerChange, achievement: AutoplayAchievement) : this(type) {
            this.player = player
            this.achievement = achievement
        }

        constructor(type: String, adPlacement: String) : this(type) {
            this.adPlacement = adPlacement
        }

        data class PlayerChange(
            var coins: Int? = null,
            var gems: Int? = null,
            var xp: Int? = null,
            var freeRoomTickets: Map<String, Int>? = null,
            var ticketPlayCount: Map<String, Int>? = null,
            var mission: Player.Mission? = null
        ) {
            /**
             * Like the Event constructors, these leave every field they do not set at null.
             */
            constructor(coins: Int, ticketPlayCount: Map<String, Int>) : this() {
                this.coins = coins
                this.ticketPlayCount = ticketPlayCount
            }

            constructor(mission: Player.Mission) : this() {
                this.mission = mission
            }
        }

        data class AutoplayAchievement(
            val reward: Int,
            val count: Int
        )
    }
}
