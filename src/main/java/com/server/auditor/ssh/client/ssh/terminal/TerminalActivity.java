/*
 * Session lookup, input and pausing all go through the TerminalView: onCreate and onNewIntent pass
 * the extra's id to its showSession, and the other callbacks act on whichever session the view
 * currently holds. onNewIntent also stores the new intent, so later getIntent calls see the latest
 * id.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

/**
 * Shows the terminal session whose id is the "parameter_history" extra; Send types the input
 * line into it. The session is paused while the screen is not in front.
 */
public class TerminalActivity extends Activity {

    private static final String EXTRA_SESSION_ID = "parameter_history";

    private TerminalView mTerminalView;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        mTerminalView = findViewById(R.id.terminal_view);
        mInput = findViewById(R.id.terminal_input);
        findViewById(R.id.terminal_send).setOnClickListener(v -> sendInput());
        showSession(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSession(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TerminalSession session = mTerminalView.getCurrentTerminalSession();
        if (session != null) {
            // Skipped when the view currently holds no session.
            session.resume();
        }
    }

    @Override
    protected void onPause() {
        TerminalSession session = mTerminalView.getCurrentTerminalSession();
        if (session != null) {
            // Paused before super.onPause, the reverse of onResume, where the session is resumed
            // after super.onResume.
            session.pause();
        }
        super.onPause();
    }

    private void showSession(Intent intent) {
        // A missing extra gives -1, which is handed to the view as it is.
        mTerminalView.showSession(intent.getIntExtra(EXTRA_SESSION_ID, -1));
    }

    private void sendInput() {
        TerminalSession session = mTerminalView.getCurrentTerminalSession();
        if (session != null) {
            // The appended newline submits the line as if Enter had been pressed; the field is
            // cleared only when a session received the text.
            session.sendText(mInput.getText() + "\n");
            mInput.setText("");
        }
    }
}
