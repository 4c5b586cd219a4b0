// Stand-in for the beauty SDK's material decrypter: decodes nothing, it returns the bytes as given.
package com.tencent.ttpic.util;

public class Coffee {
    public static byte[] drink(byte[] buffer) {
        return buffer;
    }
}
