package com.daldalia.huohupubnet;

import com.daldalia.huohupubnet.util.AppSettings;

/**
 * Robolectric's application in tests: each test gets a new application, so the preferences that
 * AppSettings keeps from an earlier test's application are dropped.
 */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The field is static, so it is cleared with a null target; renaming it makes every
            // test fail here at startup.
            java.lang.reflect.Field prefs = AppSettings.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
