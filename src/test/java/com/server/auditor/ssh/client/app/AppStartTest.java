/*
 * Checks app start-up under Robolectric. Actions queued on SessionManager before the launcher runs
 * are held and not run. Once the launcher starts SessionStorageService and the manager is
 * connected, all held actions have run and new ones run at once. The test also checks that
 * launching clears the cold-start flag and that AppComponents holds the application as its
 * context.
 */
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
    public void launcherBindsServiceAndRunsPendingActions() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TermiusApplication);
        AppHarness harness = AppHarness.prepare();
        AtomicInteger runs = new AtomicInteger();
        // more actions than a five-slot queue holds: queuing them must not block the thread
        Thread queuing = new Thread(() -> {
            // Six actions, one more than the five slots the comment above names.
            for (int i = 0; i < 6; i++) SessionManager.getInstance().enqueueAction(runs::incrementAndGet);
        });
        queuing.start();
        // Waits at most five seconds, so a queue that blocks fails the next assertion instead of
        // hanging the test.
        queuing.join(5000);
        assertFalse("queuing blocked", queuing.isAlive());
        assertEquals("queued while unbound", 0, runs.get());

        // Set to true first, so the check after launch shows that starting the launcher cleared
        // it.
        TermiusApplication.setColdStart(true);
        harness.launch();

        // the lifecycle tracker the Application registered saw the launcher start
        assertFalse(TermiusApplication.isColdStart());
        assertEquals(SessionStorageService.class.getName(),
                shadowOf(harness.app).getNextStartedService().getComponent().getClassName());
        assertFalse(SessionManager.getInstance().isDisconnected());
        // Exactly six means every held action ran once: none was lost or repeated.
        assertEquals(6, runs.get());
        SessionManager.getInstance().enqueueAction(runs::incrementAndGet);
        // Count goes from 6 to 7 within the enqueue call itself, with no idling in between.
        assertEquals("runs at once when bound", 7, runs.get());
        assertSame(AppComponents.getInstance().getContext(), harness.app);
        harness.stop();
    }
}
