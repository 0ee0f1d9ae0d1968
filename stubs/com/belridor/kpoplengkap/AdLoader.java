/*
 * STAND-IN (stubs/): the ad service the screens load their ads from, which is not part of this
 * app and is not rebuilt here. It loads no ad and leaves the ad layout empty.
 */
package com.belridor.kpoplengkap;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would load an ad into the layout (which may be null); shows none.
     */
    public static void load(Activity activity, ViewGroup adLayout) {
    }

    /**
     * Would resume the loaded ads; there are none.
     */
    public static void resume() {
    }
}
