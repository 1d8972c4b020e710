package com.calmevo.video_utils.observer

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

/**
 * Holds the observers and fans calls out to them on [executor].
 *
 * As the handler of a dynamic proxy, calls on [ObserverCollection] members (and on any other
 * interface this class implements) act on the collection itself; calls on the observer interface
 * are run on [executor], one task per observer added at the time of the call. An observer removed
 * before a call gets nothing from it.
 */
open class BaseObserverCollection<T>(private val executor: Executor) : ObserverCollection<T>, InvocationHandler {

    private val observers = CopyOnWriteArraySet<T>()

    override fun add(observer: T) {
        observers.add(observer)
    }

    override fun remove(observer: T) {
        observers.remove(observer)
    }

    override fun clear() {
        observers.clear()
    }

    override fun forEach(action: (T) -> Unit) {
        observers.toList().forEach { observer -> executor.execute { action(observer) } }
    }

    override fun contains(observer: T, result: (Boolean) -> Unit) {
        executor.execute { result(observers.contains(observer)) }
    }

    override fun getObservers(result: (List<T>) -> Unit) {
        executor.execute { result(observers.toList()) }
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val arguments = args ?: emptyArray()
        return when {
            method.declaringClass == Any::class.java -> when (method.name) {
                "equals" -> proxy === arguments[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> toString()
            }
            method.declaringClass.isInstance(this) -> call(method, this, arguments)
            else -> {
                forEach { observer -> call(method, observer, arguments) }
                null
            }
        }
    }

    private fun call(method: Method, target: Any?, arguments: Array<out Any?>): Any? = try {
        method.invoke(target, *arguments)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
