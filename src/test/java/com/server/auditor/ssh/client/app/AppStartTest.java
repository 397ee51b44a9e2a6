package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherBindsServiceAndRunsPendingActions() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TermiusApplication);
        AppHarness harness = AppHarness.prepare();
        AtomicInteger runs = new AtomicInteger();
        SessionManager.getInstance().enqueueAction(runs::incrementAndGet);
        assertEquals("queued while unbound", 0, runs.get());

        TermiusApplication.setColdStart(true);
        harness.launch();

        // the lifecycle tracker the Application registered saw the launcher start
        assertFalse(TermiusApplication.isColdStart());
        assertEquals(SessionStorageService.class.getName(),
                shadowOf(harness.app).getNextStartedService().getComponent().getClassName());
        assertFalse(SessionManager.getInstance().isDisconnected());
        assertEquals(1, runs.get());
        SessionManager.getInstance().enqueueAction(runs::incrementAndGet);
        assertEquals("runs at once when bound", 2, runs.get());
        assertSame(AppComponents.getInstance().getContext(), harness.app);
        harness.stop();
    }
}
