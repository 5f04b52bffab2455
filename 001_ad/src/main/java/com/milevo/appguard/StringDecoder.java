package com.milevo.appguard;

import android.support.v4.soft.D_2;
import android.support.v4.soft.VV;

public class StringDecoder {
    static final String decodedValue;

    // Low byte is XORed with a byte of VV.ll1, high byte with the runtime key.
    public static String decode(String encoded) {
        char[] chars = new char[encoded.length()];
        int key = D_2.IIj();
        for (int i = 0; i < encoded.length(); ++i) {
            char c = encoded.charAt(i);
            int shift = 8 * i % 32;
            int key2 = (VV.ll1 >> shift) & 0xff;
            chars[i] = (char) (((key2 ^ (c & 0xff)) & 0xff) | ((key ^ c) & 65280));
        }
        return new String(chars);
    }

    static {
        decodedValue = decode("");
    }

    public static boolean alwaysFalse(boolean v) {
        return false;
    }
}
