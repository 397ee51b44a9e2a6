/*
 * Sends a port-knocking sequence to one host, where each entry is a TCP connect attempt, a UDP
 * datagram or a pause, run in order on a coroutine. knockWithOptions stores the timeout and
 * listener on the instance, launches the sequence and hands its Job to the listener. Progress,
 * errors and completion are delivered on the main dispatcher. Because the timeout and listener
 * fields are read while the sequence runs, a later call can change them for a sequence that is
 * already running.
 */
package com.server.auditor.ssh.client.knocking

import logging.core.AppLogger
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PortKnocker(hostAddress: String) {

    companion object {
        private const val LOG_TAG = "PortKnockerLC"
        private const val DEFAULT_TIMEOUT = 100
        private const val DEFAULT_DELAY = 1000
    }

    /**
     * The default callbacks only log, so subclasses override just the ones they need.
     */
    open class KnockListener {
        open fun onCompleted() {
            AppLogger.debug("Knocking completed")
        }

        open fun onKnocked(knockType: KnockType, count: Int, total: Int) {
            AppLogger.debug("Knocked on %s, count=%d, total %d", knockType.name, count, total)
        }

        open fun onError(e: Throwable) {
            AppLogger.error(e)
        }

        open fun onJobStarted(job: Job) = Unit
    }

    val host = hostAddress
    private var timeout = DEFAULT_TIMEOUT
    private val delay = DEFAULT_DELAY

    private var listener = KnockListener()
    /**
     * Blocking socket calls from this instance run one at a time, on the shared IO threads.
     */
    private val scope = Dispatchers.IO.limitedParallelism(1)

    fun knockWithOptions(timeout: Int, listener: KnockListener?, vararg ports: KnockPort) {
        // A negative timeout, which knock always passes, keeps the current value (100 ms until
        // set). Zero is stored and passed to Socket.connect, where it means no time limit.
        if (timeout >= 0) this.timeout = timeout
        if (listener != null) this.listener = listener

        val len = ports.size
        val counter = AtomicInteger()

        // GlobalScope ties the sequence to no caller lifecycle, so the Job given to onJobStarted
        // is the only handle for cancelling it.
        val job = GlobalScope.launch(scope) {
            try {
                for (port in ports) {

                    when (port.knockType) {
                        KnockType.TCP -> connectTcp(host, port.value)
                        KnockType.UDP -> sendUdp(host, port.value)
                        KnockType.Pause -> delay(port.value.toLong())
                        else -> {
                            withContext(Dispatchers.Main) {
                                this@PortKnocker.listener.onError(
                                    IllegalArgumentException("Unexpected knocking type")
                                )
                            }
                            // A skipped entry never increments the counter, so the final count
                            // stays below len.
                            continue
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // The count rises only for entries actually knocked, so for TCP, Pause,
                        // UDP the calls report 1 of 3, 2 of 3, then 3 of 3.
                        this@PortKnocker.listener.onKnocked(port.knockType, counter.incrementAndGet(), len)
                    }
                }

                // completion is reported only when every entry was knocked successfully
                if (counter.get() == len) {
                    withContext(Dispatchers.Main) { this@PortKnocker.listener.onCompleted() }
                }
            } catch (e: IOException) {
                // any other socket failure ends the sequence and is reported
                withContext(Dispatchers.Main) { this@PortKnocker.listener.onError(e) }
            }
        }

        // This runs on the caller's thread right after launch, so the sequence may already be
        // under way when the listener receives its Job.
        this.listener.onJobStarted(job)
    }

    fun knock(listener: KnockListener, vararg ports: KnockPort) {
        knockWithOptions(-1, listener, *ports)
    }

    private fun connectTcp(host: String, port: Int) {
        try {
            val socket = Socket()
            // The timeout is in milliseconds. Opening the connection is the whole knock, since
            // nothing is written before it closes.
            socket.connect(InetSocketAddress(host, port), timeout)
            if (socket.isConnected) socket.close()
        } catch (e: ConnectException) {
            // a refused connection still counts as a knock
        } catch (e: SocketTimeoutException) {
            // a timed-out connection still counts as a knock
        }
    }

    private fun sendUdp(host: String, port: Int) {
        val msg = ByteArray(3) { 0xFF.toByte() }
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeout
                val dstAddress = InetSocketAddress(host, port)
                // No reply is awaited, so sending the datagram is itself the knock.
                socket.send(DatagramPacket(msg, 0, msg.size, dstAddress))
            }
        } catch (e: IllegalArgumentException) {
            // an invalid address or port is silently skipped
        }
    }

}
