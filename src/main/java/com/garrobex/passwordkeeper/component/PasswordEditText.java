/*
 * A password field with an end-side eye icon that toggles between masked and visible text. It also
 * has a secured mode that hides the icon and hands the input type to PKUtil.applyInputType. Three
 * flags drive it: showPassword, userModifiedShowPassword (set once the user taps the icon) and
 * securedInput. Every change to them goes through updateState, which redraws the icon, resets
 * input type and typeface, and restores the cursor. The two show flags survive configuration
 * changes by wrapping the superclass state in a Bundle, and each edit also reschedules the
 * application's lock timeout.
 */
package com.garrobex.passwordkeeper.component;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.util.PKUtil;

public class PasswordEditText extends EditText {

    /**
     * Once userModifiedShowPassword is true, setShowPassword(false) is ignored, so code can't
     * re-mask text the user chose to reveal.
     */
    private boolean showPassword, userModifiedShowPassword;
    private boolean securedInput;

    /**
     * Bundle keys for the wrapped state. Save and restore must use the same ones.
     */
    private static String SHOW_PASSWORD_KEY = "showPasswordState";
    private static String USER_MODIFIED_KEY = "userModifiedShowPasswordState";
    private static String INSTANCE_STATE_KEY = "instanceState";

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRess) {
        super(context, attrs, defStyleAttr, defStyleRess);
        init();
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under its own key so onRestoreInstanceState can unwrap
        // it.
        bundle.putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState());
        bundle.putBoolean(SHOW_PASSWORD_KEY, showPassword);
        bundle.putBoolean(USER_MODIFIED_KEY, userModifiedShowPassword);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that isn't a Bundle is passed straight to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            showPassword = bundle.getBoolean(SHOW_PASSWORD_KEY);
            userModifiedShowPassword = bundle.getBoolean(USER_MODIFIED_KEY);
            // Applies the restored flags before the nested superclass state is handed on.
            updateState();
            state = bundle.getParcelable(INSTANCE_STATE_KEY);
        }
        super.onRestoreInstanceState(state);
    }

    private void init() {
        // Runs during construction, while securedInput and showPassword are still false, so a new
        // field starts masked with the eye icon.
        updateState();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on finger release, and never in secured mode, which has no icon.
                if(!securedInput && event.getAction() == MotionEvent.ACTION_UP) {
                    // Relative drawables are ordered start, top, end, bottom, so index 2 is the
                    // end-side eye icon.
                    Drawable[] d = getCompoundDrawablesRelative();

                    if(d[2] != null) {
                        // In right-to-left layouts the end side is on the left, so the hit zone is
                        // the first getCompoundPaddingEnd pixels.
                        if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            if(event.getX() <= getCompoundPaddingEnd()) {
                                showPassword = !showPassword;
                                userModifiedShowPassword = true;
                                updateState();
                            }
                        } else {
                            // In left-to-right layouts the hit zone is the rightmost strip. For
                            // example, width 400 and end padding 60 make taps at x of 340 or more
                            // toggle.
                            if(event.getX() >= getWidth() - getCompoundPaddingEnd()) {
                                showPassword = !showPassword;
                                userModifiedShowPassword = true;
                                updateState();
                            }
                        }
                    }
                }

                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ((PKApplication)getContext().getApplicationContext()).rescheduleLockTimeout();
                // Empty text gets SANS_SERIF and non-empty text the app's regular typeface.
                // updateState applies the same rule.
                if(s.length() > 0) {
                    setTypeface(PKUtil.getRegularTypeface(getContext()));
                } else {
                    setTypeface(Typeface.SANS_SERIF);
                }
            }
        });
    }

    public void setShowPassword(boolean showPassword) {
        // A user's choice to show the password wins over code asking to hide it. Requests to show
        // always apply.
        if(userModifiedShowPassword && showPassword == false) {
            return;
        }
        this.showPassword = showPassword;
        updateState();
    }
    public boolean getShowPassword(){
        return showPassword;
    }

    private void updateState() {
        this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, securedInput ? 0 : PKUtil.getVisibilityIconRes(getContext(), showPassword), 0);
        // Changing the input type can move the cursor, so its position is saved first and restored
        // at the end.
        int selectionStart = this.getSelectionStart();
        if(showPassword) {
            // Secured mode gets the same PKUtil input type whether or not showPassword is set.
            if(securedInput) {
                PKUtil.applyInputType(getContext(), this, 0);
            } else {
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        } else {
            if(securedInput) {
                PKUtil.applyInputType(getContext(), this, 0);
            } else {
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        int length = length();
        // setInputType can replace the typeface for password variations, so it is set again here
        // by the same empty/non-empty rule.
        if(length > 0) {
            setTypeface(PKUtil.getRegularTypeface(getContext()));
        } else {
            setTypeface(Typeface.SANS_SERIF);
        }
        // Restores the saved cursor when it still fits; for example, cursor 5 in 8 characters
        // stays at 5. With no selection (-1) or a position past the end, the cursor goes to the
        // end.
        if(selectionStart != -1 && selectionStart <= length) {
            this.setSelection(selectionStart);
        } else {
            this.setSelection(length);
        }

    }

    /**
     * Turning secured mode on removes the eye icon, which also disables the touch toggle.
     * updateState then applies the matching input type.
     */
    public void setSecuredInputfield(boolean securedInputfield) {
        this.securedInput = securedInputfield;
        this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, securedInput ? 0 : PKUtil.getVisibilityIconRes(getContext(), showPassword), 0);
        updateState();
    }
}
