package com.melbetia.vpnapi.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * An IPC callback used to notify VPN API users of VPN state.
 */
public interface VpnStatusCallback extends IInterface {

	/**
	 * Invoked when the connection status changes.
	 * @param connected {@code true} if currently connected to a VPN
	 */
	public void onStatusChanged(boolean connected, String status) throws RemoteException;
	
	/**
	 * Abstract class for {@link VpnStatusCallback}.
	 */
	public static abstract class VpnStatusCallbackStub extends Binder implements VpnStatusCallback {

	    /**
	     * Must equal the descriptor used by the other process; onTransact checks it with
	     * enforceInterface.
	     */
	    private static final String DESCRIPTOR = "com.melbetia.openvpn.android.interact.IOpenVPNStatusCallback";

	    /** Construct the stub and attach it to the interface. */
	    public VpnStatusCallbackStub() {
	        // Registers this object under DESCRIPTOR, so asInterface in the same process returns
	        // it with no proxy.
	        this.attachInterface(this, DESCRIPTOR);
	    }

	    /**
	     * Cast an IBinder object into an VpnStatusCallback interface, generating a proxy
	     * if needed.
	     */
	    public static VpnStatusCallback asInterface(IBinder obj) {
	        if ((obj == null)) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof VpnStatusCallback))) {
	            return ((VpnStatusCallback) iin);
	        }
	        return new VpnStatusCallbackProxy(obj);
	    }

	    @Override
	    public IBinder asBinder() {
	        return this;
	    }

	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        switch (code) {
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_statusChanged: {
	                data.enforceInterface(DESCRIPTOR);
	                // The boolean travels as an int; any non-zero value reads as true.
	                boolean isConnected = (0 != data.readInt());
	                String status = data.readString();
	                onStatusChanged(isConnected, status);
	                // No reply is written, since the proxy sends this call one-way with no reply
	                // parcel.
	                return true;
	            }
	        }
	        return super.onTransact(code, data, reply, flags);
	    }

	    /**
	     * IPC proxy for {@link VpnStatusCallback}.
	     */
	    private static class VpnStatusCallbackProxy implements VpnStatusCallback {

	        private IBinder binder;

	        VpnStatusCallbackProxy(IBinder remote) {
	            binder = remote;
	        }

	        @Override
	        public IBinder asBinder() {
	            return binder;
	        }

	        @Override
	        public void onStatusChanged(boolean connected, String status) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeInt((connected ? 1 : 0));
	                _data.writeString(status);
	                // FLAG_ONEWAY returns without waiting for the listener, so a slow listener
	                // cannot hold up the sender. No remote exception comes back.
	                binder.transact(TRANSACTION_statusChanged, _data, null, IBinder.FLAG_ONEWAY);
	            } finally {
	                _data.recycle();
	            }
	        }
	    }

		/**
		 * Equals FIRST_CALL_TRANSACTION, which is code 1; the other side must use the same code.
		 */
		static final int
	            TRANSACTION_statusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

	}
}
