/*
 * Robolectric tests of the download path. Media is queued through MediaViewModel or the list
 * fragment, with a URL on the local test server: paths placed in bodies are served under base().
 * The queued work then runs, either through runDownloads or on a separate thread from
 * downloadWork. The tests check the saved files in FacebookDownloads, the repository row, the
 * status LiveData, the success broadcast, the toast and the logged analytics events.
 */
package com.zalrovik.facebookdownloader.service;

import static com.zalrovik.facebookdownloader.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrovik.facebookdownloader.MainActivity;
import com.zalrovik.facebookdownloader.R;
import com.zalrovik.facebookdownloader.TestSupport;
import com.zalrovik.facebookdownloader.list.MediaListFragment;
import com.zalrovik.facebookdownloader.list.MediaViewModel;
import com.zalrovik.facebookdownloader.model.DownloadStatus;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.repo.MediaRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadIntentServiceTest extends TestSupport {
    private final File dir = new File(Environment.getExternalStorageDirectory(), "FacebookDownloads");

    /**
     * Reads the pair's second part from the repository's status LiveData, which holds the latest
     * status update. In these tests, 2 follows a finished download and 3 a failed one.
     */
    private DownloadStatus lastStatus() {
        return MediaRepo.getInstance(app).getDownloadStatusLiveData().getValue().second;
    }

    @Test
    public void downloadIsSavedBesideAnOlderFileAndBroadcastsTheCount() throws Exception {
        // The last byte is non-zero, so a copy cut short or left unwritten fails the byte
        // comparison.
        byte[] video = new byte[3000];
        video[2999] = 7;
        bodies.put("/files/1.mp4", video);
        assertTrue(dir.mkdirs());
        // This one-byte file takes the name that "My clip" maps to, so the download must go to
        // My_clip_1.mp4 and leave this file unchanged.
        Files.write(new File(dir, "My_clip.mp4").toPath(), new byte[]{1});
        // Each success broadcast adds its download_total, or -1 when the extra is missing.
        List<Long> totals = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                totals.add(intent.getLongExtra("download_total", -1));
            }
        }, new IntentFilter("download_success"));

        new MediaViewModel(app).downloadMedia(video("1", "My clip", base() + "/files/1.mp4"));
        runDownloads();

        File saved = new File(dir, "My_clip_1.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(dir, "My_clip.mp4").toPath()));
        // No file named after the media id may remain in the folder once the download is done.
        assertFalse(new File(dir, "1").exists());
        Media stored = MediaRepo.getInstance(app).getAllMedia().getValue().get(0);
        assertEquals(saved.getPath(), stored.localPath);
        assertEquals(3000, stored.fileSize);
        assertEquals(2, lastStatus().status);
        assertEquals(3000, lastStatus().size);
        // Exactly one success broadcast is expected, and it reports a total of 1.
        assertEquals(List.of(1L), totals);
        assertEquals(app.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("download_event", "download_start") && logged("download_event", "download_success"));
    }

    @Test
    public void failedDownloadIsMarkedNotDownloaded() throws Exception {
        // missing.mp4 is not in bodies, so the server has nothing to send for it and the download
        // fails.
        new MediaViewModel(app).downloadMedia(video("9", "Gone", base() + "/files/missing.mp4"));
        runDownloads();

        assertEquals(3, lastStatus().status);
        assertTrue(logged("download_event", "download_failed"));
        assertFalse(MediaRepo.getInstance(app).getAllMedia().getValue().get(0).isDownloaded());
    }

    @Test
    public void deletingTheRunningDownloadLetsTheNextOneFinish() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch deleted = new CountDownLatch(1);
        // This handler announces 8192 bytes but sends only the first 4096. It then blocks, for up
        // to 10 seconds, until the test has deleted the item, and only then writes the rest. This
        // keeps the download mid-body while the row is deleted. Write errors after the client has
        // gone are ignored.
        server.createContext("/files/a.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 8192);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[4096]);
            body.flush();
            started.countDown();
            try {
                deleted.await(10, TimeUnit.SECONDS);
                body.write(new byte[4096]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        bodies.put("/files/b.mp4", new byte[100]);
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaListFragment list = listFragment(activity);
        list.notifyNewMedia(video("a", "First", base() + "/files/a.mp4"));
        // Waiting for the first row before adding the second fixes their order. Newer media shows
        // at index 0, so First ends up at row 1.
        idleUntil(() -> rowCount(activity) == 1);
        list.notifyNewMedia(video("b", "Second", base() + "/files/b.mp4"));

        // Download work runs on its own thread so the test can drive the UI while that thread is
        // blocked inside the server handler.
        Thread worker = new Thread(downloadWork());
        worker.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        idleUntil(() -> "Downloading".equals(text(row(activity, 1), R.id.tvDownloadStatus)));
        assertEquals("Queued", text(row(activity, 0), R.id.tvDownloadStatus));
        // Deletes the running download, First, through the row's delete button and a positive
        // answer.
        row(activity, 1).findViewById(R.id.ibtnOperation).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> rowCount(activity) == 1);
        // Releases the server only after the row is gone, so the worker finishes or abandons First
        // and moves on to Second.
        deleted.countDown();
        worker.join(10_000);
        idleUntil(() -> "Completed".equals(text(row(activity, 0), R.id.tvDownloadStatus)));

        assertEquals("Second", text(row(activity, 0), R.id.tvTitle));
        assertTrue(new File(dir, "Second.mp4").exists());
        // The interrupted download must leave behind neither a file named after the id nor
        // First.mp4.
        assertFalse(new File(dir, "a").exists());
        assertFalse(new File(dir, "First.mp4").exists());

        // Queuing First again after the delete must still download it, so the earlier removal does
        // not block the same id.
        list.notifyNewMedia(video("a", "First", base() + "/files/a.mp4"));
        runDownloads();
        assertTrue(new File(dir, "First.mp4").exists());
    }
}
