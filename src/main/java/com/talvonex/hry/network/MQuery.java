package com.talvonex.hry.network;

import android.app.Activity;

/**
 * The network query helper of a screen; ChatService only creates it with its Activity.
 */
public class MQuery {

    private final Activity mActivity;

    public MQuery(Activity activity) {
        mActivity = activity;
    }
}
