/*
 * Stand-in for Google Play services on the device: whether it is there, a connection to it, and
 * its document scanner service, which records the package name of each request it receives.
 */
package unnamed

import android.os.Binder
import android.os.Parcel

object PlayServices {
    @JvmField
    var available = true

    @JvmField
    val requests = ArrayList<String?>()

    val scannerService = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(ScannerService.DESCRIPTOR)
            requests.add(if (data.readInt() != 0) data.readString() else null)
            return true
        }
    }

    /** Reports status 0 when Play services is available, else 1 (missing). */
    fun connect(callback: ConnectionReportCallback) {
        callback.onError(ConnectionStatus(if (available) 0 else 1))
    }
}
