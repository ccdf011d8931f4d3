package com.melbetia.vpnapi.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the OpenVPN API service, used for IPC.
 */
public interface VpnApiService extends IInterface {

	/**
	 * Starts the VPN for the given profile.
	 * @param profilename Name of the profile to connect to
	 * @throws RemoteException
	 */
	public void startVpn(String profilename) throws RemoteException;
	/**
	 * Returns an intent for the given profile.
	 * @param profilename
     * @return The profile intent, or null if the service returned none.
     * @throws RemoteException
     */
	public Intent getProfileIntent(String profilename) throws RemoteException;
	/**
	 * Get the Intent of the VPN application, or null if the service returned none.
	 */
	public Intent getVpnIntent() throws RemoteException;
	/**
	 * Disconnect the active VPN
	 */
	public void stopVpn() throws RemoteException;
	/**
	 * Register a new {@link VpnStatusCallback}.
	 */
	public void registerCallback(VpnStatusCallback callback) throws RemoteException;
	/**
	 * Unregisters a {@link VpnStatusCallback}.
	 * @param callback
	 * @throws RemoteException
	 */
	public void unregisterCallback(VpnStatusCallback callback)throws RemoteException ;

	/**
	 * Pauses the VPN.
	 * @throws RemoteException
	 */
	public void pauseVpn() throws RemoteException;

	
	/**
	 * Abstract class for {@link VpnApiService}.
	 */
	public abstract static class VpnApiStub extends Binder implements VpnApiService {

	    /**
	     * Interface token that every proxy call writes and every stub case checks with
	     * enforceInterface. Both processes must use this exact string, or each call is rejected.
	     * It is also the answer to INTERFACE_TRANSACTION.
	     */
	    private static final String DESCRIPTOR = "com.melbetia.openvpn.android.interact.IOpenVPNAPIService";

