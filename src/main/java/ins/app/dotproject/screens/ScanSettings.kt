/*
 * Lets the user edit a sequence count, a timeout and a debug-toast switch, stored in the
 * "savedInstance" preferences under scanSeq, multiTimeout and toastValue. onCreate registers
 * Helper's fragment manager, a back handler, the toggle tint and the save button, then loadValue
 * fills the fields from the preferences. Saving writes the edited values back and closes the
 * activity.
 */
package ins.app.dotproject.screens

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import ins.app.dotproject.R
import unnamed.Helper

class ScanSettings : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Helper.initFragmentManager(this.supportFragmentManager)
        val scanSettings = this
        // Back first dismisses a shown "Loading_dialog" fragment. Only when none is shown does it
        // call Helper.scanLeDevice, if Helper reports a scan in progress, and then close.
        this.onBackPressedDispatcher.addCallback(this) {
            val fragment = supportFragmentManager.findFragmentByTag("Loading_dialog")
            if (fragment != null) {
                (fragment as DialogFragment).dismissAllowingStateLoss()
            } else {
                if (Helper.isScanning()) Helper.scanLeDevice(scanSettings, true)
                scanSettings.finish()
            }
        }

        setContentView(R.layout.scan_settings)

        val layout = findViewById<View>(R.id.rootview)
        Helper.setInsets(
            this, layout, window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background
        )
        val multiSeq = findViewById<EditText>(R.id.scanSeq)
        val multiTimeout = findViewById<EditText>(R.id.multiTimeout)
        val needToast = findViewById<ToggleButton>(R.id.needToast)

        // The tint tracks the checked state: orange when on, gray when off.
        needToast.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                needToast.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_orange)
            } else {
                needToast.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_gray)
            }
        }
        // Must run after setContentView, because it looks up the layout's views, and after the
        // listener, so that a saved "on" gets its tint.
        loadValue()

        val save = findViewById<Button>(R.id.save)
        save.setOnClickListener {
            // Blank or non-numeric input falls back to 10 and 120, so "abc" saves scanSeq as 10.
            // loadValue instead shows 1 when nothing was saved yet.
            val multiSeq = multiSeq.text.toString().toIntOrNull() ?: 10
            val multiTimeout = multiTimeout.text.toString().toIntOrNull() ?: 120
            val needToast = needToast.isChecked

            val pref = getSharedPreferences("savedInstance", MODE_PRIVATE)
            val editor = pref.edit()
            editor.putInt("scanSeq", multiSeq)
            editor.putInt("multiTimeout", multiTimeout)
            editor.putBoolean("toastValue", needToast)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finish need not wait for the write.
            editor.apply()

            finish()
        }
    }

    /**
     * Looks the views up again instead of reusing onCreate's locals. Missing keys read as 1, 120
     * and false.
     */
    private fun loadValue() {
        val multiSeq = findViewById<EditText>(R.id.scanSeq)
        val multiTimeout = findViewById<EditText>(R.id.multiTimeout)
        val needToast = findViewById<ToggleButton>(R.id.needToast)

        val pref = getSharedPreferences("savedInstance", MODE_PRIVATE)
        val scanSeq = pref.getInt("scanSeq", 1)
        val scanTimeout = pref.getInt("multiTimeout", 120)
        val toastValue = pref.getBoolean("toastValue", false)

        multiSeq.setText(scanSeq.toString())
        multiTimeout.setText(scanTimeout.toString())
        // Setting isChecked fires the tint listener only when the value changes, so a saved true
        // turns the toggle orange.
        needToast.isChecked = toastValue
    }
}
