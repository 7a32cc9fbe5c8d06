/*
 * Stand-in for the head unit's FYT toolkit service (package com.syu.ms, action com.syu.ms.toolkit),
 * which these machines lack. It is served through Robolectric's bindService shadow. Transaction 1
 * hands out the CAN module binder for module 7; the module keeps the callbacks registered per code
 * with transactions 3 and 4, and send() delivers an update to each of them as the service would.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import org.robolectric.Shadows.shadowOf

class FytToolkitStub : Binder() {
    private val callbacks = mutableMapOf<Int, MutableList<IBinder>>()

    private val module = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 3 && code != 4) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.syu.ipc.IRemoteModule")
            val callback = data.readStrongBinder()
            val updateCode = data.readInt()
            synchronized(callbacks) {
                val list = callbacks.getOrPut(updateCode) { mutableListOf() }
                if (code == 3) list.add(callback) else list.remove(callback)
            }
            reply?.writeNoException()
            return true
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.syu.ipc.IRemoteToolkit")
        val id = data.readInt()
        reply?.writeNoException()
        reply?.writeStrongBinder(if (id == 7) module else null)
        return true
    }

    /** Number of callbacks registered for a code. */
    fun registered(code: Int) = synchronized(callbacks) { callbacks[code]?.size ?: 0 }

    fun send(code: Int, ints: IntArray?, floats: FloatArray?, strings: Array<String?>?) {
        val targets = synchronized(callbacks) { callbacks[code].orEmpty().toList() }
        for (callback in targets) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.syu.ipc.IModuleCallback")
                data.writeInt(code)
                data.writeIntArray(ints)
                data.writeFloatArray(floats)
                data.writeStringArray(strings)
                callback.transact(FIRST_CALL_TRANSACTION, data, reply, 0)
                reply.readException()
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }

    fun install(app: Application) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.syu.ms.toolkit").setPackage("com.syu.ms"), ComponentName("com.syu.ms", "com.syu.ms.ToolkitService"), this)
    }
}
