/*
 * Telnet uses only the shared port, identity, charset and snippet.
 */
package com.server.auditor.ssh.client.models.properties;

public class TelnetProperties extends ConnectionProperties {
}
