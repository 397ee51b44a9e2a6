package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A key of the additional keyboard. Its State ordinal is what the "key_autocomplete_state"
 * preference stores.
 */
public class KeyTextView extends TextView {

    public enum State {
        Released,
        Pressed
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
