/*
 * The prompt screen is fed through a static handoff: onCreate takes the controller from sStarting
 * and asks it for the first request, and the controller may later call show() with further
 * requests for the same screen. Each request resets the controls, and each button press becomes
 * one or more result codes posted to the request's receiver on the main looper. After an answer
 * the screen either switches to a log view or detaches and finishes. Log lines from the EventBus
 * keep appending to the log view for as long as the activity is registered.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sessions.events.LogMessageEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.valmenex.termius.libtermius.wrappers.options.SshOptions.*;

/**
 * The prompt screen of LibTermiusInfoActivityController: shows one connection request at a time
 * (a question, an input, the failure with Retry / Close, or the connection log) and answers it
 * through the request's SshOptions.getInfoReceiver(). Back and Cancel cancel the connection.
 */
public class LibTermiusInfoActivity extends Activity {

    /**
     * These strings are compared with InfoActivityRequest.getAction() in show(), onPositive() and
     * cancel(). A request whose action matches none of them falls to the plain "connecting" view
     * in show().
     */
    private static final String ACTION_YES_NO = "action_prompt_yes_no";
    private static final String ACTION_PASSWORD = "action_prompt_password";
    private static final String ACTION_KEYBOARD_INTERACTIVE = "action_prompt_keyboard_interactive";
    private static final String ACTION_PASSPHRASE = "action_prompt_passphrase";
    private static final String ACTION_USERNAME = "action_prompt_username";
    private static final String ACTION_CONNECTION_TYPE = "action_prompt_connection_type";
    private static final String ACTION_HOST_CHAIN = "action_prompt_host_chain";
    /**
     * No case in show() matches this action, so the log view built by answered() uses the default
     * branch: a "connecting" message with no input and no positive button, only Cancel.
     */
    private static final String ACTION_SHOW_LOGS = "show_connection_logs";

    /**
     * Because this value is non-zero, showPrompt also makes the input visible, and the password
     * variation masks what is typed.
     */
    private static final int INPUT_PASSWORD =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private LibTermiusInfoActivityController mController;
    /**
     * The request on screen, read by onPositive(), cancel() and send(). show() replaces it each
     * time the controller hands over a new request.
     */
    private InfoActivityRequest mRequest;
    private TextView mMessage;
    private EditText mInput;
    /**
     * It is only made visible for the connection-type prompt, but its checked state is sent with
     * either choice, telnet included.
     */
    private CheckBox mUseMosh;
    private TextView mLog;
    private Button mPositive;
    private Button mNeutral;
    private Button mNegative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        mMessage = findViewById(R.id.info_message);
        mInput = findViewById(R.id.info_input);
        mUseMosh = findViewById(R.id.info_mosh);
        mLog = findViewById(R.id.info_log);
        mPositive = findViewById(R.id.info_positive);
        mNeutral = findViewById(R.id.info_neutral);
        mNegative = findViewById(R.id.info_negative);
        mPositive.setOnClickListener(v -> onPositive());
        // The neutral button always picks telnet; show() makes it visible only for the
        // connection-type prompt.
        mNeutral.setOnClickListener(v -> selectConnectionType(ConnectionType.telnet));
        mNegative.setOnClickListener(v -> cancel());
        // Registered here and unregistered in onDestroy, so log lines arrive for the whole life of
        // the screen, across every request it shows.
        EventBus.getInstance().register(this);

