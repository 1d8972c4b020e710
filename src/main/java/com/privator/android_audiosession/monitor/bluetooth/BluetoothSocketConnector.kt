/*
 * Opens an RFCOMM Bluetooth socket to one device for one service UUID. It first tries the standard
 * createRfcommSocketToServiceRecord or createInsecureRfcommSocketToServiceRecord call. If that
 * throws, it waits 500 ms and retries with a socket built by reflection on channel 1. Both kinds
 * of socket sit behind BluetoothSocketWrapper, so callers use one interface. connect() keeps the
 * current wrapper in bluetoothSocket and returns it on success, or null once both attempts fail;
 * the secure flag picks the secure or insecure variant on both paths.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.calmevo.video_utils.logging.PriorityLogger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Method
import java.util.UUID

/** @suppress */
@SuppressLint("MissingPermission")
internal class BluetoothSocketConnector(
    private val device: BluetoothDevice,
    private val secure: Boolean,
    private val adapter: BluetoothAdapter,
    private val uuid: UUID,
    private val logger: PriorityLogger? = null
) {
    /**
     * Thrown from FallbackBluetoothSocket's init when the reflective lookup or call fails. It
     * wraps a new Exception that carries only the original message, not the original exception.
     */
    class FallbackException(e: Exception?) : Exception(e) {
        companion object {
            private const val serialVersionUID = 1L
        }
    }

    interface BluetoothSocketWrapper {
        @Throws(IOException::class)
        fun connect()
        fun isConnected(): Boolean
        @Throws(IOException::class)
        fun close()
        val underlyingSocket: BluetoothSocket
        @Throws(IOException::class)
        fun getOutputStream(): OutputStream
        @Throws(IOException::class)
        fun getInputStream(): InputStream
        val remoteDeviceAddress: String
        val remoteDeviceName: String
    }

    /**
     * Passes every member straight to the platform socket; it is open so the fallback can redirect
     * connection and stream calls.
     */
    open class NativeBluetoothSocket(override val underlyingSocket: BluetoothSocket) :
        BluetoothSocketWrapper {
        @Throws(IOException::class)
        override fun connect() = underlyingSocket.connect()

        override fun isConnected(): Boolean = underlyingSocket.isConnected

        @Throws(IOException::class)
        override fun close() = underlyingSocket.close()

        @Throws(IOException::class)
        override fun getOutputStream(): OutputStream = underlyingSocket.outputStream

        @Throws(IOException::class)
        override fun getInputStream(): InputStream = underlyingSocket.inputStream

        override val remoteDeviceAddress: String
            get() = underlyingSocket.remoteDevice.address

        override val remoteDeviceName: String
            get() = underlyingSocket.remoteDevice.name

    }

    /**
     * tmp stays as underlyingSocket, so isConnected, remoteDeviceAddress and remoteDeviceName
     * still read the first socket. connect, close and both streams use the reflected socket.
     */
    class FallbackBluetoothSocket(tmp: BluetoothSocket, secure: Boolean) :
        NativeBluetoothSocket(tmp) {
        /**
         * Set only in init. Any failure there, including a null result failing the cast, makes the
         * constructor throw, so a built instance always has it set.
         */
        private var fallbackSocket: BluetoothSocket? = null

        @Throws(IOException::class)
        override fun connect() {
            fallbackSocket!!.connect()
        }

        @Throws(IOException::class)
        override fun close() {
            fallbackSocket!!.close()
        }

        @Throws(IOException::class)
        override fun getOutputStream(): OutputStream {
            return fallbackSocket!!.outputStream
        }

        @Throws(IOException::class)
        override fun getInputStream(): InputStream {
            return fallbackSocket!!.inputStream
        }

        init {
            runCatching {
                // Looks up a method taking one int on the remote device's runtime class; the
                // method name depends on secure.
                val clazz: Class<*> = tmp.remoteDevice.javaClass
                val paramTypes = arrayOf<Class<*>>(Integer.TYPE)
                val m: Method = clazz.getMethod(
                    if (secure) "createRfcommSocket" else "createInsecureRfcommSocket",
                    *paramTypes
                )
                fallbackSocket = m.invoke(tmp.remoteDevice, *arrayOf(1)) as BluetoothSocket
            }.onFailure { e -> throw FallbackException(java.lang.Exception(e.message)) }
        }
    }

    /**
     * Holds the latest wrapper: the native one after the first attempt, replaced by the fallback
     * if that attempt fails.
     */
    private var bluetoothSocket: BluetoothSocketWrapper? = null

    /** @suppress */
    @Throws(IOException::class)
    fun connect(): BluetoothSocketWrapper? {
        logger?.info(2, message = "Attempting to connect bluetooth socket: ${device.name} $uuid")
        var isConnected: Boolean
        // Succeeds only if socket creation, cancelDiscovery and connect all return without
        // throwing; an ongoing discovery slows connection attempts, so it is cancelled first.
        isConnected = runCatching {
            bluetoothSocket =
                NativeBluetoothSocket(if (secure) device.createRfcommSocketToServiceRecord(uuid) else device.createInsecureRfcommSocketToServiceRecord(uuid))
            adapter.cancelDiscovery()
            bluetoothSocket!!.connect()
        }.onFailure {
            logger?.warn(2, message = "Could not connect bluetooth socket. Error = ${it.message}")
        }.isSuccess

        if (!isConnected) {
            runCatching {
                //switch to fallback socket
                runCatching { bluetoothSocket?.close() }
                // If the first socket was never created, the !! throws NullPointerException; the
                // handler below catches it but matches none of its cases.
                bluetoothSocket = FallbackBluetoothSocket(bluetoothSocket!!.underlyingSocket, secure)
                Thread.sleep(sleepFallbackDelayMillis)
                bluetoothSocket!!.connect()
            }.onFailure {
                runCatching { bluetoothSocket?.close() }
                // Any failure leaves isConnected false, so the method returns null; only these
                // three exception types are logged.
                when (it) {
                    is FallbackException -> {
                        logger?.warn(2, message = "Could not initialize FallbackBluetoothSocket classes. Error = ${it.message}")
                    }
                    is InterruptedException -> {
                        logger?.warn(2, message = "Could not initialize a socket before interruption. Error = ${it.message}")
                    }
                    is IOException -> {
                        logger?.warn(2, message = "Could not initialize a socket, fallback got cancelled. Error = ${it.message}")
                    }
                }
            }.onSuccess { isConnected = true }
        }

        // For example, a first attempt that fails followed by a fallback connect that returns
        // gives the FallbackBluetoothSocket; two failures give null.
        return if (!isConnected) null else bluetoothSocket
    }

    companion object {
        const val sleepFallbackDelayMillis: Long = 500
    }

}
