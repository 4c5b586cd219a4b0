// Stand-in for the beauty SDK's frame-data listener type (the renderer only keeps sets of them).
package com.tencent.ttpic.recorder;

public interface RetrieveDataListener {
}
