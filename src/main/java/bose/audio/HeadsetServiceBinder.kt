/*
 * Binds an external headset service, then finds which Bluetooth audio profile is connected and
 * opens a proxy for it to get the active device. From that device it builds a headset id and an
 * ear-scan flag, using a content provider, the bound service and helper checks. Control runs from
 * awaitHeadsetInfo to the bind, the connection callback, queryHeadset, the profile-proxy callback,
 * resolveHeadsetInfo and finally sendResult. sendResult completes the deferred that
 * awaitHeadsetInfo is suspended on. The deferred and service fields are shared between the
 * suspending caller and these callbacks, and the failure paths in queryHeadset report "NO HEADSET"
 * with false rather than throwing.
 */
package bose.audio

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothLeAudio
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import androidx.core.content.ContextCompat
import app.audio.AudioUtils
import bluetooth.EarCanalService
import app.sound2.BluetoothHelper
import app.sound2.SoundIdUtil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Binds the Bluetooth headset service ([EarCanalService]), resolves the connected
 * headset's id and whether ear scan is supported for it.
 */
internal class HeadsetServiceBinder(context: Context) {
    private val context = context.applicationContext
    /**
     * Non-null only while awaitHeadsetInfo is waiting; when it is null, sendResult's safe call
     * does nothing, so results arriving after a timeout or unbind are dropped.
     */
    private var deferred: CompletableDeferred<HeadsetBindResult>? = null
    /**
     * Set from the binder on connect and cleared on disconnect; readers copy it into a local
     * first, so a disconnect cannot null it between the check and the call.
     */
    private var service: EarCanalService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = EarCanalService.Stub.asInterface(binder)
            // Querying starts only once the binder is available, because the later steps call into
            // the service.
            queryHeadset()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    private fun sendResult(headsetName: String, isEarScan: Boolean) {
        // complete has effect only the first time, so only the first result reaches the waiter.
        deferred?.complete(HeadsetBindResult(headsetName, isEarScan))
    }

    private fun queryHeadset() {
        // Without BLUETOOTH_CONNECT the adapter queries below cannot run, so the fallback result
        // is sent at once.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            sendResult("NO HEADSET", false)
            return
        }

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: run {
            sendResult("NO HEADSET", false)
            return
        }

        // Profiles are tried in the order A2DP, HEADSET, LE_AUDIO, and the first connected one
        // wins: a device connected on both A2DP and HEADSET uses A2DP. -1 marks that none is
        // connected.
        val profile = when {
            bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                BluetoothProfile.STATE_CONNECTED -> BluetoothProfile.A2DP
            bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                BluetoothProfile.STATE_CONNECTED -> BluetoothProfile.HEADSET
            bluetoothAdapter.getProfileConnectionState(BluetoothProfile.LE_AUDIO) ==
                BluetoothProfile.STATE_CONNECTED -> BluetoothProfile.LE_AUDIO
            else -> -1
        }

        if (profile == -1) {
            // Only this fallback also resets the helper's stored name; the other fallbacks leave
            // it as it was.
            BluetoothHelper.setHeadsetName("NO HEADSET")
            sendResult("NO HEADSET", false)
            return
        }

