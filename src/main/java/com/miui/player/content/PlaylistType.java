/*
 * Defines integer codes for playlist kinds and a helper mapping a few text names to them. Negative
 * codes mark special lists, 0 and 1 ordinary and preset lists, and online kinds sit between
 * TYPE_ONLINE_GT and TYPE_ONLINE_LT.
 */
package com.miui.player.content;

public interface PlaylistType {

	final class Helper {
	    /**
	     * Maps a type name to its constant. Null or any unknown name gives TYPE_INVALID. Note that
	     * "album" maps to TYPE_ARTIST_ALBUM and "playlist" maps to TYPE_NORMAL.
	     */
	    public static int fromString(String name) {
	        // Only seven names are recognized; codes such as TYPE_DOWNLOAD or TYPE_SPECIAL have no
	        // name and never come out of this method.
	        int val = TYPE_INVALID;
	        if ("fm".equals(name)) {
	            val = TYPE_FM;
	        } else if ("billboard".equals(name)) {
	            val = TYPE_BILLBOARD;
	        } else if ("recommend".equals(name)) {
	            val = TYPE_RECOMMEND;
	        } else if ("artist".equals(name)) {
	            val = TYPE_ARTIST;
	        } else if ("album".equals(name)) {
	            val = TYPE_ARTIST_ALBUM;
	        } else if ("fm_artists".equals(name)) {
	            val = TYPE_FM_ARTIST;
	        } else if ("playlist".equals(name)) {
	            val = TYPE_NORMAL;
	        }
	        return val;
	    }
	}

    final static int TYPE_INVALID = -1;
	final static int TYPE_DOWNLOAD = -4;
	final static int	TYPE_PRESET_MUSIC = -2;
	final static int	TYPE_NOWPLAYING = -3;
	
	final static int	TYPE_PRESET = 1;
	final static int	TYPE_NORMAL = 0;
	
	/**
	 * Online codes are offsets from 100, giving 101 through 109, all strictly between
	 * TYPE_ONLINE_GT and TYPE_ONLINE_LT (200); new online kinds must stay below 200 to remain in
	 * that range.
	 */
	final static int	TYPE_ONLINE_GT = 100;
	final static int	TYPE_FM = TYPE_ONLINE_GT + 1;
	final static int	TYPE_BILLBOARD = TYPE_ONLINE_GT + 2;
	final static int	TYPE_RECOMMEND = TYPE_ONLINE_GT + 3;
	final static int	TYPE_ARTIST = TYPE_ONLINE_GT + 4;
	final static int	TYPE_ARTIST_ALBUM = TYPE_ONLINE_GT + 5;
	final static int	TYPE_ARTIST_LIST = TYPE_ONLINE_GT + 6;
	final static int	TYPE_SPECIAL = TYPE_ONLINE_GT + 7;
	final static int	TYPE_FM_ARTIST = TYPE_ONLINE_GT + 8;
	
	final static int	TYPE_INDIVIDUATION_RECOMMEND = TYPE_ONLINE_GT + 9;
	
	final static int TYPE_ONLINE_LT = 200;
}
