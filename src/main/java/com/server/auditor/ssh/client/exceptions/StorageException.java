package com.server.auditor.ssh.client.exceptions;

/**
 * A stored record could not be written.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}
