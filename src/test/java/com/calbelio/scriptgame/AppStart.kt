/*
 * Sends one method call to MainActivity under Robolectric, chosen by system properties, and prints
 * what the activity did in response. run() launches the activity, registers a calendar insert
 * handler, builds the arguments from "arg."-prefixed properties and sends the call. It then
 * answers any permission request and any unknown-sources screen, and prints the started intents,
 * the latest toast and the replies. The "deny" property turns both answers into refusals.
 * MainActivityTest reuses the launch, call, answerPermissions and addActivityFor helpers below.
 */
package com.calbelio.scriptgame

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The app's start (see the README): plays the phone and Dart for one call. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // Only whether the property is set counts, not its value.
        val deny = System.getProperty("deny") != null
        val app = launch()
        // Without an activity for this action and type, openSystemCalendar finds no calendar app.
        app.addActivityFor(Intent.ACTION_INSERT, "vnd.android.cursor.item/event")
        // For example, -Darg.title=Demo becomes "title" to "Demo". The map is mutable so that a
        // default path can be added.
        val args = System.getProperties().stringPropertyNames().filter { it.startsWith("arg.") }
            .associate { it.removePrefix("arg.") to System.getProperty(it) }.toMutableMap()
        // A small file in cacheDir is written only when no arg.path was given.
        args.getOrPut("path") { File(app.cacheDir, "demo.apk").apply { writeText("demo") }.path }
        // The returned list is live: replies sent after the answers below still show up when it is
        // printed.
        val replies = app.call(System.getProperty("call", "installApk"), args)
        // answerPermissions reads the last request, so it is called only when one was made.
        if (shadowOf(app).lastRequestedPermission != null) app.answerPermissions(!deny)
        // Peeking leaves the intent queued, so the loop below still prints it. Only the
        // unknown-sources request code gets a result.
        shadowOf(app).peekNextStartedActivityForResult()?.takeIf { it.requestCode == MainActivity.REQ_ACTIVITY_UNKNOWN_SOURCE }?.let {
            shadowOf(app).receiveResult(it.intent, if (deny) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
        }
        // generateSequence stops at the first null, so this drains every started intent. The
        // drained order is flipped before printing.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach { intent ->
            println("started: action=${intent.action} type=${intent.type} data=${intent.data}")
            // Array extras, such as reminder ContentValues, print their elements rather than an
            // identity string.
            intent.extras?.run { for (key in keySet()) println("  $key=${get(key).let { if (it is Array<*>) it.contentToString() else it }}") }
        }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("replies to Dart: $replies")
    }
}

/** Launches MainActivity with FileProvider's static cache emptied. */
fun launch(): MainActivity {
    // Reflection empties FileProvider's private static cache, so a path mapping cached during an
    // earlier launch is not reused.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    // setup() runs onCreate, which registers the channel handler that call() sends to.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Plays Dart: sends [method], returns the replies. */
fun MainActivity.call(method: String, args: Map<String, Any?>): List<String> {
    // Each success or error adds one entry. Errors read "code: message", for example "fail:
    // install failed".
    val replies = mutableListOf<String>()
    // The messenger invokes the handler on this thread. If no handler is registered for the
    // channel, nothing runs and the list stays empty.
    flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.METHOD_COMMON, MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) { replies += "success" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies += "$errorCode: $errorMessage"
            }
        })
    return replies
}

/** Plays the user: answers the latest permission request. */
fun MainActivity.answerPermissions(grant: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    // Granting on the application makes later permission checks agree with the answer. A denial
    // leaves the permissions ungranted.
    if (grant) shadowOf(application).grantPermissions(*request.requestedPermissions)
    val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every requested permission gets the same answer, for example two calendar permissions give
    // [DENIED, DENIED].
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
}

/** Installs an app whose activity takes [action] on data of [type]. */
fun Context.addActivityFor(action: String, type: String) {
    // The action string doubles as the class name of the fake activity.
    val component = ComponentName("phone.app", action)
    shadowOf(packageManager).addActivityIfNotPresent(component)
    // CATEGORY_DEFAULT is needed for an implicit intent to resolve to this activity.
    shadowOf(packageManager).addIntentFilterForActivity(component,
        IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(type) })
}
