/*
 * Runs DNS-SD discovery for a list of service types one type at a time and reports what it
 * resolves to one caller listener. startDiscovery stores that listener and the type list, then
 * starts an NsdServiceDiscovery for the first type. Each task's completion callback advances
 * serviceIndex and starts the next type. A task resolves each service it finds and keeps the
 * results by name until its own timer stops discovery, then passes them all to the caller's
 * onServiceFound. After the last type, the caller's onDiscoveryStopped is called with an empty
 * type string.
 */
package com.server.auditor.ssh.client.fragments.nsd.discovery

import android.annotation.TargetApi
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import logging.core.AppLogger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdHelper(context: Context) {

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Tasks are added here and never removed, so stopDiscovery calls stop on finished tasks as
     * well as running ones.
     */
    private val discoveryTasks = mutableListOf<NsdServiceDiscovery>()

    private val serviceList = mutableListOf<String>()
    private var listener: NsdManager.DiscoveryListener? = null

    /**
     * Index into serviceList of the type being discovered; startDiscovery resets it to 0.
     */
    private var serviceIndex = 0

    class NsdServiceDiscovery(
            val nsdManager: NsdManager,
            private val serviceType: String,
            val discoveryListener: NsdManager.DiscoveryListener,
            onFinished: () -> Unit,
            onError: (Int) -> Unit) {

        private var resolveFailures: Int = 0

        private val foundServices = HashMap<String, NsdServiceInfo>()

        private var pendingJob: Job? = null

        private fun stopServiceDiscovery() {
            try {
                nsdManager.stopServiceDiscovery(listener)
            } catch (e: Exception) {
            }
        }

        private fun resolveService(info: NsdServiceInfo) {
            nsdManager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo?, code: Int) {
                    // After the 51st failed resolve, discovery for this type ends early instead of
                    // waiting for the timer.
                    resolveFailures++
                    if (resolveFailures > 50) {
                        stopServiceDiscovery()
                    }
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    // Keyed by name, so resolving the same service again replaces its entry, and
                    // onServiceLost, whose info is not resolved, removes it by the same key.
                    foundServices[serviceInfo.serviceName] = serviceInfo
                }
            })
        }

        private val listener = object : NsdManager.DiscoveryListener {

            // Stops the discovery once no further activity happens within the timeout
            private fun scheduleCompletion(timeout: Int) {
                val job = pendingJob
                if (job != null) {
                    pendingJob = null
                    job.cancel()
                }
                // Each call cancels the previous timer, so the deadline counts from the latest
                // event. If discovery starts at 0 s and a service is found at 10 s, the stop moves
                // to 14 s. A service found at 1 s moves it to 5 s, earlier than the 15 s start
                // window.
                pendingJob = GlobalScope.launch {
                    delay(timeout.toLong())
                    pendingJob = null
                    stopServiceDiscovery()
                }
            }

            override fun onDiscoveryStarted(regType: String) {
                discoveryListener.onDiscoveryStarted(regType)
                scheduleCompletion(15000)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: Exception) {
                }
                // A discovery that never started is never stopped either, so this type is finished
                // here and the next one starts.
                onError.invoke(errorCode)
                onFinished.invoke()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: Exception) {
                }
                // No onDiscoveryStopped follows a failed stop either
                onError.invoke(errorCode)
                onFinished.invoke()
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                scheduleCompletion(4000)
                resolveService(service)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                pendingJob = null
                // Resolved services reach the caller only here, in one batch, after discovery of
                // this type stops.
                for (t in foundServices) {
                    discoveryListener.onServiceFound(t.value)
                }
                onFinished.invoke()
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                if (foundServices.containsKey(service.serviceName)) {
                    foundServices.remove(service.serviceName)
                }
            }
        }

        fun startDiscovery() {
            // Start, found, lost and stop events go to the wrapping listener above; the caller's
            // discoveryListener gets only onDiscoveryStarted and the final batch.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        }

        fun stop() {
            try {
                stopServiceDiscovery()
                val job = pendingJob
                if (job != null) {
                    pendingJob = null
                    job.cancel()
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun startDiscoveryTask(
            serviceType: String,
            onFinished: () -> Unit,
            onError: (Int) -> Unit) {
        // If no listener is set, no task is created and onFinished never runs, so no further types
        // are discovered.
        listener?.let {
            val task = NsdServiceDiscovery(nsdManager, serviceType, it, onFinished, onError)
            task.startDiscovery()
            discoveryTasks.add(task)
        }
    }

    private fun discoverServiceType(serviceType: String) {
        val errorHandler: (Int) -> Unit = { errorCode ->
            AppLogger.debug("failed service " + serviceType + " with error " + errorCode)
        }
        startDiscoveryTask(serviceType, {
            AppLogger.debug("finished service " + serviceType)
            // This runs when each type finishes. After stopDiscovery has cleared serviceList, the
            // size check fails, so the caller gets onDiscoveryStopped instead of another type
            // starting.
            serviceIndex++
            if (serviceList.size > serviceIndex) {
                discoverServiceType(serviceList[serviceIndex])
            } else {
                listener?.onDiscoveryStopped("")
            }
        }, errorHandler)
    }

    fun stopDiscovery() {
        // The list is cleared before the tasks are stopped, so any completion callback that fires
        // afterwards ends the chain rather than moving on to the next type.
        serviceList.clear()
        for (t in discoveryTasks) {
            t.stop()
        }
    }

    fun startDiscovery(listener: NsdManager.DiscoveryListener, sshServiceType: List<String>) {
        this.listener = listener
        serviceList.clear()
        serviceList.addAll(sshServiceType)
        serviceIndex = 0
        // The list must not be empty, because first() throws on an empty list. Later types start
        // only from the previous type's completion callback, so discovery never runs for two types
        // at once.
        discoverServiceType(serviceList.first())
    }

    companion object
}
