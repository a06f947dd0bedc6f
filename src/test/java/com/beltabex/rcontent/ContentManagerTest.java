/*
 * Drives the remote content manager against a local backend that serves two files from a temporary
 * folder. Listing and download outcomes become strings in a shared event list, and downloaded
 * files are also collected so that their bytes and places can be checked. Tests cover several
 * cases: keeping the list across a rebuild of the game activity, caching a file in rcontent under
 * the external files folder, and asking the backend for a title that is not in the list. Others
 * cover refusing a refresh without network or while one is running, and removing cached files when
 * their entry leaves the list or the cache is cleared.
 */
package com.beltabex.rcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.beltabex.SdkMain;
import com.quavotia.papermatesfull.stubs.BackendServer;
import com.quavotia.papermatesfull.stubs.BillingStore;
import com.quavotia.papermatesfull.stubs.GameActivity;
import com.quavotia.papermatesfull.stubs.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentManagerTest {
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<File> mFiles = new ArrayList<File>();
    private File mServed;
    private BackendServer mBackend;
    private ActivityController<GameActivity> mGame;
    /**
     * Filled from a seeded Random in setUp, so a download can be compared byte for byte.
     */
    private final byte[] mBytes = new byte[100000];

    private final ListDownloadFinishedListener mListListener = new ListDownloadFinishedListener() {
        // The list event carries the entry count, so 'list 2' means both served files arrived.
        public void onDownloadSucceeded(Content[] resourceList) { mEvents.add("list " + resourceList.length); }
        public void onDownloadFailed(String errorMessage) { mEvents.add("list failed " + errorMessage); }
    };

    private final FileDownloadFinishedListener mFileListener = new FileDownloadFinishedListener() {
        // Progress events carry only the title, so a test can check that at least one was
        // reported.
        public void onDownloadProgress(String title, float percent) { mEvents.add("progress " + title); }
        public void onDownloadSucceeded(String title, File file) { mEvents.add("file " + title); mFiles.add(file); }
        public void onDownloadFailed(String title, String errorMessage) { mEvents.add("file failed " + title + ": " + errorMessage); }
    };

    @Before
    public void setUp() throws Exception {
        // External storage must read as mounted for the cache folder under the external files
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServed = Files.createTempDirectory("content").toFile();
        // Seed 1 gives the same bytes in every run.
        new Random(1).nextBytes(mBytes);
        Files.write(new File(mServed, "data.bin").toPath(), mBytes);
        Files.write(new File(mServed, "level.json").toPath(), "{\"level\": 1}".getBytes("UTF-8"));
        mBackend = new BackendServer(mServed, new BillingStore(RuntimeEnvironment.getApplication()).getPublicKey());
        GameActivity.setBackendUrl(mBackend.start());
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private ContentManager manager() {
        return SdkMain.getContentManager();
    }

    private void await(final String event) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return mEvents.contains(event); }
        });
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (Content content : manager().getContentList()) {
            titles.add(content.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void refreshedListIsKeptWhenTheGameStartsAgain() throws Exception {
        // The refresh completes asynchronously, and the wait ends when both entries have arrived.
        manager().refreshContentList(mListListener);
        await("list 2");

        assertEquals(java.util.Arrays.asList("data.bin", "level.json"), titles());
        // Rebuilding the activity without a refresh must still give the same titles, so the list
        // outlives the activity.
        mGame.pause().stop().destroy();
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(java.util.Arrays.asList("data.bin", "level.json"), titles());
    }

    @Test
    public void downloadedFileIsCachedAndServedFromTheCache() throws Exception {
        manager().refreshContentList(mListListener);
        await("list 2");

        manager().downloadFileByTitle("data.bin", mFileListener);
        await("file data.bin");

        assertTrue(mEvents.contains("progress data.bin"));
        // The cache is rcontent under the external files folder, as
        // ClientConfig.getResourcesCacheSubdir gives, and it must hold only the downloaded file.
        File cacheDir = new File(mGame.get().getExternalFilesDir(null), "rcontent");
        assertEquals(new File(cacheDir, "data.bin"), mFiles.get(0));
        assertArrayEquals(mBytes, Files.readAllBytes(mFiles.get(0).toPath()));
        assertEquals(Collections.singletonList("data.bin"), java.util.Arrays.asList(cacheDir.list()));

        mEvents.clear();
        // A cached title is answered at once, with no progress event and no second request, so the
        // backend saw the file path only once.
        manager().downloadFileByTitle("data.bin", mFileListener);
        assertEquals(Collections.singletonList("file data.bin"), mEvents);
        assertEquals(1, mBackend.getRequestCount("/files/data.bin"));
    }

    @Test
    public void titleNotInTheListIsAskedFromTheBackend() throws Exception {
        // No refresh was made, so this title must be fetched from the backend by its info,
        // downloaded, and added to the list.
        manager().downloadFileByTitle("level.json", mFileListener);
        await("file level.json");
        assertEquals("{\"level\": 1}", new String(Files.readAllBytes(mFiles.get(0).toPath()), "UTF-8"));
        assertEquals(Collections.singletonList("level.json"), titles());

        // An unknown title fails with the message for missing file info.
        manager().downloadFileByTitle("missing.bin", mFileListener);
        await("file failed missing.bin: Can't get file info from server");
    }

    @Test
    public void refreshWithoutNetworkOrTitleOutsideTheCacheFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mGame.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refresh fails at once with a fixed message.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager().refreshContentList(mListListener);
        assertEquals(Collections.singletonList("list failed Network is not available"), mEvents);

        // An entry built straight from JSON, whose title climbs out of the cache folder, must be
        // refused before any download.
        ContentImpl.fromJson(new JSONObject(
                "{title: '../x', type: 'File', updated_at: '2026-01-01T00:00:00.000Z', attachment: {url: '/files/x'}, size: 1}"))
                .download(mFileListener);
        assertEquals("file failed ../x: Invalid file title", mEvents.get(1));
    }

    @Test
    public void secondRefreshWhileOneIsUnderWayFails() throws Exception {
        // The second call comes while the first runs, so its failure is the first event and the
        // first refresh still completes.
        manager().refreshContentList(mListListener);
        manager().refreshContentList(mListListener);
        await("list 2");
        assertEquals("list failed Content list downloading already started", mEvents.get(0));
    }

    @Test
    public void clearCacheAndRefreshRemoveCachedFiles() throws Exception {
        manager().refreshContentList(mListListener);
        await("list 2");
        manager().downloadFileByTitle("data.bin", mFileListener);
        manager().downloadFileByTitle("level.json", mFileListener);
        await("file data.bin");
        await("file level.json");

        // Deleting the served file drops it from the next list, and the refresh must then delete
        // its cached copy while the other copy stays. The two downloads may have finished in
        // either order, so the XOR checks that exactly one file remains without knowing which.
        assertTrue(new File(mServed, "level.json").delete());
        mEvents.clear();
        manager().refreshContentList(mListListener);
        await("list 1");
        assertTrue(mFiles.get(0).exists() ^ mFiles.get(1).exists());
        assertFalse(new File(ContentImpl.getCacheDir(), "level.json").exists());

        // clearCache empties the list and removes the cache folder, and the list is still empty
        // after the activity is rebuilt.
        manager().clearCache();
        assertEquals(0, manager().getContentList().length);
        assertFalse(ContentImpl.getCacheDir().exists());
        mGame.pause().stop().destroy();
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(0, manager().getContentList().length);
    }
}
