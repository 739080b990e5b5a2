/*
 * Keeps the Application as a process-wide singleton assigned in onCreate, and registers
 * MyActivitiesLife so other code can ask whether any Activity of the app is currently started.
 */
package com.talvonex.hry.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyApplication extends Application {

    /**
     * Null until onCreate runs; AppUtil.getAppName reads resources through it.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new MyActivitiesLife());
    }

    /* 统计已启动的Activity, 有一个启动即为前台 */
    public static class MyActivitiesLife implements ActivityLifecycleCallbacks {

        /**
         * Raised by each onActivityStarted and lowered by each onActivityStopped, and static, so
         * one count serves every caller of isAppForeground.
         */
        private static int startedCount = 0;

        /**
         * True while at least one Activity is between its onStart and onStop.
         */
        public static boolean isAppForeground() {
            return startedCount > 0;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
