package com.privator.android_audiosession.registry

/**
 * A sort strategy interface responsible for sorting the registry items.
 * @param T - type parameter for the class which should be handled by the registry but ordered by the implementor
 */
interface SortStrategy<T> {

    /**
     * Sorts the items according to the strategy implemented
     * @param items The items to be sorted
     */
    fun sort(items: MutableList<T>)
}
