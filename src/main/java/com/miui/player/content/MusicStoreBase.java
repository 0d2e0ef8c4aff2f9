/*
 * Builds the content URIs and query parameters that address the player's content provider, and
 * names the tables and columns behind them. Each nested table class computes its URIs once, at
 * class initialization, through getUri, choosing the public or private authority; where a table
 * offers getItemUri, the id becomes one more path segment. The wrapWith helpers each return a new
 * Uri with one query parameter added, so callers chain them on a base URI before querying, and
 * getSources reads the source list back out. Column names live in interfaces extending
 * BaseColumns, and most carry a Column annotation giving storage type and sometimes a time unit.
 */
package com.miui.player.content;

import android.net.Uri;

import com.miui.player.content.Column.TimeUnit;
import com.miui.player.content.Column.Type;

import java.util.List;

public abstract class MusicStoreBase {
    /**
     * AUTHORITY_CLOUD and AUTHORITY_PRIVATE are built by concatenating onto AUTHORITY, so changing
     * AUTHORITY moves all three; getUri chooses only between AUTHORITY and AUTHORITY_PRIVATE.
     */
    public static final String AUTHORITY = "com.miui.player";
    public static final String AUTHORITY_CLOUD = AUTHORITY + ".cloud";
    public static final String AUTHORITY_PRIVATE = AUTHORITY + ".private";

    public static final String PARAM_START = "start";
    public static final String PARAM_LIMIT = "limit";
    /**
     * COLUMN_SOURCE and PARAM_SOURCE hold the same text: getSources reads with the first while
     * wrapWithSource writes with the second, so the two must stay equal or the sources are lost on
     * the way back.
     */
    public static final String COLUMN_SOURCE = "source";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_GROUPBY = "groupby";
    public static final String PARAM_EXCLUDE_DELETE = "exclude_delete";
    public static final String PARAM_NOTIFY = "should_notify";
    public static final String PARAM_DISTINCT = "distinct";
    public static final String PARAM_MIME_TYPES = "mime_types";
    public static final String SEPARATOR_PARAM_MIME_TYPE = ",";

	public static interface BaseColumns {

        /**
         * _ID reuses Android's standard "_id" name, so every Columns interface below inherits a
         * LONG id column.
         */
        @Column(type = Column.Type.LONG)
		public static final String _ID = android.provider.BaseColumns._ID;
	}

	/**
	 * The parameter text is parsed as a JSON array of ints by Sources.Union.fromString, which
	 * swallows parse errors, so malformed text gives an empty list, or only the values read before
	 * the first bad element.
	 */
	public static List<Integer> getSources(Uri uri) {
	    String param = uri.getQueryParameter(COLUMN_SOURCE);
	    return Sources.Union.fromString(param).getAll();
	}

    /**
     * Appends the given sources to the uri as a JSON array query parameter.
     */
	public static Uri wrapWithSource(Uri uri, int... sources) {
	    // Only an explicit null skips the parameter; a call with no sources passes an empty array
	    // and still appends "[]". Sources 1 and 4 give source=[1,4], URL-encoded by
	    // appendQueryParameter.
	    if (sources != null) {
	        String param = new Sources.Union().appendAll(sources).toString();
	        return uri.buildUpon().appendQueryParameter(PARAM_SOURCE, param).build();
	    }
	    return uri;
	}
	
    public static Uri wrapWithGroupBy(Uri uri, String groupBy) {
        // Like every wrapWith helper this appends rather than replaces: wrapping twice leaves two
        // groupby parameters, and Uri.getQueryParameter returns only the first.
        return uri.buildUpon().appendQueryParameter(PARAM_GROUPBY, groupBy).build();
    }

	public static Uri wrapWithPosition(Uri uri, int start, int limit) {
	    Uri.Builder builder = uri.buildUpon();
	    // A negative start or limit leaves that parameter off, so -1 means unset; start -1 with
	    // limit 20 yields only limit=20, while start 0 is still written.
	    if (start >= 0) {
	        builder.appendQueryParameter(PARAM_START, String.valueOf(start));
	    }
	    if (limit >= 0) {
	        builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
	    }
	    return builder.build();
	}
	
	public static Uri wrapWithExclude(Uri uri, boolean excludeDelete) {
	    // Boolean flags are written as the text "true" or "false", so the reading side must parse
	    // that form.
	    return uri.buildUpon().appendQueryParameter(PARAM_EXCLUDE_DELETE, String.valueOf(excludeDelete)).build();
	}
	
	public static Uri wrapWithDistinct(Uri uri, String distinct) {
	    return uri.buildUpon().appendQueryParameter(PARAM_DISTINCT, distinct).build();
	}
	
	public static Uri wrapWithNotify(Uri uri, boolean should) {
	    return uri.buildUpon().appendQueryParameter(PARAM_NOTIFY, String.valueOf(should)).build();
	}

