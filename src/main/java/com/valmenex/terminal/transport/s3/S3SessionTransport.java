/*
 * Connection to one S3 bucket as a TerminalTransport. connect() logs the bucket name and sends a
 * HEAD request for it, which throws when the bucket can't be reached, and only then marks the
 * transport connected and notifies. disconnect() shuts the client down and reports disconnected
 * only when connected.
 */
package com.valmenex.terminal.transport.s3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;

/**
 * File system over one S3 bucket. Connecting checks that the bucket can be reached with the
 * client's credentials.
 */
public class S3SessionTransport extends TerminalTransport {

    private final TransportLogger mLogger = new TransportLogger();
    private final AmazonS3Client mS3;
    private final Bucket mBucket;
    private volatile boolean mConnected;

    public S3SessionTransport(AmazonS3Client s3, Bucket bucket) {
        super(SessionType.FileSystem);
        mS3 = s3;
        mBucket = bucket;
    }

    @Override
    public void connect() throws Exception {
        mLogger.log("Opening bucket " + mBucket.getName());
        // An exception here leaves mConnected false and sends no notification.
        mS3.headBucket(new HeadBucketRequest(mBucket.getName()));
        mConnected = true;
        notifyOnConnected();
    }

    @Override
    public void disconnect() throws Exception {
        // Guarded so a repeated call, or one before connect succeeded, neither shuts the client
        // down again nor notifies twice.
        if (mConnected) {
            mConnected = false;
            mS3.shutdown();
            notifyOnDisconnected();
        }
    }

    @Override
    public TransportLogger getLogger() {
        return mLogger;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }
}
