package com.telretec.vipwink.data;

import java.io.File;
import java.io.IOException;

public interface FileStorage {

	/**
	 * Stores the file under its own name and returns a reference to it; S3FileStorage returns the
	 * absolute URL.
	 */
	String storeFile(FileData file);

    /**
     * Get a file from the opaque identifying file name, and return a new File
     *
     * @param name the name of the file to return
     */
    File getFile(String name) throws IOException;

    /**
     * Builds a URL from a key without checking that the object exists.
     */
    String absoluteUrl(String fileKey);
}
