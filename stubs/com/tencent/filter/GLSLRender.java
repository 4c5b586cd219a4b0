// Stand-in for the beauty SDK's shader table: only the plain copy shader's id.
package com.tencent.filter;

public class GLSLRender {
    public static final int a = 0;
}
