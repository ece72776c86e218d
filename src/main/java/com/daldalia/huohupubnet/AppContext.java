/*
 * Holds the application Context in a static field that onCreate fills, so code with no Context of
 * its own can call getContext; before onCreate runs it returns null.
 */
package com.daldalia.huohupubnet;

import android.app.Application;
import android.content.Context;

/**
 * 应用上下文：保存 Application 实例，供没有 Context 的工具类使用。
 */
public class AppContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
