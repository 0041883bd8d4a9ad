package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Receives tones broadcast inside the app (ACTION_TONE with the tone in EXTRA_TONE) and hands each
 * to onTone. Broadcasts without a tone are ignored.
 */
abstract class ToneListener : BroadcastReceiver() {

    abstract fun onTone(tone: String)

    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(EXTRA_TONE)?.let { onTone(it) }
    }

    fun register(context: Context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, IntentFilter(ACTION_TONE))
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }

    companion object {
        const val ACTION_TONE = "com.selrodor.live.TONE"
        const val EXTRA_TONE = "extra:tone"
    }
}
