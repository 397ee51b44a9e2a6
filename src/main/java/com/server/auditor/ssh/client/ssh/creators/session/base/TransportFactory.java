package com.server.auditor.ssh.client.ssh.creators.session.base;

/**
 * Builds a new transport on each call.
 */
public interface TransportFactory<T> {
    T create();
}
