/*
 * Declares the content contract of the player's store: table names, content types, URIs built
 * through getUri from table names and path segments, and column name constants typed by @Column
 * annotations. Playlists holds reserved playlist ids and names, the list-type numbering and
 * helpers that encode playlist descriptions as JSON. Members and PlaylistAudioDetail expose
 * playlist membership rows, the latter with audio columns joined in. The Uri fields are computed
 * once, when each nested class is initialised.
 */
package com.miui.player.content;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MusicStore extends MusicStoreBase {
    /**
     * Drops the leading "/" of the path, so a path of "/playlists/5" becomes "playlists/5".
     */
    public static String getPathFormat(Uri uri) {
        return uri.getPath().substring(1);
    }

    public static class AudioRecognizeState {
        public static final int NONE = 0;
        public static final int SUCCESS = 1;
        public static final int FAIL = 2;
        public static final int FORMAT_NOT_SUPPORT = 3;
        public static final int USER_REVERT = 4;
    }

    /**
     * Membership rows combined with audio fields; its Columns inherit both
     * PlaylistAudioMap.Columns and Audios.Columns, and its private URI adds a "detail" segment
     * under the map table.
     */
    abstract static class PlaylistAudioDetail {
        public static final String TABLE_NAME = "playlists_audio_detail_view";
        public static final Uri URI_PRIVATE = getUri("playlists_audio_map/detail", false);
        public static final String CONTENT_TYPE = "vnd.miui.cursor.dir/playlist_audio_detail_view";

        /**
         * The sync and cloud names here are their own strings, e.g. "playlist_sync_id" and
         * "playlist_sync_state" instead of Playlists' "cloud_id" and "sync_state", so queries on
         * this view must use these constants.
         */
        public interface Columns extends PlaylistAudioMap.Columns, Audios.Columns {
            String MI_SYNC_PLAYLIST_ID = "mi_sync_playlist_id";
            String MI_SYNC_PLAYLIST_TAG = "mi_sync_playlist_tag";
            String MI_SYNC_PLAYLIST_STATE = "mi_sync_playlist_state";
            String BAIDU_PLAYLIST_CLOUD_ID = "playlist_sync_id";
            String BAIDU_PLAYLIST_SYNC_STATE = "playlist_sync_state";
            String BAIDU_TRACK_SYNC_STATE = "track_sync_state";
            String LIST_TYPE = "list_type";

            final String[] HIDDEN_COLUMNS = new String[] {DATE_MEMBER_ADDED, "date_added"};
        }
    }

    /**
     * Stores one INT color per image URL.
     */
    public abstract static class PrimaryColor {
        public static final String TABLE_NAME = "primary_color";
        public static final Uri URI = getUri(TABLE_NAME, false);

        public interface Columns extends BaseColumns {
            @Column(type = Column.Type.TEXT)
            String IMAGE_URL = "image_url";

            @Column(type = Column.Type.INT)
            String PRIMARY_COLOR = "primary_color";
        }
    }

    public abstract static class Playlists {
        public static final String TABLE_NAME = "playlists";

        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);

        /**
         * Built-in playlists take reserved ids 95 to 99, all below ID_NORMAL_BASE (100).
         */
        public static final long ID_FAVORITE = 99;
        public static final long ID_PRESET_MUSIC = 97;
        public static final long ID_CLOUD = 95;
        public static final long ID_KTV = 98;
        public static final long ID_DOWNLOAD = 96;
        public static final long ID_NORMAL_BASE = 100;

        /**
         * getPlaylistName returns four of these names; the preset-music name has no id mapping
         * there.
         */
        public static final String NAME_FAVORITE_PLAYLIST = "$miui$";
        public static final String NAME_CLOUD_PLAYLIST = "$cloud$";
        public static final String NAME_KTV_PLAYLIST = "$my_ktv$";
        public static final String NAME_DOWNLOAD_PLAYLIST = "$download$";
        public static final String NAME_PRESET_MUSIC_PLAYLIST = "$preset_music$";

        public static final String CONTENT_TYPE = "vnd.miui.cursor.dir/playlist";

        public interface Columns extends BaseColumns {
            @Column(type = Column.Type.TEXT)
            String NAME = "name";
            @Column(type = Column.Type.TEXT)
            String ICON_URL = "icon_url";

            @Column(type = Column.Type.INT)
            String DATE_ADDED = "date_added";
            @Column(type = Column.Type.INT)
            String DATE_MODIFIED = "date_modified";

            @Column(type = Column.Type.INT)
            String LIST_TYPE = "list_type";
            @Column(type = Column.Type.TEXT)
            String GLOBAL_ID = "globalId";

            /**
             * Stores the text made by encodeDescript and read back by decodeDescript.
             */
            @Column(type = Column.Type.TEXT)
            String DESCRIPT = "descript";

            /**
             * miui_sync数据库的播放列表id
             */
            @Column(type = Column.Type.TEXT)
            String MI_SYNC_PLAYLIST_ID = "mi_sync_playlist_id";
            @Column(type = Column.Type.INT)
            String MI_SYNC_PLAYLIST_TAG = "mi_sync_playlist_tag";
            @Column(type = Column.Type.INT)
            String MI_SYNC_PLAYLIST_STATE = "mi_sync_playlist_state";

            @Column(export = false, type = Column.Type.TEXT)
            String BAIDU_SYNC_STATE = "sync_state";
            @Column(export = false, type = Column.Type.TEXT)
            String BAIDU_CLOUD_ID = "cloud_id";

            @Column(type = Column.Type.INT)
            String PLAY_COUNT = "play_count";

            /**
             * 歌单本身的播放时间
             */
            @Column(type = Column.Type.INT)
            String DATE_LAST_PLAY = "date_last_play";
        }

        /**
         * A null map encodes to "", which decodeDescript turns into an empty map, so null
         * round-trips to empty; {"k":"v"} encodes to the JSON text {"k":"v"}.
         */
        public static String encodeDescript(Map<String, String> descript) {
            if (descript == null) {
                return "";
            }
            return new JSONObject(descript).toString();
        }

        /**
         * Always returns a non-null map. Empty or null text gives an empty map, and a
         * JSONException ends the loop, keeping only the entries added before it.
         */
        public static Map<String, String> decodeDescript(String source) {
            Map<String, String> descript = new HashMap<String, String>();
            if (!TextUtils.isEmpty(source)) {
                try {
                    JSONObject json = new JSONObject(source);
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        descript.put(key, json.getString(key));
                    }
                } catch (JSONException e) {

                }
            }
            return descript;
        }

        public static final Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }

        /**
         * Only ids 99, 98, 96 and 95 have names; 98 gives "$my_ktv$". Any other id, including
         * ID_PRESET_MUSIC (97) and normal ids from 100 up, throws IllegalArgumentException.
         */
        public static String getPlaylistName(long id) {
            if (id == ID_FAVORITE) {
                return NAME_FAVORITE_PLAYLIST;
            }
            else if (id == ID_KTV) {
                return NAME_KTV_PLAYLIST;
            }
            else if (id == ID_DOWNLOAD) {
                return NAME_DOWNLOAD_PLAYLIST;
            }
            else if (id == ID_CLOUD) {
                return NAME_CLOUD_PLAYLIST;
            }
            else {
                throw new IllegalArgumentException("bad playlist id to getPlaylistName, id="
                        + id);
            }
        }


        /**
         * Both bounds are exclusive: 101 to 199 count as online, while 100 and 200 do not.
         */
        public static boolean isOnlineType(int type) {
            return type > 100 && type < 200;
        }

        /**
         * Values start at LIST_TYPE_BASE + 1, so all of these lie from 1001 to 1021, outside
         * isOnlineType's range; TYPE_ONLINE_SEARCH (1001) gives false there.
         */
        public interface ListType extends PlaylistType {
            static final int LIST_TYPE_BASE = 1000;
            static final int TYPE_ONLINE_SEARCH = LIST_TYPE_BASE + 1;
            static final int TYPE_ONLINE_SEARCH_INSTANT = LIST_TYPE_BASE + 2;
            static final int TYPE_THIRD_APP = LIST_TYPE_BASE + 3;
            static final int TYPE_LOCAL_FOLDER = LIST_TYPE_BASE + 4;
            public static final int TYPE_ONLINE_SUGGEST = LIST_TYPE_BASE + 5;
            static final int TYPE_PERSONAL_RADIO = LIST_TYPE_BASE + 6;
            public static final int TYPE_NOWPLAYING = LIST_TYPE_BASE + 7;
            static final int TYPE_ALL = LIST_TYPE_BASE + 8;
            static final int TYPE_ALL_GROUP_BY_ARTIST = LIST_TYPE_BASE + 9;
            static final int TYPE_ALL_GROUP_BY_ALBUM = LIST_TYPE_BASE + 10;
            static final int TYPE_LOCAL = LIST_TYPE_BASE + 11;
            static final int TYPE_LOCAL_GROUP_BY_ARTIST = LIST_TYPE_BASE + 12;
            static final int TYPE_LOCAL_GROUP_BY_ALBUM = LIST_TYPE_BASE + 13;
            static final int TYPE_FAVORITE_GROUP_BY_ARTIST = LIST_TYPE_BASE + 14;
            static final int TYPE_FAVORITE_GROUP_BY_ALBUM = LIST_TYPE_BASE + 15;
            public static final int TYPE_PLAY_HISTORY = LIST_TYPE_BASE + 16;

            /**
             * greenhouse playlist，分析推荐列表
             */
            static final int TYPE_RADAR = LIST_TYPE_BASE + 17;
            public static final int TYPE_LOCAL_SEARCH_SONG = LIST_TYPE_BASE + 18;
            public static final int TYPE_LOCAL_SEARCH_INSTANT_SONG = LIST_TYPE_BASE + 19;
            static final int TYPE_HISTORY = LIST_TYPE_BASE + 20;

            //通话时提供的playlist
            public static final int TYPE_ONLY_SERVICE_PLAY = LIST_TYPE_BASE + 21;

            /**
             * Its values lie from 1 to 7, clear of both the 1000-based list types and the 101–199
             * online range.
             */
            interface Old {
                static final int LIST_TYPE_BASE = 7;
                static final int NORMAL_PLAYLIST = 2;
                static final int ONLINE_BILL = 3;
                static final int ONLINE_CHANNEL = 4;
                static final int ONLINE_ALBUM = 5;
                static final int ONLINE_ARTIST = 6;
                static final int PRESET_PLAYLIST = 1;
            }

        }

        /**
         * Membership rows live in the playlists_audio_map table. Each builder passes that table
         * with the playlist id and the "members" segment, then adds action segments.
         */
        public static class Members {
            public static final String TABLE_NAME = PlaylistAudioMap.TABLE_NAME;
            public static final String MEMBER_KEY = "members";
            public static final String DETAIL_TABLE_NAME = PlaylistAudioDetail.TABLE_NAME;
            
            public static final Uri URI_ALL = PlaylistAudioMap.URI_PRIVATE;
            public static final Uri URI_ALL_DETAIL = PlaylistAudioDetail.URI_PRIVATE;

            /**
             * Equals the PLAY_ORDER column name, so members sort by their stored position.
             */
            public static final String DEFAULT_SORT_ORDER = "play_order";

            public static final Uri getItemUri(String id) {
                return PlaylistAudioMap.getItemUri(id);
            }

            public static Uri getUri(String playlistId) {
                return MusicStore.getUri(TABLE_NAME, false, playlistId, MEMBER_KEY);
            }

            public static Uri getDetailUri(String playlistId) {
                return MusicStore.getUri(TABLE_NAME, false, playlistId, MEMBER_KEY, "detail");
            }

            /**
             * Appends "move", the moved row id and the target id after the members segment. Unlike
             * the other Members builders, which pass false, this one lets the caller choose
             * isPublic.
             */
            public static Uri getItemMoveUri(String playlistId, String id, String toId, boolean isPublic) {
                return MusicStore.getUri(TABLE_NAME, isPublic, playlistId, MEMBER_KEY, "move", id, toId);
            }

            public interface Columns extends PlaylistAudioMap.Columns {
            }

            public interface DetailColumns extends PlaylistAudioDetail.Columns {

            }

        }
    }

    public static class MiSyncState {
        public static final int INSERT = 0;

        public static final int DELETE = 1;

        public static final int RENAME = 2;

        public static final int SYNCED = 3;
    }

    /**
     * One row per audio in a playlist. It links PLAYLIST_ID to AUDIO_GLOBAL_ID and holds the
     * member's PLAY_ORDER position and its sync fields.
     */
    abstract static class PlaylistAudioMap {
        public static final String TABLE_NAME = "playlists_audio_map";
        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);
        public static final String CONTENT_TYPE = "vnd.miui.cursor.dir/playlist_audio_map";

        public static final Uri getItemUri(String id) {
            return getUri(TABLE_NAME, false, id);
        }

        public interface Columns extends BaseColumns {
            /**
             * The values 0 and 1 sit beside SHOW_OR_DELETE, the flag column that marks a row as
             * hidden or deleted.
             */
            static final int SHOW = 0;
            static final int DELETE = 1;

            @Column(type = Column.Type.TEXT)
            String AUDIO_GLOBAL_ID = "audio_global_id";
            @Column(type = Column.Type.INT)
            String PLAYLIST_ID = "playlist_id";
            @Column(type = Column.Type.INT)
            String PLAY_ORDER = "play_order";
            /**
             * 标志位，用来标示是隐藏还是删除
             */
            @Column(type = Column.Type.INT)
            String SHOW_OR_DELETE = "show_or_delete";
            /**
             * 用户添加到歌单或喜欢的日期。
             * unit:sec
             */
            @Column(timeUnit = Column.TimeUnit.SEC, type = Column.Type.LONG)
            String DATE_MEMBER_ADDED = "date_member_added";

            @Column(type = Column.Type.TEXT)
            String MI_SYNC_TRACK_ID = "mi_sync_track_id";

            @Column(type = Column.Type.INT)
            String MI_SYNC_TRACK_TAG = "mi_sync_track_tag";

            /**
             * 标志位，用于记录需要移动的数据及最终的位置
             */
            @Column(type = Column.Type.INT)
            String MI_SYNC_TRACK_STATE = "mi_sync_track_state";

            @Column(export = false, type = Column.Type.TEXT)
            String BAIDU_SYNC_STATE = "sync_state";

            /**
             * 标志位，用来标志内容是否在云端被删除。
             */
            @Column(type = Column.Type.INT)
            String CLOUD_DELETE = "cloud_delete";

            @Column(type = Column.Type.TEXT)
            String MI_SYNC_AUDIO_ASSET_ID = "mi_sync_audio_asset_id";

            /**
             * Declared LONG, unlike the INT sync tag and state columns above.
             */
            @Column(type = Column.Type.LONG)
            String MI_SYNC_AUDIO_ASSET_SIZE = "mi_sync_audio_asset_size";
        }
    }

    /**
     * The fields of an interface are implicitly public static final, so URI_PRIVATE is built once
     * when the interface is initialised.
     */
    public interface AudioStatistic {
        public static final String TABLE_NAME = "audios_statistic";

        public static final Uri URI_PRIVATE = getUri(TABLE_NAME, false);
        public static final String CONTENT_TYPE = "vnd.miui.cursor.dir/audio_statistic";

        /**
         * Keeps play counts and last-play times against a media audio id and a separate Baidu
         * audio id. The last two column names repeat Playlists' PLAY_COUNT and DATE_LAST_PLAY
         * strings.
         */
        public interface Columns extends BaseColumns {
            String MEDIA_AUDIO_ID = "media_audio_id";
            String BAIDU_AUDIO_ID = "baidu_audio_id";
            String PLAY_COUNT = "play_count";
            String DATE_LAST_PLAY = "date_last_play";
        }
    }

    /**
     * Plain string tags for the three kinds of media item.
     */
    public interface Types {
        String AUDIO = "audio";
        String ALBUM = "album";
        String ARTIST = "artist";
    }

    /**
     * Constant string keys for online requests: an SSO flag, reference kinds for songs, artists,
     * albums and home artists, and a session key.
     */
    public interface OnlineConstants {
        public static final String WITH_SSO = "with_sso";
        public static final String REF_SONG = "song";
        public static final String REF_ARTIST = "artist";
        public static final String REF_ALBUM = "album";
        public static final String REF_HOMEARTISTS = "HomeArtists";
        public static final String REF_SSOHOMEARTISTS = "ssoHomeArtists";
        public static final String SESSION = "session";
    }
}
