/*
 * Holds the settings and credentials of one SSH connection and serves as the callback target of
 * SshClient. The client reads host, port, user, password, key and timing values through the
 * ISshOptions getters, and reports connect, disconnect, errors, keyboard-interactive prompts and
 * host-key checks through the on* methods. When user input is needed, an on* method stores a
 * PromptAcceptor in the inner result receiver and opens an info screen through
 * LibTermiusInfoActivityController. The screen answers with result codes, which the receiver turns
 * on the main thread into credential updates, acceptor calls or LibTermiusResultListener
 * callbacks.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.auth.prompt.PromptAcceptor;
import com.valmenex.terminal.transport.ssh.listeners.SshClientStateListener;
import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;
import com.valmenex.termius.libtermius.KnownhostsRequest;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.SshPrompt;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.LibTermiusKeygen;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.KnownHostsUtils;
import logging.core.AppLogger;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Credentials start as empty strings and are filled from the Connection in the constructor. A
 * decline or cancel from the info screen sets them to null, so callers reading them after a cancel
 * must allow for null.
 */
public class SshOptions implements SshClient.ISshOptions {

    /**
     * Possible values of KnownhostsRequest.getCheckResult(). onKnownhostsRequest only compares
     * against MATCH, so every other value leads to the same yes/no prompt.
     */
    final static int KNOWNHOST_CHECK_MATCH = 0;
    @SuppressWarnings("unused")
    final static int KNOWNHOST_CHECK_MISMATCH = 1;
    @SuppressWarnings("unused")
    final static int KNOWNHOST_CHECK_NOTFOUND = 2;
    @SuppressWarnings("unused")
    final static int KNOWNHOST_CHECK_FAILURE = 3;

    /**
     * Result codes the info screen sends back to LibTermiusInfoReceiver.onReceiveResult, which
     * picks its action by code. Any code missing from its switch is ignored.
     */
    public static final int RESULT_CODE_ACCEPT_CONNECTION = 1;
    public static final int RESULT_CODE_DECLINE_CONNECTION = 2;
    public static final int RESULT_CODE_SET_PASSWORD = 3;
    public static final int RESULT_CODE_SET_PASSPHRASE = 4;
    public static final int RESULT_CODE_SET_USERNAME = 5;
    public static final int RESULT_CODE_RETRY_CONNECTION = 6;
    public static final int RESULT_CODE_CLOSE_DIALOG = 7;
    public static final int RESULT_CODE_SET_KEYBOARD_INTERACTIVE = 8;
    public static final int RESULT_CODE_CLOSE_CANCELED_DIALOG = 9;
    public static final int RESULT_CODE_CONNECTION_TYPE_SELECTED = 10;
    public static final int RESULT_CODE_HOST_CHAIN_CONNECTED = 11;

    /**
     * Bundle keys read out of resultData by the receiver. EXTRA_PASSWORD also carries the
     * keyboard-interactive answer.
     */
    public static final String EXTRA_IDENTITY = "identity";
    public static final String EXTRA_PASSPHRASE = "passphrase";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_CONNECTION_TYPE = "connection_type";
    public static final String EXTRA_FAILED_SESSION_ID = "failed_session_id";
    public static final String EXTRA_SSH_USE_MOSH = "use_mosh";
    public static final String EXTRA_HOST_CHAIN_SESSION_ID = "host_chain_session_id";
    public static final String EXTRA_HOST_CHAIN_LAST_PORT = "host_chain_last_port";

    /**
     * Prefixes that showRequest matches against the start of a prompt text to choose the password
     * dialog, the verification-code dialog or the generic one.
     */
    private final static String PROMPT_PASSWORD = "Password";
    private final static String PROMPT_VERIFICATION_CODE = "Verification code";
    private final static String PROMPT_YUBIKEY_PAM = "YubiKey";

    /**
     * Held weakly, so showMessage and getContext can yield nothing once the context has been
     * collected.
     */
    private final WeakReference<Context> mContext;

