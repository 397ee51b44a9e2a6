/*
 * Shared base for helpers that run sessions of type T. It holds the storage service, info
 * controller, notification helper, default shared preferences and the sparse array of sessions,
 * and exposes them to subclasses only through protected accessors. Before a subclass connects,
 * validateLibTermiusConnection decides whether to go ahead or to ask the user for a username or
 * passphrase. getClonedConnection and updateConnectionByType reshape a connection, and
 * notifyConnectionsChanged broadcasts that the set of connections changed.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import kotlin.jvm.internal.Intrinsics;

public abstract class SessionHelper<T> {
    /**
     * Every field is checked non-null in the constructor and each setter rejects null, so after
     * construction the getters never return null.
     */
    private SessionStorageService mSessionStorageService;
    private LibTermiusInfoActivityController mInfoActivityController;
    private SharedPreferences mSharedPreferences;
    private SessionHelperDependency mNotificationHelper;
    /**
     * The caller supplies this array, so the caller and subclasses see the same entries.
     */
    private SparseArray<T> mSessionArray;


    public SessionHelper(final SessionStorageService mSessionStorageService, LibTermiusInfoActivityController mInfoActivityController, SessionHelperDependency mNotificationHelper, SparseArray<T> mSessionArray) {
        Intrinsics.checkParameterIsNotNull(mSessionStorageService, "mSessionStorageService");
        Intrinsics.checkParameterIsNotNull(mInfoActivityController, "mInfoActivityController");
        Intrinsics.checkParameterIsNotNull(mNotificationHelper, "mNotificationHelper");
        Intrinsics.checkParameterIsNotNull(mSessionArray, "mSessionArray");

        this.mSessionStorageService = mSessionStorageService;
        this.mInfoActivityController = mInfoActivityController;
        this.mNotificationHelper = mNotificationHelper;
        this.mSessionArray = mSessionArray;

        // The service serves as the Context for the default preferences. setSharedPreferences can
        // replace them later, while setSessionStorageService does not refresh them.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mSessionStorageService);
        Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef\u2026s(mSessionStorageService)");
        this.mSharedPreferences = defaultSharedPreferences;
    }


    /**
     * Sets the type, then drops the other protocol's config so the connection never keeps both ssh
     * and telnet settings. Default ports 23 and 22 are filled in only when no config exists.
     * Existing properties are kept as they are, so isUseMosh applies only to newly created SSH
     * properties. Any other type changes only the type.
     */
    protected final void updateConnectionByType(Connection connection, ConnectionType type, boolean isUseMosh) {
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Intrinsics.checkParameterIsNotNull(type, "type");
        System.out.println("--- update connection by type: " + connection + " type: " + type);
        connection.setType(type);
        switch (type) {
            case telnet:
                connection.setConfig(ConnectionType.ssh, null);
                if (connection.getTelnetProperties() == null) {
                    TelnetProperties telnetProperties = new TelnetProperties();
                    telnetProperties.setPort(TerminalConnectionManager.DEFAULT_TELNET_PORT);
                    connection.setConfig(ConnectionType.telnet, telnetProperties);
                    return;
                }
                return;
            case ssh:
                connection.setConfig(ConnectionType.telnet, null);
                if (connection.getSshProperties() == null) {
                    SshProperties sshProperties = new SshProperties();
                    sshProperties.setPort(TerminalConnectionManager.DEFAULT_SSH_PORT);
                    sshProperties.setUseMosh(isUseMosh);
                    connection.setConfig(ConnectionType.ssh, sshProperties);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true only when the connection can be tried as it is. The checks run in order: a null
     * uri fails with the invalid-uri message; an empty user prompts for a username; a user with no
     * key, or with a key whose private key text is empty, passes without any passphrase check;
     * otherwise Keygen checks the stored passphrase against the key, and a false result prompts
     * for a passphrase. Each false return first reports through sshOptions, so callers only need
     * to stop.
     */
    protected final boolean validateLibTermiusConnection(Connection connection, SshOptions sshOptions) {
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Intrinsics.checkParameterIsNotNull(sshOptions, "sshOptions");
        if (connection.getUri() == null) {
            System.out.println("--- Connection's uri is null");
            sshOptions.onFailed(mSessionStorageService.getString(R.string.invalid_uri_format));
            return false;
        }
        SshProperties safeSshProperties = connection.getSafeSshProperties();
        Intrinsics.checkExpressionValueIsNotNull(safeSshProperties, "connection.safeSshProperties");
        // Example: user "root" with a key whose private key text is empty returns true at the next
        // check, while an empty user prompts for a username even when a key is set.
        if (!TextUtils.isEmpty(safeSshProperties.getUser())) {
            SshKeyDBModel sshKey = safeSshProperties.getSshKey();
            if (sshKey == null || TextUtils.isEmpty(sshKey.getPrivateKey())) {
                return true;
            }
            if (!Keygen.checkPrivateKeyEncryptedWithPassword(sshKey.getPrivateKey(), sshKey.getPassphrase())) {
                System.out.println("--- Connection's ssh key passphrase is incorrect");
                sshOptions.onPromptPassphrase("Passphrase mazafaka:");
                return false;
            }
            return true;
        }
        System.out.println("--- Connection's user is empty");
        sshOptions.onPromptUsername();
        return false;
    }

    /**
     * A visible identity replaces the clone's identity as a whole. A hidden identity contributes
     * only its username, which is copied into the clone's existing identity, or into a new empty
     * Identity when there is none, so the clone's other identity fields are kept. In both cases
     * ssh properties are created on the clone if they are missing.
     */
    protected final Connection getClonedConnection(Identity identity, Connection connection) {
        Intrinsics.checkParameterIsNotNull(identity, "identity");
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Connection cloneConnection = connection.cloneConnection();
        if (identity.isVisible()) {
            Intrinsics.checkExpressionValueIsNotNull(cloneConnection, "clonedConnection");
            SshProperties sshProperties = cloneConnection.getOrCreateSshPropertiesIfNotExist();
            Intrinsics.checkExpressionValueIsNotNull(sshProperties, "clonedConnection.orCreateSshPropertiesIfNotExist");
            sshProperties.setIdentity(identity);
        } else {
            Intrinsics.checkExpressionValueIsNotNull(cloneConnection, "clonedConnection");
            SshProperties sshProperties = cloneConnection.getOrCreateSshPropertiesIfNotExist();
            Intrinsics.checkExpressionValueIsNotNull(sshProperties, "clonedConnection.orCreateSshPropertiesIfNotExist");
            if (sshProperties.getIdentity() == null) {
                sshProperties.setIdentity(new Identity());
            }
            Identity clonedIdentity = sshProperties.getIdentity();
            Intrinsics.checkExpressionValueIsNotNull(clonedIdentity, "clonedConnection.orCreat\u2026ertiesIfNotExist.identity");
            clonedIdentity.setUsername(identity.getUsername());
        }
        return cloneConnection;
    }

    /**
     * Sends an intent with the action action_send_connections from the storage service, so
     * receivers registered for that action learn that the connection set changed. The method is
     * synchronized on this helper.
     */
    public final synchronized void notifyConnectionsChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
        });
        Intent intent = new Intent("action_send_connections");
        this.mSessionStorageService.sendBroadcast(intent);
    }

    protected final LibTermiusInfoActivityController getInfoActivityController() {
        return this.mInfoActivityController;
    }

    protected final void setInfoActivityController(LibTermiusInfoActivityController libTermiusInfoActivityController) {
        Intrinsics.checkParameterIsNotNull(libTermiusInfoActivityController, "<set-?>");
        this.mInfoActivityController = libTermiusInfoActivityController;
    }

    protected final SharedPreferences getSharedPreferences() {
        return this.mSharedPreferences;
    }

    protected final void setSharedPreferences(SharedPreferences sharedPreferences) {
        Intrinsics.checkParameterIsNotNull(sharedPreferences, "<set-?>");
        this.mSharedPreferences = sharedPreferences;
    }

    protected final SessionHelperDependency getNotificationHelper() {
        return this.mNotificationHelper;
    }

    protected final void setNotificationHelper(SessionHelperDependency sessionHelperDependency) {
        Intrinsics.checkParameterIsNotNull(sessionHelperDependency, "<set-?>");
        this.mNotificationHelper = sessionHelperDependency;
    }

    protected final SparseArray<T> getSessionArray() {
        return this.mSessionArray;
    }

    /**
     * Later lookups, removals and id listings in subclasses use the new instance, and entries in
     * the old array are not carried over.
     */
    protected final void setSessionArray(SparseArray<T> sparseArray) {
        Intrinsics.checkParameterIsNotNull(sparseArray, "<set-?>");
        this.mSessionArray = sparseArray;
    }

    protected final SessionStorageService getSessionStorageService() {
        return this.mSessionStorageService;
    }

    protected final void setSessionStorageService(SessionStorageService mSessionStorageService) {
        Intrinsics.checkParameterIsNotNull(mSessionStorageService, "<set-?>");
        this.mSessionStorageService = mSessionStorageService;
    }

}
