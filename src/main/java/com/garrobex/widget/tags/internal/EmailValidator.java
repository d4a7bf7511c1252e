/*
 * Gives a loose address check: after trimming, the first '@' must be neither the first nor the
 * last character.
 */
package com.garrobex.widget.tags.internal;

public class EmailValidator
{
    public static boolean isValidEmail(String address) {
        boolean isValid = false;

        if (address != null) {
            String trimmedAddress = address.trim();
            if (!trimmedAddress.isEmpty()) {
                int indexOfAt = trimmedAddress.indexOf('@');

                // For example, "a@b" passes, while "@b" and "a@" fail, as do null, blank text and
                // text with no '@', where the index is -1.
                if (indexOfAt > 0 && indexOfAt != trimmedAddress.length() - 1) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }
}