        // The controller sets sStarting just before starting this activity. attach() returns null
        // when that controller has since closed or already has a screen attached, and such a
        // screen finishes without showing anything.
        mController = LibTermiusInfoActivityController.sStarting;
        InfoActivityRequest request = mController != null ? mController.attach(this) : null;
        if (request == null) {
            finish();
        } else {
            show(request);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        if (mController != null) {
            // detach() only clears the controller when this activity is the one attached to it, so
            // a screen refused in onCreate leaves another screen's controller untouched.
            mController.detach(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancel() rather than just finishing, so the receiver still gets the
        // decline and close codes.
        cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogMessage(LogMessageEvent event) {
        // ThreadMode.MAIN delivers this on the UI thread, so the TextView can be touched directly.
        // showPrompt never clears mLog, so lines from earlier requests stay.
        mLog.append(event.message + "\n");
    }

    /**
     * Shows the request; "action_success" is answered at once.
     */
    void show(InfoActivityRequest request) {
        // It is stored before the switch because send() reads the receiver from mRequest.
        mRequest = request;
        String message = request.getMessage();
        switch (request.getAction()) {
            case LibTermiusInfoActivityController.ACTION_SUCCESS:
                // Only the close code is sent, and the previous prompt's controls stay as they
                // were. Since mRequest is now the success request, a later cancel() sends the
                // close-canceled code alone.
                send(RESULT_CODE_CLOSE_DIALOG, null);
                break;
            case ACTION_YES_NO:
                showPrompt(message, 0, R.string.yes);
                break;
            case ACTION_PASSWORD:
            case ACTION_KEYBOARD_INTERACTIVE:
            case ACTION_PASSPHRASE:
                showPrompt(message, INPUT_PASSWORD, R.string.ok);
                break;
            case ACTION_USERNAME:
                // Here the request's message is a format argument of the username string rather
                // than the text shown as is.
                showPrompt(getString(R.string.prompt_username, message), InputType.TYPE_CLASS_TEXT,
                        R.string.ok);
                break;
            case ACTION_CONNECTION_TYPE:
                showPrompt(getString(R.string.prompt_connection_type), 0,
                        R.string.connection_type_ssh);
                // These are set after showPrompt because showPrompt hides the neutral button and
                // the checkbox for every prompt.
                mNeutral.setVisibility(View.VISIBLE);
                mUseMosh.setVisibility(View.VISIBLE);
                break;
            case LibTermiusInfoActivityController.ACTION_FAILED:
                showPrompt(message, 0, R.string.retry);
                // This also comes after showPrompt, which resets the negative text to Cancel. The
                // button still calls cancel().
                mNegative.setText(R.string.close);
                break;
            case ACTION_HOST_CHAIN:
                showPrompt(getString(R.string.connecting), 0, 0);
                // The request is passed on to SessionManager with the chain's host list. This
                // screen offers only Cancel for it.
                SessionManager.getInstance().createHostChainSession(request.getHost().getHostList(),
                        request);
                break;
            default:
                showPrompt(getString(R.string.connecting), 0, 0);
                break;
        }
    }

    /**
     * An inputType of 0 hides the input, a positiveText of 0 the positive button.
     */
    private void showPrompt(String message, int inputType, int positiveText) {
        // Every control is reset, so nothing from the previous request carries over: the input
        // text is cleared, the neutral button and checkbox are hidden, and the negative text goes
        // back to Cancel.
        mMessage.setText(message);
        mInput.setText("");
        mInput.setInputType(inputType);
        mInput.setVisibility(inputType == 0 ? View.GONE : View.VISIBLE);
        mPositive.setVisibility(positiveText == 0 ? View.GONE : View.VISIBLE);
        if (positiveText != 0) {
            mPositive.setText(positiveText);
        }
        mNeutral.setVisibility(View.GONE);
        mUseMosh.setVisibility(View.GONE);
        mNegative.setText(R.string.cancel);
    }

    private void onPositive() {
        // The text is read even when the input is hidden; showPrompt cleared it, so in that case
        // it is empty.
        String text = mInput.getText().toString();
        Bundle data = new Bundle();
        switch (mRequest.getAction()) {
            case ACTION_YES_NO:
                send(RESULT_CODE_ACCEPT_CONNECTION, null);
                break;
            case ACTION_PASSWORD:
            case ACTION_KEYBOARD_INTERACTIVE:
                data.putString(EXTRA_PASSWORD, text);
                // For example, keyboard-interactive posts SET_KEYBOARD_INTERACTIVE and then
                // ACCEPT_CONNECTION. Both go to the same main looper, so the receiver gets them in
                // that order.
                send(ACTION_PASSWORD.equals(mRequest.getAction()) ? RESULT_CODE_SET_PASSWORD
                        : RESULT_CODE_SET_KEYBOARD_INTERACTIVE, data);
                send(RESULT_CODE_ACCEPT_CONNECTION, null);
                break;
            case ACTION_PASSPHRASE:
                data.putString(EXTRA_PASSPHRASE, text);
                // A passphrase gets only its set code, with no accept code after it.
                send(RESULT_CODE_SET_PASSPHRASE, data);
                break;
            case ACTION_USERNAME:
                // Not visible: only the user name replaces the stored one, the rest is kept.
                data.putParcelable(EXTRA_IDENTITY, new Identity(text, null, null, false));
                send(RESULT_CODE_SET_USERNAME, data);
                break;
            case ACTION_CONNECTION_TYPE:
                selectConnectionType(ConnectionType.ssh);
                // It returns here because selectConnectionType already calls answered(); falling
                // through would answer twice.
                return;
            case LibTermiusInfoActivityController.ACTION_FAILED:
                // The session id travels with the retry code so the receiver can tell which
                // session failed.
                data.putInt(EXTRA_FAILED_SESSION_ID, mRequest.getSshOptions().getSessionId());
                send(RESULT_CODE_RETRY_CONNECTION, data);
                break;
        }
        answered();
    }

    private void selectConnectionType(ConnectionType type) {
        Bundle data = new Bundle();
        // The enum constant's name is sent as the string, for example "telnet" for
        // ConnectionType.telnet.
        data.putString(EXTRA_CONNECTION_TYPE, type.name());
        data.putBoolean(EXTRA_SSH_USE_MOSH, mUseMosh.isChecked());
        send(RESULT_CODE_CONNECTION_TYPE_SELECTED, data);
        answered();
    }

    /**
     * With connection logs on, the screen goes back to the log; otherwise it closes.
     */
    private void answered() {
        if (mRequest.isShowLogs()) {
            // The log view carries over the answered request's terminal flag and options. Its
            // showLogs flag is true, so answering from it would rebuild the log view again.
            show(new InfoActivityRequest(ACTION_SHOW_LOGS, null, mRequest.isTerminalSession(), true,
                    mRequest.getSshOptions()));
        } else {
            leave();
        }
    }

    /**
     * A prompt the connection is blocked on is declined first, so the connection stops waiting.
     */
    private void cancel() {
        String action = mRequest.getAction();
        // Only these three actions get a decline code; for any other action only the
        // close-canceled code goes out.
        if (ACTION_YES_NO.equals(action) || ACTION_PASSWORD.equals(action)
                || ACTION_KEYBOARD_INTERACTIVE.equals(action)) {
            send(RESULT_CODE_DECLINE_CONNECTION, null);
        }
        send(RESULT_CODE_CLOSE_CANCELED_DIALOG, null);
        leave();
    }

    private void leave() {
        // Detaching before finish clears the controller at once, so its runOpener starts a new
        // screen instead of routing a request to this finishing one. The detach in onDestroy then
        // finds nothing to clear.
        mController.detach(this);
        finish();
    }

    /**
     * Posted, as a ResultReceiver does on a device (Robolectric's answers at once), so the screen
     * has left or moved on before a follow-up request arrives.
     */
    private void send(int resultCode, Bundle data) {
        // The receiver is read now, not inside the posted task, so a show() that replaces mRequest
        // before the task runs cannot redirect an answer already given.
        ResultReceiver receiver = mRequest.getSshOptions().getInfoReceiver();
        // Every send is posted to the one main looper, so codes sent in a row arrive in the order
        // they were sent.
        new Handler(Looper.getMainLooper()).post(() -> receiver.send(resultCode, data));
    }
}
