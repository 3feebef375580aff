/*
 * These tests run the base intent service against a LocalServer. Each request intent is built the
 * way a caller builds it and is handled synchronously through Robolectric. The tests then compare
 * what the server recorded in last with what the ResultReceiver stored in code and answer. They
 * cover GET, POST with a string body, POST with a file body, an error status and a refused
 * connection.
 */
package com.briratec.rest;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseRestServiceTest {
    private LocalServer server;
    /**
     * A fresh server for each test keeps last, code and answer from carrying over between tests.
     */
    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Intent request(BaseRestService.RequestType type, String url, BaseRestService.ContentType responseType) {
        return server.request(RuntimeEnvironment.getApplication(), BaseRestService.class, type, url, responseType);
    }

    private void run(Intent intent) {
        // handleIntent runs the service's work on the test thread, so the result is already stored
        // when run returns.
        Robolectric.buildIntentService(BaseRestService.class, intent).create().handleIntent();
    }

    @Test
    public void getBringsStatusBodyAndETag() {
        run(request(BaseRestService.RequestType.GET, server.url("/hello"), BaseRestService.ContentType.STRING));

        assertEquals("GET", server.last.get("method"));
        assertEquals(200, server.code);
        assertEquals("hello", server.answer.getString("string"));
        // The ETag value keeps its quotes exactly as the server sent it.
        assertEquals("\"v1\"", server.answer.getString("ETag"));
    }

    @Test
    public void postSendsTheBodyWithItsContentTypeAndReadsBytes() {
        ContentValues headers = new ContentValues();
        headers.put("Content-Type", "application/json");
        // The request body goes out as text (STRING), while the reply is asked for as BYTE_ARRAY.
        // The 201 reply therefore comes back under byteArray as the UTF-8 bytes of "got " followed
        // by the body.
        run(request(BaseRestService.RequestType.POST, server.url("/echo"), BaseRestService.ContentType.BYTE_ARRAY)
                .putExtra("requestContentType", BaseRestService.ContentType.STRING)
                .putExtra("requestBody", "{\"dose\":250}")
                .putExtra("headerValues", headers));

        assertEquals("POST", server.last.get("method"));
        assertEquals("{\"dose\":250}", server.last.get("body"));
        // The header given in headerValues reaches the server; LocalServer lower-cases header
        // names.
        assertEquals("application/json", server.last.get("content-type"));
        assertEquals(201, server.code);
        assertArrayEquals("got {\"dose\":250}".getBytes(StandardCharsets.UTF_8), server.answer.getByteArray("byteArray"));
    }

    @Test
    public void bodyFromAFileIsSentAndTheFileDeleted() throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("upload.txt", 0)) {
            out.write("from file".getBytes(StandardCharsets.UTF_8));
        }
        run(request(BaseRestService.RequestType.POST, server.url("/echo"), BaseRestService.ContentType.STRING)
                .putExtra("requestContentType", BaseRestService.ContentType.STRING)
                .putExtra("filename", "upload.txt"));

        assertEquals("from file", server.last.get("body"));
        // The test gives no headerValues, so this content type is the one the service chooses for
        // a STRING body. The service also removes the uploaded file after sending it.
        assertEquals("text/plain; charset=UTF-8", server.last.get("content-type"));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("upload.txt").exists());
    }

    @Test
    public void errorStatusComesBackWithItsBody() {
        run(request(BaseRestService.RequestType.GET, server.url("/missing"), BaseRestService.ContentType.BYTE_ARRAY));

        // The 404 body arrives under string even though BYTE_ARRAY was asked for, so an error body
        // is delivered as text.
        assertEquals(404, server.code);
        assertEquals("no such page", server.answer.getString("string"));
    }

    @Test
    public void refusedConnectionIsReportedAsAnError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port with nothing listening on it,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        run(request(BaseRestService.RequestType.GET, "http://127.0.0.1:" + closedPort + "/hello", BaseRestService.ContentType.STRING));

        // A failure with no HTTP status reports code 0 and a message starting with "Error
        // occurred:". That message also serves as the assertion text.
        assertEquals(0, server.code);
        assertTrue(server.answer.getString("string"), server.answer.getString("string").startsWith("Error occurred:"));
    }
}
