// Stand-in for the pitu material parser's decrypt callback.
package com.tencent.ttpic.util;

public interface DecryptListener {
    byte[] decrypt(byte[] buffer);
}
