// Stand-in for the maker's native SSH library (libtermius): pty request of a shell.
package com.valmenex.termius.libtermius;

public class PtyOptions {

    private final String mTerm;
    private final int mCols;
    private final int mRows;

    public PtyOptions(String term, int cols, int rows) {
        mTerm = term;
        mCols = cols;
        mRows = rows;
    }

    public String getTerm() {
        return mTerm;
    }

    public int getCols() {
        return mCols;
    }

    public int getRows() {
        return mRows;
    }
}
