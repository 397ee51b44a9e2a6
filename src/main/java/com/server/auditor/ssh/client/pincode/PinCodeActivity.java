package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;

/**
 * Asks for the PIN while the app is locked; closes once the right one is entered.
 */
public class PinCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        EditText input = findViewById(R.id.pin_input);
        findViewById(R.id.pin_unlock).setOnClickListener(v -> {
            if (new PinCodeLock().unlock(this, input.getText().toString())) {
                finish();
            } else {
                input.setText("");
                input.setError(getString(R.string.pin_code_wrong));
            }
        });
    }
}
