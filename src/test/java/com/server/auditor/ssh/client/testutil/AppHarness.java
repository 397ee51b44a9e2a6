package com.server.auditor.ssh.client.testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.AppDatabase;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivity;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way it runs: the Application (from the manifest), the session service
 * (Robolectric hands its binder to bindService) and the launcher activity.
 */
public final class AppHarness {

    public final Application app;
    public final ServiceController<SessionStorageService> serviceController;
    public final SessionStorageService service;
    public ActivityController<SshNavigationDrawerActivity> launcher;

    private AppHarness() {
        SessionManager.getInstance().clearStorageService();
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(SessionStorageService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(null));
    }

    /** Service ready to bind; the launcher is not started yet. */
    public static AppHarness prepare() {
        return new AppHarness();
    }

    public static AppHarness start() {
        return prepare().launch();
    }

    public AppHarness launch() {
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        idle();
        return this;
    }

    public void stop() {
        if (launcher != null) launcher.pause().stop().destroy();
        serviceController.destroy();
        SessionManager.getInstance().clearStorageService();
        // A connection still running (an exec session fetching metadata, say) would report to
        // this test's prompt controller while the next test opens its screens.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("-connect")) {
                try {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the context (shadowOf(app) or shadowOf(launcher)) starts an activity. */
    public static Intent nextStarted(ShadowContextWrapper context) {
        Intent[] started = new Intent[1];
        waitUntil("a started screen", () -> (started[0] = context.getNextStartedActivity()) != null);
        return started[0];
    }

    /** The session id of a started terminal screen. */
    public static int sessionId(Intent terminal) {
        assertEquals(TerminalActivity.class.getName(), terminal.getComponent().getClassName());
        return terminal.getIntExtra("parameter_history", -1);
    }

    /** Waits for the terminal screen the context starts; returns its session id. */
    public static int terminalScreen(ShadowContextWrapper context) {
        return sessionId(nextStarted(context));
    }

    /** Waits for the prompt screen the context starts and builds it. */
    public static LibTermiusInfoActivity infoScreen(ShadowContextWrapper context) {
        Intent intent = nextStarted(context);
        assertEquals(LibTermiusInfoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LibTermiusInfoActivity.class, intent).setup().get();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The prompt screen's message. */
    public static String message(Activity screen) {
        return text(screen, R.id.info_message);
    }

    /** Stores the host and returns it as the app reads it. */
    public static Host storeHost(Host host) {
        HostsDBAdapter hosts = AppComponents.getInstance().getHostsDBAdapter();
        return hosts.getApplicationModel(hosts.insert(host));
    }

    /** Stores an ssh host for the server and returns it as the app reads it. */
    public static Host storeSshHost(SshTestServer server, String user, String password) {
        SshProperties properties = new SshProperties();
        properties.setIdentity(new Identity(user, password, null, true));
        return storeSshHost(properties, server.port());
    }

    /** Stores an ssh host "test" on 127.0.0.1 and returns it as the app reads it. */
    public static Host storeSshHost(SshProperties ssh, int port) {
        ssh.setPort(port);
        return storeHost(new Host(0, "127.0.0.1", "test", ssh, null, null));
    }

    /** A loopback port nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The first column of the first row of a query on the app's database. */
    public String query(String sql) {
        try (AppDatabase database = new AppDatabase(app)) {
            return DatabaseUtils.stringForQuery(database.getReadableDatabase(), sql, null);
        }
    }
}
