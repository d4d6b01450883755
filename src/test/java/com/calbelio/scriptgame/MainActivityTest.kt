/*
 * Checks MainActivity's installApk and openSystemCalendar channel methods end to end under
 * Robolectric. Each case launches a fresh activity, sends one call, plays the user's answers, then
 * checks the started intents, toasts and replies. The replies are asserted only after the answers,
 * because the handler can reply once a permission or settings result arrives. A missing start time
 * must throw before any permission is requested.
 */
package com.calbelio.scriptgame

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract.Reminders
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Times use a space between date and time. millis() converts the ISO form of the same instants
     * for comparison.
     */
    private val calendarArgs = mapOf("title" to "Demo", "desc" to "Talk", "address" to "Hall",
        "startTime" to "2026-12-20 10:00", "endTime" to "2026-12-20 11:30")
    /**
     * This is error code "fail" with message "install failed", joined by call().
     */
    private val failed = listOf("fail: install failed")

    private fun MainActivity.installApk(allowed: Boolean): List<String> {
        // This decides whether the package manager reports that installs from unknown sources are
        // allowed.
        shadowOf(packageManager).setCanRequestPackageInstalls(allowed)
        // The file goes under cacheDir, inside a folder the provider shares.
        return call("installApk", mapOf("path" to File(cacheDir, "a.apk").apply { writeText("apk") }.path))
    }

    private fun MainActivity.assertInstallerStarted() {
        // Takes the started intent off the queue, so a second check would see a different one.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // This is the content URI for cacheDir/a.apk.
        assertEquals("content://com.calbelio.scriptgame.fileProvider/cache/a.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Flags are compared exactly, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    /**
     * For example, "2026-12-20T10:00" is read as local time in the JVM's default zone and turned
     * into epoch milliseconds.
     */
    private fun millis(time: String) = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun installApkWhenAllowedStartsInstallerThroughFileProvider() {
        val app = launch()
        assertEquals(listOf("success"), app.installApk(allowed = true))
        app.assertInstallerStarted()
    }

    @Test
    fun installApkWhenNotAllowedAsksForPermissionThenUnknownSourcesScreen() {
        // There are three cases. With null, the permission is granted and the installer starts.
        // With RESULT_OK, the permission is denied, the settings screen returns OK and the
        // installer starts. With RESULT_CANCELED, the reply is a failure.
        for (settingsResult in listOf(null, Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val app = launch()
            val replies = app.installApk(allowed = false)
            assertEquals(listOf(Manifest.permission.REQUEST_INSTALL_PACKAGES),
                shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
            app.answerPermissions(grant = settingsResult == null)
            if (settingsResult != null) {
                val settings = shadowOf(app).nextStartedActivityForResult
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
                shadowOf(app).receiveResult(settings.intent, settingsResult, null)
            }
            // In the two success cases only the started installer is checked, not the replies.
            if (settingsResult == Activity.RESULT_CANCELED) assertEquals(failed, replies) else app.assertInstallerStarted()
        }
    }

    @Test
    fun installApkOfFileOutsideProviderFoldersRepliesFail() {
        val app = launch()
        // Allowing installs makes the failure come from the path alone.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(failed, app.call("installApk", mapOf("path" to "/outside/a.apk")))
    }

    @Test
    fun openSystemCalendarWithPermissionsOpensInsertScreenAtGivenTimes() {
        val app = launch()
        app.addActivityFor(Intent.ACTION_INSERT, "vnd.android.cursor.item/event")
        // With both permissions already granted, the call goes straight to the insert screen.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        app.call("openSystemCalendar", calendarArgs)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals("vnd.android.cursor.item/event", intent.type)
        // The fallback of 0 makes a missing extra fail.
        assertEquals(millis("2026-12-20T10:00"), intent.getLongExtra("beginTime", 0))
        assertEquals(millis("2026-12-20T11:30"), intent.getLongExtra("endTime", 0))
        // The arguments map as title to title, desc to description, and address to eventLocation.
        assertEquals(listOf("Demo", "Talk", "Hall"), listOf("title", "description", "eventLocation").map { intent.getStringExtra(it) })
        assertFalse(intent.getBooleanExtra("allDay", true))
        // single() fails unless exactly one reminder is attached. It must be 120 minutes with the
        // alert method.
        val reminder = intent.getParcelableArrayExtra("android.intent.action.EVENT_REMINDER")!!.single() as ContentValues
        assertEquals(listOf(120, Reminders.METHOD_ALERT), listOf(reminder.getAsInteger(Reminders.MINUTES), reminder.getAsInteger(Reminders.METHOD)))
    }

    @Test
    fun openSystemCalendarAsksForBothPermissionsThenOpensOrToastsRefusal() {
        for (grant in listOf(false, true)) {
            val app = launch()
            app.addActivityFor(Intent.ACTION_INSERT, "vnd.android.cursor.item/event")
            val replies = app.call("openSystemCalendar", calendarArgs)
            assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                shadowOf(app).lastRequestedPermission.requestedPermissions.toList())
            app.answerPermissions(grant)
            // A refusal shows a toast instead of starting any activity.
            if (grant) assertEquals(Intent.ACTION_INSERT, shadowOf(app).nextStartedActivity.action)
            else assertEquals("添加日程失败，日历权限被拒绝", ShadowToast.getTextOfLatestToast())
            // The list was taken before the answer, yet it holds the reply sent afterwards.
            assertEquals(listOf(if (grant) "success" else "fail: calendar permission denied"), replies)
        }
    }

    @Test
    fun openSystemCalendarWithoutCalendarAppToasts() {
        val app = launch()
        // Both permissions are granted, but no insert activity is registered.
        val replies = app.call("openSystemCalendar", calendarArgs)
        app.answerPermissions(grant = true)
        assertEquals("未发现系统中有日历，请先下载日历APP", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("fail: no calendar app"), replies)
    }

    @Test
    fun openSystemCalendarWithoutStartTimeFailsBeforeAskingPermissions() {
        val app = launch()
        // Without startTime, the parse error escapes call() synchronously, before any permission
        // request.
        assertThrows(DateTimeParseException::class.java) { app.call("openSystemCalendar", calendarArgs - "startTime") }
        assertNull(shadowOf(app).lastRequestedPermission)
    }
}
