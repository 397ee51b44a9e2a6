package com.server.auditor.ssh.client.ssh.parameters;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Settings of a new terminal session: the connection settings plus the terminal's starting size
 * (80 x 24 cells of a 14sp monospace font; the terminal view resizes it once shown), encoding,
 * terminal type, scrollback and the command to send once connected.
 */
public class SessionParameters extends ExecCallback {

    private static final int COLUMNS = 80;
    private static final int ROWS = 24;
    private static final float FONT_SIZE_SP = 14f;

    private final Connection mConnection;
    private final int mCharWidth;
    private final int mCharHeight;

    /**
     * The asset manager is not read: the terminal uses the system monospace font.
     */
    public SessionParameters(SharedPreferences preferences, AssetManager assets, Connection connection,
                             float scaledDensity) {
        super(preferences);
        mConnection = connection;
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(FONT_SIZE_SP * scaledDensity);
        mCharWidth = (int) Math.ceil(paint.measureText("W"));
        mCharHeight = (int) Math.ceil(paint.getFontSpacing());
    }

    public int getColumns() {
        return COLUMNS;
    }

    public int getRows() {
        return ROWS;
    }

    public int getPixelWidth() {
        return COLUMNS * mCharWidth;
    }

    public int getPixelHeight() {
        return ROWS * mCharHeight;
    }

    /**
     * The connection's charset; null or empty when it has none (CharsetUtils.toCharset then
     * takes UTF-8).
     */
    public String getEncoding() {
        return mConnection.getCharset();
    }

    /**
     * The terminal type announced to the remote side, e.g. "xterm-256color".
     */
    public String getTransportName() {
        return mPreferences.getString(KEY_TERMINAL_TYPE, "xterm-256color");
    }

    public int getScrollbackSize() {
        return getInt(KEY_SCROLLBACK_SIZE, 1000);
    }

    /**
     * The connection's sftp command (e.g. a cd into the folder the SFTP screen shows), or null.
     */
    public String getInitialCommand() {
        return mConnection.getSftpCommand();
    }

    public boolean canGetOsType() {
        return isOsDetectionAllowed();
    }

    public boolean canParseHistory() {
        return isHistoryParsingAllowed();
    }
}
