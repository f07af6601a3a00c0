/* The view that shows cursors, and the platform views of the platform_views_2 channel. */
package unnamed

import android.content.Context
import android.util.SparseArray
import android.view.View

class HostView(context: Context) : View(context), PointerIconTarget

class ViewController {
    @JvmField
    val views = SparseArray<View>()

    /** Views asked for but not created yet. */
    @JvmField
    val pendingViews = SparseArray<Any>()
}

object Failures {
    @JvmStatic
    fun raise(): Nothing = throw IllegalStateException("Platform views can't be disposed while they are shown")
}