    public static Uri wrapWithMimeType(Uri uri, String[] mimeType) {
        // Null or empty arrays return the uri untouched; otherwise the types are joined with
        // SEPARATOR_PARAM_MIME_TYPE, so {"audio/mpeg", "audio/flac"} becomes
        // mime_types=audio/mpeg,audio/flac. The counter i only keeps the separator off the first
        // element.
        if (mimeType != null && mimeType.length != 0) {
            StringBuilder param = new StringBuilder();
            int i = 0;
            for (String type : mimeType) {
                if (i > 0) {
                    param.append(SEPARATOR_PARAM_MIME_TYPE);
                }
                param.append(type);
                ++i;
            }
            return uri.buildUpon().appendQueryParameter(PARAM_MIME_TYPES, param.toString()).build();
        }
        return uri;
    }

    protected static Uri getUri(String tableName, boolean isPublic, Object... paths) {
        String authority = isPublic ? AUTHORITY : AUTHORITY_PRIVATE;
        // appendEncodedPath inserts text as is, without percent-encoding, so table names and path
        // values must already be valid encoded segments; each path object contributes its toString
        // and must be non-null.
        Uri.Builder builder = (new Uri.Builder()).scheme("content").authority(authority).appendEncodedPath(tableName);
        if (paths != null) {
            for (Object i : paths) {
                builder.appendEncodedPath(i.toString());
            }
        }
        return builder.build();
    }

	public abstract static class Folders {
        public static final String TABLE_NAME = "folders";
        public static final Uri URI = getUri(TABLE_NAME, false);

