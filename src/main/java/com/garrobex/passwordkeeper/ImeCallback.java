/*
 * Defines a callback interface with three calls: an icon state with a message, a form-fill enabled
 * flag, and a request to show the UI. ImeCallbackStub is the receiving side. It checks the token
 * in onTransact, decodes each Parcel and calls the subclass's methods. ImeCallbackProxy is the
 * sending side; it packs the arguments into a Parcel and calls transact on a remote binder.
 * asInterface chooses which object a caller gets. For each transaction the proxy's write order and
 * the stub's read order must stay identical, and both use the same DESCRIPTOR and codes.
 */
package com.garrobex.passwordkeeper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ImeCallback extends IInterface
{
    void updateIconState( String state, String message ) throws RemoteException;
    void onFormFillEnabled( boolean enabled ) throws RemoteException;
    void showUi() throws RemoteException;

    abstract class ImeCallbackStub extends Binder implements ImeCallback
    {
        /**
         * Token the proxy writes first in every call and onTransact checks with enforceInterface.
         */
        private static final String DESCRIPTOR = "com.garrobex.passwordkeeper.ImeAidlCallbackInterface";
        /**
         * Codes run 1, 2 and 3 from FIRST_CALL_TRANSACTION; proxy and stub share these constants,
         * so a change here moves both sides together.
         */
        static final int TRANSACTION_updateIconState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFormFillEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_showUi = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Returns null for a null binder. When queryLocalInterface finds an ImeCallback for
         * DESCRIPTOR, it returns that object. Otherwise it returns a proxy that forwards each call
         * through transact.
         */
        public static ImeCallback asInterface(IBinder obj)
        {
            if ( null == obj )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((null != iin) && (iin instanceof ImeCallback))
            {
                return (ImeCallback) iin;
            }
            return new ImeCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch ( code )
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateIconState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads state then message, the same order the proxy writes them.
                    this.updateIconState(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFormFillEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int means true, matching the proxy's encoding of 1 or 0.
                    this.onFormFillEnabled(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showUi:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.showUi();
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    break;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class ImeCallbackProxy implements ImeCallback
        {
            /**
             * Remote binder that every call is sent to; asBinder reports it too.
             */
            private IBinder binder;

            ImeCallbackProxy(IBinder binder)
            {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return binder;
            }

            @Override
            public void updateIconState( String state, String message ) throws RemoteException
            {
                // Both parcels come from Parcel's pool. recycle in the finally block returns them
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(state);
                    _data.writeString(message);

                    // Flags of 0 make a two-way call that waits for the stub's reply.
                    binder.transact(TRANSACTION_updateIconState, _data, _reply, 0);
                    // Rethrows any exception the stub wrote into the reply in place of the
                    // no-exception header.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFormFillEnabled( boolean enabled ) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is written as an int, 1 or 0, because the stub decodes it with
                    // readInt.
                    _data.writeInt(enabled ? 1 : 0);

                    binder.transact(TRANSACTION_onFormFillEnabled, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void showUi() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    // Only the interface token is sent; the stub reads no arguments for this code.
                    _data.writeInterfaceToken(DESCRIPTOR);

                    binder.transact(TRANSACTION_showUi, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
