package com.garrobex.passwordkeeper.autofill;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.ICancellationSignal;
import android.os.RemoteException;
import android.service.autofill.AutofillService;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IAutoFillService;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrobex.device.Device;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The system's autofill side: it binds to the app's autofill service as the autofill manager
 * service does, builds the AssistStructure of another app's login screen from its views, and
 * hands fill and save requests to the service through its binder, collecting the answers.
 */
public class AutofillSystem {
    private final ServiceController<PKAutofillService> controller;
    private final IAutoFillService service;
    private int requestId;

    public AutofillSystem() {
        Intent bind = new Intent(AutofillService.SERVICE_INTERFACE);
        controller = Robolectric.buildService(PKAutofillService.class, bind).create();
        service = IAutoFillService.Stub.asInterface(controller.get().onBind(bind));
        try {
            service.onConnectedStateChanged(true);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    public void unbind() {
        controller.unbind().destroy();
    }

    /** The answer to a fill request: the response (null for none) or the failure message. */
    public static class FillAnswer extends IFillCallback.Stub {
        public boolean answered;
        public FillResponse response;
        public CharSequence failure;

        @Override
        public void onCancellable(ICancellationSignal cancellation) {
        }

        @Override
        public void onSuccess(FillResponse response) {
            this.response = response;
            answered = true;
        }

        @Override
        public void onFailure(int requestId, CharSequence message) {
            failure = message;
            answered = true;
        }
    }

    /** Asks the service to fill the screen, as the system does when the user enters a field. */
    public FillAnswer fill(AssistStructure screen, Bundle clientState) throws RemoteException {
        requestId++;
        ArrayList<FillContext> contexts = new ArrayList<>();
        contexts.add(new FillContext(requestId, screen, focused(screen.getWindowNodeAt(0).getRootViewNode())));
        FillAnswer answer = new FillAnswer();
        service.onFillRequest(new FillRequest(requestId, contexts, Collections.emptyList(), clientState, 0, null, null), answer);
        Device.until(() -> answer.answered);
        return answer;
    }

    /** The field that has focus: the one the user entered. */
    private static AutofillId focused(AssistStructure.ViewNode node) {
        if (node.isFocused()) {
            return node.getAutofillId();
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AutofillId found = focused(node.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Tells the service that the user chose to save the screen's values; returns whether it succeeded. */
    public boolean save(AssistStructure screen, Bundle clientState) throws RemoteException {
        ArrayList<FillContext> contexts = new ArrayList<>();
        contexts.add(new FillContext(requestId, screen, focused(screen.getWindowNodeAt(0).getRootViewNode())));
        boolean[] saved = new boolean[2];
        service.onSaveRequest(new SaveRequest(contexts, clientState, null), new ISaveCallback.Stub() {
            @Override
            public void onSuccess(android.content.IntentSender sender) {
                saved[0] = saved[1] = true;
            }

            @Override
            public void onFailure(CharSequence message) {
                saved[1] = true;
            }
        });
        Device.until(() -> saved[1]);
        return saved[0];
    }

    /**
     * The login screen of another app: a username and a password field, identified the way apps
     * mark them (an autofill hint and a password input type), with the text typed so far.
     */
    public static class LoginScreen extends Activity {
        EditText username;
        EditText password;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            username = field();
            username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            password = field();
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(username);
            layout.addView(password);
            setContentView(layout);
        }

        EditText field() {
            return new EditText(this);
        }
    }

    /** The same form on a web page in a browser: its fields report the page's domain. */
    public static class WebLoginScreen extends LoginScreen {
        static String domain;

        @Override
        EditText field() {
            return new EditText(this) {
                @Override
                public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                    super.onProvideAutofillStructure(structure, flags);
                    structure.setWebDomain(domain);
                }
            };
        }
    }

    /** A login screen of another app, shown, and the ids of its two fields. */
    public static class Form {
        private final LoginScreen screen;
        private final String packageName;
        public final AutofillId username;
        public final AutofillId password;

        /** Shows the screen as the app of the package shows it. */
        public Form(Class<? extends LoginScreen> type, String packageName) {
            screen = Robolectric.buildActivity(type).setup().get();
            screen.username.requestFocus();
            this.packageName = packageName;
            username = screen.username.getAutofillId();
            password = screen.password.getAutofillId();
        }

        /** The user types into the fields. */
        public void type(String username, String password) {
            screen.username.setText(username);
            screen.password.setText(password);
        }

        /** The screen's structure with the values in its fields, as the system builds it for autofill. */
        public AssistStructure structure() {
            AssistStructure structure = new AssistStructure(screen, true, 0);
            // The activity manager names the activity by the component of the other app.
            ReflectionHelpers.setField(structure, "mActivityComponent", new ComponentName(packageName, packageName + ".Login"));
            return structure;
        }
    }
}
