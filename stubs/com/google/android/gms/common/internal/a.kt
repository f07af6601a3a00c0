/*
 * Stand-in for Play services' client base class: the work to run once connected, the adapter of
 * its failed-connection listener, and its connected service.
 */
package com.google.android.gms.common.internal

import android.os.IBinder
import unnamed.KindedAdapter

abstract class a {
    @JvmField
    var w: Runnable? = null

    @JvmField
    var o: KindedAdapter? = null

    /** The connected service interface. */
    abstract fun q(): Any?

    /** Connected: runs work. */
    fun l(binder: IBinder?, work: Runnable?) {
        work?.run()
    }
}
