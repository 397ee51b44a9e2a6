/*
 * Tests NsdHelper, which runs discovery for a list of service types one type after another,
 * through the shadowed system NsdManager. Recorder starts a helper and stores each listener
 * callback as a string. The test code fires found, resolve and start-failure callbacks on the
 * listeners the helper registered. The first test checks these behaviours: resolved services are
 * reported, failed resolves are dropped, the next type follows a quiet spell, and discovery stops
 * after many failed resolves or skips a type that failed to start. The second test covers a type
 * that finds nothing for 15 s and an explicit stopDiscovery.
 */
package com.server.auditor.ssh.client.fragments.nsd.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.server.auditor.ssh.client.testutil.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NsdHelperTest {

    private static final String SSH = "_ssh._tcp.", SFTP = "_sftp-ssh._tcp.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real system service; it hands out the listeners NsdHelper registered so the
     * test can fire callbacks on them.
     */
    private final ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));

    @Test
    public void discoversEachTypeInTurnAndReportsResolvedServices() throws Exception {
        List<String> events = new Recorder().start(List.of(SSH, SFTP));
        NsdManager.DiscoveryListener ssh = nsd.getDiscoveryListeners(SSH).get(0);
        ssh.onServiceFound(info("a", SSH));
        ssh.onServiceFound(info("b", SSH));
        long lastFind = System.currentTimeMillis();
        NsdServiceInfo resolved = info("a", SSH);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(2222);
        // Resolve listeners are looked up with a fresh info of the same name and type, not the
        // object passed to onServiceFound.
        nsd.getResolveListeners(info("a", SSH)).get(0).onServiceResolved(resolved);
        nsd.getResolveListeners(info("b", SSH)).get(0).onResolveFailed(info("b", SSH), 0);
        // Nothing past the start is recorded yet, even with a resolved service: found results are
        // held while the type is still being discovered.
        assertEquals(List.of("started " + SSH), events);

        // Three events means the found report for a plus the start of SFTP; b, whose resolve
        // failed, is never reported.
        AppHarness.waitUntil("next type", () -> events.size() == 3);
        // At least 3.9 s passed between the last onServiceFound and the switch to the next type.
        assertTrue(System.currentTimeMillis() - lastFind >= 3900);
        assertEquals(List.of("started " + SSH, "found a:2222", "started " + SFTP), events);

        NsdManager.DiscoveryListener sftp = nsd.getDiscoveryListeners(SFTP).get(0);
        // Runs 51 times (i from 0 to 50), each time a new SFTP service whose resolve fails.
        for (int i = 0; i <= 50; i++) {
            // Checked before each round, so there is still no stop after 50 failures; the 51st is
            // what ends discovery.
            assertEquals("stopped after " + i + " failed resolves", 3, events.size());
            sftp.onServiceFound(info("s" + i, SFTP));
            nsd.getResolveListeners(info("s" + i, SFTP)).get(0).onResolveFailed(info("s" + i, SFTP), 0);
        }
        assertEquals("stopped ", events.get(3));

        // a type whose discovery fails to start (so it is not registered) is passed over
        List<String> next = new Recorder().start(List.of(SFTP, SSH));
        NsdManager.DiscoveryListener failed = nsd.getDiscoveryListeners(SFTP).get(0);
        // Clears the shadow's registrations, so the SFTP discovery is no longer registered when
        // its failure arrives.
        ShadowNsdManager.reset();
        failed.onStartDiscoveryFailed(SFTP, NsdManager.FAILURE_INTERNAL_ERROR);
        // No start-failed event reaches the listener; the helper goes straight on to SSH.
        assertEquals(List.of("started " + SFTP, "started " + SSH), next);
    }

    @Test
    public void idleTypeStopsAfter15sAndStopDiscoveryStartsNoOther() throws Exception {
        long start = System.currentTimeMillis();
        List<String> idle = new Recorder().start(List.of(SSH));

        NsdHelper helper = new NsdHelper(context);
        Recorder recorder = new Recorder();
        // The second type is never started, because stopDiscovery comes while SFTP is still
        // running.
        helper.startDiscovery(recorder, List.of(SFTP, "_other._tcp."));
        nsd.getDiscoveryListeners(SFTP).get(0).onServiceFound(info("c", SFTP));
        // Resolved with the bare info, whose port was never set, hence c:0.
        nsd.getResolveListeners(info("c", SFTP)).get(0).onServiceResolved(info("c", SFTP));
        helper.stopDiscovery();
        // stopDiscovery first delivers the held result, then the stop.
        assertEquals(List.of("started " + SFTP, "found c:0", "stopped "), recorder.events);

        AppHarness.waitUntil("idle type stopped", () -> idle.size() == 2);
        // The idle SSH type ran for at least 15 s with no finds before it was stopped.
        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertEquals(List.of("started " + SSH, "stopped "), idle);
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    private class Recorder implements NsdManager.DiscoveryListener {
        /**
         * Synchronized because waitUntil polls it while callbacks may add to it from other
         * threads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        List<String> start(List<String> types) {
            new NsdHelper(context).startDiscovery(this, types);
            return events;
        }

        @Override
        public void onDiscoveryStarted(String type) {
            events.add("started " + type);
        }

        @Override
        public void onDiscoveryStopped(String type) {
            events.add("stopped " + type);
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            events.add("found " + info.getServiceName() + ":" + info.getPort());
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            events.add("lost " + info.getServiceName());
        }

        @Override
        public void onStartDiscoveryFailed(String type, int code) {
            events.add("start failed " + type);
        }

        @Override
        public void onStopDiscoveryFailed(String type, int code) {
            events.add("stop failed " + type);
        }
    }
}
