/*
 * Connects a Flutter app to two Android system actions over one method channel: installing an APK
 * from a given path, and opening the system calendar's "insert event" screen already filled in.
 * Each call's arguments and its Result are kept in fields. When a permission is missing, the work
 * resumes later in onRequestPermissionsResult or onActivityResult, and those callbacks read the
 * same fields. The install path checks the unknown-sources permission and can fall back to the
 * system settings screen. The calendar path needs both read and write calendar permission. Replies
 * to Dart go through the stored Result as success(null) or error("fail", …).
 */
package com.calbelio.scriptgame

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.CalendarContract
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

class MainActivity: FlutterActivity() {
    private var methodChannel:MethodChannel?=null
    /**
     * Holds the Result of the latest channel call. A newer call replaces it, so a reply sent from
     * a later callback goes to whichever call came last.
     */
    private var methodResult:MethodChannel.Result?=null
    private var apkPath: String = ""
    private var title: String = ""
    private var desc: String = ""
    private var address: String = ""
    /**
     * Both default to the current time, but the calendar branch overwrites them before every use.
     */
    private var startTime: LocalDateTime=LocalDateTime.now()
    private var endTime: LocalDateTime = LocalDateTime.now()
    companion object{
        const val METHOD_COMMON="calbelio.app.method/common"
        // The request codes tell apart the permission dialog, the settings screen and the calendar
        // permission request when their callbacks come back.
        const val REQ_PERMISSION_INSTALL = 1001
        const val REQ_ACTIVITY_UNKNOWN_SOURCE = 1201
        const val MY_PERMISSIONS_REQUEST_READ_CALENDAR = 1202
    }
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel=MethodChannel(flutterEngine.dartExecutor.binaryMessenger,METHOD_COMMON)
        // The Result is stored before dispatch because the reply may be sent from a later
        // lifecycle callback rather than from this handler.
        methodChannel?.setMethodCallHandler { call, result ->
            methodResult=result
            when (call.method) {
                "installApk" -> {
                    // A missing "path" argument becomes an empty path.
                    apkPath=call.argument("path")?:""
                    tryInstallApk()
                }
                "openSystemCalendar" -> {
                    title=call.argument("title")?:""
                    desc=call.argument("desc")?:""
                    address=call.argument("address")?:""
                    // Both times must match "yyyy-MM-dd HH:mm", a 24-hour clock with minute
                    // precision. Text in any other shape makes parse throw DateTimeParseException.
                    startTime=LocalDateTime.parse(call.argument("startTime")?:"",
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    endTime=LocalDateTime.parse(call.argument("endTime")?:"",
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    // The form opens at once only if both permissions are already granted.
                    // Otherwise the user is asked, and the flow continues in
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        openCalendarWithSpecificDate(context,startTime,endTime,title,desc,address)
                    } else {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR),
                            MY_PERMISSIONS_REQUEST_READ_CALENDAR
                        )
                    }
                }
            }
        }
    }

    /**
     * 权限申请回调
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only REQUEST_INSTALL_PACKAGES was requested with this code, so grantResults[0] is its
        // outcome.
        if (requestCode == REQ_PERMISSION_INSTALL) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                installApk()
            } else {
                // 无权限，引导去“允许安装未知来源”
                // The install permission is granted on the system settings screen, not through the
                // dialog. The outcome returns through onActivityResult.
                startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), REQ_ACTIVITY_UNKNOWN_SOURCE)
            }
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CALENDAR) {
            // grantResults follows the order of the request array, so [0] is READ_CALENDAR and [1]
            // is WRITE_CALENDAR.
            if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                // 权限已授予，可以继续打开日历
                openCalendarWithSpecificDate(context,startTime,endTime,title,desc,address)
            } else {
                Toast.makeText(context, "添加日程失败，日历权限被拒绝", Toast.LENGTH_SHORT).show()
                methodResult?.error("fail","calendar permission denied",null)
            }
        }
    }

    /**
     * 前往未知来源安装界面回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_ACTIVITY_UNKNOWN_SOURCE) {
            // RESULT_OK from the unknown-sources settings screen retries the install. Any other
            // result code is reported to Dart as a failure.
            if (resultCode == Activity.RESULT_OK) {
                installApk()
            }else{
                methodResult?.error("fail","install failed",null)
            }
        }
    }

    /**
     * On API 26 and above, the app checks whether it may request package installs and asks if it
     * may not. Below API 26, it installs directly.
     */
    private fun tryInstallApk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES),
                REQ_PERMISSION_INSTALL
            )
        } else {
            installApk()
        }
    }

    private fun installApk() {
        var result=false
        // A missing file, an unmatched authority or no matching activity all throw here. result
        // then stays false and the error is reported to Dart. Success replies null.
        runCatching {
            val apk = File(apkPath)
            Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // From API 24, the APK is shared as a content URI from the FileProvider at
                // "<packageName>.fileProvider". The read-grant flag lets the installer open that
                // URI. Older versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setDataAndType(
                        FileProvider.getUriForFile(context, "${context.packageName}.fileProvider", apk),
                        "application/vnd.android.package-archive"
                    )
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                }
                context.startActivity(this)
            }
            result=true
        }
        if (!result){
            methodResult?.error("fail","install failed",null)
        }else{
            methodResult?.success(null)
        }
    }

    private fun openCalendarWithSpecificDate(context: Context,startTime:LocalDateTime,endTime:LocalDateTime,title:String,desc:String,address:String) {
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type ="vnd.android.cursor.item/event"
        // LocalDateTime months run from 1 to 12, while Calendar months start at 0, hence the -1.
        // For example, monthValue 5 (May) becomes 4, which is Calendar.MAY.
        intent.putExtra("beginTime", getCalendarMillis(startTime.year,startTime.monthValue-1,startTime.dayOfMonth,startTime.hour,startTime.minute))
        intent.putExtra("endTime", getCalendarMillis(endTime.year,endTime.monthValue-1,endTime.dayOfMonth,endTime.hour,endTime.minute))
        intent.putExtra("title", title)
        intent.putExtra("description", desc)
        intent.putExtra("eventLocation", address)

        intent.putExtra("allDay", false) // Whether or not it is an all-day event

        // Describes a reminder as an alert 120 minutes before the event, with EVENT_ID 0. It is
        // attached as a one-element Parcelable array extra.
        val values= ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, 0)
            put(CalendarContract.Reminders.MINUTES, 120)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        intent.putExtra("android.intent.action.EVENT_REMINDER", arrayOf<Parcelable>(values))

        // resolveActivity returns null when no installed app handles an insert of this event type.
        // In that case the user sees a toast and Dart gets an error.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            methodResult?.success(null)
        } else {
            Toast.makeText(context, "未发现系统中有日历，请先下载日历APP", Toast.LENGTH_SHORT).show();
            methodResult?.error("fail","no calendar app",null)
        }
    }

    private fun getCalendarMillis(year:Int,month:Int,day:Int,hour:Int,minute:Int):Long{
        val calendar = Calendar.getInstance()
        // getInstance starts at the current moment. Clearing it first makes seconds and
        // milliseconds zero, so set(…, 9, 30) yields exactly 09:30:00.000 in the default time
        // zone.
        calendar.clear()
        calendar.set(year, month, day, hour, minute)
        return calendar.timeInMillis
    }
}
