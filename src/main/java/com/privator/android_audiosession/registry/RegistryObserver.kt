/*
 * Callbacks for a registry's current item changing and for items being added, removed or updated.
 */
package com.privator.android_audiosession.registry

/**
 * Observer of a [Registry]
 */
interface RegistryObserver<T> {

    fun onCurrentItemChanged(item: T?)

    fun onItemAdded(item: T)

    fun onItemRemoved(item: T)

    fun onItemUpdated(item: T)
}
