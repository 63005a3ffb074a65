package app.meltedor.utils

import android.content.Context

/** What the network state message carries: whether chat is enabled. */
class NetworkStateHelper(context: Context) {
    private val prefs = context.getSharedPreferences("live_network_state", Context.MODE_PRIVATE)

    /** Back to a new session's state: chat enabled. */
    fun initialize() = prefs.edit().clear().apply()

    fun isChatEnabled() = prefs.getBoolean("chat_enabled", true)

    fun setChatEnabled(enabled: Boolean) = prefs.edit().putBoolean("chat_enabled", enabled).apply()
}
