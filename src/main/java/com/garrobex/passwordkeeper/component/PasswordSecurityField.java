/*
 * A composite password input that inflates a PasswordEditText together with a strength bar and a
 * warning line. Every edit runs the text through PasswordStrength and slides the bar indicator to
 * the returned strength. When common-password checking is enabled from XML, it also shows a
 * too-short or too-common message. A marker on the bar shows the lock policy's minimum
 * master-password strength. Both positions are fractions of the background bar's width, so they
 * are recomputed whenever that bar's layout changes.
 */
package com.garrobex.passwordkeeper.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.data.PasswordStrength;
import com.garrobex.data.StrengthResult;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.util.LockPolicy;

public class PasswordSecurityField extends LinearLayout
        implements TextWatcher, View.OnLayoutChangeListener {

    /**
     * Created in onFinishInflate together with the text and layout listeners, so none of them
     * exist before that callback runs.
     */
    private IndicatorAnimator strengthIndicator;
    /**
     * Read from the second PasswordField attribute. It is false when the view gets no attributes.
     */
    private boolean checkCommonPasswords;
    private PasswordEditText passwordEditText;
    private TextView weakText = null;
    private ImageView progressBackground;

    public PasswordSecurityField(Context context) {
        super(context);
        initView(context, null);
    }

    public PasswordSecurityField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PasswordSecurityField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the child views into this layout, so passwordEditText can be looked up right
        // after.
        inflater.inflate(R.layout.password_field, this);

        passwordEditText = (PasswordEditText)findViewById(R.id.password_edit_id);
        if(attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PasswordField, 0, 0);
            try {
                // index 0: hint text, index 1: whether to check for common passwords
                String hintText = a.getString(0);
                passwordEditText.setHint(hintText);
                checkCommonPasswords = a.getBoolean(1, false);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        passwordEditText.addTextChangedListener(this);

        weakText = (TextView) findViewById(R.id.password_weak_text);

        ImageView progressIndicator = (ImageView) findViewById(R.id.progress_indicator);
        progressBackground = (ImageView) findViewById(R.id.progress_background);
        progressBackground.getBackground().setAutoMirrored(true);
        progressBackground.addOnLayoutChangeListener(this);

        strengthIndicator = new IndicatorAnimator(progressIndicator, progressBackground);

        // Views may not be measured yet at this point, so this first placement can be off;
        // onLayoutChange places the marker again.
        positionMinIndicator();
    }

    public PasswordEditText getPasswordEditText() {
        return passwordEditText;
    }

    public View getStrengthIndicatorField() {
        return findViewById(R.id.progress_indicator);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int reason = -1;
        int passwordTextLength = 0;
        // Reads the whole text, not just the changed range, because strength depends on all of it.
        char[] passwordText = passwordEditText.getText().toString().toCharArray();
        // The value from codePointLength, not passwordText.length, is what picks between the two
        // forbidden messages below.
        passwordTextLength += PasswordStrength.codePointLength(passwordText);
        StrengthResult result = PasswordStrength.evaluateStrength(passwordText);
        // The bar moves on every edit, whether or not common-password checks are on.
        strengthIndicator.animateTo(result.strength);
        if (checkCommonPasswords) {
            // Any other reason leaves reason at -1, so no message shows.
            switch (result.reason) {
                case REASON_FORBIDDEN: {
                    // Forbidden text of length 6 or more gets the too-common message and shorter
                    // forbidden text the too-short one; for example, length 4 shows too short.
                    if (passwordTextLength >= 6) {
                        reason = R.string.chosen_password_too_common;
                    } else {
                        reason = R.string.chosen_password_too_short;
                    }
                    break;
                }
                case REASON_TOO_SHORT:
                {
                    reason = R.string.chosen_password_too_short;
                    break;
                }
            }
        }

        // Empty text never shows a message. INVISIBLE rather than GONE keeps the line's space, so
        // the layout doesn't jump as the message appears and disappears.
        if(reason != -1 && passwordText.length > 0) {
            weakText.setText(reason);
            weakText.setVisibility(View.VISIBLE);
        } else {
            weakText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The background width sets both positions, so a resize re-runs the last strength
        // animation and re-places the minimum marker.
        strengthIndicator.refresh();
        positionMinIndicator();
    }

    private void positionMinIndicator() {
        if (progressBackground != null) {
            int minPasswordStrength = LockPolicy.getMasterPasswordMinStrength();
            // Values outside 1 to 100 leave the marker as laid out.
            if (minPasswordStrength > 0 && minPasswordStrength <= 100) {
                ImageView minIndicator = (ImageView) findViewById(R.id.min_strength_indicator);
                minIndicator.setVisibility(View.VISIBLE);

                // Maps the percentage onto the bar's free travel. For example, background 300,
                // marker 20 and minimum 50 give 50 × 280 / 100 = 140 pixels. In right-to-left
                // layouts the shift is negated so the marker moves leftward.
                float translationX = minPasswordStrength * ((progressBackground.getWidth() - minIndicator.getWidth()) / 100f);
                minIndicator.setTranslationX(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -translationX : translationX);
            }
        }
    }

    /**
     * Drives the indicator's translationX toward level percent of the bar's free travel, animating
     * from wherever the indicator is now.
     */
    private class IndicatorAnimator implements ValueAnimator.AnimatorUpdateListener {

        /**
         * -1 means no level yet, so refresh does nothing until the first animateTo.
         */
        private int level = -1;
        private ValueAnimator animator;
        private AccelerateInterpolator interpolator;
        private View indicatorView, backgroundView;

        IndicatorAnimator(View indicatorView, View backgroundView) {
            this.indicatorView = indicatorView;
            this.interpolator = new AccelerateInterpolator(2);
            this.backgroundView = backgroundView;
        }

        void refresh() {
            if (level != -1) {
                animateTo(level);
            }
        }

        void animateTo (int level) {
            // Stored before the width check, so a level set while travel is still zero is applied
            // later by refresh once layout gives the bar a width.
            this.level = level;

            float cur = indicatorView.getTranslationX();
            int travel = backgroundView.getWidth() - indicatorView.getWidth();
            if (travel != 0) {
                // For example, travel 200 and level 75 give 150 pixels.
                float position = (travel / 100f) * level;
                ValueAnimator newAnimator = ValueAnimator.ofFloat(cur, getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -position : position);
                newAnimator.setInterpolator(interpolator);
                newAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                newAnimator.addUpdateListener(this);
                // Cancelling the running animation keeps two animators from writing translationX
                // at once. The new one starts from the current position, so the motion has no
                // jump.
                if (animator != null) {
                    animator.cancel();
                }
                animator = newAnimator;
                animator.start();
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            indicatorView.setTranslationX(value);
        }
    }
}
