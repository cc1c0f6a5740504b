/*
 * Checks that concurrent FileFetcher.fetch calls for one URL share a single download and report
 * the same file, and that a later fetch reports a cache hit. A fetch of a missing URL must fail
 * with NETWORK_OTHER_ERROR. A second test shows that CacheUtil.putSerializable reports PUT_FAIL
 * for a value that can't be serialized and stores nothing. Results from every callback go into one
 * list, in call order.
 */
package com.sdk.imp.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sdk.SdkTestServer;
import com.sdk.VideoTestSupport;
import com.sdk.adserver.AdServer;
import com.sdk.api.InternalAdError;
import com.sdk.imp.dislrucache.CacheUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileFetcherTest {
    private AdServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        VideoTestSupport.clearCache();
    }

    private final List<String> results = new ArrayList<>();

    /**
     * Each result reads "<name> net <path>", "<name> cache <path>" or "<name> failed <error>".
     */
    private FileFetcher.FetchListener listener(final String name) {
        return new FileFetcher.FetchListener() {
            public void onComplete(String url, String filePath, boolean isFromCache) {
                results.add(name + (isFromCache ? " cache " : " net ") + filePath);
            }

            public void onFailed(String url, InternalAdError error) {
                results.add(name + " failed " + error);
            }
        };
    }

    @Test
    public void concurrentFetchesShareOneDownloadAndALaterOneIsServedFromTheCache() throws Exception {
        server = VideoTestSupport.startServer();
        String url = server.url() + "/files/video.mp4";
        // a and b are started back to back for the same URL. Both must report "net" with one
        // shared path after a single server hit.
        FileFetcher.fetch(RuntimeEnvironment.getApplication(), url, false, listener("a"));
        FileFetcher.fetch(RuntimeEnvironment.getApplication(), url, false, listener("b"));
        SdkTestServer.waitFor("both fetches", () -> results.size() == 2);
        // c is fetched with the third argument true and must report the same path from the cache.
        FileFetcher.fetch(RuntimeEnvironment.getApplication(), url, true, listener("c"));
        SdkTestServer.waitFor("cached fetch", () -> results.size() == 3);

        // The shared path is taken from a's result by stripping its "a net " prefix.
        String path = results.get(0).substring("a net ".length());
        assertEquals("[a net " + path + ", b net " + path + ", c cache " + path + "]", results.toString());
        assertEquals("not really a video", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(1, server.hits("/files/video.mp4").size());

        FileFetcher.fetch(RuntimeEnvironment.getApplication(), server.url() + "/files/missing.mp4", false, listener("d"));
        SdkTestServer.waitFor("missing file", () -> results.size() == 4);
        // The error goes in through its string form, and only its leading code is checked.
        assertTrue(results.get(3), results.get(3).startsWith("d failed " + InternalAdError.NETWORK_OTHER_ERROR.getErrorCode()));
    }

    @Test
    public void aValueThatCannotBeSerializedIsNotStored() throws Exception {
        server = VideoTestSupport.startServer();
        // The disk cache must be initialized before anything is put into it.
        assertTrue(CacheUtil.initializeDiskCache(RuntimeEnvironment.getApplication()));
        // A list holding a plain Object can't be serialized, so the put reports PUT_FAIL and the
        // key stays absent.
        ArrayList<Object> value = new ArrayList<>(List.of(new Object()));
        CacheUtil.putSerializable("model", value, (key, result) -> results.add(key + " " + result));
        SdkTestServer.waitFor("the put", () -> results.size() == 1);
        assertEquals("model " + CacheUtil.PUT_FAIL, results.get(0));
        assertFalse(CacheUtil.isContainsKey("model"));
    }
}