    private SshClientStateListener mOnClientStateChanged;
    private LibTermiusSshClient mOptionsListener;
    private LibTermiusConnectListener mConnectListener;
    private Connection mConnection;
    private HostAppModel mCurrentHost;
    private LibTermiusInfoActivityController mInfoActivityController;
    private LibTermiusInfoReceiver mInfoReceiver;

    private String mUsername = "";
    private String mPassword = "";
    private String mPrivateKey = "";
    private String mPassphrase = "";
    private String mHostAddress = "";
    private Integer mHostChainSessionId = null;
    private String mHostChainKnownHost = null;
    /**
     * Last answer from the keyboard-interactive dialog, read by the acceptors built in
     * showRequest. It is volatile, so a write from the main-thread receiver is visible to
     * whichever thread then reads it.
     */
    private volatile String mKeyboardInteractive = "";

    /**
     * Set by decline or cancel results. Once it is set, onFailed no longer opens the failure
     * screen.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Reset to false each time a prompt is opened. The shown code never sets it to true.
     */
    private volatile boolean mIsAccepted;
    private boolean mIsConnected = false;
    private boolean mIsShowLogs;
    private boolean mIsTerminalSession;

    private int mKeepAliveInterval = 0;
    private int mKeepAliveWantReply = 0;
    private int mTimeout = 0;
    private int mCompressionLevel = 0;

    /**
     * The constructor keeps this default when the connection has no SSH properties or no port of
     * its own.
     */
    private int mPort = TerminalConnectionManager.DEFAULT_SSH_PORT;

    private int mSessionId;

    private PromptAcceptor mConnectionAcceptor = null;

    private SessionCreatedListener mOnSessionCreatedListener = null;

    private SshSession mSession = null;

    private ProxyOptions mProxyOptions = null;

    /**
     * The receiver is created before any prompt can run, because every prompt method registers its
     * acceptor on it. With no SSH properties, user, password and key stay empty and the port stays
     * at the default.
     */
    public SshOptions(Context context, Connection connection, LibTermiusResultListener libTermiusResultListener, LibTermiusInfoActivityController infoController, int sessionId, boolean isTerminalSession, boolean isShowLogs) {

        mContext = new WeakReference<>(context);

        mConnection = connection;

        mSessionId = sessionId;

        mInfoReceiver = new LibTermiusInfoReceiver(this, libTermiusResultListener);

        mInfoActivityController = infoController;

        mIsTerminalSession = isTerminalSession;

        mIsShowLogs = isShowLogs;

        mHostAddress = connection.getHost();

        SshProperties sshProperties = connection.getSshProperties();
        if (sshProperties != null) {

            SshKeyDBModel sshKeyDBModel = sshProperties.getSshKey();

            mUsername = sshProperties.getUser();

            mPassword = sshProperties.getPassword();

            // A null port falls back to DEFAULT_SSH_PORT; otherwise the Integer is unboxed into
            // mPort.
            if (sshProperties.getPort() == null) {
                mPort = TerminalConnectionManager.DEFAULT_SSH_PORT;
            } else {
                mPort = sshProperties.getPort();
            }

            // A key that checkPrivateKeyIsPuttyKey accepts is converted with its passphrase by
            // generateSshKeyFromPuttyKey, and only the converted private key is kept. Any other
            // key text is used as is, and the passphrase is copied in both cases.
            if (sshKeyDBModel != null) {
                if (LibTermiusKeygen.checkPrivateKeyIsPuttyKey(sshKeyDBModel.getPrivateKey())) {
                    mPrivateKey = LibTermiusKeygen.generateSshKeyFromPuttyKey(sshKeyDBModel.getPrivateKey(), sshKeyDBModel.getPassphrase(), true).getPrivateKey();
                } else {
                    mPrivateKey = sshKeyDBModel.getPrivateKey();
                }
                mPassphrase = sshKeyDBModel.getPassphrase();
            }
        }
    }

    /**
     * Saves the accepted host key under a bracketed host:port name, so the same host on different
     * ports gets separate entries.
     */
    private void addPublicKeyToKnownHosts(String publicKey) {
        // For host h and port 2222 this gives "[h]:2222". The current mHostAddress and mPort are
        // used, so setHostAddress or setPort calls made earlier change the stored name.
        final String key = String.format("[%s]:%s", getHost(), getPort());
        AppLogger.debug("--- Key to insert: %s", key);
        KnownHostsUtils.addKnownHost(new KnownHostsDBModel(key, publicKey.trim()));
    }

