/*
 * Runs DownloadManager2 against a MockWebServer and covers three cases: a plain download, resuming
 * from a partial "<path>.tmp" file with a Range request, and a whole-file answer overwriting a
 * partial file. Each test queues one response and calls download, which starts the task and waits
 * for onFinish. The test then reads the target file back. JUnit makes a new instance for each
 * test, so the server and finishedPath start fresh every time.
 */
package com.zenberia.multispace.download2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenberia.multispace.download.DownloadItem;
import com.zenberia.multispace.download.DownloadStatus;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Written by onFinish. The download helper polls it to know the task ended, and
     * downloadCompletes compares it with the requested path.
     */
    private String finishedPath;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The task points at the server's /base URL and writes to path. The polling loop runs up to
     * 100 rounds of 50 ms, about 5 s. Each round idles the main looper so callbacks posted there
     * can fire. If onFinish never comes, the method still returns, and the assertions fail instead
     * of the test hanging.
     */
    private DownloadItem download(String path) throws Exception {
        DownloadManager2 manager = DownloadManager2.getInstance();
        DownloadItem item = manager.obtainImageTaskAt("t", server.url("/base").toString(), "", path, false,
                new DownloadManager2.Callback() {
                    public void onStart(String id) {}
                    public void onProgress(String id, String progress) {}
                    public void onFinish(String id, String filePath, boolean fromCache) { finishedPath = filePath; }
                    public void onError(String id) {}
                });
        manager.ensureDownloaded(item);
        for (int i = 0; i < 100 && finishedPath == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return item;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadCompletes() throws Exception {
        server.enqueue(new MockResponse().setBody("hello world"));
        String path = new File(tmp.getRoot(), "base").getPath();
        DownloadItem item = download(path);
        assertEquals(path, finishedPath);
        assertEquals("hello world", read(path));
        assertEquals(DownloadStatus.COMPLETED, item.getStatus());
    }

    @Test
    public void downloadResumesFromPartialFile() throws Exception {
        // A 206 carrying only "world" acts as the rest of the file after the bytes already on
        // disk.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("world"));
        String path = new File(tmp.getRoot(), "base").getPath();
        // "hello " is 6 bytes, so the resumed request must start at offset 6, which is checked as
        // "bytes=6-".
        Files.write(new File(path + ".tmp").toPath(), "hello ".getBytes("UTF-8"));
        download(path);
        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"));
        assertEquals("hello world", read(path));
    }

    @Test
    public void wholeFileAnswerReplacesPartialFile() throws Exception {
        // A plain 200 with the full body answers even though a partial file exists. The expected
        // "hello world", not "hello hello world", shows the old partial bytes are dropped rather
        // than appended to.
        server.enqueue(new MockResponse().setBody("hello world"));
        String path = new File(tmp.getRoot(), "base").getPath();
        Files.write(new File(path + ".tmp").toPath(), "hello ".getBytes("UTF-8"));
        download(path);
        assertEquals("hello world", read(path));
    }
}
