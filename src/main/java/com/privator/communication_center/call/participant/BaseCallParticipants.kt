package com.privator.communication_center.call.participant

import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

data class BaseCallParticipants(override var caller: BaseCallParticipant, override var callees: List<BaseCallParticipant>? = null) : CallParticipants {

    /**
     * Outside the constructor, so equality and copy ignore it; repeated upgrades of one alias
     * append duplicates.
     */
    override val upgradedParticipants = mutableListOf<BaseCallParticipant>()

    // Proxy that forwards observer calls to all registered observers on the main executor
    val observers by lazy {
        // The proxy implements only CallParticipantObserverCollection, so this cast always
        // succeeds; it is built on first use.
        Proxy.newProxyInstance(
            CallParticipantObserverCollection::class.java.classLoader,
            arrayOf(CallParticipantObserverCollection::class.java),
            BaseObserverCollection<OnCallParticipantObserver>(ExecutorsServiceFactory.mainExecutorService)
        ) as CallParticipantObserverCollection
    }

    /**
     * Adds an [OnCallParticipantObserver] instance to handle call participants events.
     *
     * @param onCallParticipantObserver the [OnCallParticipantObserver] which will be notified for
     * the next upcoming call participants events.
     *
     * @return this to chain add calls.
     */
    override fun addObserver(onCallParticipantObserver: OnCallParticipantObserver): BaseCallParticipants {
        observers.add(onCallParticipantObserver)
        return this
    }

    /**
     * Narrows the interface lookup; yields null when no match is found or the match is another
     * CallParticipant type.
     */
    override fun getParticipant(userAlias: String): BaseCallParticipant? =
        super.getParticipant(userAlias) as? BaseCallParticipant

    override fun getCallee(userAlias: String): BaseCallParticipant? =
        super.getCallee(userAlias) as? BaseCallParticipant

    override fun getCaller(userAlias: String): BaseCallParticipant? =
        super.getCaller(userAlias) as? BaseCallParticipant

    /**
     * Removes an [OnCallParticipantObserver] instance which has been previously added through
     * [CallParticipants.addObserver] method.
     *
     * @param onCallParticipantObserver the [OnCallParticipantObserver] implementation which you want
     * to remove from notifications.
     *
     * @return this to chain remove calls.
     */
    override fun removeObserver(onCallParticipantObserver: OnCallParticipantObserver): BaseCallParticipants {
        observers.remove(onCallParticipantObserver)
        return this
    }

    /**
     * Marks the participant upgraded and records it; an unknown alias returns null and records
     * nothing.
     */
    fun upgradeParticipant(userAlias: String): BaseCallParticipant? =
        getParticipant(userAlias)?.upgrade()?.also { upgradedParticipants.add(it) }


}
