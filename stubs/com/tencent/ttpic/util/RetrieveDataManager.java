// Stand-in for the beauty SDK's frame-data retrieval manager, a singleton: clearing it is logged.
package com.tencent.ttpic.util;

import android.util.Log;

public class RetrieveDataManager {
    private static final RetrieveDataManager INSTANCE = new RetrieveDataManager();

    public static RetrieveDataManager getInstance() {
        return INSTANCE;
    }

    public void clear() {
        Log.d("RetrieveDataManager", "clear()");
    }
}
