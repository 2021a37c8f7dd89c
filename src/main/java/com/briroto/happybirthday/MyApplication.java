/*
 * Application subclass whose startup only runs the default onCreate.
 */
package com.briroto.happybirthday;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
