package com.garrobex.passwordkeeper.util;

import android.text.InputType;

public final class InputTypeChecks implements InputType{
    /* Combined class and variation values (inputType & 0xfff) */
    private static boolean isNumberPassword(final int variation) {
        return variation == 18;
    }
    private static boolean isTextPassword(final int variation) {
        return variation == 129;
    }
    public static boolean isTextVisiblePassword(final int variation) {
        // Unlike the other checks, this one masks itself, so it accepts a full inputType as well
        // as an already masked value.
        return (variation & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION)) == 145;
    }
    private static boolean isTextWebEditText(final int variation) {
        return variation == 161;
    }
    private static boolean isTextWebEmailAddress(final int variation) {
        return variation == 209;
    }
    private static boolean isTextWebPassword(final int variation) {
        return variation == 225;
    }
    
    
	
	/*
	 * Bits of the input class (inputType & 0xf)
	 */
	public static boolean hasTextClassBit(int currentFieldSettings) {
		return (currentFieldSettings & TYPE_MASK_CLASS & 1)!=0;
	}
	public static boolean hasNumberClassBit(int currentFieldSettings) {
		return (currentFieldSettings & TYPE_MASK_CLASS & 2)!=0;
	}
	// Variation part only, the class bits are masked out
	public static boolean isUriVariation(int inputType) {
		return (inputType & TYPE_MASK_VARIATION) ==TYPE_TEXT_VARIATION_URI;
	}

	public static boolean isWebTextType(final int inputType) {
        // Flag bits above the low 12 are dropped, so only the class and variation are compared.
        final int type = inputType & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION);
        return isTextWebEditText(type) || isTextWebPassword(type) || isTextWebEmailAddress(type);
    }

	public static boolean isAnyPasswordType(final int inputType) {
        final int type = inputType & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION);
        // 225 also counts as a web text type, so one value can pass both checks.
        return isTextPassword(type) || isTextWebPassword(type) || isNumberPassword(type) || isTextVisiblePassword(type);
    }
}
