/*
 * Keeps one PairingState and shows its notice and paired host origin above Pair and Dismiss
 * buttons. Button clicks, the opening link, unlock broadcasts and handshake results each become a
 * new state through reducePairingState or beginPairingAfterPhoneUnlock and go to show. show is the
 * only place the state is replaced, and it starts TailnetPairingClient.pair on a worker thread
 * when the mode turns to Pairing.
 */
package tech.dradavel.adler

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * The pairing screen, opened by a scanned link; entering Pairing runs the handshake off the main thread.
 */
class MainActivity : Activity() {
    private var state = PairingState()
    private lateinit var status: TextView
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = show(beginPairingAfterPhoneUnlock(state))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        fun button(label: String, event: () -> PairingEvent) = Button(this).apply {
            text = label
            setOnClickListener { show(reducePairingState(state, event())) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(button("Pair") {
                PairingEvent.PairRequested(getSystemService(KeyguardManager::class.java)?.isDeviceLocked == false)
            })
            addView(button("Dismiss") { PairingEvent.Dismiss })
        })
        // Registered before the early return below, so onDestroy always has a registration to
        // remove; unregistering a receiver that was never registered throws.
        registerReceiver(unlockReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
        val scanned = intent.dataString?.let { parsePairingLink(it, System.currentTimeMillis()) } ?: return
        show(reducePairingState(state, when (scanned) {
            is PairingLinkResult.Accepted -> PairingEvent.LinkScanned(scanned.link)
            PairingLinkResult.Rejected -> PairingEvent.PairFailed("This pairing code is not valid. Scan a new code.")
        }))
    }

    override fun onDestroy() {
        unregisterReceiver(unlockReceiver)
        super.onDestroy()
    }

    private fun show(next: PairingState) {
        val link = next.pendingLink
        // Compared with the state still held, before the assignment below, so a handshake starts
        // only on entering Pairing and not again while the state is already Pairing.
        if (state.mode != PairingMode.Pairing && next.mode == PairingMode.Pairing && link != null) {
            thread {
                val event = when (val result = TailnetPairingClient().pair(link)) {
                    is PairingAttemptResult.Succeeded -> PairingEvent.PairSucceeded(result.host)
                    is PairingAttemptResult.Failed -> PairingEvent.PairFailed(result.message)
                }
                // Reduced against the state current when the result arrives, not the state from
                // when the thread began.
                runOnUiThread { show(reducePairingState(state, event)) }
            }
        }
        state = next
        status.text = listOfNotNull(next.notice, next.pairedHost?.hostOrigin).joinToString("\n")
    }
}
