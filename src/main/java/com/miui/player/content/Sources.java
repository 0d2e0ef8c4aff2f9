/*
 * Numbers the places a song can come from, offers tests and display labels for those ids, and
 * converts a list of ids to JSON array text and back through Union, the form MusicStoreBase puts
 * in its source query parameter.
 */
package com.miui.player.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Sources {
    public static final int INVALID_ID = 0;
    public static final int LOCAL_ID = 1;
    public static final int BAIDU_OLD_ID = 2;
    public static final int MI_ONLINE_ID = 3;
    public static final int MI_CLOUD_ID = 4;

    public static boolean isOnline(int id) {
        return MI_ONLINE_ID == id;
    }

    public static boolean isCloud(int id) {
        return MI_CLOUD_ID == id;
    }

    public static boolean isLocal(int id) {
        return LOCAL_ID == id;
    }

    public static String getIdName(int id) {
        // Each listed id gets a fixed Chinese label; BAIDU_OLD_ID and any unlisted id fall to the
        // default label.
        switch (id) {
            case INVALID_ID:
                return "不合法";
            case LOCAL_ID:
                return "本地";
            case MI_ONLINE_ID:
                return "在线";
            case MI_CLOUD_ID:
                return "云服务";
            default:
                return "未知";
        }
    }

    public static class Union {
        /**
         * Order and duplicates are kept; getAll hands out this list itself, so callers that change
         * it change the union.
         */
        private List<Integer> mSources = new ArrayList<Integer>();

        public Union appendAll(int[] sources) {
            for (int src : sources) {
                append(src);
            }
            return this;
        }
        
        public Union appendAll(List<Integer> sources) {
            mSources.addAll(sources);
            return this;
        }

        public Union append(int source) {
            mSources.add(source);
            return this;
        }

        public List<Integer> getAll() {
            return mSources;
        }

        @Override
        public String toString() {
            JSONArray json = new JSONArray();
            for (Integer src : mSources) {
                json.put(src);
            }
            return json.toString();
        }

        /**
         * Parse failures are swallowed: malformed text yields an empty union, and an element that
         * cannot be read as an int stops reading, keeping only earlier values.
         */
        public static Union fromString(String val) {
            Union under = new Union();
            try {
                JSONArray array = new JSONArray(val);
                for (int i = 0, len = array.length(); i < len; ++i) {
                    under.append(array.getInt(i));
                }
            } catch (JSONException e) {
            }
            return under;
        }
    }
}
