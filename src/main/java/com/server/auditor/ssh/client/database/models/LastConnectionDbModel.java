/*
 * Turns an ActiveConnection into a last_connections row. The constructor copies the host id,
 * address, alias and type name and stamps the current time. toContentValues then puts those five
 * values under their column names.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.utils.DateUtils;

import java.util.Date;

/**
 * A row of last_connections: which host was used, how, and when the session was closed.
 */
public class LastConnectionDbModel {

    private final Long mHostId;
    private final String mAddress;
    private final String mAlias;
    private final String mType;
    private final String mDate;

    public LastConnectionDbModel(ActiveConnection connection) {
        mHostId = connection.getHostId();
        mAddress = connection.getHost();
        mAlias = connection.getAlias();
        mType = connection.getType().name();
        // The date is taken when this object is built, not when the row is inserted, so it records
        // construction time.
        mDate = DateUtils.formatDate(new Date());
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("host_id", mHostId);
        values.put("address", mAddress);
        values.put("alias", mAlias);
        values.put("type", mType);
        values.put("date", mDate);
        return values;
    }
}
