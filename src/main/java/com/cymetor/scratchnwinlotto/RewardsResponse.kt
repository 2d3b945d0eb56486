/*
 * Pairs a reward progression with the player's list of rewards.
 */
package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.RewardProgression

data class RewardsResponse(val progression: RewardProgression, val rewards: List<Player.Reward>)
