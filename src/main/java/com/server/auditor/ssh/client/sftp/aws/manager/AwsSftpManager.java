package com.server.auditor.ssh.client.sftp.aws.manager;

import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

/**
 * SftpManager for one S3 bucket; it has no connection and no terminal session.
 */
public class AwsSftpManager extends SftpManager {

    private final String mBucketName;

    public AwsSftpManager(FileSystemSession fileSystemSession, String bucketName) {
        super(fileSystemSession, 0, null);
        mBucketName = bucketName;
    }
}
