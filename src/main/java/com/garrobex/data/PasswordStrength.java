package com.garrobex.data;

import java.text.Normalizer;

/**
 * Password strength calculation and ASCII character class helpers.
 */
public final class PasswordStrength {
    /**
     * Excludes 127 (DEL) as well as every non-ASCII char.
     */
    private static boolean isAscii(char c) { return c < 127; }
    /**
     * Bytes are signed, so values 128 to 255 are negative and never match any of these classes.
     */
    public static boolean isDigit(byte b) { return '0' <= b && b <= '9'; }
    public static boolean isUpper(byte b) { return 'A' <= b && b <= 'Z'; }
    public static boolean isLower(byte b) { return 'a' <= b && b <= 'z'; }
    public static boolean isLetter(byte b) { return isUpper(b) || isLower(b); }
    /** @return {@code true} if b is a printable ASCII symbol, else {@code false} */
    public static boolean isSymbol(byte b) {
        // The range 33 to 126 leaves out space and control codes. The 32 remaining
        // non-alphanumerics count as symbols.
        return 33 <= b && b <= 126 && !isDigit(b) && !isLetter(b);
    }

    /**
     * An internal reference to the classification of the current/previous character in the password
     * strength evaluation loop.
     */
    private enum CharClass { NONE, UPPER, LOWER, NUMBER, SYMBOL }

    /**
     * @return the number of code points in the NFC-normalised {@code password}.
     * @see #evaluateStrength(char[])
     */
    public static int codePointLength(char[] password) {
        // The char array is copied into a String before it is normalised.
        return codePointLength(new String(password));
    }

    /**
     * @see #codePointLength(char[])
     */
    public static int codePointLength(String password) {
        // Normalizing means the accented Unicode characters are the same code point sequences,
        // whether or not they were entered with separate combining characters.
        String normalizedPassword = Normalizer.normalize(password, Normalizer.Form.NFC);
        return normalizedPassword.codePointCount(0, normalizedPassword.length());
    }

