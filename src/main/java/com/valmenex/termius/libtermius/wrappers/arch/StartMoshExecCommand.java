/*
 * Runs a ready-made command on an exec channel and hands each response string to an optional
 * callback. No fallback command is offered, so a failed start is not retried with another command.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.transport.ssh.callback.ResultCallback;

/**
 * Starts mosh by exec. The response string is passed to the result listener.
 */
public class StartMoshExecCommand extends ExecCommand {

    private ResultCallback mMoshCommandResultListener;
    private String mCommand;


    public StartMoshExecCommand(String command, boolean needRequestPass, ResultCallback moshCommandResultListener)
    {
        super(needRequestPass);
        mCommand = command;
        mMoshCommandResultListener = moshCommandResultListener;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public boolean onResponse(int chanNumber, String res) {
        // A null listener drops the response, but it is still reported as handled by returning
        // true.
        if(mMoshCommandResultListener != null)
        {
            mMoshCommandResultListener.onResult(res);
        }
        return true;
    }
}
