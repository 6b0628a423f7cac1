package com.zalrovik.facebookdownloader.repo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalrovik.facebookdownloader.model.DownloadStatus;
import com.zalrovik.facebookdownloader.model.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every Media in SQLite, so the list survives a restart, and carries the download statuses
 * from the service to the list. May be called from any thread: changes reach the LiveData through
 * postValue.
 */
public class MediaRepo extends SQLiteOpenHelper {
    private static final String TABLE = "media";
    private static MediaRepo INSTANCE;
    private final MutableLiveData<List<Media>> allMedia;
    private final MutableLiveData<Pair<String, DownloadStatus>> downloadStatusLiveData = new MutableLiveData<>();

    private MediaRepo(Context context) {
        super(context, "media.db", null, 1);
        // The whole list is read synchronously on the first getInstance, so the LiveData already
        // holds a value before anyone observes it.
        allMedia = new MutableLiveData<>(load());
    }

    public static synchronized MediaRepo getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            // Only the application context is kept, so the singleton never holds on to an
            // activity.
            INSTANCE = new MediaRepo(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // data holds the whole Media as JSON. created_at and local_path are copied out of it only
        // for ordering and for counting.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, created_at INTEGER, local_path TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every stored media, newest first.
     */
    public LiveData<List<Media>> getAllMedia() {
        return allMedia;
    }

    /**
     * Adds the media, or replaces the stored one with the same id.
     */
    public void insert(Media media) {
        getWritableDatabase().insertWithOnConflict(TABLE, null, values(media), SQLiteDatabase.CONFLICT_REPLACE);
        refresh();
    }

    /**
     * Changes a stored media only; one deleted meanwhile stays deleted.
     */
    public void update(Media media) {
        getWritableDatabase().update(TABLE, values(media), "id = ?", new String[]{media.id});
        refresh();
    }

    public void delete(Media media) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{media.id});
        refresh();
    }

    public MutableLiveData<Pair<String, DownloadStatus>> getDownloadStatusLiveData() {
        return downloadStatusLiveData;
    }

    public void updateDownloadStatus(String id, DownloadStatus downloadStatus) {
        // postValue keeps only the newest pending value, so statuses posted in quick succession
        // may reach observers as just the last one.
        downloadStatusLiveData.postValue(new Pair<>(id, downloadStatus));
    }

    /**
     * The number of media that have a local file.
     */
    public long getDownloadedMediaSize() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "local_path IS NOT NULL");
    }

    private ContentValues values(Media media) {
        ContentValues values = new ContentValues();
        values.put("id", media.id);
        values.put("created_at", media.createdAt);
        // An empty localPath is stored as NULL, so getDownloadedMediaSize does not count it.
        values.put("local_path", media.isDownloaded() ? media.localPath : null);
        values.put("data", media.toString());
        return values;
    }

    private List<Media> load() {
        List<Media> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"data"}, null, null, null, null, "created_at DESC")) {
            while (cursor.moveToNext()) {
                list.add(Media.fromString(cursor.getString(0)));
            }
        }
        return list;
    }

    private void refresh() {
        // Every change reloads the whole table. postValue lets any thread call this, and several
        // posts made before the main thread runs deliver only the last list.
        allMedia.postValue(load());
    }
}
