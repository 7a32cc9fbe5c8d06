/*
 * Binds to an external toolkit service, fetches a CAN module binder from it and subscribes one
 * local callback binder to a fixed set of update codes. start() binds. When the connection
 * arrives, onServiceConnected gets the module through RemoteToolkit, stores it and registers the
 * callback for every code. stop() unregisters through the stored module and then unbinds. Updates
 * arrive in ModuleCallback.onTransact, which unpacks the parcel for the callback lambda; that
 * lambda reduces each update to one string for onValue, while connection changes go out as text
 * through onStatus.
 */
package de.welvovex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcel

class FytToolkitClient(
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val onValue: (Int, String) -> Unit,
) {
    /**
     * True only after bindService returned true; it stops start() from binding twice and stop()
     * from unbinding when nothing is bound.
     */
    private var bound = false
    /**
     * Set on connect and cleared on disconnect, binding death, null binding and stop(); stop() can
     * unregister only while it is set.
     */
    private var module: RemoteModule? = null
    /**
     * Holds 18 codes: the two direct codes, six door profiles and ten further profile IDs;
     * distinct() keeps a code from being registered twice if the lists overlap.
     */
    private val subscriptions = (
        listOf(CODE_SPEED, CODE_RPM) +
            PROFILE_IDS
        ).distinct()

    // Reports the first float, int or string of an update; blank values are dropped.
    private val callback = ModuleCallback { code, ints, floats, strings ->
        val value = when {
            // Floats win when several arrays are filled; 12.0 becomes "12" but 12.5 stays "12.5".
            floats?.isNotEmpty() == true -> floats.first().toString().removeSuffix(".0")
            ints?.isNotEmpty() == true -> ints.first().toString()
            // A null first string becomes "", which the blank check below then drops.
            !strings.isNullOrEmpty() -> strings.first().orEmpty()
            else -> ""
        }
        // Runs on the binder thread that delivered the transaction, not on the main thread.
        if (value.isNotBlank()) onValue(code, value)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Any exception from getting the module or registering is caught and reported by its
            // class name.
            runCatching {
                if (service == null) error("Toolkit binder missing")
                val toolkit = RemoteToolkit(service)
                val canModule = toolkit.getModule(CANBUS_MODULE)
                // Stored before the registrations so that stop() can unregister through it.
                module = canModule
                subscriptions.forEach { code ->
                    canModule.register(callback, code)
                }
                onStatus("FYT verbunden · ${subscriptions.size} CAN-IDs abonniert")
            }.onFailure { error ->
                onStatus("FYT-CAN nicht verfügbar · ${error.javaClass.simpleName}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            module = null
            onStatus("FYT-Verbindung getrennt")
        }

        override fun onBindingDied(name: ComponentName?) {
            module = null
            onStatus("FYT-Dienst beendet · Verbindung verloren")
        }

        override fun onNullBinding(name: ComponentName?) {
            module = null
            onStatus("FYT-Dienst hat keinen Binder geliefert")
        }
    }

    fun start() {
        if (bound) return
        val intent = Intent(TOOLKIT_ACTION).setPackage(TOOLKIT_PACKAGE)
        // bindService can throw, for example a SecurityException; that case counts as false.
        bound = runCatching {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!bound) onStatus("FYT-Dienst $TOOLKIT_PACKAGE nicht gefunden")
    }

    fun stop() {
        // Each unregister is wrapped on its own, so one failing code does not stop the rest.
        module?.let { canModule ->
            subscriptions.forEach { code ->
                runCatching { canModule.unregister(callback, code) }
            }
        }
        module = null
        if (bound) runCatching { context.unbindService(connection) }
        bound = false
    }

    private class RemoteToolkit(private val binder: IBinder) {
        fun getModule(id: Int): RemoteModule {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(TOOLKIT_DESCRIPTOR)
                data.writeInt(id)
                // Flag 0 makes this a blocking two-way call, so the reply is read only after the
                // service has answered.
                binder.transact(1, data, reply, 0)
                // Rethrows an exception that the service wrote into the reply.
                reply.readException()
                return RemoteModule(reply.readStrongBinder() ?: error("CAN module binder missing"))
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }

    private class RemoteModule(private val binder: IBinder) {
        // Transaction 3 registers and 4 unregisters the callback for one update code.
        fun register(callback: ModuleCallback, code: Int) = transactCallback(3, callback, code)

        fun unregister(callback: ModuleCallback, code: Int) = transactCallback(4, callback, code)

        private fun transactCallback(transaction: Int, callback: ModuleCallback, code: Int) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(MODULE_DESCRIPTOR)
                data.writeStrongBinder(callback)
                // The service reads the fields in the order they are written here: token, binder,
                // code and then the int 1.
                data.writeInt(code)
                data.writeInt(1)
                binder.transact(transaction, data, reply, 0)
                reply.readException()
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }

    private class ModuleCallback(
        private val receive: (Int, IntArray?, FloatArray?, Array<String?>?) -> Unit,
    ) : Binder() {
        init {
            // With a null owner, queryLocalInterface finds nothing here, while
            // getInterfaceDescriptor still returns the descriptor.
            attachInterface(null, CALLBACK_DESCRIPTOR)
        }

        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int,
        ): Boolean {
            return when (code) {
                FIRST_CALL_TRANSACTION -> {
                    // Throws a SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(CALLBACK_DESCRIPTOR)
                    val updateCode = data.readInt()
                    // The read order must mirror the sender's write order; an array written as
                    // null comes back as null.
                    val ints = data.createIntArray()
                    val floats = data.createFloatArray()
                    val strings = data.createStringArray()
                    receive(updateCode, ints, floats, strings)
                    // reply is null for one-way calls, so nothing is written then.
                    reply?.writeNoException()
                    true
                }
                INTERFACE_TRANSACTION -> {
                    reply?.writeString(CALLBACK_DESCRIPTOR)
                    true
                }
                else -> super.onTransact(code, data, reply, flags)
            }
        }
    }

    companion object {
        private const val TOOLKIT_PACKAGE = "com.syu.ms"
        private const val TOOLKIT_ACTION = "com.syu.ms.toolkit"
        private const val CANBUS_MODULE = 7
        const val CODE_SPEED = 1031
        const val CODE_RPM = 1032
        const val PROFILE_DOOR_FRONT_LEFT = 0
        const val PROFILE_DOOR_FRONT_RIGHT = 1
        const val PROFILE_DOOR_REAR_LEFT = 2
        const val PROFILE_DOOR_REAR_RIGHT = 3
        const val PROFILE_DOOR_TRUNK = 4
        const val PROFILE_DOOR_HOOD = 5
        const val PROFILE_SEATBELT = 101
        const val PROFILE_HANDBRAKE = 103
        const val PROFILE_FUEL = 104
        const val PROFILE_BATTERY = 105
        const val PROFILE_ODOMETER = 106
        const val PROFILE_PDC = 107
        const val PROFILE_SPEED = 109
        const val PROFILE_RPM = 110
        const val PROFILE_OUTSIDE_TEMP = 121
        const val PROFILE_RADIO_VOLUME = 124
        private val PROFILE_IDS = (PROFILE_DOOR_FRONT_LEFT..PROFILE_DOOR_HOOD).toList() + listOf(
            PROFILE_SEATBELT, PROFILE_HANDBRAKE, PROFILE_FUEL, PROFILE_BATTERY, PROFILE_ODOMETER,
            PROFILE_PDC, PROFILE_SPEED, PROFILE_RPM, PROFILE_OUTSIDE_TEMP, PROFILE_RADIO_VOLUME,
        )
        private const val TOOLKIT_DESCRIPTOR = "com.syu.ipc.IRemoteToolkit"
        private const val MODULE_DESCRIPTOR = "com.syu.ipc.IRemoteModule"
        private const val CALLBACK_DESCRIPTOR = "com.syu.ipc.IModuleCallback"
    }
}
