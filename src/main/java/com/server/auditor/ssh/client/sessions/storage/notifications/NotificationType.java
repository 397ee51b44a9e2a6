/*
 * Names the event behind a rebuild, passed as the first argument of
 * SessionHelperDependency.buildNotification; start and stop pairs cover connections, SFTP and port
 * forwarding.
 */
package com.server.auditor.ssh.client.sessions.storage.notifications;

/**
 * What changed when the sessions notification is rebuilt.
 */
public enum NotificationType {
    NOTIFICATION_NONE,
    NOTIFICATION_START_CONNECTION,
    NOTIFICATION_CONNECTION_CLOSED,
    NOTIFICATION_START_SFTP_SESSION,
    NOTIFICATION_STOP_SFTP_SESSION,
    NOTIFICATION_START_PORT_FORWARDING,
    NOTIFICATION_STOP_PORT_FORWARDING,
    NOTIFICATION_DESTROY_SERVICE
}
