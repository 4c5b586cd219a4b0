// Stand-in for the LiteAV beauty pipeline's filter interface: the calls the SDK makes on a plug-in.
package com.tencent.liteav.beauty.b;

public interface akt {
    boolean a();

    void a(int width, int height);

    int b(int textureId);

    float[] c();

    void d();

    void a_(int level);

    void c(int level);

    void d(int level);

    void e(int level);

    void f(int level);

    void g(int level);

    void a(String materialPath);
}
