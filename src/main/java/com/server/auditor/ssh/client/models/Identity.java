/*
 * Holds the credentials that ssh settings and proxies read, and passes between screens as a
 * Parcelable. getType classifies what is present, and copy() detaches the key so edits on the copy
 * stay there. writeToParcel and CREATOR must read and write the fields in the same order, with a
 * flag int marking whether key fields follow.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * User name, password and key of a connection. A visible identity is one chosen as a whole (it
 * replaces a connection's identity); a hidden one carries only what was typed, e.g. a user name.
 * Travels in Bundles (SshOptions.EXTRA_IDENTITY), key included.
 */
public class Identity implements Authentication, Parcelable, Cloneable {

    private String mUsername;
    private String mPassword;
    private SshKeyDBModel mSshKey;
    private boolean mVisible;

    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        mUsername = username;
        mPassword = password;
        mSshKey = sshKey;
        mVisible = visible;
    }

    @Override
    public Type getType() {
        // A key counts only when its private key is non-empty; a key object with an empty private
        // key is treated as absent.
        boolean hasKey = mSshKey != null && !TextUtils.isEmpty(mSshKey.getPrivateKey());
        boolean hasPassword = !TextUtils.isEmpty(mPassword);
        // Key plus password gives PasswordAndKey, key alone gives Key, password alone gives
        // Password, and neither gives None.
        if (hasKey) {
            return hasPassword ? Type.PasswordAndKey : Type.Key;
        }
        return hasPassword ? Type.Password : Type.None;
    }

    @Override
    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public SshKeyDBModel getSshKey() {
        return mSshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Copy with its own key object, so a passphrase set on the copy stays there.
     */
    public Identity copy() {
        try {
            // super.clone shares the immutable username and password strings, so only the mutable
            // key needs its own copy.
            Identity copy = (Identity) super.clone();
            if (mSshKey != null) {
                copy.mSshKey = mSshKey.copy();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        // Booleans are written as ints with 1 for true, and the reader compares against 1.
        dest.writeInt(mVisible ? 1 : 0);
        // This presence flag tells the reader whether the five key fields follow; without it a
        // null key could not be told apart.
        dest.writeInt(mSshKey != null ? 1 : 0);
        if (mSshKey != null) {
            dest.writeLong(mSshKey.getIdInDatabase());
            dest.writeString(mSshKey.getPrivateKey());
            dest.writeString(mSshKey.getPublicKey());
            dest.writeString(mSshKey.getPassphrase());
            dest.writeInt(mSshKey.getStatus());
        }
    }

    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            String username = in.readString();
            String password = in.readString();
            boolean visible = in.readInt() == 1;
            SshKeyDBModel key = null;
            if (in.readInt() == 1) {
                // Java evaluates arguments left to right, so the reads follow the write order: id,
                // private key, public key, passphrase, status.
                key = new SshKeyDBModel(in.readLong(), in.readString(), in.readString(),
                        in.readString(), in.readInt());
            }
            return new Identity(username, password, key, visible);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };
}