	    /**
	     * Cast an IBinder object into an VpnApiService interface, generating a
	     * proxy if needed.
	     */
	    public static VpnApiService asInterface(IBinder obj) {
	        // A null binder yields a null service rather than a proxy.
	        if ((obj == null)) {
	            return null;
	        }
	        // A non-null result means the object lives in this process and was attached under
	        // DESCRIPTOR. Calls then go to it directly, with no parceling.
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof VpnApiService))) {
	            return ((VpnApiService) iin);
	        }
	        // Otherwise every call goes through transact on the remote binder.
	        return new VpnApiProxy(obj);
	    }

	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        // Each case must read arguments in exactly the order the proxy wrote them, because a
	        // parcel carries no field names.
	        switch (code) {
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_startVpn: {
	                // A parcel whose token is not DESCRIPTOR is rejected before any argument is
	                // read.
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	                this.startVpn(_arg0);
	                // writeNoException must precede any result, because the proxy calls
	                // readException before it reads anything else.
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_getProfileIntent: {
	                data.enforceInterface(DESCRIPTOR);
	                String _arg0;
	                _arg0 = data.readString();
	                Intent _result = this.getProfileIntent(_arg0);
	                reply.writeNoException();
	                // A nullable result is sent as int 1 followed by the Intent, or int 0 alone.
	                // The proxy reads the same flag.
	                if ((_result != null)) {
	                    reply.writeInt(1);
	                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	                } else {
	                    reply.writeInt(0);
	                }
	                return true;
	            }
	            case TRANSACTION_getVpnIntent: {
	                data.enforceInterface(DESCRIPTOR);
	                Intent _result = this.getVpnIntent();
	                reply.writeNoException();
	                if ((_result != null)) {
	                    reply.writeInt(1);
	                    _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	                } else {
	                    reply.writeInt(0);
	                }
	                return true;
	            }
	            case TRANSACTION_stopVpn: {
	                data.enforceInterface(DESCRIPTOR);
	                this.stopVpn();
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_pauseVpn: {
	                data.enforceInterface(DESCRIPTOR);
	                this.pauseVpn();
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_registerCallback: {
	                data.enforceInterface(DESCRIPTOR);
	                VpnStatusCallback _arg0;
	                // A null strong binder turns into a null callback, which is passed to
	                // registerCallback as is.
	                _arg0 = VpnStatusCallback.VpnStatusCallbackStub.asInterface(data.readStrongBinder());
	                this.registerCallback(_arg0);
	                reply.writeNoException();
	                return true;
	            }
	            case TRANSACTION_unregisterCallback: {
	                data.enforceInterface(DESCRIPTOR);
	                VpnStatusCallback _arg0;
	                _arg0 = VpnStatusCallback.VpnStatusCallbackStub.asInterface(data.readStrongBinder());
	                this.unregisterCallback(_arg0);
	                reply.writeNoException();
	                return true;
	            }
	        }
	        // Unknown codes fall through to Binder, which handles system codes and returns false
	        // for the rest.
	        return super.onTransact(code, data, reply, flags);
	    }

	    /**
	     * IPC proxy for {@link VpnApiService}.
	     */
	    private static class VpnApiProxy implements VpnApiService {

	        /**
	         * The remote binder; the proxy keeps no other state.
	         */
	        private IBinder binder;

	        VpnApiProxy(IBinder remote) {
	            binder = remote;
	        }

	        @Override
	        public IBinder asBinder() {
	            return binder;
	        }

	        @Override
	        public void startVpn(String profilename) throws RemoteException {
	            // Parcels come from a shared pool. The finally block returns them even when
	            // transact or readException throws.
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(profilename);
	                // Flags 0 make the call synchronous: the calling thread blocks until the
	                // service replies.
	                binder.transact(TRANSACTION_startVpn, _data, _reply, 0);
	                // Rethrows an exception the remote side wrote in place of writeNoException.
	                _reply.readException();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }

	        @Override
	        public Intent getProfileIntent(String profileName) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            Intent _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(profileName);
	                binder.transact(TRANSACTION_getProfileIntent, _data, _reply, 0);
	                _reply.readException();
	                // Mirrors the stub's 1/0 flag; the Intent is parsed only when the flag is
	                // non-zero.
	                if ((0 != _reply.readInt())) {
	                    _result = Intent.CREATOR.createFromParcel(_reply);
	                } else {
	                    _result = null;
	                }
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
	        }

	        @Override
	        public Intent getVpnIntent() throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            Intent _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                binder.transact(TRANSACTION_getVpnIntent, _data, _reply, 0);
	                _reply.readException();
	                if ((0 != _reply.readInt())) {
	                    _result = Intent.CREATOR.createFromParcel(_reply);
	                } else {
	                    _result = null;
	                }
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
	        }

	        @Override
	        public void stopVpn() throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                binder.transact(TRANSACTION_stopVpn, _data, _reply, 0);
	                _reply.readException();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }

	        @Override
	        public void pauseVpn() throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                binder.transact(TRANSACTION_pauseVpn, _data, _reply, 0);
	                _reply.readException();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }

	        @Override
	        public void registerCallback(VpnStatusCallback cb) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                (_data).writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
	                // The callback goes as a strong binder so the service can call back into this
	                // process. A null callback is sent as a null binder.
	                binder.transact(TRANSACTION_registerCallback, _data, _reply, 0);
	                _reply.readException();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }

	        @Override
	        public void unregisterCallback(VpnStatusCallback cb) throws RemoteException {
	            Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                (_data).writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
	                // For a stub, asBinder returns the stub itself, so the same callback object
	                // sends the same binder here as it did at registration.
	                binder.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
	                _reply.readException();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }

	    }

		/**
		 * These codes are the wire contract and must match on both sides. Keep the existing
		 * numbers and give new methods new ones. FIRST_CALL_TRANSACTION is 1, so startVpn is 1 and
		 * unregisterCallback is 7.
		 */
		static final int 
	            TRANSACTION_startVpn = (IBinder.FIRST_CALL_TRANSACTION + 0),
	            TRANSACTION_getProfileIntent = (IBinder.FIRST_CALL_TRANSACTION + 1),
	            TRANSACTION_getVpnIntent = (IBinder.FIRST_CALL_TRANSACTION + 2),
	            TRANSACTION_stopVpn = (IBinder.FIRST_CALL_TRANSACTION + 3),
	            TRANSACTION_pauseVpn = (IBinder.FIRST_CALL_TRANSACTION + 4),
	            TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 5),
	            TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);

	}
}
