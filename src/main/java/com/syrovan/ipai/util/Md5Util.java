/*
 * Returns the MD5 of a string as 32 lowercase hex digits, or an empty string if the MD5 algorithm
 * is unavailable.
 */
package com.syrovan.ipai.util;

import java.security.MessageDigest;

public final class Md5Util {

    public static String md5(String input) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }

        // only the low byte of each char is hashed
        char[] chars = input.toCharArray();
        byte[] inputBytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++)
            inputBytes[i] = ((byte) chars[i]);

        byte[] digestBytes = digest.digest(inputBytes);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < digestBytes.length; i++) {
            byte b = digestBytes[i];

            // Integer.toHexString drops leading zeros, so values under 16 get a "0" prepended; for
            // example, byte 0x0A becomes "0a" rather than "a", which keeps each byte at two
            // digits.
            if ((b & 0xFF) < 16) {
                stringBuffer.append("0");
            }
            stringBuffer.append(Integer.toHexString(b & 0xFF));
        }

        return stringBuffer.toString();
    }
}
