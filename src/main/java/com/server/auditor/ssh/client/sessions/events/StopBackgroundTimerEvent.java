package com.server.auditor.ssh.client.sessions.events;

/**
 * The app came back to the foreground: a pending background timer is cancelled.
 */
public class StopBackgroundTimerEvent {
}
