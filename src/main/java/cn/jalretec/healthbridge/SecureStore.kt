/*
 * Reads and writes the app's settings in one private SharedPreferences file: the auto-sync switch,
 * seven text fields through a shared delegate, and the pairing config as JSON text. Every read
 * goes to the preferences, so separate SecureStore instances always see the same values.
 */
package cn.jalretec.healthbridge

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONObject

/**
 * The app's private SharedPreferences, kept out of backups by data_extraction_rules. The pairing
 * config is stored as its JSON text. Every write is committed before it returns.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("jalretec_health_bridge", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) {
            prefs.edit().putBoolean("enabled", value).commit()
        }

    var lastStatus by text()
    var lastHash by text()
    var lastMessage by text()
    var lastQueued by text()
    var lastDelivered by text()
    var lastBackgroundAttemptAt by text()
    var lastBackgroundCompletedAt by text()

    /**
     * Null when no config is saved; saved text that is not a JSON object would make the JSONObject
     * constructor throw.
     */
    fun config(): JSONObject? = prefs.getString("config", null)?.let(::JSONObject)

    fun saveConfig(config: JSONObject) {
        prefs.edit().putString("config", config.toString()).commit()
    }

    /**
     * Drops the pairing with everything recorded under it: switch, hash, message and status times.
     */
    fun forget() {
        prefs.edit().clear().commit()
    }

    /**
     * Each property gets its own delegate keyed by its Kotlin property name, so renaming a
     * property loses its stored value; a key never set reads as an empty string.
     */
    private fun text() = object : ReadWriteProperty<SecureStore, String> {
        override fun getValue(thisRef: SecureStore, property: KProperty<*>): String =
            prefs.getString(property.name, "").orEmpty()

        override fun setValue(thisRef: SecureStore, property: KProperty<*>, value: String) {
            prefs.edit().putString(property.name, value).commit()
        }
    }
}
