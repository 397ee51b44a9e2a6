// Stand-in for the maker's native SSH library (libtermius): the SSH client. The real work is
// done by JSch (com.github.mwiede:jsch).
package com.valmenex.termius.libtermius;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.JSchHostKeyException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One SSH connection. connect() blocks, asking the options about host keys and credentials on
 * the connecting thread; the other calls need a connected client.
 */
public class SshClient {

    public static final int ERROR_CONNECTION = 1;
    public static final int ERROR_HOST_KEY = 2;
    public static final int ERROR_AUTH = 3;

    static final int CHECK_MATCH = 0;
    static final int CHECK_MISMATCH = 1;
    static final int CHECK_NOT_FOUND = 2;

    public interface ISshOptions {
        String getHost();

        int getPort();

        String getUsername();

        String getPassword();

        String getPrivateKey();

        String getPassphrase();

        /**
         * Lines of the form "[host]:port type base64".
         */
        String[] getKnownhosts();

        ProxyOptions getProxyOptions();

        Map<String, String> getEnvironmentVariables();

        /**
         * Seconds between keep-alive requests, 0 for none.
         */
        int getKeepaliveInterval();

        /**
         * Keep-alive requests left unanswered before the connection counts as lost.
         */
        int getKeepaliveWantReply();

        /**
         * Connect timeout in seconds, 0 for none.
         */
        int getTimeout();

        /**
         * zlib level, 0 for no compression.
         */
        int getCompressionLevel();

        void onConnect();

        void onDisconnect();

        void onError(int code, String message);

        void onKeyboardInteractive(KeyboardInteractiveRequest request);

        void onKnownhostsRequest(KnownhostsRequest request);
    }

    public interface IShellOptions {
        IAgentOptions getAgentOptions();

        PtyOptions getPtyOptions();

        void onData(byte[] data);

        void onDisconnect();

        void onReady(RemoteTerminal terminal);
    }

    public interface IAgentOptions {
        boolean isUseAgentForwarding();

        SshAgentStorage getAgentStorage();

        /**
         * Told before the shell opens whether the forwarded agent will run; keys meant for it
         * are added to the storage here.
         */
        void onComplete(boolean isRunning);

        void onPrompt(SshAgentPromptRequest request);
    }

    public interface LogListener {
        void onLog(String line);
    }

    private final ISshOptions mOptions;
    private final AtomicBoolean mOwesDisconnect = new AtomicBoolean();
    private volatile Session mSession;
    private volatile BlockingRequest mPending;
    private volatile RemoteTerminal mTerminal;
    private volatile boolean mClosed;
    private volatile LogListener mLogListener;

    public SshClient(ISshOptions options) {
        mOptions = options;
    }

    public void setLogListener(LogListener listener) {
        mLogListener = listener;
    }

    /**
     * Connects and authenticates: options.onConnect() on success, options.onError(code, message)
     * on any failure. Never throws.
     */
    public void connect() {
        try {
            JSch jsch = new JSch();
            addPrivateKey(jsch);
            Session session = jsch.getSession(mOptions.getUsername(), mOptions.getHost(), mOptions.getPort());
            session.setLogger(new JschLog());
            session.setHostKeyRepository(new KnownHosts());
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
            session.setUserInfo(new Prompts());
            session.setProxy(toProxy(mOptions.getProxyOptions()));
            if (mOptions.getKeepaliveInterval() > 0) {
                session.setServerAliveInterval(mOptions.getKeepaliveInterval() * 1000);
            }
            if (mOptions.getKeepaliveWantReply() > 0) {
                session.setServerAliveCountMax(mOptions.getKeepaliveWantReply());
            }
            if (mOptions.getCompressionLevel() > 0) {
                session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
                session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
                session.setConfig("compression_level", String.valueOf(mOptions.getCompressionLevel()));
            }
            mSession = session;
            session.connect(timeoutMillis());
            if (mClosed) {
                // disconnect() came while connecting
                throw new JSchException("Connection canceled");
            }
        } catch (Exception e) {
            Session session = mSession;
            if (session != null) {
                session.disconnect();
            }
            mOptions.onError(errorCode(e), errorMessage(e));
            return;
        }
        mOwesDisconnect.set(true);
        mOptions.onConnect();
    }

