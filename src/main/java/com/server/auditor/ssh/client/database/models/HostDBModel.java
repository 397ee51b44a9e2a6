/*
 * A mutable in-memory copy of a hosts row's bookkeeping columns. HostsDBAdapter.getItemByLocalId
 * fills it, and putItem writes it back through toContentValues. Callers change the fields with the
 * setters and then write the whole model back; the row id never changes. toContentValues covers
 * only these four columns, so writing it leaves the row's address and config columns as they are.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.ostype.OsModelTypeMapper;

/**
 * The bookkeeping columns of a hosts row (OS type, use counter, dates). The connection settings
 * of the row are read as a Host through HostsDBAdapter.getApplicationModel.
 */
public class HostDBModel {

    /**
     * The row this model is written back to; it is final, so a model always points at the same
     * row.
     */
    private final long mIdInDatabase;
    private OsModelTypeMapper.OsModelType mOsModelType;
    private int mUseCounter;
    private String mRecentConnectionDate;
    private String mInteractionDate;

    public HostDBModel(long idInDatabase, OsModelTypeMapper.OsModelType osModelType, int useCounter,
                       String recentConnectionDate, String interactionDate) {
        mIdInDatabase = idInDatabase;
        mOsModelType = osModelType;
        mUseCounter = useCounter;
        mRecentConnectionDate = recentConnectionDate;
        mInteractionDate = interactionDate;
    }

    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    public OsModelTypeMapper.OsModelType getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(OsModelTypeMapper.OsModelType osModelType) {
        mOsModelType = osModelType;
    }

    public int getUseCounter() {
        return mUseCounter;
    }

    public void setUseCounter(int useCounter) {
        mUseCounter = useCounter;
    }

    public void setRecentConnectionDate(String recentConnectionDate) {
        mRecentConnectionDate = recentConnectionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Stores the enum constant's name. HostsDBAdapter parses it back with valueOf, so renaming
        // a constant makes older rows fail to read. A null type is written as NULL.
        values.put("os_type", mOsModelType != null ? mOsModelType.name() : null);
        // Always written, even when it is 0, so putItem overwrites the stored counter with the
        // model's value.
        values.put("use_counter", mUseCounter);
        // Dates are stored exactly as the strings given to the setters, with no format check.
        values.put("recent_connection_date", mRecentConnectionDate);
        values.put("interaction_date", mInteractionDate);
        return values;
    }
}
