/*
 * Robolectric tests for TerminalConnectionManager.portKnocking, which sends a knock sequence
 * written as "port[:type]" items separated by commas and reports progress to a KnockListener. The
 * listener writes each callback into heard and marks any that did not arrive on the main looper.
 * Sink threads write each TCP accept or UDP datagram into arrived, with a timestamp in times,
 * under arrived's lock because they run off the test thread. await polls until enough callbacks
 * and arrivals are seen, and tearDown closes every sink, which ends its thread.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.knocking.KnockType;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.testutil.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

@RunWith(RobolectricTestRunner.class)
public class PortKnockingTest {

    private AppHarness harness;
    /**
     * Every socket opened by tcpSink or udpSink; closing them in tearDown ends their threads.
     */
    private final List<Closeable> sinks = new ArrayList<>();
    private final List<String> arrived = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    /**
     * Each callback becomes one string in heard, so the tests can compare the whole sequence,
     * order included.
     */
    private final PortKnocker.KnockListener listener = new PortKnocker.KnockListener() {
        @Override
        public void onKnocked(KnockType type, int count, int total) {
            hear(type + " " + count + "/" + total);
        }

        @Override
        public void onCompleted() {
            hear("done");
        }

        @Override
        public void onJobStarted(Job job) {
            hear("job");
        }

        @Override
        public void onError(Throwable e) {
            hear("error " + e.getClass().getSimpleName());
        }
    };

    @Before
    public void setUp() {
        harness = AppHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        for (Closeable sink : sinks) sink.close();
        harness.stop();
    }

    @Test
    public void knocksTcpUdpAndPauseInOrder() throws Exception {
        int tcp1 = tcpSink(), udp = udpSink(), tcp2 = tcpSink();
        Host host = storeHost("127.0.0.1");
        // tcp1, then a UDP knock, then a pause of 400 tagged "P", then tcp2 tagged "TCP"; "udp" is
        // reported as UDP, so type tags are matched regardless of case.
        TerminalConnectionManager.portKnocking(host, tcp1 + "," + udp + ":udp,400:P," + tcp2 + ":TCP", listener);
        // Six callbacks (job, four steps, done) but only three arrivals, since the pause sends
        // nothing.
        await(6, 3);
        assertEquals(List.of("job", "TCP 1/4", "UDP 2/4", "Pause 3/4", "TCP 4/4", "done"), heard);
        // The UDP knock arrives as a 3-byte datagram.
        assertEquals(List.of("tcp " + tcp1, "udp " + udp + " 3 bytes", "tcp " + tcp2), arrived);
        // times[1] is the UDP arrival and times[2] the second TCP one; 350 ms leaves slack under
        // the 400 pause.
        assertTrue("paused", times.get(2) - times.get(1) >= 350_000_000L);
    }

    @Test
    public void knocksFirstChainHostCountsRefusedAndSkipsUnknownType() throws Exception {
        int tcp = tcpSink(), closed = AppHarness.freePort();
        // "target.invalid" cannot resolve, so the knocks can only land if they go to the first
        // chain host on 127.0.0.1.
        Host target = storeHost("target.invalid");
        AppComponents.getInstance().getChainHostsDBAdapter()
                .insert(target.getSafeSshProperties().getDbId(), storeHost("127.0.0.1").getId());

        // The unknown type "sctp" rejects the whole sequence: no callback at all, not even job.
        TerminalConnectionManager.portKnocking(target, tcp + "," + tcp + ":sctp", listener);
        assertEquals(List.of(), heard);
        // A refused port still counts as a knock (TCP 1/2); only the open sink records an arrival.
        TerminalConnectionManager.portKnocking(target, closed + "," + tcp, listener);
        await(4, 1);
        assertEquals(List.of("job", "TCP 1/2", "TCP 2/2", "done"), heard);
        assertEquals(List.of("tcp " + tcp), arrived);

        // a network that can't be reached ends the sequence with an error
        heard.clear();
        TerminalConnectionManager.portKnocking(storeHost("224.0.0.1"), tcp + "," + tcp, listener);
        AppHarness.waitUntil("error", () -> heard.size() == 2);
        assertEquals(List.of("job", "error SocketException"), heard);
    }

    private void hear(String what) {
        // The " off main" suffix would make the exact list comparisons fail if a callback came
        // from another thread.
        heard.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
    }

    private void await(int events, int arrivals) {
        // count() reads under the lock because the sink threads add concurrently.
        AppHarness.waitUntil("knocks", () -> heard.size() >= events && count() >= arrivals);
    }

    private int count() {
        synchronized (arrived) {
            return arrived.size();
        }
    }

    private void arrive(String what) {
        synchronized (arrived) {
            arrived.add(what);
            // The time is taken under the same lock, so times and arrived stay aligned by index.
            times.add(System.nanoTime());
        }
    }

    private int tcpSink() throws Exception {
        ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        sinks.add(socket);
        new Thread(() -> {
            try {
                while (true) {
                    // Accepting and closing at once is enough to count a TCP knock.
                    socket.accept().close();
                    arrive("tcp " + socket.getLocalPort());
                }
            } catch (Exception closedByTest) {
            }
        }).start();
        return socket.getLocalPort();
    }

    private int udpSink() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        sinks.add(socket);
        new Thread(() -> {
            try {
                while (true) {
                    // A 16-byte buffer; getLength reports the datagram's actual size.
                    DatagramPacket packet = new DatagramPacket(new byte[16], 16);
                    socket.receive(packet);
                    arrive("udp " + socket.getLocalPort() + " " + packet.getLength() + " bytes");
                }
            } catch (Exception closedByTest) {
            }
        }).start();
        return socket.getLocalPort();
    }

    private static Host storeHost(String address) {
        // Stored so that it has an id, which the chain table row in the second test needs.
        return AppHarness.storeHost(new Host(0, address, address, new SshProperties(), null, null));
    }
}
