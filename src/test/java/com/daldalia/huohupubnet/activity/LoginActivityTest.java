/*
 * Checks that the package's launch intent opens LoginActivity and that the started screen shows
 * its login button text.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.daldalia.huohupubnet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldalia.huohupubnet");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is built from the launch intent itself, as the launcher would start it.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals("登  录", ((Button) activity.findViewById(R.id.btnlogin)).getText().toString());
    }
}
