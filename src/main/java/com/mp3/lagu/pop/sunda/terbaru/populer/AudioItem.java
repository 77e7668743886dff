/*
 * Holds one playlist track: its uri, optional text metadata and its kind. The kind decides where
 * it plays from: isAsset, isRemote and isDownloadable classify it from type and uri. Two items
 * count as the same track only by a non-empty uri. It converts to and from JSON for stored
 * playlists and to and from a Parcel for Intents. In both forms the type is written as the enum
 * name and read back with valueOf.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Immutable; it travels in Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of track, named in the track arrays by the tokens asset, file, stream and playlist.
     */
    public enum UriType
    {
        /** A file in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on this device or on a web server; a web file can be downloaded. */
        FILE,
        /** An internet radio stream that never ends. */
        LIVE_STREAM,
        /** A remote playlist (m3u) that the playlist manager expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing token counts as a file.
         */
        static UriType fromToken(String token)
        {
            // equalsIgnoreCase is false for null, so a null token falls through to FILE; "ASSET"
            // matches as well as "asset".
            if ("asset".equalsIgnoreCase(token))
                return ASSET;
            if ("stream".equalsIgnoreCase(token))
                return LIVE_STREAM;
            if ("playlist".equalsIgnoreCase(token))
                return PLAYLIST;
            return FILE;
        }
    }

    /**
     * Matches no real track: its uri is empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, UriType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final UriType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, UriType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * False when either item is null, so a missing item never matches.
     */
    public static boolean areSame(AudioItem first, AudioItem second)
    {
        // The identity check makes any non-null item the same as itself, even one that isSameAs
        // would reject.
        return first != null && second != null && (first == second || first.isSameAs(second));
    }

    /**
     * Two items are the same track when they have the same non-empty uri.
     */
    public boolean isSameAs(AudioItem other)
    {
        // An item with a null or empty uri matches nothing, not even another item with an equal
        // uri.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isAsset()
    {
        return type == UriType.ASSET;
    }

    /**
     * True for an http or https uri, a live stream included.
     */
    public boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only a web file can be downloaded; a live stream never ends.
     */
    public boolean isDownloadable()
    {
        // Examples: a LIVE_STREAM with an https uri gives false, and a FILE at "/sdcard/a.mp3"
        // gives false.
        return type == UriType.FILE && isRemote();
    }

    /**
     * org.json drops a key whose value is null, so missing metadata is simply absent; fromJson
     * restores it as null.
     */
    JSONObject toJson() throws JSONException
    {
        return new JSONObject()
            .put("uri", uri)
            .put("title", title)
            .put("description", description)
            .put("artist", artist)
            .put("album", album)
            .put("year", year)
            .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException
    {
        // uri and type are required and getString throws JSONException without them; an unknown
        // type name throws IllegalArgumentException from valueOf.
        return new AudioItem(json.getString("uri"), json.optString("title", null),
            json.optString("description", null), json.optString("artist", null),
            json.optString("album", null), json.optString("year", null),
            UriType.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of these writes is the parcel format; createFromParcel must read the fields in
        // exactly this order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates the arguments left to right, so the reads follow the write order,
            // with type last.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), UriType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
