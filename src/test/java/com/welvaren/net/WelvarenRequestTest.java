/*
 * Checks Welvaren requests against the local HTTP server, where a graph path such as echo arrives
 * as /welvaren/echo. AsyncWelvarenRunner hands the response body or a WelvarenException to its
 * listener, and a request token adds oauth_token to the query. Utility encodes parameter lists and
 * parses query strings into Bundles.
 */
package com.welvaren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.dalralor.slcq.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelvarenRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
    }

    private static WelvarenParameters params(String... pairs) {
        WelvarenParameters params = new WelvarenParameters();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /** Runs an AsyncWelvarenRunner request and returns what reached the listener. */
    private Object runRequest(String graphPath, String method, WelvarenParameters params) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        new AsyncWelvarenRunner(Welvaren.getInstance()).request(context, graphPath, params, method,
                new AsyncWelvarenRunner.RequestListener() {
                    public void onComplete(String response) {
                        result.complete(response);
                    }

                    public void onIOException(IOException e) {
                        result.complete(e);
                    }

                    public void onError(WelvarenException e) {
                        result.complete(e);
                    }
                });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void runnerCompletesWithTheBodyOrFailsWithAWelvarenException() throws Exception {
        // The handler echoes the request body, so the test sees the POST form encoding: b=中 is
        // sent as its UTF-8 bytes, percent-encoded.
        LocalServer.serve("/welvaren/echo", exchange -> LocalServer.respond(exchange, 200,
                exchange.getRequestBody().readAllBytes()));
        assertEquals("a=1&b=%E4%B8%AD", runRequest("echo", "POST", params("a", "1", "b", "中")));

        LocalServer.serve("/welvaren/broken", 500, "error");
        // A 500 answer completes with a WelvarenException.
        assertTrue(runRequest("broken", "GET", params()) instanceof WelvarenException);
    }

    @Test
    public void requestTokenGoesAlongAsOauthToken() throws Exception {
        LocalServer.serve("/welvaren/user", "{}");
        // Only oauth_token goes on the query, still percent-encoded and after the other
        // parameters; the secret is not sent.
        Token token = new RequestToken("oauth_token=abc%2B1&oauth_token_secret=s");
        assertEquals("{}", Welvaren.getInstance().request(context, "user", params("a", "1"), "GET", token));
        assertEquals("/welvaren/user?a=1&oauth_token=abc%2B1", LocalServer.requests.get(0));
    }

    @Test
    public void encodeUrlJoinsEncodedPairsInOrder() {
        assertEquals("", Utility.encodeUrl(null));
        assertEquals("", Utility.encodeUrl(params()));
        // Pairs keep insertion order, a space becomes +, and & and = are escaped.
        assertEquals("z=1&a=x+y%26%3D", Utility.encodeUrl(params("z", "1", "a", "x y&=")));
    }

    @Test
    public void parseUrlReadsTheQueryAndIsEmptyWhenThereIsNoneOrItIsBroken() {
        assertTrue(Utility.parseUrl("welvaren://close").isEmpty());
        // A bad percent escape yields an empty Bundle rather than partial values.
        assertTrue(Utility.parseUrl("http://h/p?a=%zz").isEmpty());
        // The fragment is dropped, + decodes to a space, and a key with no = maps to an empty
        // string, which gives three keys.
        Bundle values = Utility.parseUrl("http://h/p?a=1&b=%E4%B8%AD+x&flag#top");
        assertEquals("1", values.getString("a"));
        assertEquals("中 x", values.getString("b"));
        assertEquals("", values.getString("flag"));
        assertEquals(3, values.size());
    }
}
