/*
 * Starts a Bluetooth LE scan on a click of the scan view and passes each result from
 * Helper.scanResults to a BeaconScanCollector built from the typed address and saved settings; a
 * second click or the saved timeout stops it.
 */
package ins.app.dotproject.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ins.app.dotproject.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.Helper

/** Scans for the typed address and shows its beacon counter. */
class ControlTag : AppCompatActivity() {
    /**
     * Reloaded from the saved toastValue, default false, on each scan click.
     */
    var needToast = false
    private var scanJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.control_tag)
        Helper.setInsets(this, findViewById(R.id.rootview), window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background)

        findViewById<View>(R.id.settings).setOnClickListener { startActivity(Intent(this, ScanSettings::class.java)) }
        findViewById<View>(R.id.scan).setOnClickListener {
            // Cancelling first means a stopped or replaced collection never reaches its own stop
            // call below.
            scanJob?.cancel()
            if (Helper.isScanning()) return@setOnClickListener Helper.scanLeDevice(this, true)
            val pref = getSharedPreferences("savedInstance", MODE_PRIVATE)
            needToast = pref.getBoolean("toastValue", false)
            val address = findViewById<TextView>(R.id.address).text.toString()
            val collector = BeaconScanCollector(address, this, Ref.IntRef(), pref.getInt("scanSeq", 1))
            Helper.scanLeDevice(this, false)
            scanJob = lifecycleScope.launch {
                // Timeout is saved in seconds, e.g. the default 120 gives 120000 ms; when it runs
                // out, the scan is stopped below.
                withTimeoutOrNull(pref.getInt("multiTimeout", 120) * 1000L) { Helper.scanResults.collect(collector) }
                Helper.scanLeDevice(this@ControlTag, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Helper's fragment manager is lateinit, so this must run before the first scan click.
        Helper.initFragmentManager(supportFragmentManager)
    }

    /**
     * For example, 300 and 500 show "300 / 500".
     */
    fun updateProgress(index: Int, total: Int) {
        findViewById<TextView>(R.id.progress).text = "$index / $total"
    }
}
