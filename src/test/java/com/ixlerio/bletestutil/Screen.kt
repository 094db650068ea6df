/*
 * Lets tests start the app the way the system would, then read and press its Compose screen. Shown
 * activities go into a shared list that closeActivities empties. idle pushes pending Compose state
 * and runs the main looper, and nodes, texts and tap all idle before they read the semantics tree.
 */
package com.ixlerio.bletestutil

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.ixlerio.hdylight.ui.bleTest.BleTestService
import com.ixlerio.hdylight.ui.bleTest.BleTestUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Test helpers: the system's part of a start, and reading and tapping a Compose screen.

fun bluetoothOn() = shadowOf(bluetoothAdapter()).setEnabled(true)

/**
 * Returns the test application's adapter, which bluetoothOn enables.
 */
fun bluetoothAdapter() = (RuntimeEnvironment.getApplication()
    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

/** A new BleTestUtil, as in a new process: the last test's instance keeps its loops and lamps. */
fun newBleTestUtil() =
    BleTestUtil::class.java.getDeclaredField("bleUtil").apply { isAccessible = true }.set(null, null)

/**
 * Holds every controller that show creates until closeActivities runs; the list is shared by all
 * tests in the process.
 */
private val shown = mutableListOf<ActivityController<*>>()

fun <T : Activity> show(activity: Class<T>) = Robolectric.buildActivity(activity).setup().also { shown += it }

/** Starts [activity] as the launcher does, and creates the service that it starts. */
fun <T : Activity> launch(activity: Class<T>): T {
    val controller = show(activity)
    // Only the service the activity has just asked to start is created, using that intent, and it
    // is given one start command.
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
        Robolectric.buildService(BleTestService::class.java, it).create().startCommand(0, 1)
    }
    idle()
    return controller.get()
}

/** Closes what [launch] showed: a composition left open stops the next test's recompositions. */
fun closeActivities() {
    // Skips activities a test has already destroyed, so destroy is never called on them twice.
    shown.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    shown.clear()
    idle()
}

/** Lets the main thread and the background loops run until [done], for 5 s at most. */
fun waitFor(done: () -> Boolean) {
    // Each of the fifty rounds idles the looper for 100 ms and then sleeps 100 ms, so real threads
    // get time as well.
    repeat(50) {
        idle()
        if (done()) return
        Thread.sleep(100)
    }
    throw AssertionError("timed out")
}

fun idle() {
    // Sends snapshot changes made off the main thread first, so the looper run below recomposes
    // with them.
    Snapshot.sendApplyNotifications()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

fun nodes(activity: Activity): List<SemanticsNode> {
    fun root(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    idle()
    // The unmerged tree gives each node only its own properties, without any merged in from its
    // children.
    return all(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
}

/**
 * Joins several text values with a comma and a space, and gives null when the node has no text.
 */
fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun texts(activity: Activity) = nodes(activity).mapNotNull { it.text() }

/** Taps the first clickable node whose text is [text]. */
fun tap(activity: Activity, text: String) {
    // Throws NoSuchElementException when no clickable node has exactly this text.
    nodes(activity).first { SemanticsActions.OnClick in it.config && it.text() == text }
        .config[SemanticsActions.OnClick].action!!()
    idle()
}
