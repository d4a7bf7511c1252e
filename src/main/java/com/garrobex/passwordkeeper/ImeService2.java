package com.garrobex.passwordkeeper;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;

public interface ImeService2 extends IInterface
{
    void setCallback( ImeCallback callback );
    void startInput( String userHints[], EditorInfo[] fieldHints );
    void finishEditing();
    void showKeyboard();
    void hideKeyboard();
    void clearFields();
    void commitText();
    void requestFocus();
    boolean isPasswordField( String fieldName );

    /**
     * Server-side stub for the input-method service; subclasses implement the methods and this
     * class unpacks incoming transactions.
     */
    abstract class ImeServiceStub extends android.os.Binder implements ImeService2
    {
        /**
         * Callers must write this exact token, or enforceInterface rejects their requests.
         */
        private static final String DESCRIPTOR = "com.garrobex.passwordkeeper.ImeAidlInterface";
        /**
         * Codes FIRST_CALL_TRANSACTION+0 to +8 must line up with whatever client sends them;
         * changing the order changes the meaning of existing calls.
         */
        static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_StartInput = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_finishEditing = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_showKeyboard = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_hideKeyboard = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_clearFields = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_commitText = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_requestFocus = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isPasswordField = IBinder.FIRST_CALL_TRANSACTION + 8;

        public ImeServiceStub()
        {
            // Registers this object under the descriptor so that a queryLocalInterface lookup in
            // the same process returns it directly.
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
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // A null strong binder becomes a null callback, so setCallback can receive
                    // null.
                    this.setCallback(ImeCallback.ImeCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_StartInput:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel returns null instead of an empty array when the sender wrote a null
                    // array, so both arguments can be null.
                    this.startInput(data.createStringArray(), data.createTypedArray(EditorInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finishEditing:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.finishEditing();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showKeyboard:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.showKeyboard();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hideKeyboard:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.hideKeyboard();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearFields:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearFields();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_commitText:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.commitText();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestFocus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.requestFocus();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPasswordField:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isPasswordField(data.readString());
                    reply.writeNoException();
                    // The exception header must come before the result, because the reader checks
                    // for an exception first and then reads the int (1 for true, 0 for false).
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