    public static StrengthResult evaluateStrength(char[] password) {
        if (password == null) {
            return new StrengthResult(-1, StrengthResult.Reason.REASON_ERROR);
        }

        // Normalizing means the accented Unicode characters are the same code point sequences,
        // whether or not they were entered with separate combining characters.
        String normalizedPassword = new String(password);
        normalizedPassword = Normalizer.normalize(normalizedPassword, Normalizer.Form.NFC);

        // Checked on the normalised text before scoring. With no blacklist set, every password
        // gets 0 and REASON_FORBIDDEN.
        if (PasswordBlacklist.isCommonPassword(normalizedPassword)) {
            return new StrengthResult(0, StrengthResult.Reason.REASON_FORBIDDEN);
        }

        // Length counts code points, so a surrogate pair counts once, the same as in
        // codePointLength.
        int passwordLength = normalizedPassword.codePointCount(0, normalizedPassword.length());

        //  Some cases to track for the scoring loop later
        int upperchars = 0;
        int lowerchars = 0;
        int digits = 0;
        int symbols = 0;
        int midChars = 0;

        CharClass prevChar = CharClass.NONE;
        CharClass curChar = CharClass.NONE;

        int seqCnt = 0;
        int dupCnt = 0;
        int keycodeDistance = 0;
        int prev0KC = 0; //  These two are code points
        int prev1KC = 0;

        int consUpper = 0;
        int consLower = 0;
        int consDigits = 0;
        int consSymbols = 0;

        if( normalizedPassword.length() < 0 ) {
            throw new RuntimeException(
                "Encountered negative String length!");
        }

        int cpIndex = 0;    //  index of the current code point
        // Advances by Character.charCount so supplementary characters are read whole.
        for( int i = 0, cPoint; i < normalizedPassword.length(); i += Character.charCount(cPoint)) {
            cPoint = normalizedPassword.codePointAt(i);
            if( cPoint < 0 || cPoint > 0x10FFFF ) {
                throw new RuntimeException("Encountered invalid Unicode code point in " +
                    "password strength calculation!");
            }
            //  sequences (e.g. "abc") and repeats (e.g. "aab") among the last three code points
            if( cpIndex > 1 ) {
                // From the third code point on, compares the current one with the previous, and
                // the previous with the one before. E.g. "abc" and "cba" each add one sequence,
                // and "aab" adds one repeat.
                keycodeDistance = Math.abs( prev0KC - cPoint );
                int prevKD = Math.abs( prev0KC - prev1KC );
                if( 1 == keycodeDistance && 1 == prevKD ) { //  we have a sequence
                    seqCnt++;
                }

                if( 0 == keycodeDistance || 0 == prevKD ) {
                    dupCnt++;
                }
            }
            // These checks are Unicode-aware, unlike the ASCII helpers above. Letters without
            // case, spaces and punctuation all fall to the symbol branch.
            if( Character.isUpperCase(cPoint) ) {
                upperchars++;
                if( CharClass.UPPER == prevChar ) {
                    consUpper++;
                }
                curChar = CharClass.UPPER;
            } else if ( Character.isLowerCase(cPoint) ) {
                lowerchars++;
                if( CharClass.LOWER == prevChar ) {
                    consLower++;
                }
                curChar = CharClass.LOWER;
            } else if ( Character.isDigit(cPoint) ) {
                digits++;
                // midChars counts digits and symbols that are neither first nor last.
                if( 0 != cpIndex && cpIndex != (passwordLength - 1) ) {
                    midChars++;
                }
                if( prevChar == CharClass.NUMBER ) {
                    consDigits++;
                }
                curChar = CharClass.NUMBER;
            } else {    //  this would technically be symbols, since we already established that
                        //  these characters aren't letters or digits.
                symbols++;
                if( 0 != cpIndex && cpIndex != (passwordLength - 1) ) {
                    midChars++;
                }
                if( prevChar == CharClass.SYMBOL) {
                    consSymbols++;
                }
                curChar = CharClass.SYMBOL;
            }

            cpIndex++;
            prev1KC = prev0KC;
            prev0KC = cPoint;
            prevChar = curChar;
            curChar = CharClass.NONE;
        }

        // Also true for an empty password.
        boolean onlyUpperLower = (upperchars + lowerchars == passwordLength);

        int idx = 0;    //  number of character classes present
        int score = 0;

        // E.g. "ab1": 3*4 = 12, +2 for the one non-lower char, +3 for the digit and -1 for the
        // consecutive lower pair. That gives 16 with REASON_TOO_SHORT, unless the blacklist holds
        // it.
        score += ( passwordLength * 4 );
        if( upperchars > 0 ) {
            score += ( (passwordLength - upperchars) * 2 );
            idx += 1;
        }
        if( lowerchars > 0 ) {
            score += ( (passwordLength - lowerchars) * 2 );
            idx += 1;
        }
        if( digits > 0 ) {
            idx += 1;
            if( digits != passwordLength ) {
                score += ( digits * 3 );
            }
        }
        if( symbols > 0 ) {
            idx += 1;
            score += ( ( symbols * 5 ));
        }
        if( midChars > 0 ) {
            score += ( midChars * 2 );
        }

        //  Bonuses:
        if( passwordLength >= 8 && (idx + 1) >= 4  ) {
            score += ( 2 * (idx + 1));
        }
        if( onlyUpperLower ) {
            score -= (passwordLength * 1);
        }
        if( digits == passwordLength ) {
            score -= (passwordLength * 1);
        }
        if( symbols == passwordLength ) {
            score -= (passwordLength * 1);
        }
        if( consUpper > 0 ) {
            score -= (consUpper * 1 );
        }
        if( consLower > 0 ) {
            score -= (consLower * 1 );
        }
        if( consDigits > 0 ) {
            score -= (consDigits * 2 );
        }
        if( consSymbols > 0 ) {
            score -= (consSymbols * 4 );
        }
        if( seqCnt > 0 ) {
            score -=(seqCnt * 3);
        }
        if( dupCnt > 0 ) {
            score -=(dupCnt * 5);
        }

        // The score is clamped to the range 0 to 100.
        if( score < 0 ) {
            score = 0;
        } else if( score > 100 ) {
            score = 100;
        }

        // An empty password that passes the blacklist scores 0 with REASON_TOO_SHORT.
        return new StrengthResult(score, passwordLength < 6 ? StrengthResult.Reason.REASON_TOO_SHORT
                                                            : StrengthResult.Reason.REASON_NONE);
    }

    /**
     * @return {@code true} if and only if the specified password contains exactly the required
     *         ASCII character classes (digits, letters, symbols).
     */
    public static boolean meetsRequirements(String password,
                                            boolean requireDigit,
                                            boolean requireLetter,
                                            boolean requireSymbol) {
        boolean hasDigit = false;
        boolean hasLetter = false;
        boolean hasSymbol = false;
        // This is an exact match, so a class that is present but not required also fails. E.g.
        // "ab1" passes (true, true, false) but fails (true, false, false). Non-ASCII chars are
        // ignored.
        char[] candidate = password.toCharArray();

        for (char c : candidate) {
            if (isAsciiDigit(c)) {
                hasDigit = true;
            } else if (isAsciiLetter(c)) {
                hasLetter = true;
            } else if (isAsciiSymbol(c)) {
                hasSymbol = true;
            }
        }

        return requireDigit == hasDigit && requireLetter == hasLetter && requireSymbol == hasSymbol;
    }

    private static boolean isAsciiDigit(char c) {
        return isAscii(c) && isDigit((byte)c);
    }

    private static boolean isAsciiLetter(char c) {
        return isAscii(c) && isLetter((byte)c);
    }

    private static boolean isAsciiSymbol(char c) {
        return isAscii(c) && isSymbol((byte)c);
    }
}
