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

    /**
     * Returns the octet written as two hex characters at the given character offset, 0 to 255.
     */
    public static int parseHexByte(String s, int offset) {
        return Integer.parseInt(s.substring(offset, offset + 2), 16);
    }

    /** Returns the two hex characters of the octet at the given character offset. */
    public static String hexAt(String s, int offset) {
        return s.substring(offset, offset + 2);
    }

    /** Returns the octet as two uppercase hex characters: 0x0B gives "0B". */
    public static String byteToHex(byte b) {
        int i = b & 0xFF;
        return new String(new char[] {HIGH_NIBBLE_CHARS[i], LOW_NIBBLE_CHARS[i]});
    }

    /**
     * Writes digits as semi-octets (3GPP TS 23.040 9.1.2.3): each pair swapped, an odd count
     * filled with F. "12345" gives "2143F5".
     */
    public static String swapNibbles(String digits) {
        String s = (digits.length() & 1) != 0 ? digits + "F" : digits;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i += 2) {
            out.append(s.charAt(i + 1)).append(s.charAt(i));
        }
        return out.toString();
    }

    /**
     * Reads the semi-octet digits of an address whose length octet counts octets including the
     * type octet, so length - 1 digit octets follow in hex. The F fill is dropped.
     */
    public static String decodeDigits(int length, String hex) {
        final String semiOctets = "0123456789*#abc";
        StringBuilder out = new StringBuilder();
        int octets = Math.min(length - 1, hex.length() / 2);
        for (int i = 0; i < octets; i++) {
            int b = parseHexByte(hex, i * 2);
            for (int nibble : new int[] {b & 0x0F, b >> 4}) {
                if (nibble < semiOctets.length()) {
                    out.append(semiOctets.charAt(nibble));
                }
            }
        }
        return out.toString();
    }

    /**
     * Packs 7-bit characters into octets (3GPP TS 23.038 6.1.2.1.1): eight characters take
     * seven octets, the first in the low bits.
     */
    public static byte[] packSeptets(byte[] septets) {
        byte[] out = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int value = septets[i] & 0x7F;
            out[bit / 8] |= (byte) (value << (bit % 8));
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
            }
        }
        return out;
    }

    /**
     * Unpacks count septets from packed, starting at octet offset, into out from outOffset, and
     * returns how many it wrote. Each septet lands in the low seven bits of its octet; the top
     * bit still holds a bit of the next septet until stripPadding clears it.
     */
    public static int unpackSeptets(byte[] packed, int offset, byte[] out, int outOffset, int count) {
        int written = 0;
        for (int i = 0; i < count; i++) {
            int bit = i * 7;
            int index = offset + bit / 8;
            if (index >= packed.length || outOffset + i >= out.length) {
                break;
            }
            int value = (packed[index] & 0xFF) >> (bit % 8);
            if (bit % 8 > 1 && index + 1 < packed.length) {
                value |= (packed[index + 1] & 0xFF) << (8 - bit % 8);
            }
            out[outOffset + i] = (byte) value;
            written++;
        }
        return written;
    }

    /** Clears the top bit of the first length octets, leaving the 7-bit characters. */
    public static void stripPadding(byte[] septets, int length) {
        for (int i = 0; i < length; i++) {
            septets[i] &= 0x7F;
        }
    }

    /** Returns the text of hex-written UCS-2 (UTF-16 big-endian) octets. */
    public static String decodeUcs2(String hex) {
        return new String(fromHexString(hex), java.nio.charset.StandardCharsets.UTF_16BE);
    }
}
