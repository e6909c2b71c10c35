/*
 * Builds the whole screen in code as a scrolling column of card sections, and wires its buttons to
 * pairing, Health Connect permission requests, background sync scheduling and one-off sync
 * actions. Pairing data arrives by QR scan, by a jalretec: deep link or by a pasted link, and
 * every route ends in handlePairing, which parses it, asks the user to confirm and then pairs over
 * the network. Long-running work goes through perform, which uses the busy flag to run one action
 * at a time, turns failures into the stored status text and always ends with refresh. refresh
 * rereads the saved pairing config and timestamps from the store and then queries Health Connect
 * permission state in a coroutine, so the screen shows persisted state rather than local
 * variables. buildPage must run before refresh, because refresh writes into the lateinit views it
 * creates.
 */
package cn.jalretec.healthbridge

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Created on first access rather than at construction, which first happens in refresh during
     * onCreate, once the activity can serve as a context.
     */
    private val store by lazy { SecureStore(this) }
    private lateinit var page: LinearLayout
    private lateinit var state: TextView
    private lateinit var destination: TextView
    private lateinit var health: TextView
    private lateinit var toggle: Button
    /**
     * True while a perform block is running; button clicks are ignored and the status card shows
     * the processing text instead of the stored status.
     */
    private var busy = false

    /**
     * A cancelled scan gives null contents, so nothing is parsed and no dialog appears.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::handlePairing)
    }
    /**
     * The granted set is ignored; refresh rereads permission state from Health Connect, so partial
     * grants and denials show up the same way.
     */
    private val healthPermissions = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) {
        refresh()
        toast("授权结果已更新；自动同步需要单独允许后台读取")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildPage()
        refresh()
        // Only jalretec: links are treated as pairing data. Other launch intents just show the page.
        if (intent?.data?.scheme == "jalretec") handlePairing(intent.data.toString())
    }

    /**
     * Handles a pairing link delivered to an instance that already exists; setIntent makes later
     * reads of intent see this link instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.data?.scheme == "jalretec") handlePairing(intent.data.toString())
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps refresh from touching views that buildPage has not yet assigned.
        if (::state.isInitialized) refresh()
    }

    /**
     * Converts dp to pixels and truncates; for example, at density 2.75, dp(18) is 49.5, which
     * becomes 49.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /**
     * Every text block fills the width, wraps its height and takes a 12dp bottom margin, so
     * callers only choose the content, size and colour.
     */
    private fun text(value: String, size: Float = 15f, color: String = "#243A32"): TextView =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(Color.parseColor(color))
            setLineSpacing(dp(3).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        }

    /**
     * The card is appended to page as soon as it is made, so sections appear in the order they are
     * created, and page must already be set.
     */
    private fun section(title: String, description: String? = null): LinearLayout {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(12))
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(20).toFloat() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(16) }
        }
        box.addView(text(title, 18f).apply { setTypeface(null, Typeface.BOLD) })
        description?.let { box.addView(text(it, 14f, "#62766D")) }
        page.addView(box)
        return box
    }

    /**
     * The button adds itself to the given card and is returned only for callers that need to
     * change it later, such as toggle.
     */
    private fun button(box: LinearLayout, label: String, action: () -> Unit): Button =
        Button(this).apply {
            text = label
            isAllCaps = false
            setTextColor(Color.WHITE)
            textSize = 15f
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#226C59"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(52)
            ).apply { bottomMargin = dp(9) }
            // Every button made here is a no-op while a perform block is running, including ones
            // whose action does not itself call perform.
            setOnClickListener { if (!busy) action() }
            box.addView(this)
        }

    private fun buildPage() {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#F3F6F2"))
            isFillViewport = true
        }
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
        }
        scroll.addView(page)
        setContentView(scroll)

        page.addView(text("知己桥", 32f).apply { setTypeface(null, Typeface.BOLD) })
        page.addView(text("健康数据，安心回到你的电脑", 16f, "#62766D"))

        val status = section("同步状态")
        state = text("")
        status.addView(state)
        button(status, "查看电脑收件状态") {
            perform { SyncEngine.checkDelivery(this) }
        }

        val pairing = section(
            "1  ·  连接我的电脑",
            "手机用 4G / 5G，电脑用 Wi-Fi 即可。无需 VPN；电脑不在线时，密文会在云中转等待接收。"
        )
        destination = text("")
        pairing.addView(destination)
        button(pairing, "扫描电脑配对码") {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("扫描电脑知己桥接收台的配对码")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        }
        button(pairing, "粘贴电脑配对链接") { pastePairing() }

        val health = section(
            "2  ·  授权 Oura 健康记录",
            "先在 Oura App → 设置 → 数据共享 → Health Connect 开启分享。知己桥仅读取 Oura 写入的记录，不连接戒指或登录你的 Oura 账号。"
        )
        // The local val health shadows the field, so the field is reached through this.health
        // here.
        this.health = text("")
        health.addView(this.health)
        button(health, "授权健康数据读取") { requestHealth(false) }
        button(health, "授权后台健康读取") { requestHealth(true) }
        button(health, "打开 Health Connect 设置") { openHealthSettings() }

        val auto = section(
            "3  ·  后台自动回传",
            "开启后约每 15 分钟检查一次有变化的 Oura 数据。有网络即可发送，支持手机重启后恢复任务；实际执行时间由安卓系统安排。"
        )
        // Kept as a field so refresh can switch its label between enable and pause according to
        // store.enabled.
        toggle = button(auto, "开启后台自动同步") { changeAutomatic() }
        button(auto, "现在同步一次") {
            // A one-off sync needs a saved pairing config, so without one only a toast is shown.
            if (store.config() == null) toast("请先扫描电脑配对码") else perform { SyncEngine.run(this, false) }
        }
        button(auto, "手机电池 / 自启动设置") { batteryHelp() }
        auto.addView(text(
            "系统“强行停止”、权限撤销、厂商省电限制会阻止任务。重启后需先解锁手机；仅正常重启不会清除已安排的同步任务。",
            13f,
            "#62766D"
        ))

        val data = section("本机数据与隐私")
        data.addView(text(
            "默认只读 Oura 来源。可回传睡眠、睡眠期间心率、HRV、步数，以及来源实际提供的呼吸率、血氧、体温。Oura 当前并不保证把所有指标分享给 Health Connect；缺失项会保留为空。",
            14f,
            "#62766D"
        ))
        button(data, "查看隐私说明") {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }
        button(data, "停止并解除本机配对") { forget() }

        page.addView(text(
            "知己桥 0.1.1 · 安卓原生后台回传\n状态只有显示“电脑已收到”才表示电脑完成保存。",
            12f,
            "#62766D"
        ))
    }

    /**
     * The pairing text, toggle label and status lines are set synchronously; the Health Connect
     * summary follows later from a coroutine tied to the activity lifecycle.
     */
    private fun refresh() {
        val config = store.config()
        destination.text = if (config != null) {
            "接收服务器：${config.optString("origin")}\n电脑公钥已校验 · 设备凭证到期：${
            friendly(config.optString("expiresAt")) }"
        } else {
            "尚未配对。请打开电脑知己桥接收台的“免 VPN 云回传”。"
        }
        toggle.text = if (store.enabled) "暂停后台自动同步" else "开启后台自动同步"
        // Each timestamp passes through friendly, so a blank value shows as the "none yet" text
        // and an ISO instant shows in local time.
        state.text = (if (busy) "正在处理…" else store.lastStatus) +
            "\n\n最近后台尝试：${friendly(store.lastBackgroundAttemptAt)}" +
            "\n最近后台检查完成：${friendly(store.lastBackgroundCompletedAt)}" +
            "\n后台检查完成不等于已上传或电脑已收到。" +
            "\n\n最近进入云中转：${friendly(store.lastQueued)}" +
            "\n电脑已收到：${friendly(store.lastDelivered)}"
        lifecycleScope.launch {
            val reader = HealthReader(this@MainActivity)
            val message = if (HealthReader.sdkStatus(this@MainActivity) != HealthConnectClient.SDK_AVAILABLE) {
                "此手机的 Health Connect 尚不可用。安卓 9 以上可尝试安装；安卓 14 以上通常集成在系统中。没有相应组件的手机暂不能后台读取。"
            } else try {
                val granted = reader.granted()
                // Only data permissions are counted, so a granted background permission never
                // raises the count; for example, three granted data types produce "已授权 3 / N",
                // where N is the size of dataPermissions.
                val count = granted.count { it in HealthReader.dataPermissions }
                val background = when {
                    !reader.backgroundSupported() -> "此系统不支持后台健康读取，可在应用打开时手动同步"
                    HealthReader.backgroundPermission in granted -> "后台读取已授权"
                    else -> "后台读取尚未授权"
                }
                "已授权 $count / ${HealthReader.dataPermissions.size} 类数据；$background。"
            } catch (_: Exception) {
                "暂时无法读取授权状态，请打开 Health Connect 设置。"
            }
            // Any exception while reading grants is caught inside the coroutine and replaced by a
            // generic hint, so refresh never fails because of Health Connect.
            health.text = message
        }
    }

    /**
     * The button's flag picks which permission set is launched: only the background permission, or
     * only the data permissions.
     */
    private fun requestHealth(background: Boolean) {
        try {
            val reader = HealthReader(this)
            // Any exception raised here or below, including from obtaining the client, is caught
            // and turned into the install dialog instead of a permission request.
            reader.client()
            // Requesting an unsupported background permission is skipped with a toast, and the
            // method returns before anything is launched.
            if (background && !reader.backgroundSupported()) {
                toast("此手机不支持后台健康读取。请更新安卓和 Health Connect；当前可打开应用手动同步。")
                return
            }
            healthPermissions.launch(
                if (background) setOf(HealthReader.backgroundPermission)
                else HealthReader.dataPermissions
            )
        } catch (_: Exception) {
            AlertDialog.Builder(this)
                .setTitle("需要 Health Connect")
                .setMessage("手机还没有可用的 Health Connect。部分国内系统未提供此组件，安装知己桥本身无法替代它。")
                .setPositiveButton("查看官方安装页") { _, _ ->
                    openUrl("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
                }
                .setNegativeButton("稍后", null)
                .show()
        }
    }

    /**
     * Tries the library's manage-data intent first, then the raw settings action, and finally a
     * toast telling the user to search system settings.
     */
    private fun openHealthSettings() {
        try {
            startActivity(HealthConnectClient.getHealthConnectManageDataIntent(this))
        } catch (_: Exception) {
            try {
                startActivity(Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"))
            } catch (_: Exception) {
                toast("请在系统设置中搜索 Health Connect / 健康连接")
            }
        }
    }

    private fun pastePairing() {
        val input = EditText(this).apply {
            hint = "jalretec://pair?origin=…"
            maxLines = 4
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        AlertDialog.Builder(this)
            .setTitle("粘贴电脑配对链接")
            .setView(input)
            .setPositiveButton("下一步") { _, _ ->
                handlePairing(input.text.toString())
                // handlePairing has already copied the string by this point, so clearing the field
                // does not affect the pairing that is in progress.
                input.text.clear()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Any parse failure ends here with a toast, and no confirmation dialog or network call
     * follows.
     */
    private fun handlePairing(raw: String) {
        val spec = try {
            PairingSpec.parse(raw)
        } catch (_: Exception) {
            toast("配对码无效、已损坏或缺少电脑密钥指纹，请在电脑刷新后重新扫码。")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("确认这台接收电脑")
            .setMessage(
                "服务器：${spec.origin}\n" +
                "电脑公钥：${spec.fingerprint?.take(16)}…\n\n" +
                "健康数据会在手机加密，再经过此云中转。只有配对电脑持有解密私钥。" +
                "密文最多可领取 24 小时，电脑收妥后清除；服务器可能稍后执行物理清理。\n\n" +
                "配对后仍需由你开启自动同步，才会安排后台读取和上传。"
            )
            .setPositiveButton("确认并配对") { _, _ ->
                perform {
                    // The pairing request runs on the IO dispatcher, and the rest of the block
                    // resumes on the main thread inside perform.
                    val result = withContext(Dispatchers.IO) {
                        CloudApi(spec.origin).pair(spec, "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                    }
                    // After a new pairing, automatic sync is switched off and its schedule
                    // cancelled, so the user has to turn background sync on again explicitly.
                    store.enabled = false
                    SyncSchedule.disable(this)
                    SyncEngine.replacePairing(this, result)
                    store.lastStatus = "电脑配对完成，尚未开启自动同步。请继续授权健康数据。"
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Pausing takes effect at once; enabling needs a saved config, a successful
     * background-capability check and the user's confirmation, and only then is store.enabled set.
     */
    private fun changeAutomatic() {
        if (store.enabled) {
            store.enabled = false
            SyncSchedule.disable(this)
            store.lastStatus = "后台同步已暂停；正在发送的请求可能已进入云中转。"
            refresh()
            return
        }
        if (store.config() == null) {
            toast("请先扫描电脑配对码")
            return
        }
        lifecycleScope.launch {
            // An exception during the capability check counts as unable to run, so the user gets
            // the permission hint rather than a crash.
            val canRun = try { HealthReader(this@MainActivity).canRunBackground() } catch (_: Exception) { false }
            if (!canRun) {
                toast("请先完成健康数据和后台读取授权。系统不支持时可以使用“现在同步一次”。")
                refresh()
                return@launch
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle("开启自动回传？")
                .setMessage("将每隔约 15 分钟检查最近三天的 Oura 健康记录；有更新时，通过手机网络或 Wi-Fi 加密回传到已配对电脑。重启后会恢复已安排的任务，省电模式可能延后。")
                .setPositiveButton("开启") { _, _ ->
                    store.enabled = true
                    SyncSchedule.enable(this@MainActivity)
                    store.lastStatus = "后台同步已安排，等待系统执行。"
                    refresh()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    private fun batteryHelp() {
        // The dialog only reports the current battery optimization state; the button opens the app
        // details page and changes nothing itself.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val optimization = if (pm.isIgnoringBatteryOptimizations(packageName)) "已不受优化限制" else "可能受系统优化限制"
        AlertDialog.Builder(this)
            .setTitle("允许手机在后台运行")
            .setMessage(
                "电池优化：$optimization\n\n" +
                "在应用电池设置中选择“允许后台活动 / 不限制”。若厂商提供“自启动管理”，允许知己桥自启动。名称会因华为、小米、OPPO、vivo 等系统不同而变化。\n\n" +
                "不开这些设置也可安排任务，但手机可能延后或停止后台工作。无需开启无障碍或 VPN。"
            )
            .setPositiveButton("打开应用设置") { _, _ ->
                try {
                    // If no activity can open the settings page, the failure is silently ignored.
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                } catch (_: Exception) {}
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    /**
     * The schedule is disabled inside the dialog callback before perform runs, so it stays off
     * even if perform returns early because of busy.
     */
    private fun forget() {
        AlertDialog.Builder(this)
            .setTitle("停止并解除配对？")
            .setMessage("这会清除手机上的配对凭证和未发出的密文。已发送的云端消息需由电脑接收或等待过期。你也可以在电脑撤销这台手机。")
            .setPositiveButton("解除") { _, _ ->
                store.enabled = false
                SyncSchedule.disable(this)
                perform { SyncEngine.forget(this) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * A call made while another block is running is dropped without queueing; otherwise refresh
     * runs first so the processing text appears at once.
     */
    private fun perform(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        refresh()
        lifecycleScope.launch {
            try {
                block()
            } catch (error: HealthUnavailable) {
                // Specific failures map to their own status text, with an empty status if the
                // message is null, and any other exception gets a generic retry message.
                store.lastStatus = error.message ?: ""
            } catch (error: CloudException) {
                store.lastStatus = error.category
            } catch (_: Exception) {
                store.lastStatus = "操作未完成，请检查配对、授权和网络后重试。"
            } finally {
                // Runs on success and on every caught failure, so the buttons work again and the
                // screen shows the new status.
                busy = false
                refresh()
            }
        }
    }

    /**
     * An ISO-8601 instant becomes local "MM-dd HH:mm"; any other non-blank text is shown
     * unchanged, and a blank string becomes 尚无.
     */
    private fun friendly(raw: String): String =
        try {
            Instant.parse(raw).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        } catch (_: Exception) {
            raw.ifBlank { "尚无" }
        }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * If no app can handle the view intent, the URL is shown in a toast so the user can open it by
     * hand.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            toast("请在浏览器打开 $url")
        }
    }
}
