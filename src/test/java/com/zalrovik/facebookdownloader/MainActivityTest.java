/*
 * Drives MainActivity under Robolectric against the local server from TestSupport. For a shared
 * link, the page is fetched and its JSON-LD block read for the video, and the result is stored
 * through MediaRepo, shown as a row and queued as a job. Other tests cover failed shares, the
 * storage-permission dialogs, the list after a fresh process, the rating prompt after downloads,
 * the help, share and Facebook buttons, and banners that appear once a media has a local file.
 * Each test starts from the fresh process state that TestSupport sets up.
 */
package com.zalrovik.facebookdownloader;

import static com.zalrovik.facebookdownloader.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrovik.facebookdownloader.list.MediaListFragment;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.repo.MediaRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * Builds the JSON-LD for a video whose content and thumbnail URLs point at this server's
     * /files and /thumbs paths. The name goes in unescaped, so it must not contain a quote.
     */
    private String videoJson(String id, String name) {
        return "{\"contentUrl\":\"" + base() + "/files/" + id + ".mp4\",\"thumbnailUrl\":\""
                + base() + "/thumbs/" + id + ".jpg\",\"name\":\"" + name + "\"}";
    }

    @Test
    public void sharedLinkIsReadFromThePageAndQueued() throws Exception {
        grantStorage();
        CountDownLatch answer = new CountDownLatch(1);
        // This handler takes /videos/42 away from the default one and holds its answer on a latch,
        // so the spinner can be checked while the request is still open.
        server.createContext("/videos/42", exchange -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            respond(exchange, page(videoJson("42", "Clip")));
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share("Look at this " + base() + "/videos/42")).setup();
        MainActivity activity = controller.get();
        // The spinner shows right after setup because the server has not answered yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLoading).getVisibility());

        // Releasing the latch lets the server reply. idleUntil then runs the main looper until the
        // background fetch has delivered the row.
        answer.countDown();
        idleUntil(() -> rowCount(activity) == 1);
        View row = row(activity, 0);
        assertEquals("Clip", text(row, R.id.tvTitle));
        assertEquals("Queued", text(row, R.id.tvDownloadStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvLabelEmptyCheck).getVisibility());
        Media stored = MediaRepo.getInstance(app).getAllMedia().getValue().get(0);
        assertEquals("42", stored.id);
        assertEquals(base() + "/files/42.mp4", stored.url);
        // Type 1 marks a video, as Media's field comment states.
        assertEquals(1, stored.type);
        // The one pending job is the queued download. The job scheduler runs nothing here, so it
        // stays pending.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());

        // Links shared while the screen is stopped all reach the list once it starts again.
        bodies.put("/videos/43", page(videoJson("43", "Second")));
        bodies.put("/videos/44", page(videoJson("44", "Third")));
        // The screen is stopped before the two new shares, to check that results arriving while it
        // is stopped are not lost.
        controller.pause().stop();
        controller.newIntent(share(base() + "/videos/43"));
        controller.newIntent(share(base() + "/videos/44"));
        // Three "Response" entries are expected, which includes the first share's, so both new
        // pages have been answered before the screen starts again.
        idleUntil(() -> ShadowLog.getLogsForTag("Response").size() == 3);
        controller.start().resume();
        // Three rows: video 42 plus both links shared while the screen was stopped.
        idleUntil(() -> rowCount(activity) == 3);
    }

    @Test
    public void sharesThatFindNoVideoToastAndHideTheSpinner() throws Exception {
        grantStorage();
        // share(null) sends a text/plain SEND with no EXTRA_TEXT, so there is no link to fetch and
        // the toast appears without any request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share(null)).setup();
        MainActivity activity = controller.get();
        assertEquals("No download link available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());

        // Refused, no JSON-LD block, a block that is not JSON, and JSON without the video's fields.
        bodies.put("/videos/none", "<html></html>".getBytes());
        // Together with /videos/none, this gives the cases listed in the comment above. "refused"
        // has no entry in bodies, so the default handler answers it with 404.
        bodies.put("/videos/bad", page("{not json"));
        bodies.put("/videos/empty", page("{}"));
        for (String path : new String[]{"refused", "none", "bad", "empty"}) {
            // The toast is reset before each share, so the wait below can only be ended by that
            // share's own toast.
            ShadowToast.reset();
            controller.newIntent(share(base() + "/videos/" + path));
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());
        }
        // None of the four failures stored a media, so the list stays empty and the empty label
        // shows.
        assertEquals(0, rowCount(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLabelEmptyCheck).getVisibility());

        // Here the video object sits under the "video" key of a SocialMediaPosting, and it must
        // still be found.
        bodies.put("/7", page("{\"@type\":\"SocialMediaPosting\",\"video\":" + videoJson("7", "Nested") + "}"));
        controller.newIntent(share(base() + "/7"));
        idleUntil(() -> rowCount(activity) == 1);
        assertEquals("Nested", text(row(activity, 0), R.id.tvTitle));
        assertEquals("7", MediaRepo.getInstance(app).getAllMedia().getValue().get(0).id);
    }

    @Test
    public void refusedStoragePermissionExplainsOrLeadsToSettings() throws Exception {
        bodies.put("/videos/5", page(videoJson("5", "Later")));
        // No storage permission has been granted, so setup requests it with request code 1.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share(base() + "/videos/5")).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Every result below is denied. What follows depends on the rationale flag and on the
        // grant state set before each call.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // With the rationale flag set, the dialog's positive button asks again, which records a
        // new permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, refused);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // With no rationale to show, the positive button opens this package's details page in the
        // system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, refused);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once the permission is really granted, even a result full of denials lets the pending
        // share go ahead and be fetched. So the outcome follows the actual grant, not the result
        // array.
        grantStorage();
        activity.onRequestPermissionsResult(1, request.requestedPermissions, refused);
        idleUntil(() -> rowCount(activity) == 1);

        // With the permission denied again, the dialog's negative button finishes the activity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, refused);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Presses a button on the latest dialog, then idles the main looper so the work posted by the
     * click runs.
     */
    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsStoredMediaNewestFirstAfterARestart() throws Exception {
        // Nothing is stored yet, so the empty label shows.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvLabelEmptyCheck).getVisibility());
        Media old = video("1", "Old", "u1");
        old.createdAt = 1000;
        old.localPath = "/sdcard/FacebookDownloads/Old.mp4";
        // 1,234,567 bytes is shown below as "1.2 MB", both for the bytes received and for the
        // total.
        old.fileSize = 1_234_567;
        Media recent = video("2", "Recent", "u2");
        recent.createdAt = 2000;
        MediaRepo.getInstance(app).insert(old);
        MediaRepo.getInstance(app).insert(recent);

        // Clears the singletons so that MediaRepo reloads from the database, as after a restart.
        // recreate() then also checks that the list fragment is not added twice.
        TestSupport.newProcess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        MainActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MediaListFragment).count());
        assertEquals(2, rowCount(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.tvLabelEmptyCheck).getVisibility());
        // Rows are ordered by createdAt, newest first, so Recent (2000) comes before Old (1000).
        View first = row(activity, 0);
        assertEquals("Recent", text(first, R.id.tvTitle));
        // Recent has no local path, so it reads "Not downloaded" and its file-name view is hidden.
        assertEquals("Not downloaded", text(first, R.id.tvDownloadStatus));
        assertEquals(View.GONE, first.findViewById(R.id.tvFileName).getVisibility());
        View second = row(activity, 1);
        assertEquals("Old", text(second, R.id.tvTitle));
        // The file name shown is the last part of Old's localPath.
        assertEquals("Old.mp4", text(second, R.id.tvFileName));
        assertEquals("1.2 MB / 1.2 MB", text(second, R.id.tvDownloadProgress));
        assertEquals("Completed", text(second, R.id.tvDownloadStatus));
        assertEquals(View.VISIBLE, second.findViewById(R.id.ivPlay).getVisibility());
    }

    @Test
    public void secondDownloadAsksForARatingUntilNever() throws Exception {
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaListFragment list = listFragment(activity);
        // Each file served is ten zero bytes, which is enough for its download to complete.
        for (String id : new String[]{"1", "2", "3"}) bodies.put("/files/" + id + ".mp4", new byte[10]);

        // notifyNewMedia queues the download. runDownloads runs the service's work on this thread,
        // because scheduled jobs never run here.
        list.notifyNewMedia(video("1", "One", base() + "/files/1.mp4"));
        runDownloads();
        // One completed download brings no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        list.notifyNewMedia(video("2", "Two", base() + "/files/2.mp4"));
        runDownloads();
        // The second completed download brings up the rating dialog.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The neutral button sets the rated flag, which stops any later prompts.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(AppPref.getInstance(app).isRated());

        ShadowDialog.reset();
        list.notifyNewMedia(video("3", "Three", base() + "/files/3.mp4"));
        runDownloads();
        // Since the app is now marked as rated, the third download shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Play Store details URL; each check appends a package name.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Test
    public void helpShareAndFacebookButtonsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The default true would pass if the extra were missing, so this proves the extra is
        // present and false.
        assertFalse(help.getBooleanExtra(AppPref.Constants.PARENT_SPLASH, true));

        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes out wrapped in a chooser, and the SEND inside it carries this app's store
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(STORE + "com.zalrovik.facebookdownloader", send.getStringExtra(Intent.EXTRA_TEXT));

        // With no Facebook app installed, the button opens that app's store page.
        activity.findViewById(R.id.btnFacebook).performClick();
        assertEquals(STORE + "com.Facebook.android", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once a launcher activity is registered for the lite package, the same button launches it
        // directly.
        ComponentName lite = new ComponentName("com.Facebook.lite", "com.Facebook.lite.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(lite);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(lite, launcher);
        activity.findViewById(R.id.btnFacebook).performClick();
        assertEquals(lite, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void rateFallsBackToTheStorePageAndTheDialogsRateAndLater() {
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The spinner shows while the rating request runs. After idling it is hidden, the store
        // page opens instead, and a review_attempted event is logged.
        activity.findViewById(R.id.btnRate).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLoading).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + "com.zalrovik.facebookdownloader", store.getDataString());
        assertTrue(logged("review_event", "review_attempted"));

        // A download_success broadcast with download_total 2 brings up the rating dialog, just as
        // the second download did in the earlier test.
        Intent downloaded = new Intent("download_success").putExtra("download_total", 2L);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button closes the dialog without opening anything.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page but leaves the rated flag unset, unlike the
        // neutral button.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE + "com.zalrovik.facebookdownloader", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(AppPref.getInstance(app).isRated());

        // After the activity is destroyed, the same broadcast no longer brings up a dialog.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannersShowOnlyOnceTheFirstItemIsDownloaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup logs the ads initialization callback under MainActivity.TAG.
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.contains("onInitializationComplete")));
        Media media = video("1", "One", "u1");
        // A stored media without a local path leaves both banners hidden.
        MediaRepo.getInstance(app).insert(media);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.adViewTop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adViewBottom).getVisibility());

        media.localPath = "/sdcard/FacebookDownloads/One.mp4";
        // After the media is updated with a local path, both banners become visible.
        MediaRepo.getInstance(app).update(media);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewTop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewBottom).getVisibility());

        activity.findViewById(R.id.adViewTop).performClick();
        // logged() looks for the event and its key-only parameter in the FirebaseAnalytics log.
        assertTrue(logged("ad_event", "ad_opened"));
    }
}
