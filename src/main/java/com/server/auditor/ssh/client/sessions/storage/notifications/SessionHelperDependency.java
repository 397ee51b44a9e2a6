/*
 * Builds and posts the app's session notifications through the system NotificationManager. The
 * constructor registers a low-importance "sessions" channel on API 26 and later, and every
 * notification is built through newBuilder, so all of them share that channel and small icon.
 * Connection notifications are keyed by the "connection" tag plus the session id, so the connected
 * and disconnected forms replace each other in place; port-forwarding notifications use id 0 with
 * a tag built from the rule's fields. buildNotification only returns a Notification and posts
 * nothing, while clearNotification cancels the untagged NOTIFICATION_ID entry.
 */
package com.server.auditor.ssh.client.sessions.storage.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ostype.OsModelTypeMapper;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

/**
 * The session notifications: the service's foreground notification with the session counts
 * (NOTIFICATION_ID), one per terminal connection (tag "connection", id = session id) and one per
 * port-forwarding rule (tagged by the rule).
 */
public class SessionHelperDependency {

    /**
     * Id of the untagged foreground notification; connection notifications with the same number do
     * not clash with it, because a notification is identified by tag and id together.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * newBuilder uses this id on API 26 and later, so it must match the channel created in the
     * constructor.
     */
    private static final String CHANNEL_ID = "sessions";
    private static final String TAG_CONNECTION = "connection";
    /**
     * Prefix of rule tags; getRuleTag appends the rule's fields after it, separated by colons.
     */
    private static final String TAG_PF_RULE = "pf_rule:";

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public SessionHelperDependency(Context context) {
        mContext = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating an existing channel id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_sessions),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The type is what changed; the text always shows the current counts.
     */
    public Notification buildNotification(NotificationType type, int terminals, int sftp, int pf) {
        return newBuilder()
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.notification_sessions, terminals, sftp, pf))
                .setOngoing(true)
                .build();
    }

    public void clearNotification() {
        // Cancels only the untagged entry; connection and rule notifications carry tags and stay.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The connection ended: its notification now says so and goes away when tapped.
     */
    public void showNotification(ActiveConnection connection, int id) {
        // Same tag and id as the connected form, so this replaces it rather than adding a second
        // entry, and auto-cancel removes it when tapped.
        mNotificationManager.notify(TAG_CONNECTION, id, newBuilder()
                .setContentTitle(mContext.getString(R.string.notification_disconnected))
                .setContentText(getLabel(connection))
                .setAutoCancel(true)
                .build());
    }

    /**
     * The connection is up; the notification's Close action closes its session through the
     * service.
     */
    @SuppressWarnings("deprecation")
    public void showNotification(ActiveConnection connection, int id,
            OsModelTypeMapper.OsModelType osModelType) {
        // The id is widened to long, so the service has to read this extra as a long.
        Intent close = new Intent(mContext, SessionStorageService.class)
                .setAction(SessionStorageService.ACTION_CLOSE_CHOSEN_CONNECTION)
                .putExtra(SessionStorageService.EXTRA_CONNECTION_ID_CLOSE, (long) id);
        // The session id as request code keeps one PendingIntent per session, since intents that
        // differ only in extras count as equal; FLAG_UPDATE_CURRENT refreshes the extras on a
        // repeat call for the same id.
        PendingIntent closeIntent = PendingIntent.getService(mContext, id, close,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The OS model name is shown as subtext only when known; the notification stays ongoing
        // until the disconnected form replaces it.
        mNotificationManager.notify(TAG_CONNECTION, id, newBuilder()
                .setContentTitle(mContext.getString(R.string.notification_connected))
                .setContentText(getLabel(connection))
                .setSubText(osModelType != null ? osModelType.name() : null)
                .setOngoing(true)
                .addAction(R.drawable.ic_notification, mContext.getString(R.string.close), closeIntent)
                .build());
    }

    /**
     * Re-posting under the same tag and id updates the existing notification in place.
     */
    public void updateConnectionNotification(ActiveConnection connection, int id,
            OsModelTypeMapper.OsModelType osModelType) {
        showNotification(connection, id, osModelType);
    }

    public void showNotification(IPFRule rule, Connection connection) {
        String text = mContext.getString(R.string.notification_port_forwarding_rule, rule.getType(),
                rule.getLocalPort(), rule.getHost(), rule.getRemotePort(), getLabel(connection));
        // The id is always 0, so distinct rules are told apart only by their tag; two rules with
        // identical fields share one notification.
        mNotificationManager.notify(getRuleTag(rule), 0, newBuilder()
                .setContentTitle(mContext.getString(R.string.notification_port_forwarding))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /**
     * A null rule is ignored; the tag must be rebuilt exactly as when it was shown, so the
     * RuleDBModel is read through getRuleTag as an IPFRule and has to report the same fields.
     */
    public void cancelNotification(RuleDBModel rule) {
        if (rule != null) {
            mNotificationManager.cancel(getRuleTag(rule), 0);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder newBuilder() {
        // API 26 and later need a channel id on the builder; older versions take the deprecated
        // constructor, hence the suppression on this method.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(mContext, CHANNEL_ID)
                : new Notification.Builder(mContext);
        return builder.setSmallIcon(R.drawable.ic_notification);
    }

    private String getLabel(Connection connection) {
        // Falls back to the host when the alias is null or empty; ActiveConnection values reach
        // this method as a Connection.
        return TextUtils.isEmpty(connection.getAlias()) ? connection.getHost() : connection.getAlias();
    }

    /**
     * Rules have no id of their own here, so a rule's notification is tagged by its fields.
     */
    private String getRuleTag(IPFRule rule) {
        return TAG_PF_RULE + rule.getType() + ":" + rule.getBoundAddress() + ":" + rule.getLocalPort()
                + ":" + rule.getHost() + ":" + rule.getRemotePort();
    }
}
