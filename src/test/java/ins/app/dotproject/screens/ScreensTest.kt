/*
 * Robolectric tests drive ScanSettings and ControlTag through their views, feed fake scan results
 * to the callbacks registered on the shadow scanner, and check the progress text, toasts, tint,
 * loading dialog and Helper's scanning flag. Timeouts are tested by advancing the main looper
 * clock, on which lifecycleScope coroutines run.
 */
package ins.app.dotproject.screens

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.widget.TextView
import com.example.helper.R.color
import ins.app.dotproject.R
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast.*
import unnamed.Helper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    private fun Activity.view(id: Int) = findViewById<TextView>(id)
    /**
     * Runs due main-looper tasks after moving the clock by the given seconds; zero just drains
     * pending work.
     */
    private fun idle(seconds: Long = 0) = idleMainLooper(seconds, SECONDS)

    /**
     * Checks the values shown on opening, joined with ", ", enters new ones, flips the toast
     * toggle and checks its tint, then saves and expects the screen to close.
     */
    private fun save(seq: String, timeout: String, shown: String, tint: Int) = setupActivity(ScanSettings::class.java).run {
        assertEquals(shown, listOf(R.id.scanSeq, R.id.multiTimeout, R.id.needToast).joinToString { view(it).text })
        view(R.id.scanSeq).text = seq
        view(R.id.multiTimeout).text = timeout
        view(R.id.needToast).performClick()
        assertEquals(getColor(tint), view(R.id.needToast).backgroundTintList!!.defaultColor)
        view(R.id.save).performClick()
        assertTrue(isFinishing)
    }

    @Test
    fun settingsShowDefaultsAndSaveThemForBlankOrWrongInput() {
        save("", "x", "1, 120, Toast off", color.olyntech_orange)
        // The second call checks what the first one saved.
        save("", "", "10, 120, Toast on", color.olyntech_gray)
    }

    @Test
    fun backClosesLoadingDialogFirstThenStopsScanAndScreen() = with(setupActivity(ScanSettings::class.java)) {
        Helper.scanLeDevice(this, false)
        onBackPressed()
        idle()
        // The first back only dismisses the loading dialog; scanning and the screen go on.
        assertTrue(Helper.isScanning() && supportFragmentManager.fragments.isEmpty() && !isFinishing)
        onBackPressed()
        assertTrue(!Helper.isScanning() && isFinishing)
    }

    // Company 5129 (9, 20) data ending in counter 300 (1, 44).
    private fun send(address: String = "00:11:22:33:44:55") {
        val data = byteArrayOf(17, -1, 9, 20) + ByteArray(12) + byteArrayOf(1, 44)
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(data), 0, 0)
        // Delivers to every callback registered while scanning, then idles so the collector runs.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
        idle()
    }

    @Test
    fun scanUsesSavedSettingsAndStopsOnScanAgainOrTimeout() {
        save("500", "30", "1, 120, Toast off", color.olyntech_orange)
        with(setupActivity(ControlTag::class.java)) {
            shadowOf(application).grantPermissions("android.permission.BLUETOOTH")
            view(R.id.address).text = "00:11:22:33:44:55"
            val scan = view(R.id.scan)
            scan.performClick()
            send("66:55:44:33:22:11")
            // A result from another address leaves the progress untouched.
            assertEquals("", "${view(R.id.progress).text}")
            send()
            assertEquals("300 / 500", "${view(R.id.progress).text}")
            assertEquals("data : ${"00".repeat(12)}012c", getTextOfLatestToast())

            // A second click stops the scan and dismisses the dialog.
            scan.performClick()
            idle(10)
            assertTrue(!Helper.isScanning() && supportFragmentManager.fragments.isEmpty())

            save("500", "30", "500, 30, Toast on", color.olyntech_gray)
            scan.performClick()
            send()
            assertEquals(2, shownToastCount())
            // With 30 seconds saved, the scan is still running at 29 and stops at 30.
            idle(29)
            assertTrue(Helper.isScanning())
            idle(1)
            assertFalse(Helper.isScanning())
        }
    }
}
