package com.ellazo.androidcontacts;

/**
 * Utility methods for hexadecimal encoding/decoding.
 */
public class HexCodec {
    /** Uppercase hex digits. */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Indexed by unsigned byte value to give its two hex chars; for example, 0xAB gives 'A' and
     * 'B'.
     */
    private static final char[] HIGH_NIBBLE_CHARS = new char[256];
    private static final char[] LOW_NIBBLE_CHARS = new char[256];

    private static final byte[] HEX_VALUES;

    static {
        for (int i = 0; i < 256; i++) {
            HIGH_NIBBLE_CHARS[i] = HEX_DIGITS[(i >> 4) & 0x0F];
            LOW_NIBBLE_CHARS[i] = HEX_DIGITS[i & 0x0F];
        }

        // Indexed by char up to 'f'. -1 marks a non-hex char, and both letter cases decode.
        HEX_VALUES = new byte['f'+1];
        for (int i = 0; i < HEX_VALUES.length; i++) {
            HEX_VALUES[i] = -1;
        }
        for (byte b = 0; b < 10; ++b) {
            HEX_VALUES['0' + b] = b;
        }
        for (byte b = 0; b < 6; ++b) {
            HEX_VALUES['A' + b] = (byte) (b + 10);
            HEX_VALUES['a' + b] = (byte) (b + 10);
        }
    }

    /**
     * Returns the uppercase hex representation of the given bytes,
     * stopping at the first zero byte when truncate is set.
     */
    public static String toHexString(byte[] bytes, boolean truncate) {
        char[] out = new char[2 * bytes.length];
        int j = 0;
        for (int i = 0; i < bytes.length; ++i) {
            // The mask turns signed bytes into 0 to 255 so they can index the tables.
            int b = bytes[i] & 0xFF;
            // With truncate set, {0x12, 0x00, 0x34} gives "12".
            if (b == 0 && truncate) {
                break;
            }
            out[j++] = HIGH_NIBBLE_CHARS[b];
            out[j++] = LOW_NIBBLE_CHARS[b];
        }
        return new String(out, 0, j);
    }

    /**
     * Returns a byte array with the binary representation of a given hex digit string.
     */
    public static byte[] fromHexString(String s) {
        int byteCount = s.length();
        // An odd length is rejected before decoding; an empty string gives an empty array.
        if ((byteCount & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters.");
        }

        byte[] out = new byte[byteCount >> 1];
        boolean bad = false;
        for (int i = 0, j = 0; j < byteCount; ++i) {
            char c = s.charAt(j++);
            // Checking against 'f' before the lookup keeps the index inside HEX_VALUES.
            if (c > 'f' || HEX_VALUES[c] == -1) {
                bad = true;
                break;
            }
            byte byteHi = HEX_VALUES[c];

            c = s.charAt(j++);
            if (c > 'f' || HEX_VALUES[c] == -1) {
                bad = true;
                break;
            }
            byte byteLo = HEX_VALUES[c];

            // For example, "7F" gives 0x7F, and "FF" gives byte -1.
            out[i] = (byte) ((byteHi << 4) | byteLo);
        }

        if (bad) {
            throw new IllegalArgumentException("Invalid hexadecimal digit: " + s);
        }

        return out;
    }
}
