/*
 * Bridges the list screen to MediaRepo and DownloadIntentService. It exposes the repository's
 * media list and a shared download-status LiveData. Each action updates the stored Media, posts a
 * (media id, status) pair that the adapter shows, and/or enqueues work for the download service,
 * keyed by the media id as "task_id".
 */
package com.zalrovik.facebookdownloader.list;

import android.app.Application;
import android.content.Intent;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalrovik.facebookdownloader.model.DownloadStatus;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.repo.MediaRepo;
import com.zalrovik.facebookdownloader.service.DownloadIntentService;

import java.io.File;
import java.util.List;

public class MediaViewModel extends AndroidViewModel {
    private MediaRepo mediaRepo;
    /**
     * The same LiveData instance MediaRepo returns, so statuses posted here and by the repository
     * reach the same observers.
     */
    private MutableLiveData<Pair<String, DownloadStatus>> downloadStatusLiveData;

    LiveData<List<Media>> getMediaList() {
        return mediaRepo.getAllMedia();
    }

    public LiveData<Pair<String, DownloadStatus>> getDownloadStatus() {
        return downloadStatusLiveData;
    }

    public MediaViewModel(Application application) {
        super(application);
        mediaRepo = MediaRepo.getInstance(application);
        downloadStatusLiveData = mediaRepo.getDownloadStatusLiveData();
    }

    public void downloadMedia(Media media) {
        // Stamped before the insert below, so the stored row carries the request time.
        media.updatedAt = System.currentTimeMillis();

        Intent intent = new Intent(getApplication(), DownloadIntentService.class);
        // The service receives the item as its toString text plus its id.
        intent.putExtra("media", media.toString());
        intent.putExtra("task_id", media.id);
        mediaRepo.insert(media);

        // A new no-argument DownloadStatus is posted right away, so the row changes before the
        // service starts. postValue can be called from any thread.
        downloadStatusLiveData.postValue(new Pair<>(media.id, new DownloadStatus()));
        DownloadIntentService.enqueueWork(getApplication(), intent);
    }

    public void dequeFromDownload(Media media) {
        Intent intent = new Intent(getApplication(), DownloadIntentService.class);
        intent.putExtra("task_id", media.id);
        // The "deque" flag with the same task_id asks the service to drop this item's work.
        intent.putExtra("deque", true);

        DownloadIntentService.enqueueWork(getApplication(), intent);
    }

    public void deleteMedia(Media media) {
        // The row is removed first, then the file, then the download is dequeued. The result of
        // file.delete is not checked.
        mediaRepo.delete(media);

        if(media.localPath != null && !media.localPath.isEmpty()) {
            File file = new File(media.localPath);
            file.delete();
        }

        dequeFromDownload(media);
    }

    public void notifyNotDownloaded(Media media) {
        // Clearing the path means later share or open-folder taps no longer find a file.
        media.localPath = null;
        // status 3: not downloaded
        downloadStatusLiveData.postValue(new Pair<>(media.id, new DownloadStatus(3)));
        mediaRepo.update(media);
    }
}
