package com.evtavo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host here (run only when named: mvn test -Dtest=AppStart).
 * As Android does: the manifest's Application, then its launcher activity, then each activity the
 * shown one opens as it finishes (the splash opens the start screen). -Dactivity=<class> opens that
 * manifest activity instead, with -Dextras=key=value,key=value as string extras. -Dtaps=id,id taps
 * the views of those resource ids in turn on the shown screen, as a user would, following what each
 * opens. Prints the shown screen's visible text and saves its picture as target/app-start.png. The
 * backend stand-in is reached through the manifest's key: start it first (README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SignedHDMobileApp::class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val named = System.getProperty("activity")
        val intent = if (named == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, named).apply {
            System.getProperty("extras")?.split(",")?.filter { it.contains("=") }
                ?.forEach { putExtra(it.substringBefore("="), it.substringAfter("=")) }
        }
        var activity = follow(open(intent))
        for (tap in System.getProperty("taps")?.split(",").orEmpty()) {
            val view = activity.findViewById<View>(app.resources.getIdentifier(tap, "id", app.packageName))
            if (view?.isShown != true) { println("Not shown: $tap"); break }
            println("Tap: $tap")
            view.performClick()
            activity = follow(idle(activity))
        }
        println("Shown: ${activity.javaClass.name}")
        visibleText(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app-start.png")
    }

    /** The activity each finishing one opens, until one stays. */
    private fun follow(shown: Activity): Activity {
        var activity = shown
        while (activity.isFinishing) {
            val next = shadowOf(activity.application).nextStartedActivity ?: break
            activity = open(next)
        }
        return activity
    }

    /**
     * Starts the activity the intent names and runs the main looper for 6 s of its clock (the splash
     * waits 2 s) while background work (the backend's answers) goes on.
     */
    private fun open(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("Opened: ${type.name}")
        return idle(Robolectric.buildActivity(type, intent).setup().get())
    }

    private fun idle(activity: Activity): Activity {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
        return activity
    }

    private fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
