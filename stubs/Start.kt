// The start: runs the app under Robolectric, its host here, as Android would (see Host.kt), then reads a
// user's actions from standard input, one a line, and prints what a person would see after each:
//   tap <label> | type <text> | scan <text> | grant | deny | work | back
// Usage (README): Start [jalretec://pair?...] [--records health-records.json]
package cn.jalretec.healthbridge.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import cn.jalretec.healthbridge.PrivacyActivity
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.setProperty("healthbridge.start", args.joinToString("\n"))
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** One run of the app, inside Robolectric's sandbox. */
@RunWith(RobolectricTestRunner::class)
class Session {
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private var scanIntent: Intent? = null
    private var toast: Toast? = null

    @Test
    fun run() {
        val args = System.getProperty("healthbridge.start").orEmpty().split("\n")
        val records = args.indexOf("--records").takeIf { it >= 0 }?.let { JSONArray(File(args[it + 1]).readText()) }
        Host.startProcess(records)
        screens += Host.launch(args.firstOrNull { it.startsWith("jalretec:") })
        show()
        for (line in generateSequence(::readLine)) {
            val (verb, rest) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            println("> ${line.trim()}")
            try {
                when (verb) {
                    "tap" -> Host.tap(top, rest)
                    "type" -> Host.type(rest)
                    "scan" -> Host.scan(main, requireNotNull(scanIntent) { "没有进行中的扫码" }, rest).also { scanIntent = null }
                    "grant", "deny" -> Host.answerPermissions(main, verb == "grant")
                    "work" -> {
                        // The job runs while the user is away from the app, who then comes back to it.
                        screens.last().pause()
                        println(when (Host.runScheduledJob()) {
                            null -> "(WorkManager 没有已安排的任务)"
                            true -> "(后台任务已运行，要求重试)"
                            false -> "(后台任务已运行)"
                        })
                        screens.last().resume()
                        Host.settle(top)
                    }
                    "back" -> back()
                    "" -> {}
                    else -> println("(未知操作：tap / type / scan / grant / deny / work / back)")
                }
            } catch (error: Exception) {
                println("(${error.message})")
            }
            if (screens.isEmpty()) return
            show()
        }
    }

    private val top get() = screens.last().get()
    private val main get() = screens.first().get()

    private fun back() {
        val dialog = Host.openDialog()
        if (dialog != null) dialog.cancel() else screens.removeLast().get().finish().also { screens.lastOrNull()?.resume() }
        screens.lastOrNull()?.let { Host.settle(it.get()) }
    }

    private fun show() {
        while (true) {
            val intent = shadowOf(Host.app).nextStartedActivity ?: break
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("(系统授权页：${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString()}；用 grant 或 deny 答复)")
                continue
            }
            // Only PrivacyActivity is started here, and the scanner is only noted. Any other
            // activity, including another app's, is printed but not opened, whereas Android would
            // start the matching app.
            when (intent.component?.className) {
                PrivacyActivity::class.java.name -> {
                    screens.last().pause()
                    screens += Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup()
                }
                "com.journeyapps.barcodescanner.CaptureActivity" -> {
                    scanIntent = intent
                    println("(相机正在扫码：用 scan <文本> 给出扫描结果)")
                }
                else -> println("(打开其他应用：$intent)")
            }
        }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            println("(提示) ${ShadowToast.getTextOfLatestToast()}")
        }
        println("════ ${top.javaClass.simpleName} ════")
        print(Host.screen(top))
        Host.openDialog()?.let { print(Host.dialog(it)) }
        println()
    }
}
