// Stand-in for the maker's native SSH library (libtermius): private key checks and conversion.
package com.valmenex.termius.libtermius;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads OpenSSH, PEM and PuTTY private keys through JSch.
 */
public final class Keygen {

    private Keygen() {
    }

    /**
     * True when the key is encrypted. A key that can't be read counts as not encrypted.
     */
    public static boolean checkPrivateKeyEncrypted(String privateKey) {
        KeyPair pair = load(privateKey);
        return pair != null && pair.isEncrypted();
    }

    /**
     * True when the key is not encrypted or the passphrase opens it. A key that can't be read
     * also gives true: asking for a passphrase would not help, the connection reports it.
     */
    public static boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase) {
        KeyPair pair = load(privateKey);
        if (pair == null) {
            return true;
        }
        return opens(pair, passphrase);
    }

    /**
     * Converts a PuTTY key to the OpenSSH format, encrypted again with the same passphrase when
     * keepEncrypted is set and the passphrase is not empty. Null when the key can't be read or
     * the passphrase does not open it.
     */
    public static String convertPuttyKey(String puttyKey, String passphrase, boolean keepEncrypted) {
        KeyPair pair = load(puttyKey);
        if (pair == null || !opens(pair, passphrase)) {
            return null;
        }
        byte[] cipher = keepEncrypted && passphrase != null && !passphrase.isEmpty()
                ? passphrase.getBytes(StandardCharsets.UTF_8) : null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            pair.writeOpenSSHv1PrivateKey(out, cipher);
        } catch (JSchException e) {
            return null;
        } finally {
            pair.dispose();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean opens(KeyPair pair, String passphrase) {
        return !pair.isEncrypted() || (passphrase != null && pair.decrypt(passphrase.getBytes(StandardCharsets.UTF_8)));
    }

    private static KeyPair load(String privateKey) {
        if (privateKey == null || privateKey.isEmpty()) {
            return null;
        }
        try {
            return KeyPair.load(new JSch(), privateKey.getBytes(StandardCharsets.UTF_8), null);
        } catch (JSchException e) {
            return null;
        }
    }
}
