package com.tellevel.dropboxbrowser;

import android.app.Activity;

/**
 * Stand-in for the ad service's manager that MainActivity and TransStatusActivity drive. Ads are
 * not rebuilt here: this stand-in shows none and does nothing.
 */
public class AdManager {

    public void init(Activity activity, String language) {
    }

    public void startAdSolution() {
    }

    public void endAdSolution() {
    }

    public void doDestory() {
    }
}
