/*
 * Filters BLE scan results down to one device address and turns its manufacturer data into a
 * progress count on the tag. A result must match the address, pass a Bluetooth permission check,
 * and carry a scan record and a 14-byte block under the company id. The last two bytes of that
 * block form a counter. The counter goes to the tag only when it differs from lastCount, which the
 * caller shares across emissions. When tag.needToast is set, the raw record and the block are
 * shown as toasts.
 */
package ins.app.dotproject.screens

import android.Manifest
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class BeaconScanCollector(
    private val targetAddress: String?,
    private val tag: ControlTag,
    private val lastCount: Ref.IntRef,
    private val totalExpected: Int
) : FlowCollector<ScanResult> {
    companion object {
        /**
         * Manufacturer id whose data block is read from each scan record.
         */
        private const val BEACON_COMPANY_ID = 5129
    }

    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun emit(value: ScanResult) {
        // targetAddress is compared with the device address, so a null target makes every
        // result return here.
        val deviceAddress = value.device.address?: return
        if (deviceAddress != targetAddress) {
            return
        }
        // Without the BLUETOOTH permission the result is dropped with no feedback.
        if (ActivityCompat.checkSelfPermission(
                tag,
                Manifest.permission.BLUETOOTH
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            val scanRecord: ScanRecord = value.scanRecord ?: return

            if (tag.needToast) Toast.makeText(tag,"""
                        scanRecord = ${scanRecord.bytes?.toHexString()}
                        manufacturer = ${scanRecord.manufacturerSpecificData}
                    """.trimIndent(),Toast.LENGTH_LONG).show()

            // Results without a block for BEACON_COMPANY_ID stop here, after any raw-record toast.
            val scanData: ByteArray =
                scanRecord.getManufacturerSpecificData(BEACON_COMPANY_ID)
                    ?: return
            if (tag.needToast) {
                Toast.makeText(tag, "data : " + scanData.toHexString(), Toast.LENGTH_LONG).show()
            }
            // Counter is stored big-endian in the last two of the 14 bytes
            if (scanData.size != 14) return

            // Masking with 0xff keeps bytes of 0x80 or more from sign-extending; for example,
            // bytes 0x01 and 0x2C give 256 + 44 = 300.
            val index: Int = ((scanData[12].toInt() and 0xff) shl 8) or (scanData[13].toInt() and 0xff)
            // Repeated advertisements carrying the same counter are skipped, so updateProgress
            // runs once per new value. The Ref keeps the last value between emit calls.
            if (index != lastCount.element) {
                lastCount.element = index
                tag.updateProgress(index, totalExpected)
            }
        }
    }
}
