/*
 * Provides a fragment property delegate whose value lives only as long as the fragment's current
 * view. The delegate attaches itself as an observer to each new view lifecycle and drops the
 * stored value when that lifecycle is destroyed.
 */
package com.torvedor.app.core.ui.ext

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Delegate whose value is cleared when the fragment's view lifecycle is destroyed.
fun <T> Fragment.viewLifecycle(): ReadWriteProperty<Fragment, T> {
    return object : ReadWriteProperty<Fragment, T>, DefaultLifecycleObserver {
        private var value: T? = null
        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            this.value = value
        }
        /**
         * Reading before any set, or after the view is destroyed, throws a NullPointerException
         * through !!.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): T = value!!
        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            // Clearing here releases the old view's objects, so the next view must set the value
            // again.
            value = null
        }
        init {
            // Each new view owner gets this delegate as an observer. The null owner that is
            // emitted when a view goes away is skipped by the safe calls.
            viewLifecycleOwnerLiveData.observe(this@viewLifecycle, Observer {
                it?.lifecycle?.addObserver(this)
            })
        }
    }
}
