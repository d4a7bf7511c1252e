package com.garrobex.passwordkeeper.autofill;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.service.autofill.FillRequest;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;

import com.garrobex.passwordkeeper.util.InputTypeChecks;

import java.util.Locale;

/**
 * Walks the view nodes of an autofill structure for its username and password fields and the web
 * domain of the page. Hints given by the app or the page come first, then the HTML input type,
 * then the input type of the view, then the view's id name and hint text.
 */
public class FillRequestParser {
    private final AssistStructure structure;
    private ParsedFields fields = new ParsedFields();
    private String domain;

    /**
     * The context and the request are not needed to walk the structure; a save passes no request.
     */
    public FillRequestParser(Context context, AssistStructure structure, FillRequest request) {
        this.structure = structure;
    }

    /**
     * Finds the fields to fill.
     */
    public void parseRequest() {
        parse(false);
    }

    /**
     * Finds the fields to save, with the text typed into them.
     */
    public void parseSave() {
        parse(true);
    }

    public FillFields getFields() {
        return new FillFields(fields);
    }

    public ParsedFields getSaveFields() {
        return fields;
    }

    /**
     * @return the web domain of the first node that has one, or null for an app's own screen.
     */
    public String getDomain() {
        return domain;
    }

    private void parse(boolean readValues) {
        fields = new ParsedFields();
        domain = null;
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            parseNode(structure.getWindowNodeAt(i).getRootViewNode(), readValues);
        }
    }

    private void parseNode(AssistStructure.ViewNode node, boolean readValues) {
        String webDomain = node.getWebDomain();
        if (domain == null && webDomain != null && !webDomain.isEmpty()) {
            domain = webDomain;
        }

        String hint = getFieldHint(node);
        if (hint != null && node.getAutofillId() != null) {
            String value = null;
            AutofillValue autofillValue = node.getAutofillValue();
            if (readValues && autofillValue != null && autofillValue.isText()) {
                value = autofillValue.getTextValue().toString();
            }
            fields.add(new ParsedField(hint, node.getAutofillId(), value));
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            parseNode(node.getChildAt(i), readValues);
        }
    }

    /**
     * @return "username", "password", "current-password", "new-password", or null for a node
     * that holds none of them.
     */
    private static String getFieldHint(AssistStructure.ViewNode node) {
        String[] autofillHints = node.getAutofillHints();
        if (autofillHints != null) {
            for (String autofillHint : autofillHints) {
                String hint = fromKeyword(autofillHint);
                if (hint != null) {
                    return hint;
                }
            }
        }

        ViewStructure.HtmlInfo htmlInfo = node.getHtmlInfo();
        if (htmlInfo != null && "input".equalsIgnoreCase(htmlInfo.getTag()) && htmlInfo.getAttributes() != null) {
            String type = null;
            String autocomplete = null;
            String name = null;
            for (Pair<String, String> attribute : htmlInfo.getAttributes()) {
                if ("type".equalsIgnoreCase(attribute.first)) {
                    type = attribute.second;
                } else if ("autocomplete".equalsIgnoreCase(attribute.first)) {
                    autocomplete = attribute.second;
                } else if ("name".equalsIgnoreCase(attribute.first) || "id".equalsIgnoreCase(attribute.first)) {
                    name = attribute.second;
                }
            }
            String hint = fromKeyword(autocomplete);
            if (hint != null) {
                return hint;
            }
            if ("password".equalsIgnoreCase(type)) {
                return "password";
            }
            if ("email".equalsIgnoreCase(type)) {
                return "username";
            }
            if (type == null || "text".equalsIgnoreCase(type)) {
                hint = fromName(name);
                if (hint != null) {
                    return hint;
                }
            }
        }

        int inputType = node.getInputType();
        if (InputTypeChecks.isAnyPasswordType(inputType)) {
            return "password";
        }
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)) {
            return "username";
        }

        if (node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
            String hint = fromName(node.getIdEntry());
            if (hint == null && node.getHint() != null) {
                hint = fromName(node.getHint());
            }
            return hint;
        }
        return null;
    }

    /**
     * Maps an autofill hint or HTML autocomplete value to the kind of field.
     */
    private static String fromKeyword(String keyword) {
        if (keyword == null) {
            return null;
        }
        switch (keyword.toLowerCase(Locale.US)) {
            case "username":
            case "emailaddress":
            case "email":
                return "username";
            case "password":
                return "password";
            case "current-password":
                return "current-password";
            case "new-password":
                return "new-password";
            default:
                return null;
        }
    }

    /**
     * Guesses the kind of field from an id name or hint text such as "login_email" or "Password".
     */
    private static String fromName(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.US);
        if (lower.contains("pass")) {
            return "password";
        }
        if (lower.contains("user") || lower.contains("email") || lower.contains("login")) {
            return "username";
        }
        return null;
    }
}
