/*
 * Read-only view of credentials; Identity implements it and derives getType from whether a
 * password and a private key are set.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Credentials handed to the transport creators.
 */
public interface Authentication {

    enum Type {
        None, Password, Key, PasswordAndKey
    }

    Type getType();

    String getUsername();

    String getPassword();

    SshKeyDBModel getSshKey();
}
