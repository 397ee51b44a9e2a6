package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.helpers.SessionManager;

/**
 * Launcher screen. Binds SessionManager to the session service; actions queued through
 * SessionManager.enqueueAction run once the service is connected.
 */
public class SshNavigationDrawerActivity extends Activity {

    public interface PendingAction {
        void run();
    }

    /**
     * SessionManager binds only while it holds no service, and a later instance must not unbind
     * a connection it did not make.
     */
    private boolean mIsBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        mIsBinding = SessionManager.getInstance().isDisconnected();
        SessionManager.getInstance().bindService(this);
    }

    @Override
    protected void onDestroy() {
        if (mIsBinding) {
            SessionManager.getInstance().unbindService(this);
        }
        super.onDestroy();
    }
}
