package com.privator.communication_center.call.participant

interface CallParticipants {

    /**
     * Return the caller
     */
    val caller: CallParticipant

    /**
     * Return the callees
     */
    val callees: List<CallParticipant>?

    /**
     * Returns the participant having the passed user alias as userId
     *
     * @param userAlias the user Alias
     */
    fun getParticipant(userAlias: String): CallParticipant? {
        // The caller is checked first, so it wins over a callee with the same alias.
        return getCaller(userAlias) ?: getCallee(userAlias)
    }

    /**
     * Return the caller if its userId matches the passed user alias
     *
     * @param userAlias the userAlias
     */
    fun getCaller(userAlias: String): CallParticipant? {
        return if (caller.userId == userAlias) caller else null
    }

    /**
     * Find the user by user alias
     *
     * @param userAlias the userAlias
     */
    fun getCallee(userAlias: String): CallParticipant? {
        return callees?.firstOrNull { it.userId == userAlias }
    }

    /**
     * Returns a [MutableList] with all the participants
     */
    fun getAllParticipants(): MutableList<CallParticipant>? {
        // The caller is appended last; null callees give null even though a caller exists.
        return callees?.plus(caller)?.toMutableList()
    }

    /**
     * Returns the participants except the passed user. By default filters only the passed user
     *
     * @param userAlias the user alias
     */
    fun getParticipantsByExclusion(userAlias: String): List<CallParticipant>? {
        return getParticipantsByExclusion(userAlias) { true }
    }

    /**
     * Return a filtered list of participants, excluding the passed user
     *
     * @param userAlias the user alias
     * @param filter a filter function to apply
     */
    fun getParticipantsByExclusion(userAlias: String, filter: (CallParticipant) -> Boolean): List<CallParticipant>? {
        // Alias is not the caller: add the caller to the callees, then drop the alias and apply
        // the filter.
        getCaller(userAlias) ?: let {
            return callees?.plus(caller)?.filter { it.userId != userAlias && filter(it) }?.toList()
        }

        // Alias is the caller: leaving the caller out already excludes it, so only the filter runs
        // on the callees.
        return callees?.let { it.filter { callee -> filter(callee) } }
    }

    /**
     * Return the list of participants that started an upgrade request
     */
    val upgradedParticipants: List<CallParticipant>

    /**
     * Add an observer
     *
     * @param observer the observer to add
     */
    fun addObserver(observer: OnCallParticipantObserver): CallParticipants

    /**
     * Remove an observer
     *
     * @param observer the observer to remove
     */
    fun removeObserver(observer: OnCallParticipantObserver): CallParticipants
}
