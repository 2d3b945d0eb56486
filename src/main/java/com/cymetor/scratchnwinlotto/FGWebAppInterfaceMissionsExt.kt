/*
 * Answers the web page's request for the player's missions. It first checks that a player and the
 * mission and level progression configs exist, and otherwise logs and sends an error. The rest
 * runs on a background coroutine, which reloads the player's missions from the API and keeps the
 * active and recently skipped ones together with their configs. It then fills the remaining
 * numbered positions with new missions from the config list, limited by player level, by
 * per-difficulty band and by ad rules. New missions are added to the player locally and returned
 * in the response, and each is then stored by its own child coroutine.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.LevelProgression
import com.cymetor.scratchnwinlotto.types.Mission
import com.cymetor.scratchnwinlotto.types.MissionProgression
import com.cymetor.scratchnwinlotto.types.Player
import com.rollbar.api.payload.data.Level
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun FGWebAppInterface.onGetPlayerMissions() {
    val handler = "functions:getPlayerMissions"
    val localPlayer = mActivity.player ?: let {
        mActivity.rollbar.log("functions:getPlayerMissions - Player instance is not set.", Level.ERROR)
        sendMsg(handler, ErrorResponse("Player instance is not set."))
        return
    }
    val missionRemoteConfig: MissionProgression? = mActivity.getRemoteConfigJSON<MissionProgression>(
        "mission_progression"
    )
    if (missionRemoteConfig == null) {
        val errorMessage = "Could not retrieve or parse RemoteConfig value for `mission_progression`"
        mActivity.rollbar.log("functions:getPlayerMissions - $errorMessage", Level.ERROR)
        sendMsg(handler, ErrorResponse(errorMessage))
        return
    }
    val levelRemoteConfig: LevelProgression? = mActivity.getRemoteConfigJSON<LevelProgression>(
        "level_progression"
    )
    if (levelRemoteConfig == null) {
        val errorMessage = "Could not retrieve or parse RemoteConfig value for `level_progression`"
        mActivity.rollbar.log("functions:getPlayerMissions - $errorMessage", Level.ERROR)
        sendMsg(handler, ErrorResponse(errorMessage))
        return
    }
    // Errors thrown inside the coroutine, API failures included, are logged and sent to the page
    // under the same handler name in place of the normal response.
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        val errorMessage = "Could not get player missions $throwable"
        mActivity.rollbar.log(throwable, Level.ERROR)
        sendMsg(handler, ErrorResponse(errorMessage))
    }
    GlobalScope.launch(coroutineExceptionHandler) {
        val data = MissionsResponse()
        // The API result replaces the player's local list, so the later steps, and the missions
        // added to it below, work on fresh data.
        localPlayer.missions = API.getPlayerMissions(localPlayer).toMutableList()
        val level: Int = Player.level(levelRemoteConfig, localPlayer.xp)
        // Positions are numbered from 1, so with concurrent = 3 the free list starts as [1, 2, 3].
        val availableAssignments: MutableList<Int> = MutableList(missionRemoteConfig.concurrent) { it + 1 }
        val now: Long = mActivity.kronosTimeMs
        // skipPenaltySeconds is converted to milliseconds. A skipped mission keeps its position
        // until this long after its last update.
        val skipCutoff: Long = now - missionRemoteConfig.skipPenaltySeconds * 1000
        var missionWithAdFound = false
        localPlayer.missions?.forEach { mission ->
            if (
                mission.state == Player.Mission.MissionState.IN_PROGRESS.value
                || mission.state == Player.Mission.MissionState.GOALS_FINISHED.value
                || (mission.state == Player.Mission.MissionState.SKIPPED.value && skipCutoff < mission.updatedAt.time)
            ) {
                val missionKey = Mission.idToConfigKey(mission.id)
                val missionConfig: Mission? = mActivity.getRemoteConfigJSON<Mission>(missionKey)
                // A mission whose config can't be read is left out of the response, but it still
                // occupies its position and still counts toward the ad check below.
                if (missionConfig != null) {
                    data.missions.add(mission)
                    data.configs.add(missionConfig)
                    data.allNew = false
                }
                missionWithAdFound = missionWithAdFound || mission.ad == true
                // remove on a list of Int removes the value, not the index, so this mission's
                // position leaves the free list.
                availableAssignments.remove(mission.position)
            }
        }
        if (availableAssignments.isNotEmpty()) {
            // This is the 1-based index of the first ad mission anywhere in the list, in any
            // state. It is 0 when there is none, because indexOfFirst gives -1.
            val firstAdMissionNumber: Int = localPlayer.missions!!.indexOfFirst { it.ad == true } + 1
            // Example: with adFrequency 3, a first ad mission at list index 2 gives number 3 and
            // allows an ad, while one at index 0 gives 1 and blocks it. An active ad mission
            // blocks ads in every case.
            var adMissionAllowed: Boolean = !missionWithAdFound &&
                    (firstAdMissionNumber == 0 || missionRemoteConfig.assignment.adFrequency <= firstAdMissionNumber)
            // Walks missionIds one index per recursive call, collecting accepted missions into
            // missionsToAdd. It stops when the ids or the free positions run out, and returns an
            // empty list when there is no id at index 0.
            fun getMissionsToAdd(missionIds: List<String>, difficultyRanges: List<DifficultyRange>, assignments: MutableList<Int>, baseTime: Long, data: MissionsResponse, player: Player, level: Int, missionsToAdd: MutableList<Player.Mission> = mutableListOf(), index: Int = 0): List<Player.Mission> {
                val missionId = missionIds.getOrNull(index) ?: return emptyList()
                val missionKey = Mission.idToConfigKey(missionId)
                val mission: Mission? = mActivity.getRemoteConfigJSON<Mission>(missionKey)
                if (mission == null) {
                    // An id without a readable config is passed over; the walk goes on.
                    return if (index + 1 < missionIds.size) {
                        getMissionsToAdd(missionIds, difficultyRanges, assignments, baseTime, data, player, level, missionsToAdd, index + 1)
                    } else {
                        missionsToAdd
                    }
                } else {
                    val hasAd = mission.goals.indexOfFirst { it.type == "ad" } >= 0
                    // Band counts are recomputed from data.configs on every call, because each
                    // accepted mission adds its config there.
                    difficultyRanges.forEachIndexed { i, missionDifficulty ->
                        difficultyRanges[i].count = data.configs.filter {
                            missionDifficulty.range.first() <= it.difficulty && it.difficulty < missionDifficulty.range.last()
                        }.count()
                    }
                    var canBeAdded = false
                    // A mission fits when its required level (0 if unset) is reached and its
                    // difficulty lies in some band [first, last) that is not yet full. Ad missions
                    // also need adMissionAllowed.
                    difficultyRanges.forEach {
                        if ((mission.level ?: 0) <= level &&
                                it.range.first() <= mission.difficulty &&
                                mission.difficulty < it.range.last() &&
                                it.count < it.max
                        ) {
                            canBeAdded = if (hasAd) adMissionAllowed else true
                        }
                    }
                    if (canBeAdded) {
                        // ad missions take the last free position, others the first
                        val position = if (hasAd) assignments.removeLast() else assignments.removeFirst()
                        if (hasAd) {
                            // At most one ad mission is added per request.
                            adMissionAllowed = false
                        }
                        // predict timestamps so they are increased based on list order and timesteps
                        val missionTimestamp = baseTime + data.missions.size // previous missions in data + missions added here
                        val missionInProgress = Player.Mission(
                            id = missionId,
                            ad = hasAd,
                            count = mutableListOf(),
                            state = Player.Mission.MissionState.IN_PROGRESS.value,
                            position = position,
                            createdAt = Date(missionTimestamp),
                            updatedAt = Date(missionTimestamp)
                        )
                        player.missions?.add(missionInProgress)
                        data.missions.add(missionInProgress)
                        data.configs.add(mission)
                        missionsToAdd.add(missionInProgress)
                    }
                    return if (assignments.isNotEmpty() && index + 1 < missionIds.size) {
                        getMissionsToAdd(missionIds, difficultyRanges, assignments, baseTime, data, player, level, missionsToAdd, index + 1)
                    } else {
                        missionsToAdd
                    }
                }
            }
            val activeIds = localPlayer.missions!!.map { it.id }
            // An id already in the player's list is never offered again, whatever its state.
            val inactiveMissionIds = missionRemoteConfig.missions.filterNot { activeIds.contains(it) }
            val difficultyRanges: MutableList<DifficultyRange> = mutableListOf()
            // Bands are contiguous: the first starts at 1, and each later band starts at the
            // previous band's exclusive upper bound.
            missionRemoteConfig.assignment.difficulties.forEachIndexed { index, limits ->
                val previousRange = if (index > 0) difficultyRanges[index - 1] else null
                val minValue = previousRange?.range?.last() ?: 1 // minimum
                val range: List<Int> = listOf(minValue, limits.difficultyLessThan)
                // Math.rint rounds half to even. Factor 0.5 with concurrent 3 gives rint(1.5) = 2,
                // and with concurrent 5 gives rint(2.5) = 2.
                val maxConcurrentAssignments = Math.rint(limits.concurrentFactor * missionRemoteConfig.concurrent).toInt()
                difficultyRanges.add(DifficultyRange(range, maxConcurrentAssignments, 0))
            }
            val missionsToAdd = getMissionsToAdd(inactiveMissionIds, difficultyRanges, availableAssignments, now, data, localPlayer, level)
            // Each mission is stored in its own child coroutine, and the response below is sent
            // without waiting for them.
            missionsToAdd.forEach {
                launch { addPlayerMission(localPlayer, it) }
            }
        }

        // data holds the kept and new missions with their configs at matching indexes. allNew is
        // set false only when some existing mission was kept.
        sendMsg(handler, ResponseData(data))
    }
}
