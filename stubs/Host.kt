// The host's part, done under Robolectric (this app's host here): what Android does when it starts the
// app, and the answers that the device (camera, permission screen, job scheduler) and its user give.
// The start (Start.kt) and the tests drive the app through it.
package cn.jalretec.healthbridge.stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import cn.jalretec.healthbridge.MainActivity
import com.android.okhttp.HttpHandler
import com.android.okhttp.HttpsHandler
import java.net.URL
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Creates the providers the manifest declares (WorkManager's initializer among them) and, if given, Health Connect. */
    @Suppress("UNCHECKED_CAST")
    fun startProcess(healthRecords: JSONArray?) {
        // On a phone, URL connections go through Android's own HTTP stack (it reads error bodies of a 401
        // to a POST, which the JVM's drops). Set once per JVM.
        if (System.getProperty("healthbridge.http") == null) {
            URL.setURLStreamHandlerFactory { if (it == "http") HttpHandler() else if (it == "https") HttpsHandler() else null }
            System.setProperty("healthbridge.http", "android")
        }
        // A new process has no WorkManager yet: drop what an earlier run in this JVM left behind.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        if (healthRecords != null) ShadowHealthConnectManager.install(healthRecords)
    }

    /** MainActivity from the launcher intent, or from a jalretec:// link. */
    fun launch(link: String? = null): ActivityController<MainActivity> {
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().also { settle(it.get()) }
    }

    /**
     * Runs the main looper until the screen has stayed the same for half a second, and no longer shows the
     * app's "正在处理…" (background work included).
     */
    fun settle(activity: Activity? = null) {
        var last: String? = null
        var stable = 0
        val deadline = System.currentTimeMillis() + 30_000
        while (stable < 20 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
            val now = activity?.let(::screen).orEmpty() + openDialog()?.let(::dialog).orEmpty()
            if (now == last && "正在处理…" !in now) stable++ else stable = 0.also { last = now }
        }
    }

    fun views(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun openDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun screen(activity: Activity) = views(activity.window.decorView).joinToString("") {
        when (it) {
            is Button -> "[${it.text}]\n"
            is TextView -> if (it.text.isEmpty()) "" else "${it.text}\n"
            else -> ""
        }
    }

    fun dialog(dialog: AlertDialog) = "── ${shadowOf(dialog).title} ──\n" +
        (shadowOf(dialog).message?.let { "$it\n" } ?: "") +
        views(dialog.window!!.decorView).filterIsInstance<EditText>().joinToString("") { "<${it.text.ifEmpty { it.hint }}>\n" } +
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { dialog.getButton(it)?.takeIf { button -> button.visibility == View.VISIBLE } }
            .joinToString("") { "[${it.text}]\n" }

    /** Taps a button of the open dialog, or else of the screen, by its label. */
    fun tap(activity: Activity, label: String) {
        val buttons = openDialog()?.let { views(it.window!!.decorView) } ?: views(activity.window.decorView)
        val button = buttons.filterIsInstance<Button>().firstOrNull { it.text.toString() == label }
        requireNotNull(button) { "没有按钮“$label”" }.performClick()
        settle(activity)
    }

    fun type(text: String) {
        val field = openDialog()?.let { views(it.window!!.decorView) }?.filterIsInstance<EditText>()?.firstOrNull()
        requireNotNull(field) { "没有输入框" }.setText(text)
    }

    /** The camera's answer to the scan the activity started. */
    fun scan(activity: Activity, scanIntent: Intent, text: String) {
        // The camera's answer is always a successful scan here. A scanner the user backs out of
        // would instead return RESULT_CANCELED with no scan text.
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        settle(activity)
    }

    /** The system permission screen's answer to the activity's last request, delivered as Android delivers it. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = requireNotNull(shadowOf(activity).lastRequestedPermission) { "没有待答复的授权请求" }
        val names = request.requestedPermissions
        // Every requested permission gets the same answer here. Android's permission screen lets
        // the user grant or deny each permission group separately.
        if (grant) names.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        settle(activity)
    }

    /**
     * Runs the job that WorkManager handed to the job scheduler, as the scheduler would: through
     * WorkManager's SystemJobService. Returns null when no job is scheduled, else whether it asked to be
     * rescheduled.
     */
    fun runScheduledJob(): Boolean? {
        // Only the first pending job runs, and only when this is called. Its constraints, delays
        // and backoff are ignored, whereas the job scheduler waits for them and runs each job on
        // its own.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.firstOrNull() ?: return null
        val controller = Robolectric.buildService(SystemJobService::class.java).create()
        val service = controller.get()
        service.onStartJob(JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null))
        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        controller.destroy()
        return shadowOf(service).isRescheduleNeeded
    }
}
