/*
 * Downloads media files one at a time in a background job, using a static queue of intents shared
 * with enqueueWork. enqueueWork either adds a request, starting the job only when the queue was
 * empty, or, with the "deque" extra set, removes a pending request and records its task id in
 * cancelledTask. onHandleWork drains the queue by peeking at, downloading and then removing each
 * entry. performDownload streams the URL into a temporary file, checks cancelledTask after every
 * chunk, then renames the file to a free name and reports through MediaRepo, analytics and a local
 * broadcast.
 */
package com.zalrovik.facebookdownloader.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrovik.facebookdownloader.AnalyticsEvent;
import com.zalrovik.facebookdownloader.R;
import com.zalrovik.facebookdownloader.model.DownloadStatus;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.repo.MediaRepo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadIntentService extends JobIntentService {
    final Handler mHandler = new Handler();
    private static final String TAG = "FacebookDownloadIntentService";
    /**
     * The head entry stays in the queue while it downloads, so enqueueWork sees a non-empty queue
     * and does not start a second job.
     */
    private static Queue<Intent> downloadTasks = new ConcurrentLinkedQueue<>();
    /**
     * Task id of the latest cancel request; performDownload compares against it after each chunk,
     * and it is cleared on a new run of that task or when the service is destroyed.
     */
    private static String cancelledTask;
    private static final int JOB_ID = 1000;

    /**
     * Locks the class, the same lock onHandleWork takes when removing a finished entry, so the
     * empty check and add here cannot interleave with that removal.
     */
    public static synchronized void enqueueWork(Context context, Intent work) {

        Log.d(TAG, "enqueueWork. intent id=" + work.getStringExtra("task_id"));
        Log.d(TAG, "enqueueWork. intent deque=" + work.getBooleanExtra("deque", false));
        if (work.getBooleanExtra("deque", false)) {
            Iterator<Intent> itr = downloadTasks.iterator();
            while (itr.hasNext()) {
                Intent i = itr.next();
                // The cancel intent's task_id must be non-null, since equals is called on it.
                // Example: cancelling "a" while the queue holds [a, b] removes a and sets
                // cancelledTask to "a"; if a is already downloading, its read loop stops at the
                // next chunk.
                if (work.getStringExtra("task_id").equals(i.getStringExtra("task_id"))) {
                    downloadTasks.remove(i);
                    cancelledTask = work.getStringExtra("task_id");
                    break;
                }
            }

        } else {
            // Only an add to an empty queue starts the job; later adds are picked up by the
            // running onHandleWork loop.
            if (downloadTasks.isEmpty()) {
                downloadTasks.add(work);
                enqueueWork(context, DownloadIntentService.class, JOB_ID, work);
            } else {
                downloadTasks.add(work);
            }

        }

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        while (!downloadTasks.isEmpty()) {
            // Peeking rather than polling keeps the entry in the queue, where a cancel request can
            // still find it during the download.
            Intent work = downloadTasks.peek();
            performDownload(work);
            // A cancel may already have removed this entry, so only this entry is removed, never
            // the next pending one.
            synchronized (DownloadIntentService.class) {
                downloadTasks.remove(work);
            }
        }
    }


    private void performDownload(Intent intent) {
        MediaRepo mediaRepo = MediaRepo.getInstance(getApplication());

        String task = intent.getStringExtra("task_id");
        // A new run of a task cancelled before must not meet that old cancel.
        if (task != null && task.equals(cancelledTask)) cancelledTask = null;
        Media media = Media.fromString(intent.getStringExtra("media"));
        Log.i("ID-->", media.id);
        InputStream input;
        OutputStream output;
        long total = 0;
        try {
            AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.DownloadEvent.KEY, AnalyticsEvent.DownloadEvent.DOWNLOAD_START);
            // The second DownloadStatus argument is set to 0 here, 1 after each chunk, 2 after
            // completion and 3 on an IOException.
            mediaRepo.updateDownloadStatus(media.id, new DownloadStatus(0, 0));
            URL url = new URL(media.url);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength returns -1 when the server sends no length, and that value is
            // stored unchanged.
            media.fileSize = connection.getContentLength();
            mediaRepo.update(media);
            input = new BufferedInputStream(connection.getInputStream());
            File dir = new File(Environment.getExternalStorageDirectory(), "FacebookDownloads");
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            // Bytes go to a file named by the media id and get their final name only after a full
            // read, so a cancelled or failed download never takes a final name.
            File tempFile = new File(dir, media.id);
            Log.i("File-->", String.valueOf(tempFile));
            output = new FileOutputStream(tempFile);
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {

                total += count;
                mediaRepo.updateDownloadStatus(media.id, new DownloadStatus(total, 1));
                output.write(data, 0, count);
                // Checked after each chunk of at most 1024 bytes is written; on a cancel the
                // partial file is deleted and no success or final status is recorded.
                if (task != null && task.equals(cancelledTask)) {
                    output.close();
                    input.close();
                    tempFile.delete();
                    AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.DownloadEvent.KEY, AnalyticsEvent.DownloadEvent.DOWNLOAD_CANCELLED);
                    return;
                }


            }
            output.flush();
            output.close();
            input.close();
            int i = 1;
            // Picks the first unused name; with photo.jpg and photo_1.jpg present, the loop tries
            // photo_1.jpg, then photo_2.jpg, and stops there. Type 0 gets .jpg and every other
            // type gets .mp4.
            File f = new File(dir, media.getStorageName() + (media.type == 0 ? ".jpg" : ".mp4"));
            while (f.exists()) {
                f = new File(dir, media.getStorageName() + "_" + i + (media.type == 0 ? ".jpg" : ".mp4"));
                i++;
            }
            tempFile.renameTo(f);
            media.localPath = f.getPath();

            toast(getString(R.string.download_completed));
            mediaRepo.update(media);
            AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.DownloadEvent.KEY, AnalyticsEvent.DownloadEvent.DOWNLOAD_SUCCESS);
            AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.DownloadEvent.KEY, AnalyticsEvent.DownloadEvent.DOWNLOAD_TOTAL, mediaRepo.getDownloadedMediaSize());
            Log.d(TAG, "download count=" + mediaRepo.getDownloadedMediaSize());
            Intent event = new Intent();
            event.setAction("download_success").putExtra("download_total", mediaRepo.getDownloadedMediaSize());
            LocalBroadcastManager.getInstance(this).sendBroadcast(event);
            Log.d(TAG, "download completed media=" + media);
            mediaRepo.updateDownloadStatus(media.id, new DownloadStatus(total, 2));
        } catch (IOException e) {
            Log.e("Error", "Error in download");
            AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.DownloadEvent.KEY, AnalyticsEvent.DownloadEvent.DOWNLOAD_FAILED);
            mediaRepo.updateDownloadStatus(media.id, new DownloadStatus(0, 3));

            e.printStackTrace();
        }

    }


    /**
     * Returns true only when the file's metadata reports "yes" for the has-video key.
     */
    private boolean isVideo(File file) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(this, Uri.fromFile(file));
        String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        return "yes".equals(hasVideo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pending cancel so it does not carry over to a later run of the service.
        cancelledTask = null;
    }

    /**
     * onHandleWork runs off the main thread, so the Toast is posted through mHandler, which is
     * bound to the looper of the thread that created the service.
     */
    void toast(final CharSequence text) {
        mHandler.post(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }
}
