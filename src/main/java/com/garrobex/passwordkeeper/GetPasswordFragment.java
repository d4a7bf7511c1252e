/*
 * Asks the user for a password of at least one code point, hands it to the host activity through
 * PasswordCallbacks, and then calls complete(). It uses the same clear timer as the
 * master-password screen: each edit restarts a 10-second java.util.Timer task that empties the
 * field on the main thread. The timer's start is saved so onViewStateRestored can resume or clear
 * it after recreation. The label and initial error text come from optional "label" and "error"
 * integer arguments.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garrobex.data.PasswordStrength;
import com.garrobex.passwordkeeper.component.PasswordEditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reusable component for requesting a password from the user.
 */
public class GetPasswordFragment extends BaseSessionFragment implements TextWatcher {
    /**
     * Activities that implement this receive the entered password; other hosts get the no-op
     * instance.
     */
    public interface PasswordCallbacks {
        /**
         * Callback to the hosting component that a password has been entered
         */
        void onPasswordEntered(String password);
    }

    /**
     * The shared default used before attach, after detach and for hosts that do not implement
     * PasswordCallbacks, so refresh() never needs a null check.
     */
    private static final PasswordCallbacks noOpCallbacks = new PasswordCallbacks() {
        @Override
        public void onPasswordEntered(String password) {
        }
    };
    private PasswordCallbacks passwordCallbacks = noOpCallbacks;
    private PasswordEditText passwordField;
    /**
     * Static, so a single pending clear task is tracked for every instance of this class.
     */
    private static TimerTask clearTimerTask;
    private long clearTimerStart;
    private TextView errorText;
    /**
     * Its background thread runs the clear tasks until onDestroy cancels it.
     */
    private Timer timer = new Timer();

    /**
     * With restart true, a full 10 s window starts now; with restart false, only the time left
     * since clearTimerStart is scheduled. An empty field schedules nothing after the old task is
     * cancelled.
     */
    private void startClearTimer(boolean restart) {
        //cancel and remove any pending tasks
        if (clearTimerTask != null) {
            clearTimerTask.cancel();
        }

        if (passwordField.getText().length() != 0) { //no need to set the timer if nothing has been entered
            long timerRemaining = 10000000000L; //set to full interval
            if (restart)
                clearTimerStart = System.nanoTime(); //reset timer start

            else {
                // Example: a start 4 s ago leaves 6e9 ns, which is scheduled as 6000 ms.
                timerRemaining = 10000000000L - (System.nanoTime() - clearTimerStart);

                // A negative or over-long remainder becomes 0, so the clear runs immediately.
                if (timerRemaining > 10000000000L || timerRemaining < 0) {
                    timerRemaining = 0;
                }
            }

            //schedule another timer task
            clearTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; the view work is posted to the main Looper because
                    // views may only change there.
                    if(getActivity() != null) {
                        Log.d("GetPasswordFragment", "Timer expired, clearing password fields");

                        //have to do this on the main thread
                        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                passwordField.setText("");
                                passwordField.requestFocus();
                            }
                        });
                    }
                }
            };

            // Nanoseconds are divided down to the milliseconds Timer.schedule expects.
            timer.schedule(clearTimerTask, timerRemaining / 1000000);
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        startClearTimer(true); //restart the clear timer
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Read back by onViewStateRestored to decide whether to clear or resume.
        bundle.putSerializable("clear_timer_start", clearTimerStart);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and the soft keyboard are requested 100 ms after resume; the null checks cover a
        // detached fragment or a view that is not yet created.
        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (null != activity && null != passwordField) {
                    passwordField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        //check if clear timer exists
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("clear_timer_start")) {
                final long clearTimerStart = savedInstanceState.getLong("clear_timer_start");
                // Saved over 10 s ago: the field is cleared at once on the main thread.
                if ((System.nanoTime() - clearTimerStart) >= 10000000000L) {
                    //have to do this on the main thread
                    android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            passwordField.setText("");
                            passwordField.requestFocus();
                        }
                    });
                } else {
                    // Must be set before startClearTimer(false), which reads it.
                    this.clearTimerStart = savedInstanceState.getLong("clear_timer_start");
                    startClearTimer(false); //start the timer with remaining time
                }
            } else {
                startClearTimer(true); //start a new timer
            }

        }
    }

    @Override
    public void onDestroy() {
        // Stops the Timer thread and drops any scheduled clear.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later refresh() calls report to the no-op callbacks instead of the detached activity.
        passwordCallbacks = noOpCallbacks;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Unlike the master-password screen, a host without the interface is accepted and keeps
        // the no-op callbacks.
        if (activity instanceof PasswordCallbacks) {
            passwordCallbacks = (PasswordCallbacks) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_password, container, false);
        passwordField = (PasswordEditText) view.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == R.id.password_ime_action || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    refresh();
                    return true;
                }
                return false;
            }
        });

        passwordField.addTextChangedListener(this);
        //get arguments and update string in password label
        if (getArguments().containsKey("label")) {
            // getArguments() is used without a null check here and below, so this fragment needs
            // an arguments Bundle; "label" and "error" are optional string resource IDs.
            int label = getArguments().getInt("label");
            ((TextView) view.findViewById(R.id.password_label)).setText(label);
        }
        errorText = (TextView) view.findViewById(R.id.error_text);

        if (getArguments().containsKey("error")) {
            int errorTextArg =  getArguments().getInt("error");
            errorText.setText(errorTextArg);
            errorText.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void refresh() {
        String enteredPassword = passwordField.getText().toString();
        // An empty entry shows the password_empty message and leaves the field enabled for another
        // try.
        if (!isPasswordLongEnough(enteredPassword)) {
            errorText.setText(R.string.password_empty);
            errorText.setVisibility(View.VISIBLE);
        } else {
            // The field is disabled first so no further edits happen after the password is handed
            // off.
            passwordField.setEnabled(false);
            passwordCallbacks.onPasswordEntered(enteredPassword);
            complete();
        }
    }

    private boolean isPasswordLongEnough(String pass) {
        // Counts Unicode code points, so any non-empty string passes.
        return PasswordStrength.codePointLength(pass) >= 1;
    }

}
