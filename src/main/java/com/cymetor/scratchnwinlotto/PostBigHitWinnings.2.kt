package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.BigHit
import com.cymetor.scratchnwinlotto.types.Player
import com.cymetor.scratchnwinlotto.types.Round
import com.cymetor.scratchnwinlotto.types.TicketConfig

/**
 * Records one ticket's winnings and its multiplier under the date key for now, tagged with the
 * ticket config name and kronosDate.
 */
internal suspend fun postBigHitWinnings(
    player: Player,
    ticket: Round.ClientTicket,
    mlt: Int,
    now: Long,
    ticketConfig: TicketConfig,
    webAppInterface: FGWebAppInterface
) {
    API.postBigHitWinnings(
        player,
        ticket.winnings.toLong(),
        mlt.toLong(),
        BigHit.dateKeyForUnixtime(now),
        ticketConfig.name,
        webAppInterface.mActivity.kronosDate
    )
}
