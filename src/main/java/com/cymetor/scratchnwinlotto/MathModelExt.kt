/*
 * Builds a ClientTicket from a MathModel. populateArea turns each area's draws into random
 * outcomes using calculateWinningOdds and determineOutcome, and matchThree or matchPick then turn
 * those outcomes into results and winnings. An outcome is an index into the draw's winFactors, or
 * -1 for no win. A trigger outcome can force the first outcome of each match draw. Spot numbers
 * come from getSpotNotInArray and are unique within one ticket, and the results are shuffled
 * before the ticket is returned.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.MathModel
import com.cymetor.scratchnwinlotto.types.Round.ClientTicket
import java.util.Date
import kotlin.math.floor
import kotlin.random.Random

fun MathModel.matchThree(
    ticketKey: String,
    ticketBet: Int,
    rtp: Double,
    createdAt: Date,
    triggerOutcome: Int? = null
) : ClientTicket {
    val ticket = ClientTicket(ticketKey, ticketBet, createdAt = createdAt)
    val pickedSpots = ArrayList<Int>()

    for (area in this.areas) {
        val populatedArea = area.populateArea(rtp, triggerOutcome)
        // Each populated draw runs its own loop up to spotCount, taking outcomes from the end of
        // its list. A winning match adds three entries for one spot and advances i by 3, so with
        // spotCount 9 and one win, six slots are left.
        for (draw in populatedArea.draws) {
            // Spot counter advances per result added; negative outcomes add nothing
            var i = 0
            while (i < area.spotCount) {
                val spot = getSpotNotInArray(pickedSpots)
                pickedSpots.add(spot)
                // After the draw runs out of outcomes, the remaining slots become losing entries
                // that show a random factor times the bet.
                val outcome = draw.outcomes.removeLastOrNull()
                if (outcome != null) {
                    if (draw.type == "match" && outcome >= 0) {
                        // Winnings are the factor times the bet, for example 5 × 2 = 10. The
                        // amount is added to the total once, although all three entries show it.
                        val winning = draw.winFactors[outcome] * ticket.bet
                        ticket.winnings += winning
                        for (j in 0..<3) {
                            ticket.result.add(
                                ClientTicket.Result("spots", spot.toString(), winning, true)
                            )
                            i++
                        }
                    } else if (draw.type == "instant_bonus" && outcome >= 0) {
                        val winning = draw.winFactors[outcome] * ticket.bet
                        ticket.winnings += winning
                        ticket.result.add(
                            ClientTicket.Result(
                                area.placement ?: "spots",
                                "${draw.winFactors[outcome]}x",
                                winning,
                                true
                            )
                        )
                        i++
                    }
                } else {
                    ticket.result.add(
                        ClientTicket.Result(
                            area.placement ?: "spots",
                            spot.toString(),
                            draw.winFactors.random() * ticket.bet,
                            false
                        )
                    )
                    i++
                }
            }
        }
    }

    ticket.result.shuffle()
    return ticket
}

fun MathModel.matchPick(
    ticketKey: String,
    ticketBet: Int,
    rtp: Double,
    createdAt: Date,
    triggerOutcome: Int? = null
) : ClientTicket {
    val ticket = ClientTicket(ticketKey, ticketBet, createdAt = createdAt)
    val pickedSpots = ArrayList<Int>()

    for (area in this.areas) {
        val populatedArea = area.populateArea(rtp, triggerOutcome)
        // Spot counter advances per processed outcome
        var i = 0
        // Here whole draws are popped from the end, and every match outcome in a draw advances i.
        // A winning match gives a picks entry and a spots entry on the same spot. A losing match
        // uses two different spots.
        while (i < area.spotCount) {
            val draw = populatedArea.draws.removeLastOrNull()
            if (draw != null) {
                for (outcome in draw.outcomes) {
                    if (draw.type == "match") {
                        if (outcome >= 0) {
                            val spot = getSpotNotInArray(pickedSpots)
                            pickedSpots.add(spot)
                            val winning = draw.winFactors[outcome] * ticket.bet
                            ticket.winnings += winning
                            ticket.result.add(
                                ClientTicket.Result("picks", spot.toString(), winning, true)
                            )
                            ticket.result.add(
                                ClientTicket.Result("spots", spot.toString(), winning, true)
                            )
                        } else {
                            val spot = getSpotNotInArray(pickedSpots)
                            pickedSpots.add(spot)
                            ticket.result.add(
                                ClientTicket.Result("picks", spot.toString(), draw.winFactors.random() * ticket.bet, false)
                            )
                            val spot2 = getSpotNotInArray(pickedSpots)
                            pickedSpots.add(spot2)
                            ticket.result.add(
                                ClientTicket.Result("spots", spot2.toString(), draw.winFactors.random() * ticket.bet, false)
                            )
                        }
                        i++
                    } else if (draw.type == "instant_bonus" && outcome > -1) {
                        val winning = draw.winFactors[outcome] * ticket.bet
                        ticket.winnings += winning
                        ticket.result.add(
                            ClientTicket.Result(
                                area.placement ?: "spots",
                                "${draw.winFactors[outcome]}x",
                                winning,
                                true
                            )
                        )
                        i++
                    }
                }
            } else {
                // Once the draws are used up, the filler uses the factors of the area's first
                // draw, so the area needs at least one draw.
                val spot = getSpotNotInArray(pickedSpots)
                pickedSpots.add(spot)
                ticket.result.add(
                    ClientTicket.Result(
                        area.placement ?: "spots",
                        spot.toString(),
                        area.draws.first().winFactors.random() * ticket.bet,
                        false
                    )
                )
                i++
            }
        }
    }

    ticket.result.shuffle()
    return ticket
}

/**
 * Rejection-samples a number from 1 to max that is not already in the array. With max 99, a random
 * value of 0.5 gives floor(49.5) + 1 = 50. If the array already holds every number from 1 to max,
 * the loop never ends.
 */
