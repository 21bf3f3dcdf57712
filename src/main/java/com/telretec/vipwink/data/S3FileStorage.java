/*
 * Stores and fetches files as objects in one Amazon S3 bucket through a client passed to the
 * constructor. storeFile uploads a FileData's bytes under its name with public-read access and
 * returns the URL built by absoluteUrl. getFile downloads an object by key into a fresh temp file.
 * Both methods wrap any failure in AmazonS3Exception and keep the original as its cause.
 */
package com.telretec.vipwink.data;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class S3FileStorage implements FileStorage {

    private final AmazonS3Client amazonS3Client;
    private final String bucketName;

    public S3FileStorage(AmazonS3Client amazonS3Client, String bucketName) {
        this.amazonS3Client = amazonS3Client;
        this.bucketName = bucketName;
    }

    @Override
    public String absoluteUrl(String fileKey) {
		return "https://s3.amazonaws.com/" + this.bucketName + "/" + fileKey;
    }

    @Override
    public File getFile(String name) throws IOException {
        GetObjectRequest gor = new GetObjectRequest(this.bucketName, name);
        // The random UUID prefix keeps concurrent downloads apart, and the null suffix gives the
        // default ".tmp". On success the caller owns the returned file.
        File file = File.createTempFile(UUID.randomUUID().toString(), null);
        try {
            ObjectMetadata object = this.amazonS3Client.getObject(gor, file);
            // A zero-length object counts as a failed download, so an empty file is never
            // returned.
            if (object.getContentLength() == 0L) {
                throw new AmazonS3Exception("An error occured while getting the file");
            } else {
                return file;
            }
        } catch (Exception e) {
            // Every failure, including the empty-file one above, is rewrapped here, so the message
            // gains a second prefix; the temp file goes with it.
            file.delete();
            throw new AmazonS3Exception("An error occured while getting the file: " + e.getMessage(), e);
        }
    }

    @Override
    public String storeFile(FileData file) {
        ObjectMetadata omd = new ObjectMetadata();
        omd.setContentType(file.getContentType());
        // The declared length matches the byte array that is wrapped as the upload stream below.
        omd.setContentLength(file.getBytes().length);
        PutObjectRequest por = new PutObjectRequest(this.bucketName, file.getName(), new ByteArrayInputStream(file.getBytes()), omd);
        // PublicRead lets anyone fetch the object at the URL that this method returns.
        por.setCannedAcl(CannedAccessControlList.PublicRead);

        try {
            PutObjectResult pors = this.amazonS3Client.putObject(por);
            // A result with no ETag counts as a failed upload, and the catch below rewraps it like
            // any other error.
            if (pors.getETag() == null) {
                throw new AmazonS3Exception("This file was no saved correctly");
            }
        } catch (Exception e) {
            throw new AmazonS3Exception("An error occured saving your file: " + e.getMessage(), e);
        }

        // Returns the full URL, but getFile expects the bare key, which is the file name.
        return absoluteUrl(file.getName());
    }
}
