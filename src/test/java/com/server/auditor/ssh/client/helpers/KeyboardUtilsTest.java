/*
 * Runs KeyboardUtils calls on the launcher activity. After each call it records 1 or 0 for whether
 * the shadowed InputMethodManager reports the soft keyboard as visible, then compares the digits.
 */
package com.server.auditor.ssh.client.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.server.auditor.ssh.client.testutil.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardUtilsTest {

    @Test
    public void callsReachInputMethodManager() {
        AppHarness harness = AppHarness.start();
        Activity activity = harness.launcher.get();
        View view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        StringBuilder seen = new StringBuilder();
        // Appends one digit per call, so the final string reads as the visibility after each step
        // in order.
        Runnable see = () -> seen.append(shadowOf(manager).isSoftInputVisible() ? 1 : 0);

        KeyboardUtils.showKeyboard(activity);
        see.run();
        KeyboardUtils.showKeyboard(activity);
        see.run();
        KeyboardUtils.toggleKeyboard(activity, view, true, true);
        see.run();
        KeyboardUtils.hideKeyboard(activity, view);
        see.run();
        KeyboardUtils.toggleKeyboard(activity, null, true, false);
        see.run();
        KeyboardUtils.toggleKeyboard(activity, view, false, true);
        see.run();
        KeyboardUtils.toggleKeyboard(activity, view, false, false);
        see.run();
        // The first showKeyboard gives 1 and a second one gives 0. toggle(view,true,true) gives 1
        // and hideKeyboard gives 0. toggle(null,true,false) and toggle(view,false,true) both leave
        // 0, and toggle(view,false,false) gives 1.
        assertEquals("1010001", seen.toString());
        harness.stop();
    }
}
