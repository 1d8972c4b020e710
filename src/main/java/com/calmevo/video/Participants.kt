/*
 * Conference participant list, split into one's own entry and others, with an optional creator.
 */
package com.calmevo.video

interface Participants {

    val list: List<Participant>

    val me: Participant?

    val others: List<Participant>

    fun creator(): Participant?

}
