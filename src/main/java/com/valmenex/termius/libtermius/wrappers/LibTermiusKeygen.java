package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.Keygen;

/**
 * PuTTY key support on top of libtermius' Keygen.
 */
public final class LibTermiusKeygen {

    private static final String PUTTY_KEY_HEADER = "PuTTY-User-Key-File-";

    private LibTermiusKeygen() {
    }

    public static boolean checkPrivateKeyIsPuttyKey(String privateKey) {
        return privateKey != null && privateKey.trim().startsWith(PUTTY_KEY_HEADER);
    }

    /**
     * OpenSSH form of a PuTTY key, encrypted with the same passphrase when keepEncrypted is set.
     * When the key can't be converted (e.g. the passphrase does not open it) the PuTTY text is
     * kept, so the connection reports the problem.
     */
    public static GeneratedKey generateSshKeyFromPuttyKey(String puttyKey, String passphrase, boolean keepEncrypted) {
        String converted = Keygen.convertPuttyKey(puttyKey, passphrase, keepEncrypted);
        return new GeneratedKey(converted != null ? converted : puttyKey);
    }

    public static final class GeneratedKey {

        private final String mPrivateKey;

        GeneratedKey(String privateKey) {
            mPrivateKey = privateKey;
        }

        public String getPrivateKey() {
            return mPrivateKey;
        }
    }
}
