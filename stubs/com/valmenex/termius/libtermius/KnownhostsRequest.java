// Stand-in for the maker's native SSH library (libtermius): the host key question.
package com.valmenex.termius.libtermius;

/**
 * Host key offered by the server and how it compares with the known hosts.
 */
public class KnownhostsRequest extends BlockingRequest {

    private final String mKeyType;
    private final String mFingerprint;
    private final int mCheckResult;
    private final String mPublicKey;

    KnownhostsRequest(String keyType, String fingerprint, int checkResult, String publicKey) {
        mKeyType = keyType;
        mFingerprint = fingerprint;
        mCheckResult = checkResult;
        mPublicKey = publicKey;
    }

    public String getKeyType() {
        return mKeyType;
    }

    /**
     * "SHA256:" followed by the unpadded base64 of the key blob's SHA-256, as OpenSSH prints it.
     */
    public String getFingerprint() {
        return mFingerprint;
    }

    /**
     * 0 match, 1 mismatch (the host is known with another key of this type), 2 not found.
     */
    public int getCheckResult() {
        return mCheckResult;
    }

    /**
     * OpenSSH one-line form: "type base64".
     */
    public String getPublicKey() {
        return mPublicKey;
    }

    public void resolve() {
        finish(true);
    }
}
