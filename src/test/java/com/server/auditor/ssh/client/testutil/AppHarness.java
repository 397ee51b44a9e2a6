package com.server.auditor.ssh.client.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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

    /** Stores an ssh host for the server and returns it as the app reads it. */
    public static Host storeSshHost(SshTestServer server, String user, String password) {
        SshProperties properties = new SshProperties();
        properties.setPort(server.port());
        properties.setIdentity(new Identity(user, password, null, true));
        long id = AppComponents.getInstance().getHostsDBAdapter()
                .insert(new Host(0, "127.0.0.1", "test", properties, null, null));
        return AppComponents.getInstance().getHostsDBAdapter().getApplicationModel(id);
    }
}
