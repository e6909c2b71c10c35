/*
 * End-to-end tests that drive MainActivity as a user would through Host: tapping labelled buttons,
 * answering dialogs and permission requests, and reading the screen as text. Each test starts the
 * app with the records from ouraNights and a Relay that writes what it receives into a
 * TemporaryFolder. The helpers build on each other: paired opens a fresh pairing link and confirms
 * it, authorized then grants data and background reads, so most tests begin from a paired,
 * authorized activity. Buttons appear in the screen text in brackets, so labels and status lines
 * are checked as substrings.
 */
package cn.jalretec.healthbridge

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cn.jalretec.healthbridge.stubs.Host
import cn.jalretec.healthbridge.stubs.Relay
import cn.jalretec.healthbridge.stubs.ShadowHealthConnectManager
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

/** One test for each job of the app, driven as its user drives it (Host), with the relay and Health Connect stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var relay: Relay
    private val app get() = Host.app
    private val store get() = SecureStore(app)

    @Before
    fun start() {
        Host.startProcess(ouraNights())
        relay = Relay(0, outDir = folder.root)
    }

    @After
    fun stop() = relay.stop()

    /**
     * Launches with the link as the starting intent and confirms the dialog; by default each call
     * asks the relay for a new link.
     */
    private fun paired(link: String = relay.newLink()) = Host.launch(link).get().also { Host.tap(it, "确认并配对") }

    /**
     * Grants data reads, then background reads, each by tapping its button and granting the
     * request that follows.
     */
    private fun authorized(activity: MainActivity) = activity.also {
        Host.tap(it, "授权健康数据读取")
        Host.answerPermissions(it, true)
        Host.tap(it, "授权后台健康读取")
        Host.answerPermissions(it, true)
    }

    private fun assertPaired(activity: MainActivity) {
        val screen = Host.screen(activity)
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(screen, "电脑配对完成" in screen && "接收服务器：${relay.origin}" in screen)
    }

    /**
     * single() fails unless exactly one work item exists under the app's unique work name.
     */
    private fun autoSync() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("jalretec_health_auto_sync_v1").get().single().state

    @Test
    fun opensWithStatusCardPairingHealthLineAndEveryButton() {
        // A fresh launch has no pairing and no grants, so it must show 0 of 7 data types and
        // background reads not yet granted.
        val screen = Host.screen(Host.launch().get())
        listOf(
            "知己桥", "同步状态", "最近后台尝试：尚无", "尚未配对", "已授权 0 / 7 类数据；后台读取尚未授权",
            "[查看电脑收件状态]", "[扫描电脑配对码]", "[粘贴电脑配对链接]", "[授权健康数据读取]", "[授权后台健康读取]",
            "[打开 Health Connect 设置]", "[开启后台自动同步]", "[现在同步一次]", "[手机电池 / 自启动设置]",
            "[查看隐私说明]", "[停止并解除本机配对]",
        ).forEach { assertTrue(it, it in screen) }
    }

    @Test
    fun pairsByLinkColdAndThroughNewIntentStartingPausedAndKeepsItAfterRestart() {
        val controller = Host.launch(relay.newLink())
        // Before confirming, the dialog must name the server taken from the link.
        assertTrue("服务器：${relay.origin}" in Host.dialog(Host.openDialog()!!))
        Host.tap(controller.get(), "确认并配对")
        assertPaired(controller.get())
        val first = store.config()!!.getString("deviceToken")

        // A second link arriving through onNewIntent must replace the credential with a new
        // deviceToken and leave auto sync off.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(relay.newLink())))
        Host.tap(controller.get(), "确认并配对")
        assertTrue(store.config()!!.getString("deviceToken") != first)
        assertFalse(store.enabled)

        // A new launch reads the saved config, so the pairing survives a restart.
        val restarted = Host.screen(Host.launch().get())
        assertTrue(restarted, "接收服务器：${relay.origin}" in restarted && "[开启后台自动同步]" in restarted)
    }

    @Test
    fun brokenLinkOrForeignKeyLeavesThePairingAsItWas() {
        val activity = paired()
        val before = store.config().toString()
        // A link with no fingerprint fails to parse and a toast reports an invalid code.
        Host.launch("jalretec://pair?origin=https%3A%2F%2Frelay.example&channel=c&token=t")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("配对码无效"))

        // A well-formed fingerprint that does not match the relay's key: confirming must leave the
        // saved config and the shown pairing unchanged.
        Host.launch(relay.newLink().replace(Regex("fingerprint=\\w+"), "fingerprint=" + "0".repeat(64))).get()
            .also { Host.tap(it, "确认并配对") }
        assertEquals(before, store.config().toString())
        assertPaired(activity)
    }

    @Test
    fun pairsByScanningTheComputersCode() {
        val activity = Host.launch().get()
        Host.tap(activity, "扫描电脑配对码")
        // The scan button starts the barcode library's CaptureActivity; Host.scan hands the link
        // back to the activity as its result.
        val scan = shadowOf(app).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        Host.scan(activity, scan, relay.newLink())
        Host.tap(activity, "确认并配对")
        assertPaired(activity)
    }

    @Test
    fun pairsByPastingTheLink() {
        val activity = Host.launch().get()
        Host.tap(activity, "粘贴电脑配对链接")
        // Host.type fills the paste dialog's field before the next-step button is tapped.
        Host.type(relay.newLink())
        Host.tap(activity, "下一步")
        Host.tap(activity, "确认并配对")
        assertPaired(activity)
    }

    @Test
    fun authorizesDataReadsThenBackgroundReads() {
        val activity = Host.launch().get()
        Host.tap(activity, "授权健康数据读取")
        Host.answerPermissions(activity, true)
        assertTrue("已授权 7 / 7 类数据；后台读取尚未授权" in Host.screen(activity))
        Host.tap(activity, "授权后台健康读取")
        Host.answerPermissions(activity, true)
        assertTrue("已授权 7 / 7 类数据；后台读取已授权" in Host.screen(activity))
    }

    @Test
    fun withoutHealthConnectTheInstallDialogShows() {
        // With the healthconnect system service marked unavailable, the data-read button must open
        // the install dialog instead of a permission request.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        val activity = Host.launch().get()
        Host.tap(activity, "授权健康数据读取")
        assertEquals("需要 Health Connect", shadowOf(Host.openDialog()!!).title)
    }

    @Test
    fun opensHealthConnectSettings() {
        Host.tap(Host.launch().get(), "打开 Health Connect 设置")
        // Only the action prefix is checked, so any android.health.connect.action settings action
        // passes.
        assertTrue(shadowOf(app).nextStartedActivity.action!!.startsWith("android.health.connect.action."))
    }

    @Test
    fun syncNowSendsTheEncryptedSnapshotWhichTheComputerReceivesAsBuilt() {
        val activity = authorized(paired())
        Host.tap(activity, "现在同步一次")
        assertTrue(store.lastStatus.startsWith("密文已进入云中转"))
        // relay.receive returns what the receiving side saved; its bytes must equal a snapshot
        // built now from the same records.
        val saved = relay.receive().single()
        assertArrayEquals(runBlocking { HealthReader(app).snapshot(false) }, saved.readBytes())

        // Unchanged data: the second sync must send nothing, leaving one message on the relay.
        Host.tap(activity, "现在同步一次")
        assertTrue(store.lastStatus.startsWith("已检查，Oura 数据没有变化"))
        assertEquals(1, relay.messages.size)

        // With every record removed the sync must report that no authorized Oura data was found.
        ShadowHealthConnectManager.records.clear()
        Host.tap(activity, "现在同步一次")
        assertTrue(store.lastStatus.startsWith("未发现已授权的 Oura 数据"))
    }

    @Test
    fun checksTheComputersReceipt() {
        val activity = authorized(paired())
        Host.tap(activity, "现在同步一次")
        // Receiving empties the relay's queue, so the receipt check must then show no pending
        // messages.
        relay.receive()
        Host.tap(activity, "查看电脑收件状态")
        val screen = Host.screen(activity)
        assertTrue(screen, "云端暂无待收消息。" in screen && "电脑已收到：尚无" !in screen)
    }

    @Test
    fun autoSyncIsScheduledAfterConfirmingAndCancelledOnPause() {
        val activity = authorized(paired())
        Host.tap(activity, "开启后台自动同步")
        // Work is enqueued and the switch stored only after the confirmation dialog is accepted.
        Host.tap(activity, "开启")
        assertEquals(WorkInfo.State.ENQUEUED, autoSync())
        assertTrue(store.enabled && "[暂停后台自动同步]" in Host.screen(activity))

        Host.tap(activity, "暂停后台自动同步")
        // Pausing cancels the unique work rather than removing it, so its state reads CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, autoSync())
        assertTrue(!store.enabled && "[开启后台自动同步]" in Host.screen(activity))
    }

    @Test
    fun harmlessMistakesOnlyExplain() {
        val activity = Host.launch().get()
        // Unpaired, the sync button only explains by toast.
        Host.tap(activity, "现在同步一次")
        assertEquals("请先扫描电脑配对码", ShadowToast.getTextOfLatestToast())

        val pairedActivity = paired()
        // Paired but not authorized: a toast, no confirmation dialog, and the switch stays off.
        Host.tap(pairedActivity, "开启后台自动同步")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先完成健康数据和后台读取授权"))
        assertNull(Host.openDialog())
        assertFalse(store.enabled)
    }

    @Test
    fun theBackgroundJobRecordsItsTimesAndSends() {
        val activity = authorized(paired())
        Host.tap(activity, "开启后台自动同步")
        Host.tap(activity, "开启")
        // After the scheduled job runs, both the attempt and completion times must be set and
        // exactly one message must have reached the relay.
        assertEquals(false, Host.runScheduledJob())
        assertTrue(store.lastBackgroundAttemptAt.isNotEmpty() && store.lastBackgroundCompletedAt.isNotEmpty())
        assertEquals(1, relay.messages.size)
    }

    @Test
    fun batteryHelpOpensTheAppsSettings() {
        val activity = Host.launch().get()
        Host.tap(activity, "手机电池 / 自启动设置")
        assertEquals("允许手机在后台运行", shadowOf(Host.openDialog()!!).title)
        Host.tap(activity, "打开应用设置")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Settings must open on this app's own details page, addressed by a package: URI.
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun privacyOpensFromTheAppAndFromHealthConnect() {
        Host.tap(Host.launch().get(), "查看隐私说明")
        val intent = shadowOf(app).nextStartedActivity
        // The intent the button started is used to build a PrivacyActivity whose text is then
        // read.
        val screen = Host.screen(Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get())
        assertTrue(screen, "只有配对电脑持有解密私钥" in screen)

        listOf(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
            Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory("android.intent.category.HEALTH_PERMISSIONS"),
        ).forEach {
            // Each Health Connect intent, limited to this package, must resolve to exactly one
            // activity: PrivacyActivity itself or an alias targeting it.
            val found = app.packageManager.queryIntentActivities(it.setPackage(app.packageName), 0).single().activityInfo
            assertEquals(PrivacyActivity::class.java.name, found.targetActivity ?: found.name)
        }
    }

    @Test
    fun unpairingClearsTheCredentialTheQueueAndTheSchedule() {
        val activity = authorized(paired())
        Host.tap(activity, "开启后台自动同步")
        Host.tap(activity, "开启")
        File(app.filesDir, "pending_envelope.bin").writeBytes(byteArrayOf(1))
        // Unpairing must clear the config, delete the queued file and cancel the scheduled work,
        // then show the unpaired screen.
        Host.tap(activity, "停止并解除本机配对")
        Host.tap(activity, "解除")
        assertNull(store.config())
        assertFalse(File(app.filesDir, "pending_envelope.bin").exists())
        assertEquals(WorkInfo.State.CANCELLED, autoSync())
        assertTrue("尚未配对" in Host.screen(activity))
    }
}
