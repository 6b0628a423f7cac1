/*
 * Extends MutableLiveData to deliver values one at a time. Posted values wait in a queue. mPending
 * marks a value that has been set but not yet seen, and the next value is set only after the
 * observer receives the current one.
 */
package com.zalrovik.facebookdownloader.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean

open class MultipleLiveEvent<T> : MutableLiveData<T>() {
    private val mPending = AtomicBoolean(false)
    private val values: Queue<T> = LinkedList()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer {
            // compareAndSet lets each set value through once, then the next queued value is set.
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(it)

                if(!values.isEmpty()) pollValue()
            }
        })
    }

    override fun postValue(value: T) {
        values.add(value)
        // While a value waits for its observer, later ones stay queued.
        if (!mPending.get()) pollValue()

    }

    private fun pollValue() {
        setValue(values.poll())
    }

    override fun setValue(t: T?) {
        mPending.set(true)
        super.setValue(t)
    }

    /**
     * Sends null as an event, which also marks it pending.
     */
    fun call() {
        value = null
    }
}