        public static final Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }
		public static interface Columns extends BaseColumns {
	        @Column(type = Type.TEXT)
	        public static final String DATA = "_data";
	        @Column(type = Type.LONG)
	        public static final String DATE_MODIFIED = "date_modified";
		}
	}
	
	public abstract static class Audios {
        public static final String TABLE_NAME = "audios";
        /**
         * The audios table is reachable under both authorities: URI1 through the public one and
         * URI_PRIVATE through the private one.
         */
        public static final Uri URI1 = getUri(TABLE_NAME, true);
        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);

        public static final Uri getItemUri(int source, String id, boolean isPublic) {
            Uri uri = getUri(TABLE_NAME, isPublic, id);
            // Sources.INVALID_ID (0) means no source filter, so the item URI is left bare;
            // Sources.LOCAL_ID instead adds source=[1].
            if (source != Sources.INVALID_ID) {
                uri = wrapWithSource(uri, source);
            }
            return uri;
        }

        public static interface Columns extends BaseColumns {

	        @Column(type = Type.TEXT)
	        public static final String DATA = "_data";
	        @Column(type = Type.LONG)
	        public static final String SIZE = "_size";
	        /**
	         * timeUnit SEC marks date_added as counted in seconds; the DATE_MODIFIED columns
	         * elsewhere in this class declare no unit.
	         */
	        @Column(timeUnit = TimeUnit.SEC, type = Type.LONG)
	        public static final String DATE_ADDED = "date_added";
	        
	        @Column(type = Type.TEXT)
	        public static final String TITLE = "title";
	        @Column(type = Type.TEXT)
	        public static final String TITLE_SORT_KEY = "title_sort_key";
	        @Column(type = Type.TEXT)
	        public static final String ARTIST = "artist";
	        @Column(type = Type.TEXT)
	        public static final String ARTIST_ID = "artist_id";
	        @Column(type = Type.TEXT)
	        public static final String ARTIST_SORT_KEY = "artist_sort_key";
	        @Column(type = Type.TEXT)
	        public static final String ALBUM = "album";
	        @Column(type = Type.TEXT)
	        public static final String ALBUM_ID = "album_id";
	        @Column(type = Type.TEXT)
	        public static final String ALBUM_SORT_KEY = "album_sort_key";

	        @Column(type = Type.INT)
	        public static final String DURATION = "duration";
	        /**
	         * The constant is named ALBUM_NO but the stored column is "track".
	         */
	        @Column(type = Type.INT)
	        public static final String ALBUM_NO = "track";

	        @Column(type = Type.TEXT)
	        public static final String ALBUM_ART = "album_art";
	        @Column(type = Type.TEXT)
	        public static final String BITRATES = "bitrates";
	        @Column(type = Type.INT)
	        public static final String SOURCE = "source";
	        @Column(type = Type.TEXT)
	        public static final String GLOBAL_ID = "global_id";
	        @Column(type = Type.TEXT)
	        public static final String AUDIO_ID = "audio_id";

	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ID = "online_id";
	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ALBUM_ID = "online_album_id";
	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ARTIST_ID = "online_artist_id";
	        @Column(type = Type.INT)
	        public static final String HIDE_ALBUM = "hide_album";
	        @Column(type = Type.INT)
	        public static final String HIDE_LYRIC = "hide_lyric";
	        @Column(type = Type.DOUBLE)
	        public static final String PRICE = "price";
	        @Column(type = Type.TEXT)
	        public static final String EXCLUSIVITY = "exclusivity";
	        @Column(type = Type.TEXT)
	        public static final String LYRIC_URL = "lyric_url";
        }
        
        public static final class Exclusivity {
            public static final String NORMAL = "Normal";
            public static final String FREE = "Free";
            public static final String PURCHASE = "Purchase";

            public static final String ALAKA = "ALAKA";
        }
	}

	public abstract static class ScannedAudios {
        public static final String TABLE_NAME = "scanned_audios";
        /**
         * Scanned audios, and their item URIs, are addressed only through the private authority.
         */
        public static final Uri URI = getUri(TABLE_NAME, false);

        public static final Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }

        public static interface Columns extends BaseColumns {
        
	        @Column(type = Type.TEXT)
	        public static final String DATA = "_data";
	        @Column(type = Type.LONG)
	        public static final String SIZE = "_size";
            @Column(timeUnit = TimeUnit.SEC, type = Type.LONG)
            public static final String DATE_ADDED = "date_added";
	        @Column(type = Type.LONG)
	        public static final String DATE_MODIFIED = "date_modified";

	        @Column(type = Type.TEXT)
	        public static final String TITLE = "title";
	        @Column(type = Type.TEXT)
	        public static final String ARTIST = "artist";
	        @Column(type = Type.TEXT)
	        public static final String ARTIST_ID = "artist_id";
            @Column(type = Type.TEXT)
            public static final String ALBUM = "album";
            @Column(type = Type.TEXT)
            public static final String ALBUM_ID = "album_id";
	        @Column(type = Type.LONG)
	        public static final String DURATION = "duration";
	        @Column(type = Type.INT)
	        public static final String ALBUM_NO = "track";

	        @Column(type = Type.TEXT)
	        public static final String BITRATES = "bitrates";
            @Column(type = Type.LONG)
            public static final String ASSOCIATED = "associated";
	        @Column(type = Type.LONG)
	        public static final String RECOGNIZE_DATE = "recognize_date";
	        @Column(type = Type.INT)
	        public static final String RECOGNIZE_STATE = "recognize_state";

	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ID = "online_id";
	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ALBUM_ID = "online_album_id";
	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ARTIST_ID = "online_artist_id";
	        @Column(type = Type.INT)
	        public static final String HIDE_ALBUM = "hide_album";
	        @Column(type = Type.INT)
	        public static final String HIDE_LYRIC = "hide_lyric";
            @Column(type = Type.INT)
            public static final String MANUAL_MODIFY_ID3 = "manual_modify_id3";
        }
	}
	
	public abstract static class PlayHistory {
        public static final String TABLE_NAME = "play_history";
        /**
         * Play history covers two tables under the private authority, play_history and
         * history_detail, each with its own URI.
         */
        public static final String TABLE_NAME_AUDIO_DETAIL = "history_detail";
        public static final Uri URI = getUri(TABLE_NAME, false);
        public static final Uri URI_AUDIO_DETAIL = getUri(TABLE_NAME_AUDIO_DETAIL, false);

        public static interface Columns extends BaseColumns {

	        @Column(type = Type.TEXT)
	        public static final String GLOBAL_ID = "global_id";
	        @Column(type = Type.INT)
	        public static final String PLAY_COUNT = "play_count";
	        @Column(timeUnit = TimeUnit.SEC, type = Type.LONG)
	        public static final String DATE_ADDED = "date_added";
	    }
	}
	
	public abstract static class CloudAudios {
        public static final String TABLE_NAME = "cloud_audios";
        public static final Uri URI = getUri(TABLE_NAME, false);

        public static final Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }

        public static interface Columns extends BaseColumns {

	        @Column(type = Type.TEXT)
	        public static final String DATA = "_data";
	        @Column(timeUnit = TimeUnit.SEC, type = Type.LONG)
	        public static final String DATE_ADDED = "date_added";
	        @Column(type = Type.LONG)
	        public static final String DURATION = "duration";

	        @Column(type = Type.TEXT)
	        public static final String TITLE = "title";
	        @Column(type = Type.TEXT)
	        public static final String ARTIST = "artist";
	        @Column(type = Type.TEXT)
	        public static final String ALBUM = "album";

	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ID = "online_id";
	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ALBUM_ID = "online_album_id";
	        @Column(type = Type.TEXT)
	        public static final String ONLINE_ARTIST_ID = "online_artist_id";
	        @Column(type = Type.TEXT)
	        public static final String BITRATES = "bitrates";

	        @Column(type = Type.TEXT)
	        public static final String MI_SYNC_AUDIO_ASSET_ID = "mi_sync_audio_asset_id";
	        @Column(type = Type.TEXT)
	        public static final String MI_SYNC_TRACK_ID = "mi_sync_track_id";
	        @Column(type = Type.LONG)
	        public static final String MI_SYNC_AUDIO_ASSET_SIZE = "mi_sync_audio_asset_size";
		}
	}

    public abstract static class MusicClause {
        public static final String KEY_AGREE_FOREVER = "key_agree_forever";
        public static final String TABLE_NAME = "music_clause";
        /**
         * MusicClause uses the public authority. Its column constants carry no Column annotation,
         * so no type is declared for them; as interface fields they are still implicitly public
         * static final.
         */
        public static final Uri URI = getUri(TABLE_NAME, true);

        public static interface Columns extends BaseColumns {
            String CLAUSE_TITLE = "clause_title";
            String CLAUSE_CONTENT = "clause_content";
            String NEED_ALERT = "need_alert";
        }
    }
	
}
