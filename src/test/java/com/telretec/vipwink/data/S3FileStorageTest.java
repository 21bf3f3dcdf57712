/*
 * Exercises S3FileStorage against the S3 endpoint that StandIns.s3Endpoint() names. Before each
 * test, connect builds a path-style client with fixed credentials over plain HTTP, creates a
 * bucket with a fresh name and wraps it in a new S3FileStorage, so tests never share objects. Each
 * test goes through storeFile and getFile and checks the bytes, the returned URL, the public-read
 * grant, overwriting, and the AmazonS3Exception messages that failures surface as.
 */
package com.telretec.vipwink.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.telretec.vipwink.StandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library on the JVM; Robolectric lends the Android logging that the slf4j-android binding writes to. */
@RunWith(RobolectricTestRunner.class)
public class S3FileStorageTest {

    private AmazonS3Client client;
    private String bucket;
    private S3FileStorage storage;

    @Before
    public void connect() throws Exception {
        // Path-style access puts the bucket in the URL path rather than the host name, so one
        // endpoint host serves every generated bucket name.
        client = (AmazonS3Client) AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(StandIns.s3Endpoint(), "us-east-1"))
                .withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("identity", "credential")))
                .withClientConfiguration(plainHttp())
                .build();
        // The random suffix keeps buckets distinct across tests and runs, so the overwrite and
        // missing-file checks start from an empty bucket.
        bucket = "files-" + UUID.randomUUID();
        client.createBucket(bucket);
        storage = new S3FileStorage(client, bucket);
    }

    /**
     * The stand-in speaks plain http; and inside Robolectric the platform's own leftover
     * org.apache.http.conn.ssl classes shadow HttpClient's, so the SDK's TLS socket factory is not built.
     */
    private static ClientConfiguration plainHttp() {
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.getApacheHttpClientConfig().setSslSocketFactory(PlainConnectionSocketFactory.getSocketFactory());
        return configuration;
    }

    private static FileData file(String name, String content) {
        return new FileData(name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aStoredFileComesBackWithTheSameBytesAndIsPublic() throws Exception {
        // The path is resolved against the working directory, so the test needs to run where
        // stubs/standin/tutorial/page2.png exists.
        byte[] picture = Files.readAllBytes(new File("stubs/standin/tutorial/page2.png").toPath());
        String url = storage.storeFile(new FileData("page2.png", "image/png", picture));
        assertEquals("https://s3.amazonaws.com/" + bucket + "/page2.png", url);
        assertArrayEquals(picture, Files.readAllBytes(storage.getFile("page2.png").toPath()));

        AccessControlList acl = client.getObjectAcl(bucket, "page2.png");
        // A Read grant to the AllUsers group makes the object publicly readable; on failure, the
        // message shows the full grant list.
        assertTrue(acl.getGrantsAsList().toString(), acl.getGrantsAsList().stream()
                .anyMatch(g -> g.getGrantee().equals(GroupGrantee.AllUsers) && g.getPermission() == Permission.Read));
    }

    @Test
    public void storingTheSameNameTwiceKeepsTheSecond() throws Exception {
        storage.storeFile(file("notes.txt", "first"));
        // Storing under an existing key replaces the object, so the later content wins.
        storage.storeFile(file("notes.txt", "second"));
        assertEquals("second", read(storage.getFile("notes.txt")));
    }

    @Test
    public void aMissingOrEmptyFileIsAnError() throws Exception {
        try {
            storage.getFile("missing.txt");
            fail();
        } catch (AmazonS3Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("An error occured while getting the file: "));
        }
        storage.storeFile(file("empty.txt", ""));
        try {
            storage.getFile("empty.txt");
            fail();
        } catch (AmazonS3Exception e) {
            // The prefix appears twice in a row, so the empty object's error is expected as
            // getFile's own error wrapped once more in the same wording.
            assertTrue(e.getMessage(), e.getMessage().startsWith("An error occured while getting the file: An error occured while getting the file"));
        }
    }

    @Test
    public void storingIntoAMissingBucketIsAnError() {
        try {
            // This bucket is never created, so the upload fails and the error carries storeFile's
            // saving prefix.
            new S3FileStorage(client, "no-such-bucket-" + UUID.randomUUID()).storeFile(file("a.txt", "a"));
            fail();
        } catch (AmazonS3Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("An error occured saving your file: "));
        }
    }
}
