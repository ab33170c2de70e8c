/*
 * Runs MainActivity under Robolectric against StandInHost, a local HTTPS server that issues real
 * pairing links. The test reads the status text after each step: a Pair click while the shadow
 * keyguard reports locked, the unlock broadcast that starts the handshake, Dismiss after success,
 * and a link with no host, ticket or expiry.
 */
package tech.dradavel.adler

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test instance starts its own server and adds the StandInKeyStore provider, so a
     * provider named AndroidKeyStore is available to the pairing code.
     */
    private val host = StandInHost().also { Security.addProvider(StandInKeyStore()) }

    @After
    fun stop() = host.close()

    // The screen holds the status text, then Pair and Dismiss.
    private fun open(raw: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
        .setup().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun ViewGroup.status() = (getChildAt(0) as TextView).text.toString()

    @Test
    fun pairsAfterTheUnlockAndRejectsABadLink() {
        val keyguard = shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java))
        keyguard.setIsDeviceLocked(true)
        val screen = open(host.issueLink())
        screen.getChildAt(1).performClick()
        assertEquals("Unlock this phone before pairing.", screen.status())

        keyguard.setIsDeviceLocked(false)
        screen.context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        // Idling the main looper delivers the broadcast, whose receiver moves the state to Pairing
        // and starts the worker thread.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        // The handshake runs on a real thread; polling for up to 10 s while the Verifying notice
        // shows, and idling each time, lets its runOnUiThread result be applied.
        while (screen.status().startsWith("Verifying") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("This phone is paired. No credential was stored.\n${host.origin}", screen.status())
        screen.getChildAt(2).performClick()
        assertEquals(host.origin, screen.status())

        assertEquals("This pairing code is not valid. Scan a new code.", open("adler://pair?v=1").status())
    }
}
