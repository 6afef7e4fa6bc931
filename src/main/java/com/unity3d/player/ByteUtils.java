/*
 * Converts bytes to uppercase two-digit hex text and back; byteArrayToHexString joins byteToHex
 * per byte, and hexStr2Byte parses character pairs.
 */
package com.unity3d.player;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 *
 * byte 操作工具类
 */

public class ByteUtils {
    /**
     * byte 转十六进制字符串
     */
    public static String byteToHex(byte bt) {
        // Masking with 0xFF stops sign extension, so byte -1 gives "ff", not "ffffffff".
        String hex = Integer.toHexString(bt & 0xFF);
        if (hex.length() == 1) {
            hex = '0' + hex;
        }
        return hex.toUpperCase(Locale.getDefault());
    }

    /**
     * byte 数组转 string
     */
    public static String byteArrayToHexString(byte[] bytes) {

        if (bytes == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(byteToHex(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * 字符串 转 byte数组
     */
    public static byte[] hexStr2Byte(String str) {

        if (str == null) {
            return new byte[0];
        }

        // Odd lengths get a leading zero, so "ABC" becomes 0x0A 0xBC.
        str = (str.length() % 2 != 0) ? "0" + str : str;

        int len = str.length();
        ByteBuffer buffer = ByteBuffer.allocate(len / 2);

        for (int i = 0; i < len; i++) {
            // The ++i inside the call makes each pass read two characters.
            buffer.put((byte) Integer.parseInt(str.charAt(i) + "" + str.charAt(++i), 16));
        }
        return buffer.array();
    }

}
