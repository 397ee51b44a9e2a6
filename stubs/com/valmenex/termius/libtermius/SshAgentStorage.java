// Stand-in for the maker's native SSH library (libtermius): the in-app SSH agent's keys.
package com.valmenex.termius.libtermius;

import com.jcraft.jsch.Identity;
import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Keys served to remote hosts over agent forwarding. A key equal to one already held is not
 * added twice.
 */
public class SshAgentStorage {

    private final SshAgentStorageObserver mObserver;
    private final JSch mKeys = new JSch();

    public SshAgentStorage(SshAgentStorageObserver observer) {
        mObserver = observer;
    }

    /**
     * Adds a private key (opened with the passphrase when encrypted). A key that can't be read
     * is left out.
     */
    public void addKey(String publicKey, String privateKey, String passphrase) {
        try {
            mKeys.addIdentity("agent", privateKey.getBytes(StandardCharsets.UTF_8),
                    publicKey != null && !publicKey.isEmpty() ? publicKey.getBytes(StandardCharsets.UTF_8) : null,
                    passphrase != null && !passphrase.isEmpty() ? passphrase.getBytes(StandardCharsets.UTF_8) : null);
        } catch (JSchException e) {
            return;
        }
        mObserver.onStateChanged(SshAgentStorageObserver.EVENT_KEY_ADDED);
    }

    public void dispose() {
        try {
            mKeys.removeAllIdentity();
        } catch (JSchException ignored) {
            // the local repository does not fail
        }
        mObserver.onStateChanged(SshAgentStorageObserver.EVENT_DISPOSED);
    }

    /**
     * The keys as the forwarded agent channel sees them: every signature is first offered to
     * options.onPrompt and made only if the request was accepted there.
     */
    IdentityRepository forwardingRepository(SshClient.IAgentOptions options) {
        IdentityRepository keys = mKeys.getIdentityRepository();
        return new IdentityRepository() {
            @Override
            public String getName() {
                return "libtermius agent";
            }

            @Override
            public int getStatus() {
                return RUNNING;
            }

            @Override
            public Vector<Identity> getIdentities() {
                Vector<Identity> result = new Vector<>();
                for (Identity identity : keys.getIdentities()) {
                    result.add(new PromptingIdentity(identity, options));
                }
                return result;
            }

            @Override
            public boolean add(byte[] identity) {
                return false;
            }

            @Override
            public boolean remove(byte[] blob) {
                return false;
            }

            @Override
            public void removeAll() {
            }
        };
    }

    private static final class PromptingIdentity implements Identity {

        private final Identity mKey;
        private final SshClient.IAgentOptions mOptions;

        PromptingIdentity(Identity key, SshClient.IAgentOptions options) {
            mKey = key;
            mOptions = options;
        }

        private boolean confirm() {
            SshAgentPromptRequest request = new SshAgentPromptRequest();
            mOptions.onPrompt(request);
            return request.await();
        }

        @Override
        public byte[] getSignature(byte[] data) {
            return confirm() ? mKey.getSignature(data) : null;
        }

        @Override
        public byte[] getSignature(byte[] data, String alg) {
            return confirm() ? mKey.getSignature(data, alg) : null;
        }

        @Override
        public boolean setPassphrase(byte[] passphrase) throws JSchException {
            return mKey.setPassphrase(passphrase);
        }

        @Override
        public byte[] getPublicKeyBlob() {
            return mKey.getPublicKeyBlob();
        }

        @Override
        public String getAlgName() {
            return mKey.getAlgName();
        }

        @Override
        public String getName() {
            return mKey.getName();
        }

        @Override
        public boolean isEncrypted() {
            return mKey.isEncrypted();
        }

        @Override
        public void clear() {
        }
    }
}
