/*
 * Robolectric tests of one row in the downloads list. Before each test, a downloaded video is
 * inserted into the repository, backed by a real file in external storage. The tests then click
 * the row or one of its buttons and check what follows: the intent started, the toast, the dialog
 * text, or the row's status. The activity, the file and the single Media object are shared by the
 * helpers below, and every helper idles the main looper before it returns.
 */
package com.zalrovik.facebookdownloader.list;

import static com.zalrovik.facebookdownloader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.zalrovik.facebookdownloader.MainActivity;
import com.zalrovik.facebookdownloader.R;
import com.zalrovik.facebookdownloader.TestSupport;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.repo.MediaRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaListFragmentTest extends TestSupport {
    /**
     * The folder intent and the fallback dialog both report this file's parent path, so the
     * assertions compare against getParent().
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "FacebookDownloads/One.mp4");
    /**
     * insertDownloaded inserts this same object again after its localPath is set, so later inserts
     * target the same row.
     */
    private final Media media = video("1", "One", "u1");
    private MainActivity activity;

    @Before
    public void showOneRow() throws Exception {
        grantStorage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        file.getParentFile().mkdirs();
        file.createNewFile();
        insertDownloaded();
    }

    /**
     * Idling the main looper runs the posted main-thread work, such as the list update, before the
     * test reads the row.
     */
    private void insertDownloaded() {
        media.localPath = file.getPath();
        MediaRepo.getInstance(app).insert(media);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An id of 0 clicks the whole row; any other id clicks that child button.
     * getNextStartedActivity consumes what it returns, so each call sees only activities started
     * by its own click, or null if none was started.
     */
    private Intent click(int id) {
        View row = row(activity, 0);
        (id == 0 ? row : row.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a fake activity that handles the given action and MIME type. The filter needs
     * CATEGORY_DEFAULT because implicit startActivity intents only match filters with that
     * category.
     */
    private void handles(String action, String type) throws Exception {
        ComponentName viewer = new ComponentName("viewer", "viewer." + type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Presses the given button on the most recently shown dialog, then lets the resulting
     * main-thread work run.
     */
    private void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Another app is let read the file through a content URI.
     */
    private void assertReadable(Intent intent, Uri uri) {
        assertEquals("content", uri.getScheme());
        // The mask checks only the read-grant bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null projection returns the provider's own columns; the first one must hold the file's
        // name.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(0));
        }
    }

    @Test
    public void rowActionsOnAnExistingFile() throws Exception {
        // With no viewer registered, the click starts nothing and reports it with a toast instead.
        assertNull(click(0));
        assertEquals("No any file explorer found.", ShadowToast.getTextOfLatestToast());
        handles(Intent.ACTION_VIEW, "video/mp4");
        Intent open = click(0);
        assertEquals("video/mp4", open.getType());
        assertReadable(open, open.getData());

        // With no folder handler registered, the button uses the directory MIME type with the
        // plain folder path as data.
        Intent folder = click(R.id.ibtnOpenFolder);
        assertEquals("vnd.android.document/directory", folder.getType());
        assertEquals(file.getParent(), folder.getDataString());
        // While checkActivities is on, starting an intent that nothing resolves fails, so the
        // button falls back to a dialog that shows the folder path.
        shadowOf(app).checkActivities(true);
        click(R.id.ibtnOpenFolder);
        assertEquals("Please find downloads in this folder\n" + file.getParent(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(app).checkActivities(false);
        handles(Intent.ACTION_VIEW, "resource/folder");
        // Once a resource/folder handler exists, the button picks that type over the directory
        // type.
        assertEquals("resource/folder", click(R.id.ibtnOpenFolder).getType());

        // Share wraps an ACTION_SEND in a chooser; the stream extra must be the same kind of
        // readable content URI.
        Intent chooser = click(R.id.ibtnShare);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertReadable(send, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A positive answer to the delete dialog removes both the row and the file.
        click(R.id.ibtnOperation);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rowCount(activity));
        assertFalse(file.exists());
    }

    @Test
    public void missingFileTurnsTheRowNotDownloadedAndOffersItAgain() throws Exception {
        // The file is removed while the row still records it as downloaded, so each action has to
        // detect the missing file itself.
        file.delete();
        click(0);
        assertEquals("Not downloaded", text(row(activity, 0), R.id.tvDownloadStatus));
        assertEquals("File has been removed. Do you want to re-download?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);

        // Reinserting restores localPath, but the file is still gone, so the folder button must
        // detect the missing file as well.
        insertDownloaded();
        click(R.id.ibtnOpenFolder);
        assertEquals("Not downloaded", text(row(activity, 0), R.id.tvDownloadStatus));
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After the re-download offer is declined, the separate download button still queues the
        // item.
        click(R.id.ibtnDownload);
        assertEquals("Queued", text(row(activity, 0), R.id.tvDownloadStatus));

        insertDownloaded();
        click(R.id.ibtnShare);
        assertEquals("Not downloaded", text(row(activity, 0), R.id.tvDownloadStatus));
        // This time a positive answer to the re-download offer queues the item directly.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Queued", text(row(activity, 0), R.id.tvDownloadStatus));

        click(R.id.ibtnOperation);
        // A negative answer to the delete dialog keeps the row, and the repeated inserts never
        // added a second one.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rowCount(activity));
    }
}
