package com.cymetor.scratchnwinlotto

import com.cymetor.scratchnwinlotto.types.Ticket

/**
 * Saves a batch of tickets by passing the list to API.createTickets.
 */
internal suspend fun saveTickets(tickets: List<Ticket>) {
    API.createTickets(tickets)
}
