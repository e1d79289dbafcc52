/*
 * Holds a byte array and turns it into a string on the first call to get(), then keeps the result
 * in a static field so later calls return it without decoding again. Decoding walks the array from
 * start to end, and each output byte depends on both its encoded byte and the byte decoded just
 * before it. The bytes must therefore be processed in order, and no single byte can be decoded on
 * its own. The decoded bytes are read as UTF-8.
 */
package com.eltetor.ingame.webview;

public class WebViewEnv {
    /**
     * Input to get(); changing one entry alters that output byte and every output byte after it,
     * because each step feeds on the previous result.
     */
    static final byte[] encoded = new byte[] {62, 49, -57, -49, -43, -53, 27, -15, 7, 100,
            -34, -37, -63, 2, 78, -124, -53, -53, -33, 25, -107, 27, -113, -48, -45, -45,
            -50, -57, 22, 92, 82, 82, 67, -116, -56, -35, -39, -35, -56, -41, -49, -36, 1, 91,
            -110, -45, -59, -62, -49, -57, -49, 29, 92, 82, 82, 67, -116, -56, -35, -39, -35,
            -56, -41, -49, -36, 1, 91, -97, 52, 7, 56, 85, 36, -57, -49, -43, -53, 27, -15, 7,
            56, 49, -48, -47, -39, -39, -58, 12, -15, 7, 126, -43, -45, 20, -118, -53, -49,
            -52, -54, -53, -41, 20, 95, 93, -120, -47, -37, -45, -41, -33, -62, -63, 8, -121,
            -36, -63, -41, -43, -33, -62, -63, -29, 31, 78, 57, -10, -24, 7, 127, 54, 7, 1,
            104, -36, -63, -41, -43, -33, -62, -63, -29, 29, -118, -49, -35, -11, -88, -34,
            -53, 2, -112, -47, -37, -45, -41, -33, -62, -63, 8, -121, 8, -24, 7, 1, 126, 54,
            7, 1, 4, 104, 3, -115, -59, -62, -61, -63, -20, -89, -53, -61, -22, 29, -118,
            -49, -35, -11, -88, -34, -53, 2, -112, -47, -37, -45, -41, -33, -62, -63, 8, -120,
            5, -24, 7, 1, 4, 126, 54, 7, 1, 4, 4, 34, 72, 79, -118, -61, -51, -61, 5, 43, 8,
            14, -25, -106, -41, -62, -20, 19, -106, -34, -53, -43, 22, -120, -59, -52, -59,
            14, -106, -35, 15, -114, -59, -50, -59, 43, 7, 1, 4, 4, 100, -49, 8, 74, -120, 2,
            -126, -57, -53, -61, -21, -83, -48, -52, 5, 95, 68, 68, 93, 68, 41, 8, 14, -27,
            73, -24, 7, 1, 4, 4, 4, 103, 2, -115, -59, -62, -29, -77, -47, -53, -36, -6, -89,
            -26, -57, -45, -53, -55, -41, 28, 76, -123, -41, -62, -37, -35, 18, 80, 78, -120,
            -47, -37, -45, -41, -33, -62, -63, 8, 67, -98, 27, -106, -34, -61, -26, 29, 35,
            -57, -49, -43, -53, 11, -116, -49, -26, -61, -34, -49, -36, 25, 95, 93, 68, -114, -57, -63,
            -55, 7, 87, 91, -97, 24, 94, -10, 7, 1, 4,
            120, 24, 94, -10, 7, 1, 120, 24, 94, -10, 7, 117, 10,
            -10, 7, 36, -120, -55, -42, 23, 47, -68, -63, -41, -43, -33, -62, -63, -25, -83,
            -17, -42, -41, -58, -47, -41, 28, -126, -53, -49, -52, -54, -53, -41, 25, 68, 71,
            -121, -51, -17, -42, -41, -58, -47, 13, -114, -51, -44, -42, -36, -52, -53, -36, 26,
            78, -107, 27, -99, -53, -61, -59, -54, -22, -89, -26, -57, 16, 92, -106, -56, -59,
            -44, 9, 78, 45, -58, -41, -40, -56, -43, -60, 31, 92, -106, -56, -59, -44, 5, -97,
            24, 94, -10, 7, 5, 7, 119, -52, -63, -29, -36, -61, -53, 11, -123, -57, -54, -49, 7,
            76, 34, 8, 1, -26, 40, 10, 24, 1, -8, -121, -53, -38, 24, -125, -47, -62, -34, -57,
            -48, -63, 8, 73, 94, -10, 7, 56, 85, 36, -48, -47, -39, -39, -58, 12, -15, 7};

    /**
     * Filled by get(); stays null if the UTF-8 conversion throws, so the next call decodes again.
     * There is no locking, so two first calls at once may both decode.
     */
    static String decoded = null;

    public static String get() {
        if (decoded != null) {
            return decoded;
        }

        byte[] decodedBytes = new byte[encoded.length];
        // Starts at zero, so the first byte is decoded against zero.
        byte previous = 0;

        // Each byte is decoded against the previously decoded byte.
        for (int i = 0; i < encoded.length; ++i) {
            // Each step works in int and the cast keeps only the low eight bits, so a sum such as
            // 151 becomes -105 as a byte.
            byte tmp1 = (byte) ((encoded[i] + 31) ^ 0x13);
            byte tmp2 = (byte) (previous ^ tmp1);
            byte tmp3 = (byte) (tmp2 - 31);
            byte tmp4 = (byte) (tmp3 ^ 0x13);
            decodedBytes[i] = tmp4;

            // The chain carries the decoded byte, not the encoded one.
            previous = tmp4;
        }

        // The charset-name form of the String constructor declares a checked exception; if it is
        // thrown, get() returns null.
        try {
            decoded = new String(decodedBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decoded;
    }
}