    public boolean isConnected() {
        Session session = mSession;
        return session != null && session.isConnected();
    }

    /**
     * Closes the connection; options.onDisconnect() once, if onConnect() was reported. A prompt
     * still waiting is cancelled.
     */
    public void disconnect() {
        close();
        if (mOwesDisconnect.compareAndSet(true, false)) {
            mOptions.onDisconnect();
        }
    }

    /**
     * Closes whatever is still open, without callbacks.
     */
    public void dispose() {
        close();
        mOwesDisconnect.set(false);
    }

    /**
     * Opens a shell with the pty and variables, agent forwarding when the shell's agent options
     * ask for it. Output goes to shell.onData on a reader thread; when the shell ends,
     * shell.onDisconnect() and the connection is closed.
     */
    public void openShell(IShellOptions shell, Map<String, String> env) throws JSchException, IOException {
        Session session = session();
        ChannelShell channel = (ChannelShell) session.openChannel("shell");
        PtyOptions pty = shell.getPtyOptions();
        if (pty != null && pty.getTerm() != null) {
            channel.setPtyType(pty.getTerm(), pty.getCols(), pty.getRows(), 0, 0);
        }
        putEnv(channel, mOptions.getEnvironmentVariables());
        putEnv(channel, env);
        IAgentOptions agent = shell.getAgentOptions();
        if (agent != null) {
            boolean running = agent.isUseAgentForwarding() && agent.getAgentStorage() != null;
            agent.onComplete(running);
            if (running) {
                // Authentication is over, so the session's keys now only serve the agent channel.
                session.setIdentityRepository(agent.getAgentStorage().forwardingRepository(agent));
                channel.setAgentForwarding(true);
            }
        }
        InputStream in = channel.getInputStream();
        channel.connect(timeoutMillis());
        RemoteTerminal terminal = new RemoteTerminal(channel);
        mTerminal = terminal;
        shell.onReady(terminal);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (count > 0) {
                        shell.onData(Arrays.copyOf(buffer, count));
                    }
                }
            } catch (IOException ignored) {
                // the channel was closed under the reader
            }
            terminal.close();
            shell.onDisconnect();
            disconnect();
        }, "ssh-shell-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Runs a command on its own exec channel and waits for it to end.
     */
    public ExecResult exec(String command) throws Exception {
        ChannelExec channel = (ChannelExec) session().openChannel("exec");
        channel.setCommand(command);
        InputStream in = channel.getInputStream();
        try {
            channel.connect(timeoutMillis());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            pump(in, output);
            // The exit status may arrive just after the end of the output.
            for (int i = 0; i < 100 && !channel.isClosed(); i++) {
                Thread.sleep(20);
            }
            return new ExecResult(channel.getExitStatus(), new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            channel.disconnect();
        }
    }

    public ChannelSftp openSftp() throws JSchException {
        ChannelSftp channel = (ChannelSftp) session().openChannel("sftp");
        channel.connect(timeoutMillis());
        return channel;
    }

    /**
     * Listens on bindHost:localPort (0 = any free port) and forwards to host:port from the
     * server. Returns the bound port.
     */
    public int forwardLocal(String bindHost, int localPort, String host, int port) throws JSchException {
        return session().setPortForwardingL(bindHost, localPort, host, port);
    }

    /**
     * Has the server listen on bindHost:remotePort and forward to host:localPort from here.
     */
    public void forwardRemote(String bindHost, int remotePort, String host, int localPort) throws JSchException {
        session().setPortForwardingR(bindHost, remotePort, host, localPort);
    }

    private void close() {
        mClosed = true;
        BlockingRequest pending = mPending;
        if (pending != null) {
            pending.cancel();
        }
        RemoteTerminal terminal = mTerminal;
        if (terminal != null) {
            terminal.close();
        }
        Session session = mSession;
        if (session != null) {
            session.disconnect();
        }
    }

    private Session session() throws JSchException {
        Session session = mSession;
        if (session == null || !session.isConnected()) {
            throw new JSchException("not connected");
        }
        return session;
    }

    private int timeoutMillis() {
        return Math.max(0, mOptions.getTimeout()) * 1000;
    }

    private void log(String line) {
        LogListener listener = mLogListener;
        if (listener != null) {
            listener.onLog(line);
        }
    }

    private void addPrivateKey(JSch jsch) {
        String key = mOptions.getPrivateKey();
        if (key == null || key.isEmpty()) {
            return;
        }
        String passphrase = mOptions.getPassphrase();
        try {
            jsch.addIdentity("private key", key.getBytes(StandardCharsets.UTF_8), null, null);
            Identity identity = jsch.getIdentityRepository().getIdentities().firstElement();
            if (identity.isEncrypted() && (passphrase == null || !identity.setPassphrase(passphrase.getBytes(StandardCharsets.UTF_8)))) {
                jsch.removeAllIdentity();
                log("The passphrase does not open the private key; it is not offered");
            }
        } catch (JSchException e) {
            log("The private key can't be read: " + e.getMessage());
        }
    }

    private static void putEnv(ChannelShell channel, Map<String, String> env) {
        if (env != null) {
            for (Map.Entry<String, String> entry : env.entrySet()) {
                channel.setEnv(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Proxy toProxy(ProxyOptions options) {
        if (options == null) {
            return null;
        }
        String user = options.getUsername();
        boolean withLogin = user != null && !user.isEmpty();
        switch (options.getType()) {
            case ProxyOptions.TYPE_HTTP:
                ProxyHTTP http = new ProxyHTTP(options.getHost(), options.getPort());
                if (withLogin) {
                    http.setUserPasswd(user, options.getPassword());
                }
                return http;
            case ProxyOptions.TYPE_SOCKS4:
                ProxySOCKS4 socks4 = new ProxySOCKS4(options.getHost(), options.getPort());
                if (withLogin) {
                    socks4.setUserPasswd(user, options.getPassword());
                }
                return socks4;
            case ProxyOptions.TYPE_SOCKS5:
                ProxySOCKS5 socks5 = new ProxySOCKS5(options.getHost(), options.getPort());
                if (withLogin) {
                    socks5.setUserPasswd(user, options.getPassword());
                }
                return socks5;
            default:
                return null;
        }
    }

    private int errorCode(Exception e) {
        String message = String.valueOf(e.getMessage());
        if (e instanceof JSchHostKeyException) {
            return ERROR_HOST_KEY;
        }
        if (message.startsWith("Auth ")) {
            return ERROR_AUTH;
        }
        return ERROR_CONNECTION;
    }

    private String errorMessage(Exception e) {
        String address = mOptions.getHost() + ":" + mOptions.getPort();
        String message = String.valueOf(e.getMessage());
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        if (e instanceof JSchHostKeyException) {
            return "Host key verification failed for " + address;
        }
        if (message.startsWith("Auth cancel")) {
            return "Authentication canceled";
        }
        if (message.startsWith("Auth fail")) {
            return "Authentication failed for user '" + mOptions.getUsername() + "' on " + address;
        }
        if (cause instanceof UnknownHostException) {
            return "Unknown host " + mOptions.getHost();
        }
        if (cause instanceof ConnectException) {
            return "Could not connect to " + address + ": " + cause.getMessage();
        }
        if (cause instanceof SocketTimeoutException || message.contains("timeout")) {
            return "Connection to " + address + " timed out";
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Blocks on a request after the options were told about it, unless the client is closing.
     */
    private boolean await(BlockingRequest request) {
        boolean answered = request.await();
        mPending = null;
        return answered;
    }

    private void pend(BlockingRequest request) {
        mPending = request;
        if (mClosed) {
            request.cancel();
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side closed
        }
    }

    /**
     * Checks the server's key against getKnownhosts() and asks the options about it; blocks
     * unless it matches. A cancelled request fails the connection.
     */
    private final class KnownHosts implements HostKeyRepository {

        @Override
        public int check(String host, byte[] key) {
            String type = keyType(key);
            String base64 = Base64.getEncoder().encodeToString(key);
            int result = lookup(type, base64);
            KnownhostsRequest request = new KnownhostsRequest(type, fingerprint(key), result, type + " " + base64);
            pend(request);
            mOptions.onKnownhostsRequest(request);
            if (result == CHECK_MATCH) {
                mPending = null;
                return OK;
            }
            if (!await(request)) {
                return NOT_INCLUDED;
            }
            log("Host key " + request.getFingerprint() + " accepted");
            return OK;
        }

        private int lookup(String type, String base64) {
            String host = "[" + mOptions.getHost() + "]:" + mOptions.getPort();
            String[] lines = mOptions.getKnownhosts();
            int result = CHECK_NOT_FOUND;
            if (lines != null) {
                for (String line : lines) {
                    String[] parts = line != null ? line.trim().split("\\s+") : new String[0];
                    if (parts.length < 3 || !parts[0].equalsIgnoreCase(host) || !parts[1].equals(type)) {
                        continue;
                    }
                    if (parts[2].equals(base64)) {
                        return CHECK_MATCH;
                    }
                    result = CHECK_MISMATCH;
                }
            }
            return result;
        }

        private String keyType(byte[] key) {
            int length = ((key[0] & 0xff) << 24) | ((key[1] & 0xff) << 16) | ((key[2] & 0xff) << 8) | (key[3] & 0xff);
            return new String(key, 4, length, StandardCharsets.US_ASCII);
        }

        private String fingerprint(byte[] key) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
                return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
            // Accepted keys are stored by the options (known hosts of the app).
        }

        @Override
        public void remove(String host, String type) {
        }

        @Override
        public void remove(String host, String type, byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "known hosts";
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }

    /**
     * Password and keyboard-interactive questions, both as KeyboardInteractiveRequest.
     */
    private final class Prompts implements UserInfo, UIKeyboardInteractive {

        private String mPassword;

        @Override
        public boolean promptPassword(String message) {
            String[] answers = ask("", "", new String[]{"Password:"});
            if (answers == null) {
                return false;
            }
            mPassword = answers[0];
            return true;
        }

        @Override
        public String getPassword() {
            return mPassword;
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                                  String[] prompt, boolean[] echo) {
            if (prompt.length == 0) {
                // Nothing to answer; the server only sent a name or an instruction.
                log(name + " " + instruction);
                return new String[0];
            }
            return ask(name, instruction, prompt);
        }

        private String[] ask(String name, String instruction, String[] texts) {
            SshPrompt[] prompts = new SshPrompt[texts.length];
            for (int i = 0; i < texts.length; i++) {
                prompts[i] = new SshPrompt(texts[i]);
            }
            KeyboardInteractiveRequest request = new KeyboardInteractiveRequest(name, instruction, prompts);
            pend(request);
            mOptions.onKeyboardInteractive(request);
            return await(request) ? request.getAnswers() : null;
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return false;
        }

        @Override
        public void showMessage(String message) {
            log(message);
        }
    }

    /**
     * JSch's main steps (connecting, chosen algorithms, authentication) and its warnings into
     * the log listener.
     */
    private final class JschLog implements Logger {

        private final String[] mSteps = {"Connection established",
                "Remote version string", "kex: algorithm", "kex: host key algorithm",
                "kex: server->client", "kex: client->server", "Authentications that can continue",
                "Next authentication method", "Authentication succeeded", "Disconnecting"};

        @Override
        public boolean isEnabled(int level) {
            return level >= INFO && mLogListener != null;
        }

        @Override
        public void log(int level, String message) {
            boolean step = level > INFO;
            for (String prefix : mSteps) {
                step |= message.startsWith(prefix);
            }
            if (step) {
                SshClient.this.log(message);
            }
        }
    }
}
