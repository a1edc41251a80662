/*
 * Turns byte arrays into uppercase hex and parses hex back into bytes, accepting either letter
 * case because Character.digit does.
 */
package m8;

/**
 * The hex codec: bytes to hex text and back.
 */
public class HexCodec {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF after the shift removes the sign extension, so byte 0xAB (-85)
            // gives A then B rather than a negative index.
            hex.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return hex.toString();
    }

    /**
     * Returns null for text that is null, of odd length or not hex.
     */
    public static byte[] fromHex(String hex) {
        // An empty string passes this check and comes back as an empty array, not null.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not hex, so "0G" stops here and
            // returns null.
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
