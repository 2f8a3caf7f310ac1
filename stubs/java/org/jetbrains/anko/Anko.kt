// Stand-in for the parts of anko-commons the portal calls (anko is not served): background tasks,
// the UI thread and typed view lookup.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundTasks: ExecutorService = Executors.newCachedThreadPool()

/** Runs task on a background thread; an exception it throws is printed, not raised. */
fun <T> T.doAsync(task: () -> Unit): Future<Unit> = backgroundTasks.submit<Unit> {
    try {
        task()
    } catch (thrown: Throwable) {
        thrown.printStackTrace()
    }
}

/** Runs f on the main thread: at once when called there, else posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

@Suppress("UNCHECKED_CAST")
fun <T : View> View.find(id: Int): T = findViewById<View>(id) as T
