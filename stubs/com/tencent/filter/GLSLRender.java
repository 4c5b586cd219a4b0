// Stand-in for the pitu filter library's shader table: only the plain copy shader's id.
package com.tencent.filter;

public class GLSLRender {
    public static final int a = 0;
}
