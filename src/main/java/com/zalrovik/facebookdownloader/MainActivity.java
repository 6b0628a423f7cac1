/*
 * Takes shared text, makes sure both storage permissions are granted, and passes the text to the
 * view model, whose loading flag and media list drive the progress bar and the list fragment. The
 * stored intent field is the shared state: onNewIntent saves it, and postWork reads it once
 * permissions are in place, whether at once, after the permission dialog, or after a return from
 * the settings screen. The fragment's onViewCreated callback starts the first pass with the
 * launching intent. A local download broadcast can open a rating prompt, which leads to the in-app
 * review flow or the store page.
 */
package com.zalrovik.facebookdownloader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.zalrovik.facebookdownloader.list.MediaListFragment;

/**
 * The fragment drives this screen through three callbacks: isMediaEmpty toggles the empty label,
 * onViewCreated processes the launch intent, and loadAds requests the two banners.
 */
public class MainActivity extends AppCompatActivity implements MediaListFragment.OnListFragmentInteractionListener {
    static final String TAG = "FacebookMainActivity";
    /**
     * Used both for the runtime permission request and for the settings screen started for a
     * result, so both results route back to a permission re-check.
     */
    private final int PERMISSION_REQUEST_CODE = 1;
    private final int REVIEW_REQUEST_CODE = 2;
    /**
     * Holds the rating prompt so promptReview can skip opening a second one while it is showing.
     */
    AlertDialog dialog;
    /**
     * Holds the current permission dialog; dismissAllPastDialogs closes it before a new one is
     * built or when work proceeds.
     */
    private AlertDialog alertDialog;
    /**
     * The last intent passed to onNewIntent. It is null until the first call, and it is replayed
     * by the Allow button and by onActivityResult.
     */
    private Intent intent;
    private MainActivityViewModel viewModel;
    private MediaListFragment mediaListFragment;
    private ProgressBar pbLoading;
    private TextView tvLabelEmptyCheck;
    private AdView adViewTop;
    private AdView adViewBottom;
    private AppPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters here: pref must exist before the receiver can read it, and the fragment
        // and views must exist before initObservers, whose callbacks touch mediaListFragment and
        // pbLoading.
        initVars();
        initFragment();
        initViews();
        initAdmobSDK();
        initObservers();
        initReceiver();
    }

    /**
     * Prompts for a rating after a download once the user has not rated and the reported total is
     * at least 2. For example, a total of 1 does nothing, a total of 2 prompts, and a missing
     * extra defaults to 0, so it never prompts.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("download_success".equals(intent.getAction())) {
                if (!pref.isRated() && intent.getLongExtra("download_total", 0) >= 2) {
                    promptReview();
                }
            }
        }
    };

    private void initReceiver() {
        // Registered in onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("download_success"));
    }

    private void initAdmobSDK() {
        // Initialization runs asynchronously and its callback only logs; loadAds does not wait for
        // it.
        MobileAds.initialize(this, initializationStatus -> {
            Log.d(TAG, "MobileAds.initialize() onInitializationComplete");
        });
    }

    private void initVars() {
        pref = AppPref.getInstance(this);
    }

    /**
     * Checks both permissions that requestPermissions asks for.
     */
    boolean isAllPermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The decision re-reads the real permission state rather than inspecting grantResults, so
        // partial grants fall into the denied branch.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (isAllPermissionGranted()) {
                postWork();
            } else {
                // A rationale is available when either permission was denied but can still be
                // asked for again, so this branch offers a retry instead of the settings screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //Show information about why you need the permission
                    dismissAllPastDialogs();
                    alertDialog = new AlertDialog.Builder(this).setTitle("Give app a permission!")
                            .setMessage("Please allow storage permission to function download")
                            .setPositiveButton("Allow", (dialog, which) -> {
                                // Replays the stored intent; onNewIntent re-checks and, if
                                // permissions are still missing, asks again, which can bring this
                                // dialog back.
                                onNewIntent(intent);
                            }).setNegativeButton("Exit app", (dialog, which) -> {
                                finish();
                            }).setCancelable(false).show();
                } else {
                    //Never ask again selected, or device policy prohibits the app from having that permission.
                    dismissAllPastDialogs();
                    alertDialog = new AlertDialog.Builder(this).setTitle("Give app a permission!")
                            .setMessage("Please go to the settings and allow storage permission manually to function download")
                            .setPositiveButton("Goto settings", (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // The settings screen is started with the permission request code;
                                // onActivityResult checks again on the way back.
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                            }).setNegativeButton("Exit app", (dialog, which) -> {
                                finish();
                            }).setCancelable(false).show();
                }
            }
        }
        // Runs for every request code, after this activity's own handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is ignored; replaying the stored intent re-checks
        // permissions, so a user who granted them there proceeds and one who did not is asked
        // again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            onNewIntent(intent);
        }
    }

    private void dismissAllPastDialogs() {
        // Only the permission dialog is tracked here; the rating prompt in the dialog field is
        // left alone.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
    }

    private void initViews() {
        pbLoading = findViewById(R.id.pbLoading);
        tvLabelEmptyCheck = findViewById(R.id.tvLabelEmptyCheck);
        adViewTop = findViewById(R.id.adViewTop);
        // Both banners start hidden. loadAds treats GONE as not yet loaded, and each banner's
        // onAdLoaded makes it visible.
        adViewTop.setVisibility(View.GONE);
        adViewBottom = findViewById(R.id.adViewBottom);
        adViewBottom.setVisibility(View.GONE);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    private void initFragment() {
        // After a rotation or a process restore the fragment manager has put the list back already.
        mediaListFragment = (MediaListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        if (mediaListFragment != null) return;
        mediaListFragment = new MediaListFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container_view, mediaListFragment)
                .commit();
    }

    private void initObservers() {
        viewModel = new ViewModelProvider(this).get(MainActivityViewModel.class);

        // The progress bar follows the view model's loading flag; requestAppReview also toggles it
        // directly.
        viewModel.isLoading().observe(this, loading -> pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE));
        // New media is pushed into the fragment, which relies on initFragment having set
        // mediaListFragment first.
        viewModel.getMedia().observe(this, media -> mediaListFragment.notifyNewMedia(media));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Saved before the permission check so that a later retry from a dialog or the settings
        // screen can still reach it.
        this.intent = intent;
        if (isAllPermissionGranted()) {
            postWork();
        } else {
            requestPermissions();
        }
    }

    private void postWork() {
        Log.i(TAG, "_onNewIntent intent=" + intent);
        dismissAllPastDialogs();
        // Nothing is processed until an intent has been stored. The permission dialog is dismissed
        // first either way.
        if (intent == null) return;
        String action = intent.getAction();
        // Only shares are handled: the EXTRA_TEXT string goes to the view model as is. Any other
        // action, such as a plain launch, is only logged.
        if (Intent.ACTION_SEND.equals(action)) {
            String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
            Log.i(TAG, "shareText= " + shareText);
            viewModel.publishText(shareText);
        } else {
            Log.i(TAG, "action=" + intent.getAction());
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in initReceiver so the receiver stops getting broadcasts once
        // the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void isMediaEmpty(boolean isEmpty) {
        // The fragment reports emptiness; the label is shown only while the list has nothing in
        // it.
        tvLabelEmptyCheck.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated() {
        // The launch intent is first processed only once the fragment's view exists, so results
        // have a list to land in.
        onNewIntent(getIntent());
    }

    @Override
    public void loadAds() {
        // Skips a banner that is already loading or already visible, so repeated calls do not
        // re-request a shown ad. A banner that failed stays GONE, so the next call retries it.
        if (!adViewTop.isLoading() && adViewTop.getVisibility() == View.GONE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewTop.loadAd(adRequest);
            // The listener reveals the banner on load and logs an analytics event when the ad is
            // opened; the other callbacks only log and defer to the base class.
            adViewTop.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, "onAdFailedToLoad:" + loadAdError.toString());
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    Log.d(TAG, "onAdOpened");
                    AnalyticsEvent.getInstance(MainActivity.this).logEvent(AnalyticsEvent.AdEvent.KEY, AnalyticsEvent.AdEvent.AD_OPENED);
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    adViewTop.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClosed");
                    super.onAdClicked();
                }

                @Override
                public void onAdImpression() {
                    Log.d(TAG, "onAdClosed");
                    super.onAdImpression();
                }
            });
        }
        // Same guard and listener as the top banner, applied to the bottom one independently, so
        // one can load while the other is retried.
        if (!adViewBottom.isLoading() && adViewBottom.getVisibility() == View.GONE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewBottom.loadAd(adRequest);
            adViewBottom.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, "onAdFailedToLoad:" + loadAdError.toString());
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    Log.d(TAG, "onAdOpened");
                    AnalyticsEvent.getInstance(MainActivity.this).logEvent(AnalyticsEvent.AdEvent.KEY, AnalyticsEvent.AdEvent.AD_OPENED);
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    adViewBottom.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClosed");
                    super.onAdClicked();
                }

                @Override
                public void onAdImpression() {
                    Log.d(TAG, "onAdClosed");
                    super.onAdImpression();
                }
            });
        }

    }

    private void promptReview() {
        // No prompt while the activity is finishing or while a previous rating prompt is still on
        // screen; only prompts that actually open are logged as asked.
        if (isFinishing()) return;
        if (dialog != null && dialog.isShowing()) return;
        AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.ReviewEvent.KEY, AnalyticsEvent.ReviewEvent.REVIEW_ASKED);

        // The positive button opens the store page but does not mark the app rated, so later
        // downloads can prompt again. The negative button only closes the prompt, and the neutral
        // button marks it rated, which stops the receiver from prompting.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, (dialogInterface, i) -> {
                    Log.i(TAG, "" + pref.isRated());
                    requestLegacyAppReview(null);
                })
                .setNegativeButton(R.string.rate_dialog_cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                .setNeutralButton(R.string.rate_dialog_no, (dialogInterface, i) -> {
                    pref.setIsRated(true);
                    dialogInterface.dismiss();
                })
                .show();
    }

    public void onClickHelp(View view) {
        // NEW_TASK with CLEAR_TASK replaces this task with the help screen, and the extra is false
        // because the help screen was not reached from the splash.
        startActivity(new Intent(this, HelpActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(AppPref.Constants.PARENT_SPLASH, false));
    }

    public void onClickShare(View view) {
        // Shares the app's store listing as plain text through a chooser, so the user picks the
        // target app.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://play.google.com/store/apps/details?id=com.zalrovik.facebookdownloader";
        String shareSub = "Sharing URL";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share URL"));
    }

    public void requestAppReview(View view) {
        // Shown while review info is requested and hidden in the completion listener, whatever the
        // outcome.
        pbLoading.setVisibility(View.VISIBLE);

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // We can get the ReviewInfo object
            pbLoading.setVisibility(View.GONE);
            // Any failure along this chain, whether getting review info or launching the flow,
            // falls back to the store page.
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        // A completed in-app review flow marks the app as rated, which stops the
                        // download receiver from prompting again.
                        pref.setIsRated(true);
                    } else {
                        requestLegacyAppReview(null);
                    }
                }).addOnFailureListener(e -> {
                    e.printStackTrace();
                    requestLegacyAppReview(null);
                });
            } else {
                // There was some problem, fall back to the store page.
                requestLegacyAppReview(null);
            }
        });
    }

    public void requestLegacyAppReview(View view) {
        // The view argument is not read, so code paths call this with null. It logs the attempt
        // before leaving for the store listing.
        AnalyticsEvent.getInstance(this).logEvent(AnalyticsEvent.ReviewEvent.KEY, AnalyticsEvent.ReviewEvent.REVIEW_ATTEMPTED);
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.zalrovik.facebookdownloader")));
    }

    public void onOpenFacebook(View view) {
        // Three package names are tried in order, and the first one with a launch intent is
        // opened. If none is installed, the store page for the first is shown instead.
        if (getPackageManager().getLaunchIntentForPackage("com.Facebook.android") != null) {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.Facebook.android"));
        } else if (getPackageManager().getLaunchIntentForPackage("com.Facebook.lite") != null) {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.Facebook.lite"));
        } else if (getPackageManager().getLaunchIntentForPackage("com.Facebook.igtv") != null) {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.Facebook.igtv"));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.Facebook.android")));
        }
    }
}
