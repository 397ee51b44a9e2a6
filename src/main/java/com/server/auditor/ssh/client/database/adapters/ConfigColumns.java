/*
 * Maps the ssh and telnet settings objects to the identical config columns of the hosts and
 * host_groups tables, and provides small cursor helpers for the adapters. put writes the settings
 * into ContentValues, and readSsh and readTelnet rebuild them from a cursor positioned on a row.
 * Both sides must use the column names given in SQL. Whether a config exists is kept in has_ssh
 * and has_telnet rather than inferred from null columns, so a config whose fields are all null
 * still reads back as present. The ssh key is stored as a local id and resolved again through
 * SshKeyDBAdapter when reading.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * The ssh and telnet config columns that hosts and host_groups both have, and their mapping to
 * SshProperties / TelnetProperties. has_ssh / has_telnet say whether the config exists.
 */
public final class ConfigColumns {

    /**
     * Put inside CREATE TABLE for both tables. A new column here needs matching lines in put and
     * in the read methods. It also only reaches databases created afterwards, because onCreate
     * does not run again for an existing file.
     */
    public static final String SQL = "has_ssh INTEGER DEFAULT 0, ssh_user TEXT, ssh_password TEXT,"
            + " ssh_key_id INTEGER, ssh_port INTEGER, ssh_charset TEXT, ssh_use_mosh INTEGER DEFAULT 0,"
            + " ssh_mosh_command TEXT, ssh_env TEXT, ssh_agent_forwarding INTEGER DEFAULT 0,"
            + " ssh_snippet TEXT, ssh_snippet_execute INTEGER DEFAULT 0, proxy_type TEXT,"
            + " proxy_host TEXT, proxy_port INTEGER, proxy_user TEXT, proxy_password TEXT,"
            + " has_telnet INTEGER DEFAULT 0, telnet_user TEXT, telnet_password TEXT,"
            + " telnet_port INTEGER, telnet_charset TEXT";

    private ConfigColumns() {
    }

    /**
     * When ssh is null, only has_ssh = 0 is written and the other ssh columns stay out of the
     * values. On an update they keep their old contents, but reads ignore them because the flag is
     * 0. Telnet follows the same rule.
     */
    static void put(ContentValues values, SshProperties ssh, TelnetProperties telnet) {
        values.put("has_ssh", ssh != null ? 1 : 0);
        if (ssh != null) {
            SshKeyDBModel key = ssh.getSshKey();
            SnippetItem snippet = ssh.getStartupSnippet();
            Proxy proxy = ssh.getProxy();
            Identity proxyIdentity = proxy != null ? proxy.getIdentity() : null;
            values.put("ssh_user", ssh.getUser());
            values.put("ssh_password", ssh.getPassword());
            // Only the key's local id is stored, and readSsh looks the key up again by that id.
            values.put("ssh_key_id", key != null ? key.getIdInDatabase() : null);
            values.put("ssh_port", ssh.getPort());
            values.put("ssh_charset", ssh.getCharset());
            values.put("ssh_use_mosh", ssh.isUseMosh() ? 1 : 0);
            values.put("ssh_mosh_command", ssh.getMoshServerCommand());
            values.put("ssh_env", ssh.getEnvironmentVariables());
            values.put("ssh_agent_forwarding", ssh.isUseAgentForwarding() ? 1 : 0);
            values.put("ssh_snippet", snippet != null ? snippet.getScript() : null);
            // Written as 1 only when a snippet exists and is marked to execute; in every other
            // case it is 0.
            values.put("ssh_snippet_execute", snippet != null && snippet.isExecute() ? 1 : 0);
            // Stores the enum constant's name. readSsh parses it with valueOf, so renaming a
            // Proxy.Type constant makes older rows throw IllegalArgumentException on read.
            values.put("proxy_type", proxy != null ? proxy.getType().name() : null);
            values.put("proxy_host", proxy != null ? proxy.getHost() : null);
            values.put("proxy_port", proxy != null ? proxy.getPort() : null);
            // A proxy without an identity leaves both proxy_user and proxy_password NULL.
            values.put("proxy_user", proxyIdentity != null ? proxyIdentity.getUsername() : null);
            values.put("proxy_password", proxyIdentity != null ? proxyIdentity.getPassword() : null);
        }
        values.put("has_telnet", telnet != null ? 1 : 0);
        if (telnet != null) {
            Identity identity = telnet.getIdentity();
            values.put("telnet_user", identity != null ? identity.getUsername() : null);
            values.put("telnet_password", identity != null ? identity.getPassword() : null);
            values.put("telnet_port", telnet.getPort());
            values.put("telnet_charset", telnet.getCharset());
        }
    }

