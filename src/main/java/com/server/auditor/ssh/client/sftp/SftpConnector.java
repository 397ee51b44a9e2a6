/*
 * Opens file-browsing sessions for three kinds of target and passes each result to an
 * SftpConnectionListener. connect routes by connection type. Local targets get a session over the
 * device file system, built on the UI thread. The ssh and telnet types reuse or open a file-system
 * session through the shared SessionManager singleton, and connectS3 builds a session over an S3
 * bucket. Each successful path wraps its session in a manager object and reports it through
 * onConnected. The SSH and S3 paths also record a "Connection Established" analytics event, and
 * the constructor's Activity supplies UI-thread scheduling and string resources.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.terminal.transport.s3.S3SessionTransport;
import com.valmenex.termius.libtermius.wrappers.LocalFileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.sftp.aws.manager.AwsSftpManager;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.UriUtils;
import logging.core.AppLogger;

import java.net.URI;

public class SftpConnector {

    /**
     * Both are shared by every instance; the local connection is a Host keyed by the local URI's
     * host and carries LocalProperties naming a shell path.
     */
    public static final URI localUri = UriUtils.getLocalUri();
    public static final Connection localConnection = new Host(localUri.getHost(), "Local",
            new LocalProperties("/system/bin/sh"));



    private FileSystemSession createS3Session(AmazonS3Client s3, Bucket bucket) {
        S3SessionTransport transport = new S3SessionTransport(s3, bucket);
        return new FileSystemSession(transport);
    }

    private void trackConnectionEstablished() {
        Analytics.getInstance().trackEvent("Connection Established", "Type", "SFTP");
    }

    private Activity activity;

    /**
     * Fails fast with NullPointerException when activity is null, because connect and
     * connectSession later call runOnUiThread and getString on it without checking.
     */
    public SftpConnector(Activity activity) {
        AppLogger.log("create new SFTP manager");
        this.activity = activity;
        if (this.activity == null) {
            throw new NullPointerException();
        }
	}

    /**
     * The local SftpManager is keyed by the connection's own id and receives no terminal session,
     * unlike the SSH path.
     */
    private void openLocalSession(Connection connection, SftpConnectionListener listener) {
        FileSystemSession session = createLocalSession();
        listener.onConnected(new SftpManager(session, connection.getId(), connection));
    }

    private FileSystemSession createLocalSession() {
        LocalFileSystemSessionTransport transport = new LocalFileSystemSessionTransport();
        return new FileSystemSession(transport);
    }

    /**
     * Static entry used by connect's UI-thread lambda; it only forwards to the given instance.
     */
    public static void connectLocal(SftpConnector sftpConnector, Connection connection, SftpConnectionListener listener) {
        sftpConnector.openLocalSession(connection, listener);
    }

    public void connectS3(BasicAWSCredentials credentials, Bucket bucket, SftpConnectionListener listener) {
        // A null or empty key id or secret reports failure at once, with no client built and
        // nothing tracked; otherwise the listener is called synchronously on the caller's thread.
        if (TextUtils.isEmpty(credentials.getAWSAccessKeyId()) || TextUtils.isEmpty(credentials.getAWSSecretKey())) {
            listener.onConnectionFailed("Sorry, connection failed");
        } else {
            AmazonS3Client s3 = new AmazonS3Client(credentials);
            FileSystemSession session = createS3Session(s3, bucket);

            listener.onConnected(new AwsSftpManager(session, bucket.getName()));

            trackConnectionEstablished();
        }
    }

    /**
     * Written by each connectSession call and read when its SftpManager is built, including inside
     * the asynchronous callback, so it holds whatever the most recent call stored at that moment.
     */
    private TerminalSession terminalSession;

	public void connect(Connection connection, long sessionId, final SftpConnectionListener listener) {
		if (connection == null) {
			throw new IllegalArgumentException("URI cannot be null");
		}

		if (listener == null) {
			throw new IllegalArgumentException("SftpConnectionListener cannot be null");
		}

        // The null checks come first so the switch can dereference connection; any type other than
        // the four listed returns without calling the listener.
        switch(connection.getType()) {
            case local:
                activity.runOnUiThread(() -> connectLocal(this, connection, listener));
                break;
            case ssh:
            case both_ssh_telnet:
            case telnet:
                connectSession(listener, connection,sessionId);
                break;
            default:
                break;
        }
	}

    private void connectSession(final SftpConnectionListener listener, final Connection connection, final long sessionId) {
        FileSystemSession session = SessionManager.getInstance().getFileSystemSession((int) connection.getId());
        try {
            // Cleared first so that if the lookup throws, the field is null rather than still
            // holding an earlier call's terminal session; the exception is only printed.
            terminalSession = null;
            terminalSession = SessionManager.getInstance().getTerminalSession((int) sessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reuse an already connected session, otherwise open a new one
        if (session == null || !session.isConnected()) {
            // onConnected is posted to the UI thread here, while the failure and disconnect
            // callbacks call the listener directly on whichever thread SessionManager uses.
            SessionManager.getInstance().openFileSystemSession(connection, (int) connection.getId(), new SessionCreatedListener() {
                @Override
                public void onSessionConnected(SshSession sshSession) {
                    // The delivered SshSession is cast to FileSystemSession; any other runtime
                    // type would throw ClassCastException.
                    final SftpManager sftpManager = new SftpManager((FileSystemSession) sshSession, connection.getId(), connection, terminalSession);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnected(sftpManager);
                            trackConnectionEstablished();
                        }
                    });
                }

                @Override
                public void onSessionConnectFailed(int sessionId) {
                    listener.onConnectionFailed(activity.getString(R.string.toast_wireless_connecint_failed));
                }

                @Override
                public void onSessionDisconnected(SshSession sshSession) {
                    listener.onDisconnected();
                }
            });
        } else {
            // A live session is reused and reported synchronously on the caller's thread, without
            // posting to the UI thread.
            final SftpManager sftpManager = new SftpManager(session, connection.getId(), connection, terminalSession);
            listener.onConnected(sftpManager);
            trackConnectionEstablished();
        }
    }

    /**
     * Only true triggers SessionManager.release(); false leaves all sessions untouched.
     */
    public void setActive(boolean active) {
        if (active) {
            SessionManager.getInstance().release();
        }
    }
}
