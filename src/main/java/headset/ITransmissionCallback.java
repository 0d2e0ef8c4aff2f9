/*
 * Declares a four-method binder callback and its stub, so one process can send sound, volume level
 * and transmission state to another and ask for its current mode. The receiving side subclasses
 * StateCallBackStub. asInterface gives callers either that local object or a Proxy that writes
 * each call into a Parcel and transacts it. The three setters are sent one-way, and only
 * getCurrentMode waits for a reply.
 */
package headset;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface. Both sides must use the "com.miui.torrera.StateCallBack" token
 * and the codes 1 setSoundEnabled, 2 setVolumeLevel, 3 setTransmissionEnabled and 4
 * getCurrentMode.
 */
public interface ITransmissionCallback extends IInterface {

    void setVolumeLevel(int volumeLevel) throws RemoteException;

    String getCurrentMode() throws RemoteException;

    void setSoundEnabled(boolean soundEnabled) throws RemoteException;

    void setTransmissionEnabled(boolean transmission) throws RemoteException;

    abstract class StateCallBackStub extends Binder implements ITransmissionCallback {

        /**
         * Client side used when the binder lives in another process; each method writes the token
         * first so the stub's enforceInterface check passes.
         */
        private static class Proxy implements ITransmissionCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void setVolumeLevel(int volumeLevel) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.torrera.StateCallBack");
                    _data.writeInt(volumeLevel);
                    // One-way: no reply parcel, the caller does not wait, and remote exceptions
                    // are not reported back.
                    remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getCurrentMode() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.torrera.StateCallBack");
                    remote.transact(4, _data, _reply, 0);
                    // Rethrows an exception reported by the stub. The stub writes writeNoException
                    // before the string, so this read and that write must stay paired.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    // Both parcels come from the pool and go back in finally, even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSoundEnabled(boolean soundEnabled) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.torrera.StateCallBack");
                    // Booleans travel as int 1 or 0, and the stub reads any nonzero value as true.
                    _data.writeInt(soundEnabled ? 1 : 0);
                    remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void setTransmissionEnabled(boolean transmission) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.miui.torrera.StateCallBack");
                    _data.writeInt(transmission ? 1 : 0);
                    remote.transact(3, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under the token so queryLocalInterface finds it within the same
         * process.
         */
        public StateCallBackStub() {
            attachInterface(this, "com.miui.torrera.StateCallBack");
        }

        /**
         * Returns null for a null binder, the local object when the binder belongs to this
         * process, and otherwise a new Proxy on each call.
         */
        public static ITransmissionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.miui.torrera.StateCallBack");
            if (iInterface != null && iInterface instanceof ITransmissionCallback) {
                return (ITransmissionCallback) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface throws SecurityException when the caller's token differs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.miui.torrera.StateCallBack");
            }
            // INTERFACE_TRANSACTION asks for the descriptor.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.miui.torrera.StateCallBack");
                return true;
            }
            // The setter codes write nothing to reply, which matches the Proxy's one-way calls
            // that pass no reply parcel.
            if (code == 1) {
                setSoundEnabled(data.readInt() != 0);
                return true;
            }
            if (code == 2) {
                setVolumeLevel(data.readInt());
                return true;
            }
            if (code == 3) {
                setTransmissionEnabled(data.readInt() != 0);
                return true;
            }
            if (code == 4) {
                String currentMode = getCurrentMode();
                reply.writeNoException();
                reply.writeString(currentMode);
                return true;
            }
            // Any other code goes to Binder.onTransact, which handles the standard system codes
            // and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
