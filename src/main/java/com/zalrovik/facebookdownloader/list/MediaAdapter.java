/*
 * Shows each media item as a row with its thumbnail, title, file name, download progress and
 * action buttons, and passes button taps to a Callbacks owner. setMediaList replaces the whole
 * list. updateDownloadStatus records a per-id status and rebinds matching rows. When a row is
 * bound, ViewHolder.set combines the item's own downloaded state with the latest recorded status
 * for its id to pick the progress text, status label and which buttons show. Click listeners are
 * attached once per holder and read whichever item was bound last.
 */
package com.zalrovik.facebookdownloader.list;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalrovik.facebookdownloader.R;
import com.zalrovik.facebookdownloader.model.DownloadStatus;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.utils.ViewUtils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {
    /**
     * Only replaced as a whole by setMediaList. A null list counts as zero rows.
     */
    private List<Media> mediaList;
    /**
     * Latest status per media id, filled only by updateDownloadStatus. It is kept when the list is
     * replaced, so a row keeps showing its status after the list reloads.
     */
    private Map<String, DownloadStatus> mediaDownloadStatus;

    /**
     * Receives every button and row tap, with the item currently bound to that holder.
     */
    final Callbacks callbacks;

    private static final String TAG = "FacebookMediaAdapter";

    public MediaAdapter(Callbacks callbacks) {
        this.callbacks = callbacks;
        this.mediaDownloadStatus = new HashMap<>();
    }

    public void setMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_media, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every bind goes through set, so a recycled holder is fully redrawn for its new item.
        holder.set(mediaList.get(position));
    }

    @Override
    public int getItemCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    public void updateDownloadStatus(Pair<String, DownloadStatus> downloadStatus) {
        // The status is stored before rows are notified so that the rebind triggered below reads
        // the new value in set.
        this.mediaDownloadStatus.put(downloadStatus.first, downloadStatus.second);
        // Scans every row instead of stopping at the first match, so each row with this id is
        // redrawn. Ids not in the list only update the map.
        for (int i = 0; i < mediaList.size(); i++) {
            if(mediaList.get(i).id.equals(downloadStatus.first)) {
                notifyItemChanged(i);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView ivMediaType, ivPlay;
        final TextView tvTitle, tvFileName, tvDownloadProgress, tvDownloadStatus;
        final ProgressBar pbDownload;
        final ImageButton ibtnOperation, ibtnOpenFolder, ibtnDownload, ibtnShare;

        ViewHolder(View view) {
            super(view);
            mView = view;

            ivMediaType = view.findViewById(R.id.ivMediaType);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvFileName = view.findViewById(R.id.tvFileName);
            pbDownload = view.findViewById(R.id.pbDownload);
            ibtnOperation = view.findViewById(R.id.ibtnOperation);
            tvDownloadProgress = view.findViewById(R.id.tvDownloadProgress);
            tvDownloadStatus = view.findViewById(R.id.tvDownloadStatus);
            ibtnOpenFolder = view.findViewById(R.id.ibtnOpenFolder);
            ibtnDownload = view.findViewById(R.id.ibtnDownload);
            ibtnShare = view.findViewById(R.id.ibtnShare);
            ivPlay = view.findViewById(R.id.ivPlay);

            // The listeners are created once per holder, not per bind. Each one reads the media
            // field when clicked, so it always acts on the item most recently passed to set.
            ibtnOperation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onDelete(media);
                }
            });
            ibtnOpenFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onOpenFolder(media);
                }
            });
            ibtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onDownload(media);
                }
            });
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.onOpenMedia(media);
                }
            });
            ibtnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onShare(media);
                }
            });
        }

        Media media;
        void set(Media media) {
            this.media = media;
            // Null when no status has been posted for this id, which selects the "Not downloaded"
            // branch below unless the item is already downloaded.
            DownloadStatus downloadStatus = mediaDownloadStatus.get(media.id);

            tvTitle.setText(media.name);

            if (media.localPath != null) {
                ViewUtils.setVisibility(View.VISIBLE, tvFileName);
                // Keeps the text after the last slash. For example, "/a/b/clip.mp4" shows
                // "clip.mp4". A path with no slash shows whole, because lastIndexOf gives -1.
                tvFileName.setText(media.localPath.substring(media.localPath.lastIndexOf("/") + 1));
            } else {
                ViewUtils.setVisibility(View.GONE, tvFileName);
            }


            // Type 1 shows the play overlay and type 0 hides it. The overlay must be set both ways
            // because holders are reused.
            if(media.type == 0) {
                ViewUtils.setVisibility(View.GONE, ivPlay);
            } else if (media.type == 1) {
                // video
                ViewUtils.setVisibility(View.VISIBLE, ivPlay);
            }

            Glide.with(mView.getContext())
                    .load(media.thumbnail)
                    .into(ivMediaType);

            // The item's own downloaded state wins over any recorded status. The row reads
            // "Completed" even if a later status was posted for its id.
            if(media.isDownloaded()) {
                pbDownload.setIndeterminate(false);
                pbDownload.setProgress(100);
                tvDownloadProgress.setText(String.format(Locale.US, "%s / %s", humanReadableByteCountSI(media.fileSize),
                        humanReadableByteCountSI(this.media.fileSize)
                ));
                tvDownloadStatus.setText("Completed");
                ViewUtils.setVisibility(View.VISIBLE, ibtnOpenFolder, ibtnOperation, ibtnShare);
                ViewUtils.setVisibility(View.GONE, ibtnDownload);
            } else if(downloadStatus == null) {
                pbDownload.setIndeterminate(false);
                pbDownload.setProgress(0);
                tvDownloadProgress.setText("- / -");
                tvDownloadStatus.setText("Not downloaded");
                ViewUtils.setVisibility(View.GONE, ibtnOpenFolder, ibtnShare);
                ViewUtils.setVisibility(View.VISIBLE, ibtnDownload, ibtnOperation);
            } else {
                // The status codes are 0 queued, 1 downloading, 2 completed and 3 not downloaded.
                // Each branch sets visibility both ways so that a reused row drops buttons left
                // from an earlier state.
                switch (downloadStatus.status) {
                    case 1: // downloading
                        // A fileSize of 0 means the total is unknown, so no percentage can be
                        // computed. The text falls back to dashes and the bar is left untouched.
                        if(this.media.fileSize != 0) {
                            pbDownload.setIndeterminate(false);
                            pbDownload.setProgress(downloadStatus.getProgress(media.fileSize));
                            tvDownloadProgress.setText(String.format(Locale.US, "%s / %s",
                                    humanReadableByteCountSI(downloadStatus.size),
                                    humanReadableByteCountSI(media.fileSize)));
                        } else {
                            tvDownloadProgress.setText("- / -");
                        }
                        tvDownloadStatus.setText("Downloading");
                        ViewUtils.setVisibility(View.VISIBLE, ibtnOperation);
                        ViewUtils.setVisibility(View.GONE, ibtnOpenFolder, ibtnDownload, ibtnShare);
                        break;
                    case 2: // completed
                        pbDownload.setIndeterminate(false);
                        pbDownload.setProgress(100);
                        tvDownloadProgress.setText(
                                String.format(Locale.US, "%s / %s", humanReadableByteCountSI(media.fileSize),
                                        humanReadableByteCountSI(media.fileSize))
                        );
                        tvDownloadStatus.setText("Completed");
                        ViewUtils.setVisibility(View.VISIBLE, ibtnOpenFolder, ibtnOperation, ibtnShare);
                        ViewUtils.setVisibility(View.GONE, ibtnDownload);
                        break;
                    case 3: // not downloaded
                        pbDownload.setIndeterminate(false);
                        pbDownload.setProgress(0);
                        tvDownloadProgress.setText("- / -");
                        tvDownloadStatus.setText("Not downloaded");
                        ViewUtils.setVisibility(View.GONE, ibtnOpenFolder, ibtnShare);
                        ViewUtils.setVisibility(View.VISIBLE, ibtnDownload, ibtnOperation);
                        break;
                    case 0: // queued
                        // Queued has no byte count yet, so the bar animates without a value.
                        pbDownload.setIndeterminate(true);
                        tvDownloadProgress.setText("- / -");
                        tvDownloadStatus.setText("Queued");
                        ViewUtils.setVisibility(View.VISIBLE, ibtnOperation);
                        ViewUtils.setVisibility(View.GONE, ibtnOpenFolder, ibtnDownload, ibtnShare);
                        break;
                }
            }
        }

        /**
         * Formats a byte count with decimal (SI) units. Below 1000 in magnitude it returns plain
         * bytes, for example "512 B".
         */
        public String humanReadableByteCountSI(long bytes) {
            if (-1000 < bytes && bytes < 1000) {
                return bytes + " B";
            }
            // The iterator starts on 'k'. Each loop pass divides by 1000 and moves to the next
            // unit letter.
            final CharacterIterator ci = new StringCharacterIterator("kMGTPE");
            // 999,950 is the point where a value would round to "1000.0" in the current unit, so
            // such values step up a unit instead. For example, 1,500,000 becomes 1500 and 'M',
            // giving "1.5 MB". 999,999 becomes 999 and 'M', giving "1.0 MB".
            while (bytes <= -999_950 || bytes >= 999_950) {
                bytes /= 1000;
                ci.next();
            }
            // The last division is done in floating point to keep one decimal. 1500 bytes skips
            // the loop and prints "1.5 kB". The decimal separator follows the default locale.
            return String.format("%.1f %cB", bytes / 1000.0, ci.current());
        }
    }

    /**
     * Actions a row can request. Each method gets the row's bound item.
     */
    public interface Callbacks{
        void onDelete(Media media);
        void onOpenFolder(Media media);
        void onDownload(Media media);
        void onOpenMedia(Media media);
        void onShare(Media media);
    }
}
