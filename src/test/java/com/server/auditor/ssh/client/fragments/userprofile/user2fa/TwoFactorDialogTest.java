/*
 * Tests the steps of TwoFactorDialog by working the latest AlertDialog that Robolectric shows.
 * Each step hands its value to the callback it was given, and results gathers those values in
 * order. The tests cover these cases: being offline gives a toast and no field error, bad input
 * gives a field error and no callback, progress disables both buttons, and the negative button
 * fires the cancel listener, closes the dialog and hides the soft keyboard.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.testutil.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwoFactorDialogTest {

    private AppHarness harness;
    private Activity activity;
    private TwoFactorDialog dialog;
    private final List<Object> results = new ArrayList<>();
    /**
     * Counts calls to the cancel listener set in setUp.
     */
    private int cancels;

    @Before
    public void setUp() {
        harness = AppHarness.start();
        activity = harness.launcher.get();
        dialog = new TwoFactorDialog(activity, activity.getLayoutInflater());
        dialog.setOnCancelListener(d -> cancels++);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Always reads the newest dialog, so it follows whichever step was shown last.
     */
    private Button button(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    private EditText input() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edittext_prompt);
    }

    private void click(int which) {
        // AppHarness.idle runs after the click, so assertions see what the click caused.
        button(which).performClick();
        AppHarness.idle();
    }

    @Test
    public void stepsReportToTheirCallbacks() {
        dialog.showInstallAuthy(results::add);
        click(BUTTON_POSITIVE);
        dialog.showPhoneEntry(results::add);
        input().append("5");
        // Typing 5 shows +5: the phone field adds a leading plus sign.
        assertEquals("+5", input().getText().toString());
        input().append("55 123 4567");
        click(BUTTON_POSITIVE);
        dialog.showAuthyCodeEntry(results::add);
        input().append("123456");
        click(BUTTON_POSITIVE);
        // The install step reports null, and the phone value is the +5 prefix plus the appended
        // digits: "+5" + "55 123 4567" = "+555 123 4567".
        assertEquals(Arrays.asList(null, "+555 123 4567", "123456"), results);
        // Confirming the code does not close the dialog.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void offlineOrInvalidInputStaysOnItsStep() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        dialog.showPhoneEntry(results::add);
        input().append("5551234567");
        // No active network makes the device offline; the click shows the internet toast instead
        // of checking the field.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.toast_internet_available), ShadowToast.getTextOfLatestToast());
        assertNull(input().getError());

        shadowOf(manager).setActiveNetworkInfo(network);
        // A single digit fails the format check, so an error is set on the field.
        input().setText("5");
        click(BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_incorrect_format), input().getError().toString());
        dialog.showAuthyCodeEntry(results::add);
        // Confirming an empty code sets the empty-code error.
        click(BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.two_factor_authy_code_empty_validator), input().getError().toString());
        // No step reported a value: every bad or offline submit stayed on its step.
        assertTrue(results.isEmpty());
    }

    @Test
    public void progressLocksButtonsAndCancelEndsTheFlow() {
        dialog.showInstallAuthy(results::add);
        click(BUTTON_NEGATIVE);
        assertEquals(1, cancels);
        dialog.showPhoneEntry(results::add);
        // Both buttons must be disabled during progress and both enabled again after hideProgress.
        dialog.showProgress();
        assertFalse(button(BUTTON_POSITIVE).isEnabled() || button(BUTTON_NEGATIVE).isEnabled());
        dialog.hideProgress();
        assertTrue(button(BUTTON_POSITIVE).isEnabled() && button(BUTTON_NEGATIVE).isEnabled());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The phone entry step left the soft keyboard shown.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        click(BUTTON_NEGATIVE);
        assertEquals(2, cancels);
        // Cancelling closes the dialog and also hides the keyboard.
        assertFalse(dialog.isShowing() || shadowOf(keyboard).isSoftInputVisible());
        assertTrue(results.isEmpty());
    }
}
