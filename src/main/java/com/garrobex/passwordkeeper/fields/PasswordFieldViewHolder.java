/*
 * Edits a password field or a security question; for questions, a label edit holds the question
 * text, stored as the field name, and the password edit holds the answer. bind sets hints, icon,
 * secured input mode and the generate button for the field type. The button fills the edit with a
 * random value from PKUtil.generateRandomPassword using inputType, keeps the cursor where it was
 * when possible and sends an analytics event. save writes value and name back, turning empty
 * strings into null, and keeps the show-password state in the FieldEntry.
 */
package com.garrobex.passwordkeeper.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.data.FieldType;
import com.garrobex.data.RecordType;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.FieldHelper;
import com.garrobex.passwordkeeper.component.NonIdleEditText;
import com.garrobex.passwordkeeper.component.PasswordEditText;
import com.garrobex.passwordkeeper.component.PasswordSecurityField;
import com.garrobex.passwordkeeper.util.PKUtil;

class PasswordFieldViewHolder extends FieldViewHolder {

    private ImageView typeImage;
    private NonIdleEditText labelEdit;
    private PasswordEditText passwordEdit;
    private Button generateButton;
    /**
     * Stays 0 until setInputType is called, and is passed unchanged to the generator.
     */
    private int inputType;
    /**
     * Holds the show-password flag that bind restores and save stores back.
     */
    private FieldEntry itemData;
    /**
     * True only while bound to a security question; applyInputType acts only in that mode.
     */
    private boolean answerMode;

    public PasswordFieldViewHolder(final ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field_password_layout,
                parent, false));
        PKUtil.applyItemBackground(itemView, R.id.left_side_fields);
        typeImage = (ImageView)itemView.findViewById(R.id.type_image_id);
        labelEdit = (NonIdleEditText)itemView.findViewById(R.id.editable_label_id);
        passwordEdit = ((PasswordSecurityField)itemView.findViewById(R.id.password_security_id)).getPasswordEditText();
        generateButton = (Button)itemView.findViewById(R.id.button);
    }

    public void setInputType(int newInputType) {
        inputType = newInputType;
    }

    public void setButtonColor(RecordType recordType) {
        // A null record type leaves the button colour unchanged.
        if (recordType != null) {
            int textColor = PKUtil.getTypeColour(generateButton.getContext(), recordType);
            generateButton.setBackgroundColor(textColor);
        }
    }

    @Override
    public void applyInputType() {
        if (passwordEdit != null) {
            // only do this if in an answer field
            if (answerMode) {
                passwordEdit.setSecuredInputfield(true);
                PKUtil.applyInputType(labelEdit.getContext(), labelEdit, 0);
            }
        }
    }

    @Override
    public void save() {
        if (field != null) {
            String password = passwordEdit.getText().toString();
            // An empty password is stored as null rather than an empty string.
            if (password != null && password.length() == 0) {
                password = null;
            }
            field.setValue(password);
            if (field.getType() == FieldType.SECURITY_QUESTION) {
                String label = labelEdit.getText().toString();
                // For a question, a non-empty label becomes the field name and an empty one clears
                // the name to null.
                if (label == null || label.length() != 0) {
                    field.setName(label);
                }
                else {
                    field.setName(null);
                }
            }
            else {
                String name = field.getName();
                // Other types keep their name, except that an empty name is normalised to null.
                if (name != null && name.length() == 0) {
                    field.setName(null);
                }
            }
            // The visibility toggle is kept in the FieldEntry so the next bind restores it.
            itemData.setVisible(passwordEdit.getShowPassword());
        }
    }

    @Override
    public void focus() {
        // if it is a question then make the edit visible and put focus into it
        if (field != null && labelEdit != null && field.getType() == FieldType.SECURITY_QUESTION) {
            labelEdit.requestFocus();
        }
        // otherwise put focus in the password field
        else {
            if (passwordEdit != null) {
                passwordEdit.requestFocus();
            }
        }
    }

    @Override
    public void bind(final FieldItem fieldData) {
        if (!(fieldData instanceof FieldEntry)) {
            throw new IllegalArgumentException("FieldData must be an instance of FieldItemData object");
        }

        itemData = (FieldEntry) fieldData;
        field = ((FieldEntry)fieldData).getField();
        int icon;

        // Reset on every bind because holders are reused; only the security-question branch sets
        // it back to true.
        answerMode = false;
        if (field.getType() == FieldType.SECURITY_QUESTION) {
            icon = R.attr.securityQuestionIcon;
        }
        else {
            icon = R.attr.passwordIcon;
            String name = field.getName();
            // A missing or empty name falls back to the label resource for the field type as the
            // hint.
            if (name == null || name.length() == 0) {
                passwordEdit.setHint(FieldHelper.getFieldLabelRes(field.getType()));
            }
            else {
                passwordEdit.setHint(name);
            }
        }

        typeImage.setImageDrawable(PKUtil.getThemeDrawable(itemView.getContext(), icon));
        // Hidden by default and shown again only in the security-question branch below.
        labelEdit.setVisibility(View.GONE);

        int buttonResource = R.string.generate_password;
        if (field.getType() == FieldType.SECURITY_QUESTION) {
            buttonResource = R.string.generate_answer;
            labelEdit.setVisibility(View.VISIBLE);
            labelEdit.setHint(R.string.security_question_hint);
            labelEdit.setText(field.getName());
            labelEdit.setTypeface(Typeface.SANS_SERIF);
            passwordEdit.setHint(R.string.security_answer_hint);
            answerMode = true;
            PKUtil.applyInputType(labelEdit.getContext(), labelEdit, 0);
            passwordEdit.setSecuredInputfield(true);
        }
        else {
            passwordEdit.setSecuredInputfield(false);
        }

        passwordEdit.setText(field.getValue());
        passwordEdit.setShowPassword(itemData.isVisible());

        generateButton.setVisibility(View.VISIBLE);
        generateButton.setText(buttonResource);
        // Captured as a final local so the click listener reports the type this holder was bound
        // with.
        final boolean isAnswer = field.getType() == FieldType.SECURITY_QUESTION;
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = typeImage.getContext();
                String password = PKUtil.generateRandomPassword(context, inputType);

                // getSelectionStart gives -1 when the edit has no cursor. Example: a cursor at 5
                // with a new 12-character password stays at 5; a cursor at 20 moves to the end,
                // 12.
                int cursorPosition = passwordEdit.getSelectionStart();
                passwordEdit.setText(password);

                // Set the cursor to the saved position or the end of the text if the saved position
                // was not set or it is greater than the text length
                if (cursorPosition == -1 || cursorPosition > passwordEdit.length()) {
                    passwordEdit.setSelection(passwordEdit.length());
                } else {
                    passwordEdit.setSelection(cursorPosition);
                }

                // Each generation sends a "pkGenerateRandom" event whose pkType attribute tells
                // answers from passwords.
                PKApplication app = (PKApplication)context.getApplicationContext();
                AppSettings settings = app.createEvent("pkGenerateRandom");
                settings.addAttribute("pkType", isAnswer ? "answer" : "password");
                app.sendEvent(settings);
            }
        });
    }
}
