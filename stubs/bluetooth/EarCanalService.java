// Stand-in for the Bluetooth app's AIDL interface that the headset screens bind to
// ("miui.bluetooth.mible.BluetoothHeadsetService" in com.xiaomi.bluetooth), written the way the
// AIDL compiler writes one: a Binder Stub that a service implements and a Proxy that
// asInterface hands out for a remote binder. The answers come from whatever service is bound
// (in a Robolectric test, one the test registers); this class invents none.
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EarCanalService extends IInterface {
    String queryStatus(int command, String params, BluetoothDevice device) throws RemoteException;

    String queryDeviceNumber(BluetoothDevice device) throws RemoteException;

    abstract class Stub extends Binder implements EarCanalService {
        private static final String DESCRIPTOR = "bluetooth.EarCanalService";
        static final int TRANSACTION_queryStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_queryDeviceNumber = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static EarCanalService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof EarCanalService) {
                return (EarCanalService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_queryStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int command = data.readInt();
                    String params = data.readString();
                    BluetoothDevice device = data.readInt() != 0
                            ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
                    String result = queryStatus(command, params, device);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_queryDeviceNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    BluetoothDevice device = data.readInt() != 0
                            ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
                    String result = queryDeviceNumber(device);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements EarCanalService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String queryStatus(int command, String params, BluetoothDevice device)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(command);
                    data.writeString(params);
                    writeDevice(data, device);
                    remote.transact(TRANSACTION_queryStatus, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryDeviceNumber(BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeDevice(data, device);
                    remote.transact(TRANSACTION_queryDeviceNumber, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static void writeDevice(Parcel data, BluetoothDevice device) {
                if (device != null) {
                    data.writeInt(1);
                    device.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
