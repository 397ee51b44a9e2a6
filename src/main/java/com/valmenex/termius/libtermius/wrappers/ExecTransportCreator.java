/*
 * Builds an ExecSessionTransport from a URI, an Authentication and one command. create() chooses
 * the key material by authentication type: Key and PasswordAndKey pass the public key, private key
 * and passphrase of the authentication's SSH key, and every other type passes nulls. It then
 * applies the metadata flags stored by setAllowMetaData, so those flags must be set before
 * create() is called; otherwise both stay false.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.creators.transport.ssh.base.BaseTransportCreator;

import java.net.URI;

public class ExecTransportCreator extends BaseTransportCreator<ExecSessionTransport> {

    /**
     * The command create() queues; the String constructor wraps its text in one.
     */
    private ExecCommand mCommand;
    private String mExecCommand;
    /**
     * Both flags default to false, so no metadata is collected unless setAllowMetaData is called.
     */
    private boolean mAllowOSDetection;
    private boolean mAllowParseHistory;

    public ExecTransportCreator(URI uri, Authentication authentication,
                                String execCommand, SshOptions sshOptions) {
        super(uri, authentication, sshOptions);
        mExecCommand = execCommand;
        // Wraps the plain command text so that create() can always queue an ExecCommand.
        mCommand = new ExecCommand() {
            @Override
            public String getCommand() {
                return execCommand;
            }
        };
    }

    public ExecTransportCreator(URI uri, Authentication authentication,
                                ExecCommand execCommand, SshOptions sshOptions) {
        super(uri, authentication);
        // Unlike the other constructor, this one assigns the options field directly instead of
        // passing them to the base constructor.
        mSshOptions = sshOptions;
        mExecCommand = execCommand.getCommand();
        mCommand = execCommand;
    }

    @Override
    public ExecSessionTransport create () {
        ExecSessionTransport execSessionTransport;
        // The authentication type decides whether key material is passed to the transport.
        switch (mAuth.getType()) {
            case PasswordAndKey:
            case Key:
                // Both key-based types read their key from the authentication, so that key must
                // exist for these types.
                SshKeyDBModel key = mAuth.getSshKey();
                execSessionTransport = new ExecSessionTransport(
                        mUri.getHost(),
                        mUri.getPort(),
                        mAuth.getUsername(),
                        mAuth.getPassword(),
                        key.getPublicKey(),
                        key.getPassphrase(),
                        key.getPrivateKey(),
                        mProxy != null ? mProxy.toJTEModel() : null,
                        mChainingHost != null ? mChainingHost.toJTEModel() : null,
                        mSshOptions,
                        mKeepAliveIntervalSeconds,
                        mKeepAliveMaxCount,
                        mTimeout,
                        mCommand);
                break;
            default:
                // For types without a key, such as password-only, the three key arguments are
                // null.
                execSessionTransport = new ExecSessionTransport(
                        mUri.getHost(),
                        mUri.getPort(),
                        mAuth.getUsername(),
                        mAuth.getPassword(),
                        null, null, null,
                        mProxy != null ? mProxy.toJTEModel() : null,
                        mChainingHost != null ? mChainingHost.toJTEModel() : null,
                        mSshOptions,
                        mKeepAliveIntervalSeconds,
                        mKeepAliveMaxCount,
                        mTimeout,
                        mCommand);
                break;
        }
        // The stored flags are applied after construction, so they hold for either branch.
        execSessionTransport.setMetaDataEnabled(mAllowOSDetection, mAllowParseHistory);
        return execSessionTransport;
    }

    public void setAllowMetaData(boolean updateHostMeta, boolean updateCommandHistory) {
        mAllowOSDetection = updateHostMeta;
        mAllowParseHistory = updateCommandHistory;
    }
}
