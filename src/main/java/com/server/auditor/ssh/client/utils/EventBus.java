/*
 * A single shared wrapper whose post, register and unregister each go straight to greenrobot's
 * default bus, so objects registered here get the events posted here.
 */
package com.server.auditor.ssh.client.utils;

/**
 * The app's event bus: greenrobot's default bus.
 */
public final class EventBus {

    private static final EventBus sInstance = new EventBus();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return sInstance;
    }

    public void post(Object event) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public void register(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
    }
}
