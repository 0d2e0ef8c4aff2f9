/*
 * Defines a Binder interface with four calls: query a wireless microphone status, register or
 * unregister an ITransmissionCallback, and start or stop a transmission given a flag and an int.
 * Stub is the receiving side: onTransact checks the interface token, unpacks the arguments from
 * the Parcel, calls the abstract method and writes the reply. Proxy is the calling side: each
 * method writes the token and arguments in the same order, transacts with the matching code, then
 * reads back an exception slot and any result. A process-wide default implementation, set once
 * through Stub.setDefaultImpl, answers calls the remote side does not handle, and Default supplies
 * no-op answers.
 */
package com.miui.torrera;

public interface ITransmitAidlInterface extends android.os.IInterface {
    /**
     * Interface token that every Proxy call writes first and Stub.onTransact checks, so both sides
     * must use the same string.
     */
    java.lang.String DESCRIPTOR = "com.miui.torrera.ITransmitAidlInterface";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.miui.torrera.ITransmitAidlInterface {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering the descriptor lets asInterface find this object through
            // queryLocalInterface when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.miui.torrera.ITransmitAidlInterface interface,
         * generating a proxy if needed.
         */
        public static com.miui.torrera.ITransmitAidlInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process returns the Stub itself, so calls run directly
            // without parceling; otherwise a Proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.miui.torrera.ITransmitAidlInterface))) {
                return ((com.miui.torrera.ITransmitAidlInterface) iin);
            }
            return new com.miui.torrera.ITransmitAidlInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // INTERFACE_TRANSACTION lets a client ask for the descriptor and needs no token
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getWirelessMicrophoneStatus: {
                    // enforceInterface throws if the caller's token does not match DESCRIPTOR, so
                    // each call case must run it before reading any argument.
                    data.enforceInterface(descriptor);
                    boolean _result = this.getWirelessMicrophoneStatus();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the Proxy reads any
                    // non-zero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_registerCallBack: {
                    data.enforceInterface(descriptor);
                    headset.ITransmissionCallback _arg0;
                    // The callback arrives as a raw binder and is wrapped again through
                    // ITransmissionCallback.StateCallBackStub.asInterface before the call.
                    _arg0 = headset.ITransmissionCallback.StateCallBackStub.asInterface(data.readStrongBinder());
                    this.registerCallBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallBack: {
                    data.enforceInterface(descriptor);
                    headset.ITransmissionCallback _arg0;
                    _arg0 = headset.ITransmissionCallback.StateCallBackStub.asInterface(data.readStrongBinder());
                    this.unregisterCallBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startOrStopTransmission: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // Arguments are read in the order the Proxy writes them: the flag as an int
                    // first, then the int value.
                    _arg0 = (0 != data.readInt());
                    int _arg1;
                    _arg1 = data.readInt();
                    this.startOrStopTransmission(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this interface does not define are passed to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.miui.torrera.ITransmitAidlInterface {
            /**
             * Shared by all proxies and set only through Stub.setDefaultImpl.
             */
            public static com.miui.torrera.ITransmitAidlInterface sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean getWirelessMicrophoneStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getWirelessMicrophoneStatus, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code, and the
                    // call then goes to the default implementation if one is set.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getWirelessMicrophoneStatus();
                    }
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallBack(headset.ITransmissionCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallBack, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallBack(cb);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallBack(headset.ITransmissionCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallBack, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallBack(cb);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startOrStopTransmission(boolean status, int audiouuid) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument order here must match the reads in Stub.onTransact for this
                    // code.
                    _data.writeInt(((status) ? (1) : (0)));
                    _data.writeInt(audiouuid);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startOrStopTransmission, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startOrStopTransmission(status, audiouuid);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Stub and Proxy must agree on this
         * numbering.
         */
        static final int TRANSACTION_getWirelessMicrophoneStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerCallBack = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_unregisterCallBack = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startOrStopTransmission = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        public static boolean setDefaultImpl(com.miui.torrera.ITransmitAidlInterface impl) {
            // Once a default is set, any further call throws; a null argument sets nothing and
            // returns false.
            if (com.miui.torrera.ITransmitAidlInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                com.miui.torrera.ITransmitAidlInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.miui.torrera.ITransmitAidlInterface getDefaultImpl() {
            return com.miui.torrera.ITransmitAidlInterface.Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: the status reads false, the other calls do nothing and asBinder
     * returns null.
     */
    class Default implements com.miui.torrera.ITransmitAidlInterface {
        @Override
        public boolean getWirelessMicrophoneStatus() throws android.os.RemoteException {
            return false;
        }

        @Override
        public void registerCallBack(headset.ITransmissionCallback cb) throws android.os.RemoteException {
        }

        @Override
        public void unregisterCallBack(headset.ITransmissionCallback cb) throws android.os.RemoteException {
        }

        @Override
        public void startOrStopTransmission(boolean status, int audiouuid) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    boolean getWirelessMicrophoneStatus() throws android.os.RemoteException;

    void registerCallBack(headset.ITransmissionCallback cb) throws android.os.RemoteException;

    void unregisterCallBack(headset.ITransmissionCallback cb) throws android.os.RemoteException;

    void startOrStopTransmission(boolean status, int audiouuid) throws android.os.RemoteException;
}
