package com.zalrovik.facebookdownloader.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared video or image: where it comes from, its title and, once downloaded, its local file.
 * toString() and fromString() carry every field as JSON, so a Media can travel in an intent.
 */
public class Media {
    public String id;
    public String url;
    public String thumbnail;
    public String name;
    public String localPath;
    /**
     * 0 image, 1 video.
     */
    public int type;
    public long fileSize;
    public long createdAt;
    public long updatedAt;

    public Media(String id) {
        this.id = id;
    }

    public boolean isDownloaded() {
        return localPath != null && !localPath.isEmpty();
    }

    /**
     * The name with the characters a file name cannot hold replaced by "_", at most 100 long; the
     * id when there is no name.
     */
    public String getStorageName() {
        // Each run of backslash, slash, colon, star, question mark, quote, angle bracket, bar or
        // whitespace becomes one "_". For example, "My clip: part 2" gives "My_clip_part_2".
        String safe = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (safe.length() > 100) safe = safe.substring(0, 100);
        // A name made only of spaces trims to empty and falls back to the id.
        return safe.isEmpty() ? id : safe;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("id", id)
                    .put("url", url)
                    .put("thumbnail", thumbnail)
                    .put("name", name)
                    .put("localPath", localPath)
                    .put("type", type)
                    .put("fileSize", fileSize)
                    .put("createdAt", createdAt)
                    .put("updatedAt", updatedAt)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Media fromString(String text) {
        try {
            JSONObject json = new JSONObject(text);
            Media media = new Media(string(json, "id"));
            media.url = string(json, "url");
            media.thumbnail = string(json, "thumbnail");
            media.name = string(json, "name");
            media.localPath = string(json, "localPath");
            // The numeric fields are required: a text that lacks one fails with
            // IllegalArgumentException.
            media.type = json.getInt("type");
            media.fileSize = json.getLong("fileSize");
            media.createdAt = json.getLong("createdAt");
            media.updatedAt = json.getLong("updatedAt");
            return media;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * put with a null value leaves the key out, and isNull is true both for a missing key and for
     * JSON null. So a null field comes back as null instead of making getString fail.
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
