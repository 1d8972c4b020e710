package com.privator.communication_center.call_client

import com.privator.communication_center.call.CallCreationObserverCollection
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

/**
 * Call client creation observers utility class.
 */
internal object CallClientCreationObservers : () -> CallCreationObserverCollection {

    /**
     * Each invocation builds a new proxy and collection, so observers added to one are not seen by
     * another.
     */
    override operator fun invoke(): CallCreationObserverCollection {
        // Read once here, so every notification from this collection goes to the same executor.
        val mainExecutorService = ExecutorsServiceFactory.mainExecutorService
        // Observers are notified through a dynamic proxy dispatching on the main executor
        return Proxy.newProxyInstance(
            CallCreationObserverCollection::class.java.classLoader,
            arrayOf(CallCreationObserverCollection::class.java),
            BaseObserverCollection<CallCreationObserverCollection>(mainExecutorService)
        ) as CallCreationObserverCollection
    }
}
