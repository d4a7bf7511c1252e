package com.garrobex.passwordkeeper.formfill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.inputmethod.EditorInfo;

import com.garrobex.passwordkeeper.ImeCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor's keyboard app, as far as form fill goes: installed under its own uid and signed with
 * the given key, it binds to the app's ImeService with the V2 action and talks to it through
 * binder transactions (descriptor and codes of ImeAidlInterface), each one made with the keyboard's uid
 * as the calling uid. The app's calls back arrive at this ImeCallback stub; asked to show its form
 * fill UI again, the keyboard does so.
 */
public class KeyboardApp extends ImeCallback.ImeCallbackStub {
    public static final String PACKAGE = "com.garrobex.keyboard";
    public static final String ALPHA = "com.garrobex.keyboard.alpha";
    private static final int UID = 10077;
    private static final String DESCRIPTOR = "com.garrobex.passwordkeeper.ImeAidlInterface";

    /** The icon states the app sent, newest last. */
    public final List<String> icons = new ArrayList<>();

    private final ServiceController<ImeService> controller;
    private final IBinder service;

    public KeyboardApp(Signature signature, Signature mine) {
        this(PACKAGE, signature, mine);
    }

    /**
     * Installs the keyboard package signed with the signature, signs the app with mine (as its APK
     * is), then binds and registers the callback. A refused bind leaves service null.
     */
    public KeyboardApp(String packageName, Signature signature, Signature mine) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo keyboard = new PackageInfo();
        keyboard.packageName = packageName;
        keyboard.signatures = new Signature[] {signature};
        keyboard.applicationInfo = new ApplicationInfo();
        keyboard.applicationInfo.packageName = packageName;
        keyboard.applicationInfo.uid = UID;
        shadowOf(app.getPackageManager()).installPackage(keyboard);
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, packageName);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {mine};

        Intent bind = new Intent("com.garrobex.passwordkeeper.actions.IME_SERVICE_V2").setClassName(app, ImeService.class.getName());
        controller = Robolectric.buildService(ImeService.class, bind).create();
        service = controller.get().onBind(bind);
        if (service != null) {
            call(IBinder.FIRST_CALL_TRANSACTION, data -> data.writeStrongBinder(this));
        }
    }

    public boolean isBound() {
        return service != null;
    }

    /** The keyboard asks whether to offer form fill in the app that has the field. */
    public boolean offersFillIn(String packageName) {
        return call(IBinder.FIRST_CALL_TRANSACTION + 8, data -> data.writeString(packageName)).readInt() != 0;
    }

    /** The user tapped the add icon; the keyboard passes the password typed and its field. */
    public void add(String password, EditorInfo field) {
        call(IBinder.FIRST_CALL_TRANSACTION + 1, data -> {
            data.writeStringArray(new String[] {password});
            data.writeTypedArray(new EditorInfo[] {field}, 0);
        });
    }

    /** The user tapped the fill icon. */
    public void fill() {
        call(IBinder.FIRST_CALL_TRANSACTION + 2, data -> { });
    }

    /** The user tapped the locked icon's unlock. */
    public void unlock() {
        call(IBinder.FIRST_CALL_TRANSACTION + 3, data -> { });
    }

    /** The user chose to lock the app from the keyboard. */
    public void lock() {
        call(IBinder.FIRST_CALL_TRANSACTION + 4, data -> { });
    }

    /** The user chose "select record". */
    public void select() {
        call(IBinder.FIRST_CALL_TRANSACTION + 5, data -> { });
    }

    /** The keyboard's form fill UI came up. */
    public void shown() {
        call(IBinder.FIRST_CALL_TRANSACTION + 6, data -> { });
    }

    /** The keyboard's form fill UI went away. */
    public void hidden() {
        call(IBinder.FIRST_CALL_TRANSACTION + 7, data -> { });
    }

    public void unbind() {
        if (service != null) {
            controller.unbind();
        }
        controller.destroy();
    }

    private interface Writer {
        void write(Parcel data);
    }

    private Parcel call(int code, Writer writer) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        ShadowBinder.setCallingUid(UID);
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            writer.write(data);
            service.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        } finally {
            ShadowBinder.reset();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void updateIconState(String state, String title) {
        icons.add(state);
    }

    @Override
    public void onFormFillEnabled(boolean on) {
    }

    @Override
    public void showUi() {
        new Handler(Looper.getMainLooper()).post(this::shown);
    }
}
