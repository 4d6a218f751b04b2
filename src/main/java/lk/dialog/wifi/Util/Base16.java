/*
 * Converts bytes to upper-case hex text and back, with two characters per byte.
 */
package lk.dialog.wifi.Util;

public class Base16 {

    /**
     * Hex alphabet (upper case)
     */
    private static final String ENCODING = "0123456789ABCDEF";

    /**
     * Each byte is split into its high nibble and its low nibble; byte -1 widens to 0xFFFFFFFF,
     * (0xFF & 0xF0) >> 4 = 15 gives 'F' and 0xFF & 0xF = 15 gives 'F', so the result is "FF".
     */
    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);


            for (byte b : data) {
                sb.append(ENCODING.charAt((b & 0xf0) >> 4));
                sb.append(ENCODING.charAt(b & 0xf));
            }

        return sb.toString();
    }

    public static byte[] decode(String data) {

        int len = data.length();
        byte[] output = null;


            // An odd length returns null, and an empty string returns an empty array.
            if ((len % 2) != 0) {
                return null;
            }


        // calculate the result (real) length of the data
        output = new byte[len / 2];

        // decode all data
        for (int i = 0; i < len; i += 2) {


            // combine two hex digits into one byte
            int temp = (ENCODING.indexOf(data.charAt(i)) << 4)
                        | ENCODING.indexOf(data.charAt(i + 1));

            // Example: "A3" gives (10 << 4) | 3 = 163, and the byte cast stores it as -93.
            output[i / 2] = (byte)temp;
        }



        return output;
    }

}
