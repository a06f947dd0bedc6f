/*
 * Runs HttpHelper against a local backend that serves a temporary folder. A 404 or a 500 answer
 * must end in ServerSideException carrying that code, and this is checked for each of the three
 * request methods. Cookies held by the platform CookieManager must reach the Apache client's
 * cookie store unchanged. A download that is interrupted or fails must leave the target folder
 * empty. Each test gets new temporary folders and a started server, and tearDown stops the server.
 */
package com.beltabex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import com.beltabex.common.exceptions.ServerSideException;
import com.quavotia.papermatesfull.stubs.BackendServer;
import com.quavotia.papermatesfull.stubs.BillingStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private BackendServer mBackend;
    private String mUrl;
    private File mDownloads;

    @Before
    public void setUp() throws Exception {
        // The served folder holds one file of 50000 zero bytes for the download test.
        File served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "data.bin").toPath(), new byte[50000]);
        // A separate empty folder takes the downloads, so the empty-listing assertions see only
        // what a download leaves behind.
        mDownloads = Files.createTempDirectory("downloads").toFile();
        // The backend takes the served folder and a billing public key, and start returns the base
        // URL that every request here uses.
        mBackend = new BackendServer(served, new BillingStore(RuntimeEnvironment.getApplication()).getPublicKey());
        mUrl = mBackend.start();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void statusOf300OrAboveEndsInServerSideException() throws Exception {
        // A known route answers first, so the failures after it come from the status and not from
        // an unreachable server. The products list is empty JSON with a trailing newline.
        assertEquals("[]\n", HttpHelper.httpGet(mUrl + "/api/products", false));
        try {
            HttpHelper.httpGet(mUrl + "/missing", false);
            fail();
        } catch (ServerSideException e) {
            assertEquals(404, e.getStatusCode());
        }
        try {
            // A body that is not JSON makes the subscribe route answer 500, and postEntity must
            // turn that into the exception as well.
            HttpHelper.postEntity(mUrl + "/api/push/subscribe", new StringEntity("not json"));
            fail();
        } catch (ServerSideException e) {
            assertEquals(500, e.getStatusCode());
        }
        try {
            HttpHelper.getEntity(mUrl + "/missing");
            fail();
        } catch (ServerSideException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void cookiesAreAppliedWithTheirWholeNamesAndValues() {
        // This value holds its own '=', so applyCookies must split a cookie only at its first '='
        // to keep 'a1=b2' whole. The second cookie checks that more than one is carried over.
        CookieManager.getInstance().setCookie(mUrl, "session=a1=b2");
        CookieManager.getInstance().setCookie(mUrl, "lang=en");
        DefaultHttpClient client = new DefaultHttpClient();

        // The cookies for the request's URL must land in the client's cookie store, which is then
        // read back by name.
        HttpHelper.applyCookies(new HttpGet(mUrl + "/api/products"), client);

        Map<String, String> cookies = new HashMap<String, String>();
        for (Cookie cookie : client.getCookieStore().getCookies()) {
            cookies.put(cookie.getName(), cookie.getValue());
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("session", "a1=b2");
        expected.put("lang", "en");
        assertEquals(expected, cookies);
    }

    @Test
    public void interruptedOrFailedDownloadLeavesNoFile() throws Exception {
        // A one-element array lets the anonymous controller record the last byte count, because a
        // local it captures must be final.
        final long[] downloaded = new long[1];
        File file = new File(mDownloads, "data.bin");

        // The controller asks to stop at every check, yet at least one progress callback must run
        // before the stop, and the partial file must then be removed.
        HttpHelper.downloadContentToFile(mUrl + "/files/data.bin", file, new DownloadController() {
            public void onBytesDownloaded(long count) { downloaded[0] = count; }
            public boolean isInterrupted() { return true; }
        });
        assertTrue(downloaded[0] > 0);
        assertArrayEquals(new String[0], mDownloads.list());

        try {
            // A 404 on the file route must throw IOException and also leave no partial file. The
            // download is started with a null controller.
            HttpHelper.downloadContentToFile(mUrl + "/files/missing.bin", file, null);
            fail();
        } catch (IOException e) {
            assertArrayEquals(new String[0], mDownloads.list());
        }
    }
}
