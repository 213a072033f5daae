/*
 * Receives BLE scan results as a single shared ScanCallback and republishes them on scanResults,
 * while scanLeDevice starts or stops that scan and shows or dismisses a loading dialog through the
 * fragment manager set by initFragmentManager, which must be called first.
 */
package unnamed

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.flow.MutableSharedFlow

/** Bar colours, and the one BLE scan that feeds scanResults. */
object Helper : ScanCallback() {
    private lateinit var fragmentManager: FragmentManager
    private var scanning = false
    /**
     * No replay: results arriving with no collector are dropped, and tryEmit also drops them once
     * 64 are buffered for a slow collector.
     */
    val scanResults = MutableSharedFlow<ScanResult>(extraBufferCapacity = 64)

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        scanResults.tryEmit(result)
    }

    fun initFragmentManager(manager: FragmentManager) {
        fragmentManager = manager
    }

    fun setInsets(activity: Activity, view: View, window: Window, statusBarColor: Int, navigationBarColor: Int) {
        window.statusBarColor = activity.getColor(statusBarColor)
        window.navigationBarColor = activity.getColor(navigationBarColor)
        view.fitsSystemWindows = true
    }

    fun isScanning() = scanning

    fun scanLeDevice(activity: Activity, stop: Boolean) {
        // Only a change of state acts: stopping when idle or starting while scanning does nothing.
        if (stop != scanning) return
        scanning = !stop
        val scanner = activity.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        if (stop) {
            scanner.stopScan(this)
            (fragmentManager.findFragmentByTag("Loading_dialog") as DialogFragment?)?.dismissAllowingStateLoss()
        } else {
            scanner.startScan(this)
            // The shared tag lets the stop branch find and dismiss this same dialog.
            DialogFragment(com.example.helper.R.layout.loading).showNow(fragmentManager, "Loading_dialog")
        }
    }
}