    /**
     * Builds the yes/no dialog text from the host plus the key type and fingerprint in the
     * request.
     */
    private String getMessageForFingerprintRequest(KnownhostsRequest request) {
        return "The authenticity of host '" +
                getHost() +
                "' can't be established.\n" +
                request.getKeyType() +
                " key fingerprint is " +
                request.getFingerprint() +
                ".\nContinue to proceed with connection and add this host to Known Hosts.";
    }

    /**
     * Opens info activity.
     *
     * @param intentAction intent action
     * @param message      message for activity
     */
    private boolean openInfoActivity(String intentAction, String message) {

        // Passes this options object along with the action and message, and tells the screen
        // whether this is a terminal session and whether to show logs.
        LibTermiusInfoActivityController.InfoActivityRequest request = new LibTermiusInfoActivityController.InfoActivityRequest(intentAction, message, mIsTerminalSession, mIsShowLogs, this);

        AppLogger.debug("--- mInfoActivityController: %s", mInfoActivityController);
        // Returns whatever runOpener reports. onSuccess uses this result to decide whether it must
        // notify the connect listener itself.
        return mInfoActivityController.runOpener(request);
    }

    /**
     * Shows request dialog to the user.
     *
     * @param message message for dialog
     * @param request keyboard interactive request
     */
    private void showRequest(String message, KeyboardInteractiveRequest request) {
        // Prompt texts beginning with "Password" use the stored password if there is one, so the
        // user is only asked when none is stored.
        if (message.startsWith(PROMPT_PASSWORD)) {
            // The dialog path depends on result order: RESULT_CODE_SET_PASSWORD must arrive before
            // RESULT_CODE_ACCEPT_CONNECTION. Otherwise accept() resolves with the value still
            // stored.
            if (TextUtils.isEmpty(getPassword())) {
                onPromptPassword(PROMPT_PASSWORD + ": ", new PromptAcceptor() {
                    @Override
                    public void accept() {
                        request.resolve(new String[]{ getPassword() });
                        // Clearing the password after it has been sent means a second "Password"
                        // prompt in the same session goes to the user instead of repeating the
                        // stored value.
                        mPassword = "";
                    }

                    @Override
                    public void decline() {
                        request.cancel();
                    }
                });
            } else {
                request.resolve(new String[]{ getPassword() });
                mPassword = "";
            }
        } else if (message.startsWith(PROMPT_VERIFICATION_CODE)) {
            // Verification codes are never stored. Each one is asked for, and the request is
            // resolved with whatever the keyboard-interactive dialog last set.
            onPromptKeyboardInteractive(PROMPT_VERIFICATION_CODE + ": ", new PromptAcceptor() {
                @Override
                public void accept() {
                    request.resolve(new String[]{ mKeyboardInteractive });
                }

                @Override
                public void decline() {
                    request.cancel();
                }
            });
        } else {
            // Any other prompt shows its own text unchanged, and is answered the same way as a
            // verification code.
            onPromptKeyboardInteractive(message, new PromptAcceptor() {
                @Override
                public void accept() {
                    request.resolve(new String[]{ mKeyboardInteractive });
                }

                @Override
                public void decline() {
                    request.cancel();
                }
            });
        }
    }

    public Connection getConnection() {
        return mConnection;
    }

    public Context getContext() {
        return mContext.get();
    }

    public HostAppModel getCurrentHost() {
        return mCurrentHost;
    }

    @Override
    public int getCompressionLevel() {
        return mCompressionLevel;
    }

    /**
     * No variables are supplied; the client gets null, not an empty map.
     */
    @Override
    public Map<String, String> getEnvironmentVariables() {
        return null;
    }

    @Override
    public String getHost() {
        return mHostAddress;
    }

    public String getHostChainKnownHost() {
        return mHostChainKnownHost;
    }

