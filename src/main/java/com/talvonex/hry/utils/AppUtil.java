/*
 * Returns the app_name string resource through the MyApplication singleton, which must exist
 * already.
 */
package com.talvonex.hry.utils;

import com.talvonex.hry.R;
import com.talvonex.hry.push.MyApplication;

public class AppUtil {

    public static String getAppName() {
        return MyApplication.getInstance().getString(R.string.app_name);
    }
}