fun getSpotNotInArray(array: List<Int>, max: Int = 99) : Int {
    var spot = 0
    var found = true
    while (found) {
        spot = (floor(Random.nextDouble(0.0, 1.0) * max) + 1).toInt()
        found = array.contains(spot)
    }
    return spot
}

fun MathModel.Area.populateArea(rtp: Double, triggerOutcome: Int? = null) : MathModel.PopulatedArea {
    val area = MathModel.PopulatedArea(this.spotCount)
    for (draw in this.draws) {
        val winningOdds = calculateWinningOdds(rtp, draw.evDelta, draw.weight, draw.drawCount, draw.winFactors)
        // Only match draws receive the trigger outcome.
        val outcomes = determineOutcomes(draw.drawCount, winningOdds, triggerOutcome = if (draw.type == "match") triggerOutcome else null)
        area.draws.add(MathModel.PopulatedArea.OutcomeDraw(draw.type, outcomes, draw.winFactors))
    }
    return area
}

/**
 * The target return rtp × weight is split evenly across the factors as base. It is then tilted by
 * evDelta in proportion to how far the index is below maxOutcome + 1, and divided by the factor
 * and drawCount to get a probability. For example, with rtp 0.9, weight 1, evDelta 0, drawCount 1
 * and factors [2, 5], the odds are [0.225, 0.09], for an expected return of 0.9.
 */
fun calculateWinningOdds(rtp: Double, evDelta: Double, weight: Double, drawCount: Int, winFactors: List<Int>) : List<Double> {
    val targetReturn = rtp * weight
    val maxOutcome = floor(winFactors.size.toDouble()/2)
    val winFactorCount = winFactors.size
    val base = targetReturn / winFactorCount
    val winOdds = ArrayList<Double>()
    for (i in 1..winFactorCount) {
        val indexDelta = maxOutcome + 1 - i
        val winOdd = (evDelta * indexDelta * targetReturn + base) / winFactors[i-1] / drawCount
        winOdds.add(winOdd)
    }
    return winOdds
}

fun determineOutcomes(drawCount: Int, winningOdds: List<Double>, triggerOutcome: Int? = null) : MutableList<Int> {
    val outcomes = ArrayList<Int>()
    for (i in 0..<drawCount) {
        if (triggerOutcome == null || i != 0) {
            outcomes.add(determineOutcome(winningOdds))
        } else {
            // Only the first outcome is forced, clamped to the last index, so trigger 7 with 4
            // factors gives 3.
            outcomes.add(minOf(triggerOutcome, winningOdds.size - 1))
        }
    }
    return outcomes
}

/**
 * Picks an index from a cumulative distribution. rand is an integer in [0, 10^7), and each
 * probability is scaled to that range. Setting prev to null stops the checks after the first hit.
 * With odds [0.225, 0.09], the bounds are 2250000 and 3150000, so rand 3000000 gives 1 and rand
 * 5000000 gives -1.
 */
fun determineOutcome(winningOdds: List<Double>) : Int {
    val rand = floor(Random.nextDouble(0.0, 1.0) * 10000000)
    var prev : Int? = 0
    var outcome = -1
    for ((i, odds) in winningOdds.withIndex()) {
        prev?.let {
            val cur = floor(odds*10000000)
            if (rand < it + cur) {
                outcome = i
                prev = null
            } else {
                prev = it + cur.toInt()
            }
        }
    }
    return outcome
}
