package com.velroria.lagucinta;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it shows no ad and leaves the ad area empty, so
 * the screens run without one.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the screen's ad area; there is none to load. */
    public static void loadContentAd(Context context, LinearLayout contentAdLayout) {
    }

    /** Would forget the ads shown so far when a screen comes back. */
    public static void resetAdState() {
    }
}
