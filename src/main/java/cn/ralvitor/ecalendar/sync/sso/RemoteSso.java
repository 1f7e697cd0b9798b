/*
 * Defines a Binder interface with two string queries, a token and a uid, in the usual stub and
 * proxy form. asInterface hands back the local object when the binder lives in this process, and
 * otherwise wraps it in a Proxy that turns each call into a transaction. The Proxy writes the
 * interface token, sends code 1 for the token or code 2 for the uid, then reads back a possible
 * exception and the string. Stub.onTransact checks the token, calls the implementation and writes
 * the reply in the same order, so the codes and descriptor must match on both sides.
 */
package cn.ralvitor.ecalendar.sync.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteSso extends IInterface {

    String getSsoToken() throws RemoteException;

    String getSsoUid() throws RemoteException;

    abstract class Stub extends Binder implements RemoteSso {
        /**
         * A null binder gives null. A non-null result from queryLocalInterface means the object is
         * in this process and is used directly, with no marshalling.
         */
        public static RemoteSso asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface("com.sina.sso.RemoteSSO");
            if (iin != null && iin instanceof RemoteSso) {
                return (RemoteSso) iin;
            }
            // Any other binder is remote, so calls go through Parcels.
            return new RemoteSso.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 and 2 must match the codes the Proxy sends for getSsoToken and getSsoUid.
            switch (code) {
                case 1:
                    // enforceInterface throws a SecurityException when the caller wrote a
                    // different descriptor, so the implementation is never reached for such a
                    // caller.
                    data.enforceInterface("com.sina.sso.RemoteSSO");
                    String _result = this.getSsoToken();
                    // The no-exception marker goes before the string because the Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case 2:
                    data.enforceInterface("com.sina.sso.RemoteSSO");
                    String ssoUid = this.getSsoUid();
                    reply.writeNoException();
                    reply.writeString(ssoUid);
                    return true;
                // Replies with the descriptor so a caller can ask which interface this binder
                // serves.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.sina.sso.RemoteSSO");
                    return true;
                default:
                    // Unknown codes are left to Binder, which returns false for them.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteSso {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getSsoToken() throws RemoteException {
                // Both Parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.sina.sso.RemoteSSO");
                    this.remote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception the remote side wrote in place of a
                    // result.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public String getSsoUid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.sina.sso.RemoteSSO");
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
