// Stand-in for the maker's native SSH library (libtermius): result of one exec channel.
package com.valmenex.termius.libtermius;

public class ExecResult {

    private final int mExitStatus;
    private final String mOutput;

    ExecResult(int exitStatus, String output) {
        mExitStatus = exitStatus;
        mOutput = output;
    }

    /**
     * Exit status the server sent, -1 when it sent none.
     */
    public int getExitStatus() {
        return mExitStatus;
    }

    /**
     * Standard output, decoded as UTF-8.
     */
    public String getOutput() {
        return mOutput;
    }
}
