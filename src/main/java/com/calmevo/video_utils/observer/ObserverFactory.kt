package com.calmevo.video_utils.observer

import com.calmevo.video_utils.ExecutorsServiceFactory
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

object ObserverFactory {

    /**
     * A proxy of the collection interface [T] whose calls go to a new [BaseObserverCollection]
     * running on [executor] (the main thread by default).
     */
    inline fun <reified T : Any> create(executor: Executor = ExecutorsServiceFactory.mainExecutorService): T =
        Proxy.newProxyInstance(
            T::class.java.classLoader,
            arrayOf(T::class.java),
            BaseObserverCollection<T>(executor)
        ) as T
}
