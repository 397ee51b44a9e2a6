/*
 * Checks the app lock by sending the launcher to the background and back again. With no PIN
 * stored, coming back starts nothing. Once a PIN is in the shared preferences, coming back starts
 * PinCodeActivity. A wrong PIN keeps that screen open with an error and the lock in place, and
 * only the right PIN finishes it, so the next return starts nothing.
 */
package com.server.auditor.ssh.client.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.testutil.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private AppHarness harness;

    @Before
    public void setUp() {
        harness = AppHarness.start();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** The launcher comes back to the front; returns the screen it asked for, if any. */
    private Intent show() {
        // Restarting and then resuming replays a return to the front; getNextStartedActivity takes
        // the intent off the queue, so each call sees only what that return started.
        harness.launcher.restart().resume();
        return shadowOf(harness.launcher.get()).getNextStartedActivity();
    }

    private void hide() {
        harness.launcher.pause().stop();
    }

    private PinCodeActivity enter(PinCodeActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pin_input)).setText(pin);
        screen.findViewById(R.id.pin_unlock).performClick();
        return screen;
    }

    @Test
    public void backgroundLocksAndOnlyTheRightPinUnlocks() {
        hide();
        assertNull("no PIN, nothing asked", show());

        // The PIN is stored only after the first cycle, so that cycle shows that no lock is asked
        // for without one.
        AppComponents.getInstance().getSharedPreferences().edit()
                .putString(PinCodeLock.KEY_PIN_CODE, "1234").apply();
        hide();
        Intent ask = show();
        assertEquals(PinCodeActivity.class.getName(), ask.getComponent().getClassName());
        PinCodeActivity screen = Robolectric.buildActivity(PinCodeActivity.class, ask).setup().get();
        // The launcher goes back to the background so that the next show is a fresh return, while
        // the built lock screen stays usable.
        hide();

        assertFalse(enter(screen, "0000").isFinishing());
        assertEquals(screen.getString(R.string.pin_code_wrong),
                ((EditText) screen.findViewById(R.id.pin_input)).getError().toString());
        assertEquals("still locked", PinCodeActivity.class.getName(), show().getComponent().getClassName());
        hide();

        assertTrue(enter(screen, "1234").isFinishing());
        assertNull("unlocked", show());
    }
}
