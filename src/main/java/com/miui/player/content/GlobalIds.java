/*
 * Builds and parses string ids of the form "<source>$<id>", where source is one digit, and reads
 * back the source digit, the id text or a numeric id from them.
 */
package com.miui.player.content;

import android.text.TextUtils;

public final class GlobalIds {
    /**
     * These prefixes match toGlobalId output for sources 1 and 3, e.g. toGlobalId("42", 3) gives
     * "3$42".
     */
    public static final String LOCAL_PREFIX = "1$";
    public static final String ONLINE_PREFIX = "3$";
    
    private static final String SPLIT = "$";
    private static final int SPLIT_LEN = SPLIT.length();

    public static final long INVALID_ID = -1;
    
    public static String toGlobalId(String id, int source) {
        return source + SPLIT + id;
    }
    
    public static int getSource(String globalId) {
        return globalId.charAt(0) - '0';
    }
    
    public static String getId(String globalId) {
        // Skips the digit and the "$", so getSource and getId both assume a one-digit source;
        // "3$42" yields "42".
        return globalId.substring(SPLIT_LEN + 1);
    }
    
    public static long getIdAsLong(String globalId) {
        try {
            return Long.parseLong(getId(globalId));
        } catch (Exception e) {
            
        }
        // Any failure, including a null, a too-short id or non-numeric id text, returns
        // INVALID_ID.
        return INVALID_ID;
    }
    
    public static boolean equals(String globalId1, String globalId2) {
        return TextUtils.equals(globalId1, globalId2);
    }
    
    public static boolean isValid(String globalId) {
        if (TextUtils.isEmpty(globalId) || globalId.length() <= SPLIT_LEN) {
            return false;
        }
        int source = getSource(globalId);
        String id = getId(globalId);
        // Rejects a "null" id, which toGlobalId produces when id is null.
        return source > 0 && source <= 9 && !TextUtils.isEmpty(id) && !"null".equals(id);
    }
}
