package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;

import com.server.auditor.ssh.client.models.ChainingHost;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * Opens the prompt screen (LibTermiusInfoActivity) for connection requests, or hands a request
 * to the screen already open. One screen at a time; it answers through the request's
 * SshOptions.getInfoReceiver().
 */
public class LibTermiusInfoActivityController {

    static final String ACTION_SUCCESS = "action_success";
    static final String ACTION_FAILED = "action_failed";

    /**
     * The controller whose screen is being started; the new screen takes it in onCreate.
     */
    static LibTermiusInfoActivityController sStarting;

    private boolean mIsOpen;
    private LibTermiusInfoActivity mActivity;
    /**
     * The latest request: the one the starting screen shows first, or the one the screen shows.
     */
    private InfoActivityRequest mRequest;

    /**
     * Returns false, and opens nothing, for "action_success" while no screen is open.
     */
    public synchronized boolean runOpener(InfoActivityRequest request) {
        if (mIsOpen) {
            mRequest = request;
            if (mActivity != null) {
                LibTermiusInfoActivity activity = mActivity;
                activity.runOnUiThread(() -> activity.show(request));
            }
            return true;
        }
        if (ACTION_SUCCESS.equals(request.getAction())) {
            return false;
        }
        mIsOpen = true;
        mRequest = request;
        sStarting = this;
        Context context = request.getSshOptions().getContext();
        context.startActivity(new Intent(context, LibTermiusInfoActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Finishes the screen, if one is open. A failure stays up until the user answers it.
     */
    public synchronized void close() {
        if (mRequest != null && ACTION_FAILED.equals(mRequest.getAction())) {
            return;
        }
        mIsOpen = false;
        mRequest = null;
        if (mActivity != null) {
            LibTermiusInfoActivity activity = mActivity;
            mActivity = null;
            activity.runOnUiThread(activity::finish);
        }
    }

    /**
     * Returns the request to show, or null when the screen is no longer wanted.
     */
    synchronized InfoActivityRequest attach(LibTermiusInfoActivity activity) {
        if (!mIsOpen || mActivity != null) {
            return null;
        }
        mActivity = activity;
        return mRequest;
    }

    synchronized void detach(LibTermiusInfoActivity activity) {
        if (mActivity == activity) {
            mActivity = null;
            mIsOpen = false;
            mRequest = null;
        }
    }

    public static class InfoActivityRequest {

        private final String mAction;
        private final String mMessage;
        private final boolean mIsTerminalSession;
        private final boolean mIsShowLogs;
        private final SshOptions mSshOptions;
        private final ChainingHost mHost;

        public InfoActivityRequest(String action, String message, boolean isTerminalSession,
                boolean isShowLogs, SshOptions sshOptions) {
            this(action, message, isTerminalSession, isShowLogs, sshOptions, null);
        }

        public InfoActivityRequest(String action, String message, boolean isTerminalSession,
                boolean isShowLogs, SshOptions sshOptions, ChainingHost host) {
            mAction = action;
            mMessage = message;
            mIsTerminalSession = isTerminalSession;
            mIsShowLogs = isShowLogs;
            mSshOptions = sshOptions;
            mHost = host;
        }

        public String getAction() {
            return mAction;
        }

        public String getMessage() {
            return mMessage;
        }

        public boolean isTerminalSession() {
            return mIsTerminalSession;
        }

        public boolean isShowLogs() {
            return mIsShowLogs;
        }

        public SshOptions getSshOptions() {
            return mSshOptions;
        }

        public ChainingHost getHost() {
            return mHost;
        }
    }
}
