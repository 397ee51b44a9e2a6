package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;

/**
 * Draws the last screenful of the shown session's TerminalBuffer in a monospace font. Its
 * character cell comes from the paint, and every size change resizes the session.
 */
public class TerminalView extends AbsTerminalView {

    /**
     * The buffer has no change callback, so a view showing a session redraws at this interval.
     */
    private static final long REDRAW_INTERVAL_MILLIS = 100;
    private static final float TEXT_SIZE_SP = 14;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTypeface(Typeface.MONOSPACE);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        setTerminalSettings(new TerminalSettings(Math.round(mPaint.measureText("M")),
                Math.round(mPaint.getFontSpacing())));
    }

    /**
     * Switches the view to the session of this id: the old session's emulator is told the view
     * left, the new one that it is shown.
     */
    public void showSession(int sessionId) {
        setAttachedView(false);
        setTerminalSessionId(sessionId);
        setAttachedView(isAttachedToWindow());
        setTerminalSettings(getTerminalSettings());
        invalidate();
    }

    /**
     * The view redraws for the new size.
     */
    @Override
    protected void onBeforeResize() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeTerminal();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAttachedView(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        setAttachedView(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TerminalSession session = getCurrentTerminalSession();
        if (session == null || getTerminalSettings() == null) {
            return;
        }
        float y = getPaddingTop() - mPaint.ascent();
        for (String line : session.getTerminalBuffer().getLastLines(getRows())) {
            canvas.drawText(line, getPaddingLeft(), y, mPaint);
            y += getTerminalSettings().getCharHeight();
        }
        postInvalidateDelayed(REDRAW_INTERVAL_MILLIS);
    }
}