    public Integer getHostChainSessionId() {
        return mHostChainSessionId;
    }

    public LibTermiusInfoActivityController getInfoActivityController() {
        return mInfoActivityController;
    }

    public ResultReceiver getInfoReceiver() {
        return mInfoReceiver;
    }

    @Override
    public int getKeepaliveInterval() {
        return mKeepAliveInterval;
    }

    @Override
    public int getKeepaliveWantReply() {
        return mKeepAliveWantReply;
    }

    public final String getKeyboardInteractive() {
        return mKeyboardInteractive;
    }

    /**
     * Read fresh from AppComponents on every call, so hosts added through addPublicKeyToKnownHosts
     * show up on the next check.
     */
    @Override
    public String[] getKnownhosts() {
        return AppComponents.getInstance().getKnownHosts();
    }

    public SessionCreatedListener getOnSessionCreatedListener() {
        return mOnSessionCreatedListener;
    }

    @Override
    public String getPassphrase() {
        return mPassphrase;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    @Override
    public String getPrivateKey() {
        return mPrivateKey;
    }

    @Override
    public ProxyOptions getProxyOptions() {
        return mProxyOptions;
    }

    public SshSession getSession() {
        return mSession;
    }

    public int getSessionId() {
        return mSessionId;
    }

    @Override
    public int getTimeout() {
        return mTimeout;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    public final boolean isAccepted() {
        return mIsAccepted;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * setOnClientStateChangedListener must have been called before the client connects or
     * disconnects, since the state listener is called without a null check. The options listener
     * is optional.
     */
    @Override
    public void onConnect() {
        mIsConnected = true;
        mOnClientStateChanged.onConnected();

        if (mOptionsListener != null) {
            mOptionsListener.onConnected();
        }
    }

    @Override
    public void onDisconnect() {
        mIsConnected = false;
        AppLogger.debug("--- libTermius disconnected");
        mOnClientStateChanged.onDisconnected();

        if (mOptionsListener != null) {
            mOptionsListener.onDisconnected();
        }
    }

    /**
     * Errors only go to the state listener as an Exception carrying the message. No info screen is
     * opened here.
     */
    @Override
    public void onError(int code, String message) {
        AppLogger.debug("--- libTermius error: %s message: %s", code, message);
        mOnClientStateChanged.onFailed(new Exception(message));
    }

    /**
     * Skipped after the user has canceled or declined, so a cancellation does not also show a
     * failure screen.
     */
    public void onFailed(@Nullable String message) {
        if (!isCanceled()) {
            openInfoActivity("action_failed", message);
        }
    }

    /**
     * Logs the request and then hands each prompt's text to showRequest together with the shared
     * request object.
     */
    @Override
    public void onKeyboardInteractive(final KeyboardInteractiveRequest request) {
        AppLogger.debug("--- KeyboardInteractiveRequest name: %s Instructions: %s", request.getName(), request.getInstruction());
        for (SshPrompt prompt : request.getPrompts()) {
            AppLogger.debug("--- KeyboardInteractiveRequest prompt: %s", prompt.getText());
            showRequest(prompt.getText(), request);
        }

    }

    /**
     * Without a public key there is nothing to store, so the failure screen is shown with the
     * fingerprint and the request is canceled.
     */
    @Override
    public void onKnownhostsRequest(final KnownhostsRequest request) {
        if (request.getPublicKey() == null) {
            onFailed("Could not get host's public key.\n\n" +
                    "Fingerprint is: " + request.getFingerprint());
            request.cancel();
            return;
        }
        AppLogger.debug("--- KnownHostRequest keyType: %s Fingerprint: %s Check: %s publicKey: %s",
                request.getKeyType(), request.getFingerprint(), request.getCheckResult(), request.getPublicKey());

        // A mismatch, a missing entry or a failed check all lead to the same question. A MATCH
        // result gets no handling in this method.
        if (request.getCheckResult() != KNOWNHOST_CHECK_MATCH) {
            onPromptYesNo(getMessageForFingerprintRequest(request), new PromptAcceptor() {
                @Override
                public void accept() {
                    // The key is saved before resolve(), so it is already in the known hosts once
                    // the connection goes on.
                    addPublicKeyToKnownHosts(request.getPublicKey());
                    request.resolve();
                }

                @Override
                public void decline() {
                    request.cancel();
                }
            });
        }
    }

    public void onPromptConnectionType() {
        openInfoActivity("action_prompt_connection_type", null);
    }

    /**
     * Unlike the other prompts, this one passes the chaining host to the request with an empty
     * message and ignores the value runOpener returns.
     */
    public void onPromptHostChain(ChainingHost host) {
        final LibTermiusInfoActivityController.InfoActivityRequest request = new LibTermiusInfoActivityController.InfoActivityRequest(
                "action_prompt_host_chain", "", mIsTerminalSession, mIsShowLogs, this, host
        );

        mInfoActivityController.runOpener(request);
    }

    /**
     * Opens info activity requesting keyboard interactive.
     *
     * @param message    message
     * @param acceptor   acceptor
     */
    protected void onPromptKeyboardInteractive(String message, PromptAcceptor acceptor) {
        // The acceptor must be registered before the screen opens, since an accept or decline
        // result is sent to whichever acceptor is stored at that moment.
        setAccepted(false);
        mInfoReceiver.addAcceptor(acceptor);
        openInfoActivity("action_prompt_keyboard_interactive", message);
    }

    public void onPromptPassphrase(String message) {
        openInfoActivity("action_prompt_passphrase", message);
    }

    /**
     * Opens info activity requesting password keyboard interactive.
     *
     * @param message  message
     * @param acceptor acceptor
     */
    public void onPromptPassword(String message, PromptAcceptor acceptor) {
        // Same order as the keyboard-interactive prompt; the typed password comes back through
        // RESULT_CODE_SET_PASSWORD into mPassword.
        setAccepted(false);
        mInfoReceiver.addAcceptor(acceptor);
        openInfoActivity("action_prompt_password", message);
    }

    public void onPromptUsername() {
        // The dialog shows the connection alias, falling back to the host address when the alias
        // is null or empty.
        String text = mConnection.getAlias();

        if (TextUtils.isEmpty(text)) {
            text = mConnection.getHost();
        }

        openInfoActivity("action_prompt_username", text);
    }

    public void onPromptYesNo(String message, PromptAcceptor acceptor) {
        setAccepted(false);
        // Unlike the other prompts this checks the receiver for null, although the constructor
        // always creates one.
        if (mInfoReceiver != null) {
            mInfoReceiver.addAcceptor(acceptor);
        }
        openInfoActivity("action_prompt_yes_no", message);
    }

    /**
     * If the success screen is not opened, the connect listener is called here. If it is opened,
     * the receiver calls it later on RESULT_CODE_CLOSE_DIALOG.
     */
    public void onSuccess() {
        AppLogger.debug("--- Success! mConnectListener is %s", mConnectListener);

        if (!openInfoActivity("action_success", "")) {
            if (mConnectListener != null) {
                mConnectListener.onConnect();
            }
        }
    }

    /**
     * Exists for callers of isAccepted. Within the shown code it is only ever called with false.
     */
    public final void setAccepted(final boolean accepted) {
        this.mIsAccepted = accepted;
    }

    public void setCanceled(boolean canceled) {
        this.mIsCanceled = canceled;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.mCompressionLevel = compressionLevel;
    }

    /**
     * Stored twice: here for the direct call in onSuccess, and in the receiver for the
     * RESULT_CODE_CLOSE_DIALOG path.
     */
    public void setConnectListener(final LibTermiusConnectListener connectListener) {
        this.mConnectListener = connectListener;
        mInfoReceiver.setConnectListener(connectListener);
    }

    public void setConnectionAcceptor(final PromptAcceptor connectionAcceptor) {
        this.mConnectionAcceptor = connectionAcceptor;
    }

    public void setCurrentHost(final HostAppModel mCurrentHost) {
        this.mCurrentHost = mCurrentHost;
    }

    public void setHostAddress(final String mHostAddress) {
        this.mHostAddress = mHostAddress;
    }

    public void setHostChainKnownHost(String host) {
        mHostChainKnownHost = host;
    }

    public void setHostChainSessionId(Integer sessionId) {
        mHostChainSessionId = sessionId;
    }

    @SuppressWarnings("unused")
    public void setKeepAliveInterval(final int keepAliveInterval) {
        this.mKeepAliveInterval = keepAliveInterval;
    }

    @SuppressWarnings("unused")
    public void setKeepAliveWantReply(final int keepAliveWantReply) {
        this.mKeepAliveWantReply = keepAliveWantReply;
    }

    public final void setKeyboardInteractive(final String keyboardInteractive) {
        this.mKeyboardInteractive = keyboardInteractive;
    }

    public void setOnClientStateChangedListener(SshClientStateListener sshClientListener){
        this.mOnClientStateChanged = sshClientListener;
    }

    public void setOnSessionCreatedListener(SessionCreatedListener listener) {
        mOnSessionCreatedListener = listener;
    }

    public void setOptionsListener(final LibTermiusSshClient optionsListener) {
        this.mOptionsListener = optionsListener;
    }

    public void setPassphrase(String passphrase) {
        this.mPassphrase = passphrase;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public void setPrivateKey(String mPrivateKey) {
        this.mPrivateKey = mPrivateKey;
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        mProxyOptions = proxyOptions;
    }

    public void setSession(SshSession session) {
        mSession = session;
    }

    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void showConnectionLogs() {
        openInfoActivity("show_connection_logs", null);
    }

    /**
     * Does nothing once the weakly held context has been collected.
     */
    public void showMessage(String message) {
        Context context = mContext.get();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the info screen through the controller. The receiver calls this on cancel and when a
     * dialog closes outside a host chain.
     */
    public void unlock() {
        mInfoActivityController.close();
    }

    /**
     * Notified once a connection is usable: directly from onSuccess, or from the receiver after
     * the success dialog closes.
     */
    public interface LibTermiusConnectListener {
        void onConnect();
    }

    /**
     * Receives the results that SshOptions cannot apply to itself, such as a new identity, a retry
     * or a chosen connection type.
     */
    public interface LibTermiusResultListener {
        void onSetPassphrase(String passphrase);
        void onSetIdentity(Identity identity);
        void onRetry(Integer failedSessionId);
        void onCancel();
        void onConnectionTypeSelected(ConnectionType connectionType, boolean mosh);
        void onChainConnected(Integer hostChainSessionId, int hostChainLastPort);
    }

    /**
     * Receiver for info activity results.
     */
    @SuppressLint("ParcelCreator")
    private final class LibTermiusInfoReceiver extends ResultReceiver {

        /**
         * Single slot: each prompt replaces the previous acceptor, so accept and decline always go
         * to the prompt opened last.
         */
        private PromptAcceptor mAcceptor;
        private SshOptions mParent;
        private LibTermiusConnectListener mConnectListener;
        private LibTermiusResultListener mResultListener;

        /**
         * Creates a new ResultReceiver to receive results.
         *
         */
        public LibTermiusInfoReceiver(SshOptions parent, LibTermiusResultListener resultListener) {
            // A main-looper Handler makes every onReceiveResult call run on the main thread,
            // whatever thread sends the result.
            super(new Handler(Looper.getMainLooper()));
            mParent = parent;
            mResultListener = resultListener;
        }

        public void addAcceptor(PromptAcceptor acceptor) {
            mAcceptor = acceptor;
        }

        /**
         * Called when a result is delivered to the target.
         *
         * @param resultCode The integer result code returned by the sender.
         * @param resultData The extra data returned by the sender, or null if none.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Only the keys are logged, the values may hold passwords or passphrases
            AppLogger.debug("--- ResultData: %s", resultData != null ? resultData.keySet() : null);

            // Only the keys of the result bundle are logged. The cases that read extras assume
            // resultData is present for their code.
            switch (resultCode) {

                // Only stores the value; the password is sent to the server when the following
                // accept result reaches the acceptor built in showRequest.
                case RESULT_CODE_SET_PASSWORD:
                    mParent.setPassword(resultData.getString(EXTRA_PASSWORD));
                    break;

                // The keyboard-interactive answer arrives under EXTRA_PASSWORD, not under a key of
                // its own.
                case RESULT_CODE_SET_KEYBOARD_INTERACTIVE:
                    mParent.setKeyboardInteractive(resultData.getString(EXTRA_PASSWORD));
                    break;

                // Passphrases go to the result listener and are not written into mPassphrase here.
                case RESULT_CODE_SET_PASSPHRASE:
                    mResultListener.onSetPassphrase(resultData.getString(EXTRA_PASSPHRASE));
                    break;

                // Resolves whichever prompt registered the current acceptor: a password, a
                // keyboard-interactive answer or a host-key confirmation.
                case RESULT_CODE_ACCEPT_CONNECTION:
                    mAcceptor.accept();
                    break;

                // Marking the session canceled first keeps onFailed from opening a failure screen
                // afterwards. Credentials are set to null and the info screen is closed.
                case RESULT_CODE_CLOSE_CANCELED_DIALOG:

                    mParent.setCanceled(true);
                    mParent.setKeyboardInteractive(null);
                    mParent.setPassphrase(null);
                    mParent.setPassword(null);
                    mResultListener.onCancel();

                    // There is no unlock method on ResultReceiver, so this calls the enclosing
                    // SshOptions.unlock(), the same target mParent.unlock() reaches.
                    unlock();

                    break;

                // Clears the credentials and marks the session canceled before decline(), so the
                // cancel flag is already set when the client reacts to the declined request.
                case RESULT_CODE_DECLINE_CONNECTION:

                    mParent.setKeyboardInteractive(null);
                    mParent.setPassphrase(null);
                    mParent.setPassword(null);
                    mParent.setCanceled(true);
                    mAcceptor.decline();
                    break;

                // The identity is read as a Parcelable from EXTRA_IDENTITY and passed to the
                // listener unchanged.
                case RESULT_CODE_SET_USERNAME:

                    Identity identity = resultData.getParcelable(EXTRA_IDENTITY);
                    mResultListener.onSetIdentity(identity);
                    break;

                case RESULT_CODE_RETRY_CONNECTION:

                    // getInt returns 0 when EXTRA_FAILED_SESSION_ID is absent, and the value is
                    // boxed for onRetry.
                    int failedSessionId = resultData.getInt(EXTRA_FAILED_SESSION_ID);
                    mResultListener.onRetry(failedSessionId);
                    break;

                // Within a host chain the screen stays open for the next hop; the connect listener
                // is notified either way, if one is set.
                case RESULT_CODE_CLOSE_DIALOG:

                    if (mParent.getHostChainSessionId() == null) {
                        mParent.unlock();
                    }

                    if (mConnectListener != null) {
                        mConnectListener.onConnect();
                    }

                    break;
                // getBoolean falls back to false when EXTRA_SSH_USE_MOSH is missing.
                case RESULT_CODE_CONNECTION_TYPE_SELECTED:
                    final String connectionType = resultData.getString(EXTRA_CONNECTION_TYPE);
                    final boolean isUseMosh = resultData.getBoolean(EXTRA_SSH_USE_MOSH, false);

                    ConnectionType type = ConnectionType.ssh;
                    // Only the exact string "telnet" selects telnet. Any other value, including a
                    // missing one, falls back to ssh.
                    if (ConnectionType.telnet.name().equals(connectionType)) {
                        type = ConnectionType.telnet;
                    }

                    mResultListener.onConnectionTypeSelected(type, isUseMosh);

                    break;
                // Both values are read with getInt, so a missing extra arrives as 0.
                case RESULT_CODE_HOST_CHAIN_CONNECTED:
                    mResultListener.onChainConnected(
                            resultData.getInt(EXTRA_HOST_CHAIN_SESSION_ID),
                            resultData.getInt(EXTRA_HOST_CHAIN_LAST_PORT)
                    );

                    break;
            }
        }

        public void setConnectListener(LibTermiusConnectListener connectListener) {
            mConnectListener = connectListener;
        }
    }

}
