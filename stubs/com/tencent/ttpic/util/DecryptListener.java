// Stand-in for the beauty SDK's material parser's decrypt callback.
package com.tencent.ttpic.util;

public interface DecryptListener {
    byte[] decrypt(byte[] buffer);
}
