/*
 * Declares a Binder interface of nine calls and the abstract stub that receives them. A concrete
 * subclass of ImeServiceStub supplies the methods. onTransact checks each incoming Parcel's
 * interface token, reads the arguments for the transaction code and calls the matching method. It
 * then writes a no-exception header and, for isPackageAllowed only, the result. Callers must write
 * the token first and then the arguments, in the order onTransact reads them. They must read the
 * exception header before any result.
 */
package com.garrobex.passwordkeeper;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;

public interface ImeAidlInterface extends IInterface
{
    void setCallback( ImeCallback callback );
    void addRecord( String hints[], EditorInfo[] editorInfos );
    void injectRecord();
    void unlock();
    void lock();
    void selectRecord();
    void uiShown();
    void uiHidden();
    boolean isPackageAllowed( String packageName );

    abstract class ImeServiceStub extends android.os.Binder implements ImeAidlInterface
    {
        /**
         * Interface token for this service; enforceInterface compares it with the token each
         * caller writes first, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.garrobex.passwordkeeper.ImeAidlInterface";
        /**
         * Transaction codes count up from FIRST_CALL_TRANSACTION, which is 1, so addRecord is 2
         * and isPackageAllowed is 9; callers must use the same numbering, and reordering these
         * constants changes what each code calls.
         */
        static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addRecord = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_injectRecord = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unlock = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_lock = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_selectRecord = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_uiShown = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_uiHidden = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isPackageAllowed = IBinder.FIRST_CALL_TRANSACTION + 8;

        public ImeServiceStub()
        {
            // Registers this object as the local implementation for DESCRIPTOR, so
            // queryLocalInterface on this binder returns it directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            switch ( code )
            {
                // Answers the framework's descriptor query with the token, without reading any
                // arguments.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's binder is wrapped by ImeCallbackStub.asInterface, so a null
                    // binder reaches setCallback as a null callback.
                    this.setCallback(ImeCallback.ImeCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The hint strings are read before the EditorInfo array, so the caller must
                    // write them in that order; createStringArray gives null if the caller wrote a
                    // null array.
                    this.addRecord(data.createStringArray(), data.createTypedArray(EditorInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_injectRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.injectRecord();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unlock:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.unlock();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_lock:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.lock();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_selectRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.selectRecord();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uiShown:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.uiShown();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_uiHidden:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.uiHidden();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPackageAllowed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The result follows the no-exception header as an int, 1 for true and 0 for
                    // false, and the caller must read it in that order.
                    boolean result = this.isPackageAllowed(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
