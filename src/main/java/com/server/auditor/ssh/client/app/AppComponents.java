/*
 * Holds one shared set of app-wide objects: the application context, its default
 * SharedPreferences, and a database helper wired into each table adapter. init builds the set and
 * getInstance hands it out. getInstance returns null until init has run, so init must come first.
 * The constructor builds the adapters in dependency order: keys first, then groups that read keys,
 * hosts that read keys and groups, and chain hosts that read hosts. Every adapter gets the same
 * AppDatabase instance, so they all work on one SQLite database.
 */
package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.database.AppDatabase;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.CommandHistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.RuleDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.repositories.HistoryRepository;

/**
 * App-wide singletons: context, default preferences, the database adapters.
 */
public class AppComponents {

    /**
     * Null until init runs. Each init swaps in a new instance, but callers that kept a reference
     * to the old one keep its adapters.
     */
    private static AppComponents sInstance;

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private final SshKeyDBAdapter mSshKeyDBAdapter;
    private final GroupsDBAdapter mGroupsDBAdapter;
    private final HostsDBAdapter mHostsDBAdapter;
    private final ChainHostsDBAdapter mChainHostsDBAdapter;
    private final RuleDBAdapter mRuleDBAdapter;
    private final KnownHostsDBAdapter mKnownHostsDBAdapter;
    private final LastConnectionDBAdapter mLastConnectionDBAdapter;
    private final CommandHistoryDBAdapter mCommandHistoryDBAdapter;
    /**
     * Set by its field initializer before the constructor body runs; it does not take the
     * database.
     */
    private final HistoryRepository mHistoryRepository = new HistoryRepository();

    private AppComponents(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A single helper is shared by every adapter below. SQLiteOpenHelper caches the opened
        // database, so all adapters use the same connection.
        AppDatabase database = new AppDatabase(context);
        mSshKeyDBAdapter = new SshKeyDBAdapter(database);
        // The order of these lines matters. Each adapter takes adapters built on earlier lines,
        // and Java rejects reading a final field before it is assigned.
        mGroupsDBAdapter = new GroupsDBAdapter(database, mSshKeyDBAdapter);
        mHostsDBAdapter = new HostsDBAdapter(database, mSshKeyDBAdapter, mGroupsDBAdapter);
        mChainHostsDBAdapter = new ChainHostsDBAdapter(database, mHostsDBAdapter);
        mRuleDBAdapter = new RuleDBAdapter(database);
        mKnownHostsDBAdapter = new KnownHostsDBAdapter(database);
        mLastConnectionDBAdapter = new LastConnectionDBAdapter(database);
        mCommandHistoryDBAdapter = new CommandHistoryDBAdapter(database);
    }

    /**
     * Called by the Application on start; a later call replaces the components.
     */
    public static void init(Context context) {
        // Stores the application context rather than the caller's, so the long-lived singleton
        // does not keep an Activity alive.
        sInstance = new AppComponents(context.getApplicationContext());
    }

    public static AppComponents getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return mSshKeyDBAdapter;
    }

    public GroupsDBAdapter getGroupsDBAdapter() {
        return mGroupsDBAdapter;
    }

    public HostsDBAdapter getHostsDBAdapter() {
        return mHostsDBAdapter;
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return mChainHostsDBAdapter;
    }

    public RuleDBAdapter getRuleDBAdapter() {
        return mRuleDBAdapter;
    }

    public KnownHostsDBAdapter getKnownHostsDBAdapter() {
        return mKnownHostsDBAdapter;
    }

    public CommandHistoryDBAdapter getCommandHistoryDBAdapter() {
        return mCommandHistoryDBAdapter;
    }

    public LastConnectionDBAdapter getLastConnectionRepository() {
        return mLastConnectionDBAdapter;
    }

    public HistoryRepository getHistoryRepository() {
        return mHistoryRepository;
    }

    /**
     * Accepted host keys as lines "[host]:port type base64".
     */
    public String[] getKnownHosts() {
        // One line per stored key, in insertion order, taken straight from the known-hosts
        // adapter.
        return mKnownHostsDBAdapter.getLines();
    }
}