    /**
     * The row's ssh config with its identity (always set) and key, or null when it has none.
     */
    static SshProperties readSsh(Cursor cursor, SshKeyDBAdapter keys) {
        // Only a stored value of exactly 1 counts as present; NULL or any other number gives null.
        if (!getFlag(cursor, "has_ssh")) {
            return null;
        }
        SshProperties ssh = new SshProperties();
        Long keyId = getLong(cursor, "ssh_key_id");
        // If the key id no longer matches a row, key is null and the identity is built without a
        // key.
        SshKeyDBModel key = keyId != null ? keys.getItemByLocalId(keyId) : null;
        // An identity is always created here, even when user and password are both NULL.
        ssh.setIdentity(new Identity(getString(cursor, "ssh_user"),
                getString(cursor, "ssh_password"), key, false));
        // getInt returns null for a NULL port, and that null is what gets passed on.
        ssh.setPort(getInt(cursor, "ssh_port"));
        ssh.setCharset(getString(cursor, "ssh_charset"));
        ssh.setUseMosh(getFlag(cursor, "ssh_use_mosh"));
        ssh.setMoshServerCommand(getString(cursor, "ssh_mosh_command"));
        ssh.setEnvironmentVariables(getString(cursor, "ssh_env"));
        ssh.setUseAgentForwarding(getFlag(cursor, "ssh_agent_forwarding"));
        String script = getString(cursor, "ssh_snippet");
        // A snippet exists only when its script column is not NULL. An empty script string still
        // creates one.
        if (script != null) {
            ssh.setStartupSnippet(new SnippetItem(script, getFlag(cursor, "ssh_snippet_execute")));
        }
        String proxyType = getString(cursor, "proxy_type");
        // Whether a proxy exists is decided by proxy_type alone. proxy_port may come back null.
        if (proxyType != null) {
            ssh.setProxy(new Proxy(Proxy.Type.valueOf(proxyType), getString(cursor, "proxy_host"),
                    getInt(cursor, "proxy_port"), new Identity(getString(cursor, "proxy_user"),
                    getString(cursor, "proxy_password"), null, false)));
        }
        return ssh;
    }

    /**
     * The row's telnet config with its identity (always set), or null when it has none.
     */
    static TelnetProperties readTelnet(Cursor cursor) {
        if (!getFlag(cursor, "has_telnet")) {
            return null;
        }
        TelnetProperties telnet = new TelnetProperties();
        // The telnet identity is always created and never carries a key.
        telnet.setIdentity(new Identity(getString(cursor, "telnet_user"),
                getString(cursor, "telnet_password"), null, false));
        telnet.setPort(getInt(cursor, "telnet_port"));
        telnet.setCharset(getString(cursor, "telnet_charset"));
        return telnet;
    }

    /**
     * The table's row with that local id; the caller closes the cursor.
     */
    static Cursor queryById(SQLiteOpenHelper database, String table, long id) {
        // The null projection selects every column, so the readers can find their columns by name
        // whatever table this is.
        return database.getReadableDatabase().query(table, null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * Returns the number of rows changed (0 or 1).
     */
    static int updateById(SQLiteOpenHelper database, String table, long id, ContentValues values) {
        // The match is on the _id primary key, so at most one row changes.
        return database.getWritableDatabase().update(table, values, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    static String getString(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the table lacks the column,
        // for example when reading config columns from a row of ssh_keys.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** null for SQL NULL. */
    static Integer getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Checking isNull first keeps SQL NULL apart from a stored 0.
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static boolean getFlag(Cursor cursor, String column) {
        Integer value = getInt(cursor, column);
        // Only exactly 1 is true; for example, 0, 2 and NULL all give false.
        return value != null && value == 1;
    }

    static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Returns null for SQL NULL, so callers can tell that no id is set.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
