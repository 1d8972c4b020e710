package com.calmevo.video_utils.observer

/**
 * A set of observers of type [T]. Implemented by [BaseObserverCollection], usually behind a dynamic
 * proxy of an interface that extends both this and the observer interface.
 */
interface ObserverCollection<T> {
    fun add(observer: T)

    fun remove(observer: T)

    fun clear()

    /**
     * Runs [action] for each observer added at the time of the call, on the collection's executor.
     */
    fun forEach(action: (T) -> Unit)

    /**
     * Answers on the collection's executor whether [observer] is in the collection.
     */
    fun contains(observer: T, result: (Boolean) -> Unit)

    /**
     * Hands the current observers to [result] on the collection's executor.
     */
    fun getObservers(result: (List<T>) -> Unit)
}
