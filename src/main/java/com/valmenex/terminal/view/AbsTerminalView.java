/*
 * Gives a terminal view its grid size: the rows and columns come from the measured size minus
 * padding, divided by the character cell size in the current TerminalSettings. The session is held
 * only as an id and is looked up in the SessionManager singleton on each use, so a removed session
 * counts as absent. setTerminalSettings pushes the settings to the session's emulator and then
 * calls resizeTerminal, so the session id should be set before the settings for both steps to
 * reach the session.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.server.auditor.ssh.client.helpers.SessionManager;

/**
 * Define size/rows-columns of terminal display.
 */
public abstract class AbsTerminalView extends View {

    /**
     * Null means no session is bound; set through setTerminalSessionId.
     */
    private Integer terminalSessionId = null;
    private boolean attachedView;
    private TerminalSettings terminalSettings;

    public AbsTerminalView(Context context) {
        super(context);
        init();
    }

    public AbsTerminalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsTerminalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {

    }

    public boolean hasTerminalSession() {
        // The id alone is not enough, because the SessionManager may no longer hold a session for
        // it.
        return terminalSessionId != null && getCurrentTerminalSession() != null;
    }

    protected boolean resizeTerminal() {
        int numRows = getRows();
        int numColumns = getColumns();

        // A zero dimension stops the resize before onBeforeResize runs; for example, an unmeasured
        // view gives 0 rows through getRows.
        if (numRows == 0 || numColumns == 0) {
            return false;
        }

        onBeforeResize();

        // onBeforeResize has already run even when no session is bound, in which case the result
        // is false.
        if (hasTerminalSession()) {
            return getCurrentTerminalSession().resize(numRows, numColumns,
                    getTerminalWidth(), getTerminalHeight());
        }
        return false;
    }

    /**
     * Called before the terminal is resized.
     */
    protected abstract void onBeforeResize();

    /**
     * Return the current column number.
     */
    public int getColumns() {
        // Without settings or with a zero character width, this returns 1 column, which avoids a
        // division by zero.
        if (getTerminalSettings() == null) {
            return 1;
        }
        int charWidth = getTerminalSettings().getCharWidth();
        if (charWidth == 0) {
            return 1;
        }

        // Integer division drops partial cells; for example, a width of 1000 px with a character
        // width of 18 px gives 55 columns.
        return getTerminalWidth() / charWidth;
    }

    public TerminalSession getCurrentTerminalSession() {
        if (terminalSessionId != null) {
            return SessionManager.getInstance()
                    .getTerminalSession(terminalSessionId);
        } else
            return null;
    }

    /**
     * Return the current row number.
     */
    public int getRows() {
        if (getTerminalSettings() == null) {
            return 1;
        }
        int charHeight = getTerminalSettings().getCharHeight();
        if (charHeight == 0) {
            return 1;
        }

        // Integer division; for example, (600 − 16 − 16) / 20 gives 28 rows.
        int rows = getTerminalHeight() / charHeight;
        // A negative drawable height, such as padding larger than the measured height, is clamped
        // to 0 so that resizeTerminal skips the resize.
        return rows < 0 ? 0 : rows;
    }

    public int getTerminalHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    public Integer getTerminalSessionId() {
        return terminalSessionId;
    }

    public TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public int getTerminalWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void setAttachedView(boolean isAttached) {
        if (hasTerminalSession()) {
            // The emulator is told only when a session exists, but the flag is stored either way.
            getCurrentTerminalSession().getTerminalEmulator().setViewAttached(isAttached);
        }
        attachedView = isAttached;
    }

    public void setTerminalSessionId(Integer terminalSessionId) {
        this.terminalSessionId = terminalSessionId;
    }

    public void setTerminalSettings(TerminalSettings terminalSettings) {
        this.terminalSettings = terminalSettings;

        // The settings reach the emulator only if a session is already bound, so setting the id
        // later leaves the emulator without them.
        TerminalSession terminalSession = getCurrentTerminalSession();
        if (terminalSession != null) {
            terminalSession.getTerminalEmulator().setTerminalSettings(terminalSettings);
        }

        // The cell size may have changed, so the grid is recomputed right away; the call has no
        // effect until the view is measured.
        resizeTerminal();
    }

}