        // The proxy is delivered asynchronously, so the result is sent from the listener callback
        // and not from this method.
        bluetoothAdapter.getProfileProxy(
            context,
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, bluetoothProfile: BluetoothProfile?) {
                    Log.d(TAG, "onServiceConnected bluetoothProfile $bluetoothProfile")
                    if (bluetoothProfile == null) {
                        sendResult("NO HEADSET", false)
                        return
                    }
                    try {
                        val info = resolveHeadsetInfo(bluetoothProfile)
                        BluetoothHelper.setHeadsetName(info.headsetName)
                        sendResult(info.headsetName, info.isEarScan)
                    } finally {
                        // The proxy is closed even if resolving throws; a failure to close is
                        // logged and not rethrown.
                        runCatching {
                            bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile)
                        }.onFailure { Log.w(TAG, "closeProfileProxy failed", it) }
                    }
                }

                override fun onServiceDisconnected(profile: Int) = Unit
            },
            profile,
        )
    }

    @SuppressLint("MissingPermission")
    private fun isEarScanSupported(bluetoothDevice: BluetoothDevice?): Boolean {
        val earService = service
        Log.d(TAG, "isSupportMMA: service=$earService, bluetoothDevice=$bluetoothDevice")
        // A missing service or device counts as unsupported.
        if (earService == null || bluetoothDevice == null) return false
        return try {
            val raw = earService.queryStatus(
                132,
                "CHECK_SUPPORT_EARSCAN|NULL|NULL",
                bluetoothDevice,
            ).orEmpty()
            Log.d(TAG, "isSupportMMA: $raw")
            // Only an exact "1" reply counts as supported; a null reply becomes empty through
            // orEmpty and yields false.
            raw == "1"
        } catch (e: RemoteException) {
            Log.e(TAG, "isSupportMMA", e)
            false
        }
    }

    @SuppressLint("MissingPermission", "PrivateApi", "DiscouragedPrivateApi")
    private fun findActiveDevice(bluetoothProfile: BluetoothProfile): BluetoothDevice? =
        if (bluetoothProfile is BluetoothLeAudio) {
            val devices = bluetoothProfile.javaClass.getMethod("getActiveDevices")
                .invoke(bluetoothProfile) as? List<*>
            devices?.filterIsInstance<BluetoothDevice>()?.firstOrNull()
        } else {
            bluetoothProfile.javaClass.getMethod("getActiveDevice")
                .invoke(bluetoothProfile) as? BluetoothDevice
        }

    @SuppressLint("MissingPermission")
    private fun resolveHeadsetInfo(bluetoothProfile: BluetoothProfile): HeadsetBindResult {
        var headsetName = "NO HEADSET"
        var isEarScan = false

        // Any reflection or permission failure gives no device, which leaves the name at its
        // fallback.
        val bluetoothDevice = try {
            findActiveDevice(bluetoothProfile)
        } catch (e: Exception) {
            Log.e(TAG, "resolveHeadsetInfo", e)
            null
        }

        if (bluetoothDevice != null) {
            try {
                val uri = Uri.parse(
                    "content://com.android.bluetooth.ble.app.headsetdata.provider/" +
                        "device_classify/bluetoothaddress",
                )
                // The address is passed as selection arguments with no selection; column 1 of the
                // first row is then read.
                val projection = arrayOf(bluetoothDevice.address)
                context.contentResolver.query(uri, null, null, projection, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val classify = cursor.getString(1).orEmpty()
                        Log.d(TAG, "resolveHeadsetInfo classify $classify")
                        // The value is split on "/" and the second part becomes the name: "a/b123"
                        // gives "b123", while "abc" has one part and keeps the fallback.
                        val parts = classify.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                        if (parts.size > 1) headsetName = parts[1]
                    } else {
                        // With no provider row, the first comma-separated entry of the service's
                        // device number is used instead: "x1,x2" gives "x1", and an empty first
                        // entry keeps the fallback.
                        val earService = service
                        if (earService != null) {
                            val deviceNumber = earService.queryDeviceNumber(bluetoothDevice).orEmpty()
                            val numbers = deviceNumber.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                            if (numbers.isNotEmpty() && numbers[0].isNotEmpty()) {
                                headsetName = numbers[0]
                                Log.d(TAG, "resolveHeadsetInfo: firstNumber ${numbers[0]}")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "resolveHeadsetInfo", e)
            }
        }

        // Ear scan needs this global check plus one of two cases: a Bluetooth id whose device the
        // service confirms, or a wired id, which needs no service query.
        if (AudioUtils.isEarScanSupported()) {
            if ((SoundIdUtil.isBluetoothSoundId(headsetName) &&
                    isEarScanSupported(bluetoothDevice)) ||
                SoundIdUtil.isWiredSoundId(headsetName)
            ) {
                isEarScan = true
            }
        }
        Log.d(
            TAG,
            "resolveHeadsetInfo: device=$bluetoothDevice, deviceId=$headsetName, earScanVisible=$isEarScan",
        )
        return HeadsetBindResult(headsetName, isEarScan)
    }

    suspend fun awaitHeadsetInfo(timeoutMs: Long = 3_000): HeadsetBindResult {
        val gate = CompletableDeferred<HeadsetBindResult>()
        deferred = gate
        // The service is started and then bound; BIND_AUTO_CREATE also creates it if it is not
        // running.
        val intent = Intent("miui.bluetooth.mible.BluetoothHeadsetService")
            .setPackage("com.xiaomi.bluetooth")
        context.startService(intent)
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "awaitHeadsetInfo: bindService returned false")
            deferred = null
            // Unbinding a connection that never bound can throw, so the call is wrapped in
            // runCatching.
            runCatching { context.unbindService(connection) }
            return HeadsetBindResult("NO HEADSET", false)
        }
        return try {
            // The default wait is 3000 ms; on expiry the fallback result is returned instead of an
            // exception.
            withTimeout(timeoutMs) { gate.await() }
        } catch (_: TimeoutCancellationException) {
            Log.w(TAG, "awaitHeadsetInfo: timeout after ${timeoutMs}ms")
            HeadsetBindResult("NO HEADSET", false)
        } finally {
            // The deferred is cleared before unbinding, so any callback that lands afterwards
            // completes nothing.
            deferred = null
            runCatching { context.unbindService(connection) }.onFailure {
                Log.w(TAG, "awaitHeadsetInfo: unbind failed", it)
            }
        }
    }

    companion object {
        private const val TAG = "HeadsetServiceBinder"
    }
}
