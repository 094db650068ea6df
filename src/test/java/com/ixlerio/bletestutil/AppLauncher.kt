/*
 * Picks an activity class, launches it through the shared helpers together with the service it
 * starts, and prints the non-blank semantics texts of its screen. It then closes everything it
 * opened.
 */
package com.ixlerio.bletestutil

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric, its host (named so that the plain test run skips it):
 * `mvn -q test -Dtest=AppLauncher`, or `-Dactivity=MainActivity2` for the broadcast screen.
 * With Bluetooth on, it starts the manifest's launcher activity, creates the service that the
 * activity starts and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        bluetoothOn()
        val app = RuntimeEnvironment.getApplication()
        // A -Dactivity value names a class in this package, for example MainActivity2. Without it
        // the manifest's launcher activity is used, and the !! fails if the manifest has none.
        val name = System.getProperty("activity")?.let { "com.ixlerio.bletestutil.$it" }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        @Suppress("UNCHECKED_CAST")
        val activity = launch(Class.forName(name) as Class<Activity>)
        println("${activity.javaClass.simpleName} shows: ${texts(activity).filter { it.isNotBlank() }}")
        closeActivities()
    }
}
