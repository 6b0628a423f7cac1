/*
 * Hosts the media list, creates the adapter and wires it to MediaViewModel through LiveData
 * observers. The full list and single download-status updates each go to the adapter separately.
 * As the adapter's Callbacks, it turns row taps into intents to view, share or browse a downloaded
 * file, confirmation dialogs, and calls that download, delete or mark an item not downloaded. The
 * hosting activity must implement OnListFragmentInteractionListener. It is called once the view is
 * built, whenever emptiness changes, and to load ads. notifyNewMedia is the entry point for adding
 * a fresh download.
 */
package com.zalrovik.facebookdownloader.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrovik.facebookdownloader.R;
import com.zalrovik.facebookdownloader.model.Media;

import java.io.File;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class MediaListFragment extends Fragment implements MediaAdapter.Callbacks {

    private static final String TAG = "FacebookMediaListFragment";
    private MediaViewModel viewModel;
    private MediaAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach. Observers and onCreateView call it without a null
     * check, so they rely on the fragment being attached.
     */
    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    /**
     * The context from the latest onAttach call.
     */
    private Context context;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MediaListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);

        // Set the adapter
        adapter = new MediaAdapter(this);

        // The recycler is wired only when the layout root is a RecyclerView. Otherwise
        // recyclerView stays null, which notifyNewMedia checks.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }

        // Scoped to this fragment, so the same view model and its LiveData survive view recreation
        // while the fragment lives.
        viewModel = new ViewModelProvider(this).get(MediaViewModel.class);
        // Observing with the view's lifecycle stops updates once the view is destroyed and avoids
        // duplicate observers when the view is rebuilt.
        viewModel.getMediaList().observe(getViewLifecycleOwner(), mediaList -> {
            // Ads are requested only when the list is non-empty and its first item is already
            // downloaded.
            if(!mediaList.isEmpty() && mediaList.get(0).isDownloaded()) {
                mListener.loadAds();
            }
            Log.d(TAG, "media list length=" + mediaList.size());
            for (Media media : mediaList) {
                Log.d(TAG, "media name=" + media.name + ",media url=" + media.id);
            }
            mListener.isMediaEmpty(mediaList.isEmpty());
            adapter.setMediaList(mediaList);
        });

        // Single status updates go to the adapter, which rebinds only the rows with that id.
        viewModel.getDownloadStatus().observe(getViewLifecycleOwner(), downloadStatus -> {
            adapter.updateDownloadStatus(downloadStatus);
        });

        // Called after both observers are registered, so the host can act knowing the list is
        // live.
        mListener.onViewCreated();

        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
        // Both onAttach overloads apply the same rule: a host that does not implement the listener
        // fails at attach time with a RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(this.context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void notifyNewMedia(Media media) {
        Log.d(TAG, "notifyNewMedia media=" + media);
        // The timestamp is set before the download call so it is stored when downloadMedia inserts
        // the item.
        media.createdAt = System.currentTimeMillis();
        if(recyclerView != null)
            recyclerView.post(() -> {
                recyclerView.scrollToPosition(0);
            });
        viewModel.downloadMedia(media);
    }

    @Override
    public void onDelete(Media media) {
        // The item is removed only on "Yes". "No" just closes the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage("Are you sure you want to remove this?")
                .setPositiveButton("Yes", (dialog, which) -> viewModel.deleteMedia(media))
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onOpenFolder(Media media) {
        if(new File(media.localPath).exists()) {
            // The parent directory of the file, not the file itself, is opened.
            Uri selectedUri = Uri.parse(new File(media.localPath).getParent());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(selectedUri, "resource/folder");

            // The "resource/folder" type is tried only if some activity resolves it. Otherwise the
            // document-directory type is tried, and any failure to start it falls back to a dialog
            // showing the path.
            if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null)
            {
                startActivity(intent);
            } else {
                intent.setDataAndType(selectedUri, "vnd.android.document/directory");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    new AlertDialog.Builder(getContext())
                            .setMessage("Please find downloads in this folder\n" + selectedUri.getPath())
                            .setPositiveButton("Dismiss", (dialog, which) -> dialog.dismiss())
                            .show();
                }
            }
        } else {
            // A missing file clears the item's downloaded state first, then offers a re-download.
            viewModel.notifyNotDownloaded(media);
            new AlertDialog.Builder(getContext())
                    .setMessage("File has been removed. Do you want to re-downloaded?")
                    .setPositiveButton("Yes", (dialog, which) -> viewModel.downloadMedia(media))
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    @Override
    public void onDownload(Media media) {
        viewModel.downloadMedia(media);
    }

    @Override
    public void onOpenMedia(Media media) {

        boolean fileExists = false;

        // The file is opened only when the item counts as downloaded and the file is still on
        // disk. Every other case ends in notifyNotDownloaded.
        if(media.isDownloaded()) {
            File file = new File(media.localPath);
            if(file.exists()) {
                fileExists = true;

                Uri selectedUri = contentUri(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Type 1 opens as "video/mp4" and every other type as "image/jpg".
                intent.setDataAndType(selectedUri, media.type == 1 ? "video/mp4" : "image/jpg");
                // The receiving app gets read access to the content URI only through this grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "No any file explorer found.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        if(!fileExists) {
            notifyNotDownloaded(media);
        }

    }

    /**
     * A content URI from the app's file provider, which the app it is handed to may read.
     */
    private Uri contentUri(File file) {
        // The authority is the package name plus ".fileprovider". It has to match a FileProvider
        // declared with that authority, or getUriForFile throws.
        return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
    }

    /**
     * Resets the item to not downloaded in the view model and repository, then asks whether to
     * download it again.
     */
    private void notifyNotDownloaded(Media media) {
        viewModel.notifyNotDownloaded(media);
        new AlertDialog.Builder(getContext())
                .setMessage("File has been removed. Do you want to re-download?")
                .setPositiveButton("Yes", (dialog, which) -> viewModel.downloadMedia(media))
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onShare(Media media) {
        boolean fileExists = false;

        // Sharing needs a non-empty stored path to a file that still exists. Otherwise the item is
        // reset and a re-download is offered.
        if(media.localPath != null && !media.localPath.isEmpty()) {
            File file = new File(media.localPath);
            if(file.exists()) {
                fileExists = true;
                Log.d(TAG, "onShare path =" + file.getAbsolutePath());

                Uri uri = contentUri(file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The wildcard type lets any app that accepts a stream show up in the chooser.
                intent.setType("*/*");
                Intent chooser = Intent.createChooser(intent, "Share File");
                startActivity(chooser);
            }
        }

        if(!fileExists) {
            notifyNotDownloaded(media);
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onViewCreated();
        void isMediaEmpty(boolean isEmpty);
        void loadAds();
    }
}
