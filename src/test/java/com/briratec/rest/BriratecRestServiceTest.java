/*
 * These tests cover the subclass service that adds app headers and, when user extras are given, an
 * Authorization header. Requests go to a LocalServer as in the base tests, and the checks read the
 * request headers the server recorded. The cases are a signed POST, an unsigned GET, and a POST
 * rejected before anything is sent.
 */
package com.briratec.rest;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BriratecRestServiceTest {
    private LocalServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(BriratecRestService.class, intent).create().handleIntent();
    }

    @Test
    public void userPostIsSignedOverItsBodyAndCarriesTheAppHeaders() throws Exception {
        // The push token is read from the user preferences file; commit writes it synchronously,
        // before the service runs.
        app.getSharedPreferences("user", 0).edit().putString("fcm_push_token", "push-42").commit();
        run(server.request(app, BriratecRestService.class, BaseRestService.RequestType.POST, server.url("/echo"), BaseRestService.ContentType.STRING)
                .putExtra("requestContentType", BaseRestService.ContentType.STRING)
                .putExtra("requestBody", "steps=1200")
                .putExtra("user_id", "u7")
                .putExtra("expires", 1700000000L)
                .putExtra("user_access_token", "secret"));

        assertEquals(201, server.code);
        assertEquals("got steps=1200", server.answer.getString("string"));
        // The expected digest is the base64 of the SHA-256 of the exact body bytes. Only the
        // prefix up to signature= is compared; the signature value itself is not checked.
        String digest = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest("steps=1200".getBytes(StandardCharsets.UTF_8)));
        String auth = server.last.get("authorization");
        assertTrue(auth, auth.startsWith("User id=\"u7\", expires=\"1700000000\", digest=\"" + digest + "\", signature=\""));
        // The bundle id header appears in both the signed and the unsigned test.
        assertEquals("com.pelletix.hemo", server.last.get("appbundleid"));
        assertEquals("push-42", server.last.get("x-firebase-push-token"));
    }

    @Test
    public void getWithoutUserGoesOutUnsigned() {
        run(server.request(app, BriratecRestService.class, BaseRestService.RequestType.GET, server.url("/hello"), BaseRestService.ContentType.STRING));

        assertEquals(200, server.code);
        // Without user extras no Authorization header is sent. With no token stored in this test,
        // the push header is absent rather than empty.
        assertNull(server.last.get("authorization"));
        assertFalse(server.last.containsKey("x-firebase-push-token"));
        assertEquals("com.pelletix.hemo", server.last.get("appbundleid"));
    }

    @Test
    public void postWithoutContentTypeComesBackAsAnError() {
        run(server.request(app, BriratecRestService.class, BaseRestService.RequestType.POST, server.url("/echo"), BaseRestService.ContentType.STRING)
                .putExtra("requestBody", "x"));

        // A POST body without requestContentType fails before any connection is made: code 0, an
        // error message, and an empty last because the server never saw a request.
        assertEquals(0, server.code);
        assertTrue(server.answer.getString("string").startsWith("Error occurred:"));
        assertTrue(server.last.isEmpty());
    }
}
