package com.garrobex.data;

import java.security.SecureRandom;

/**
 * Some utility methods for generating cryptographically-secure randomness.
 */
public final class SecureRandomUtils {
    /**
     * Fills the specified array with cryptographically-secure pseudo-random bytes.
     */
    public static void fillRandom(byte[] output) {
        // Creates a new SecureRandom per call and fills output in place.
        new SecureRandom().nextBytes(output);
    }

    /**
     * @param length the length of the string
     * @param bits specifies what types of characters are included in the random string: 1 for
     *             digits, 2 for letters, 4 for symbols.
     * @return a cryptographically-secure pseudo-random string including the types of characters as
     *         specified by {@code bits}
     */
    public static String randomString(int length, int bits) {
        if (length < 1) {
            throw new IllegalArgumentException("Requested random string length must be at least 1!");
        }

        // Only the low three bits count; higher bits are ignored.
        if ((bits & 7) == 0) {
            throw new IllegalArgumentException(
                    "Random string requires at least one type of character!");
        }

        boolean digitMask = (1 & bits) == 1;
        boolean letterMask = (2 & bits) == 2;
        boolean symbolMask = (4 & bits) == 4;
        SecureRandom random = new SecureRandom();
        byte[] oneByteBuffer = new byte[1];
        StringBuilder buffer;

        // The whole string is redrawn until every requested class appears. Strings shorter than 6
        // skip this check and may lack a class.
        do {
            buffer = new StringBuilder();

            while (buffer.length() != length) {
                // A byte is kept only if it falls in an enabled class. With all three bits set,
                // each char is uniform over 94 printable chars: 10 digits, 52 letters and 32
                // symbols.
                random.nextBytes(oneByteBuffer);

                if (digitMask && PasswordStrength.isDigit(oneByteBuffer[0])) {
                    buffer.append((char)oneByteBuffer[0]);
                } else if (letterMask && PasswordStrength.isLetter(oneByteBuffer[0])) {
                    buffer.append((char)oneByteBuffer[0]);
                } else if (symbolMask && PasswordStrength.isSymbol(oneByteBuffer[0])) {
                    buffer.append((char)oneByteBuffer[0]);
                }
            }
        } while (length >= 6 && !PasswordStrength.meetsRequirements(buffer.toString(), digitMask, letterMask,
                symbolMask));

        return buffer.toString();
    }

    public static String randomToken() {
        // 16 bytes give 32 lowercase hex characters.
        return randomHex(16);
    }

    public static String randomHex(int bytesOfEntropy) {
        // The output is twice bytesOfEntropy long; 0 gives an empty string.
        byte[] entropy = new byte[bytesOfEntropy];

        fillRandom(entropy);

        StringBuilder buffer = new StringBuilder();
        char[] hexChar = new char[2];

        for (byte aEntropy : entropy) {
            writeHexByte(aEntropy, hexChar);
            buffer.append(hexChar);
        }

        return buffer.toString();
    }

    /**
     * Writes the two-digit hexadecimal representation of {@code b} to {@code output}, where
     * {@code output} is a two-character array.
     *
     * @param b the byte to write
     * @param output two-character array
     */
    private static void writeHexByte(byte b, char[] output) {
        // The mask drops sign extension. E.g. (byte)0xA7 is -89, -89 >> 4 is -6, and -6 & 0x0F is
        // 10, giving 'a'; the low nibble gives '7'.
        int highByte = (b >> 4) & 0x0F;

        if (highByte < 10) {
            highByte += '0';
        } else {
            highByte += ('a' - 10);
        }

        output[0] = (char)highByte;

        int lowByte = (b & 0x0F);

        if (lowByte < 10) {
            lowByte += '0';
        } else {
            lowByte += ('a' - 10);
        }

        output[1] = (char)lowByte;
    }
}
