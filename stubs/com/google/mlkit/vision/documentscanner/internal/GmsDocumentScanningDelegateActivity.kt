/* Stand-in for ML Kit's document scanner activity: it logs how each scan ended. */
package com.google.mlkit.vision.documentscanner.internal

import android.app.Activity
import android.util.Log
import unnamed.ScanStatus

open class GmsDocumentScanningDelegateActivity : Activity() {
    fun i(status: ScanStatus, pageCount: Int) {
        Log.i("DocumentScanning", "Scan ended: $status, $pageCount pages")
    }
}
