/*
 * Builds the privacy page entirely in code: a bold title and five fixed statements stacked in a
 * vertical LinearLayout, inside a ScrollView so the text still fits on small screens.
 */
package cn.jalretec.healthbridge

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * Opened by "查看隐私说明" and by Health Connect when it shows this app's permission request.
 */
class PrivacyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels with the screen density and truncates: 20 at density 2.75 gives
        // 55.
        fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
        }
        page.addView(TextView(this).apply {
            text = "隐私说明"
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#243A32"))
        })
        listOf(
            "知己桥只从 Health Connect 读取 Oura 写入的记录：睡眠、心率、HRV、步数、呼吸率、血氧和体温。",
            "最近三天的健康快照在手机上加密后才发出。",
            "密文经过云中转，最多保存 24 小时，电脑收妥后清除。",
            "只有配对电脑持有解密私钥，云中转无法读取内容。",
            "解除配对会清除手机上的配对凭证和未发出的密文。"
        ).forEach { line ->
            page.addView(TextView(this).apply {
                text = line
                textSize = 15f
                setTextColor(Color.parseColor("#243A32"))
                // Top padding only, so each statement sits 12 dp below the one before.
                setPadding(0, dp(12), 0, 0)
            })
        }
        // The ScrollView is the content root and holds the page as its single child, since a
        // ScrollView takes only one.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#F3F6F2"))
            addView(page)
        })
    }
}
