package com.welvarix.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

/**
 * The start: launches the activity that the manifest names as launcher, the way the device's launcher would,
 * and prints what its screen shows. Its name matches no Surefire pattern, so `mvn test` skips it; run it with
 * `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("the manifest names no launcher")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        println("started ${cls.name}")
        print(activity.window.decorView, 0)
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val what = when (view) {
            is WebView -> "WebView ${Shadows.shadowOf(view).lastLoadedUrl ?: ""}"
            is TextView -> "${view.javaClass.simpleName} \"${view.text}\""
            else -> view.javaClass.simpleName
        }
        println("  ".repeat(depth) + what)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
