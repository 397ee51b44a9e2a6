package com.server.auditor.ssh.client.knocking;

/**
 * One entry of a knock sequence: its kind and value (a port, or milliseconds for a pause).
 */
public class KnockPort {

    private final KnockType mKnockType;
    private final int mValue;

    public KnockPort(KnockType knockType, int value) {
        mKnockType = knockType;
        mValue = value;
    }

    public KnockType getKnockType() {
        return mKnockType;
    }

    public int getValue() {
        return mValue;
    }
}
