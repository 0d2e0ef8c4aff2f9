/*
 * Hands out a client through one factory: it tries to load and construct a named class at runtime,
 * and otherwise returns this class, whose methods act as inert defaults that report no binding,
 * effect off and no selected profile.
 */
package com.miui.misound;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

public class MusicDsClient {

    private static final String TAG = "MusicDsClient";

    /**
     * Any failure, whether the class is absent, has no public no-arg constructor, throws while
     * constructing, or is not a MusicDsClient so the cast throws, is logged and falls through to a
     * plain MusicDsClient, so callers never get null.
     */
    public static MusicDsClient newInstance( ) {
        //verify whether there is a class named DsClientWrapper existing
        try {
            Class<?> cls = null;
            try {
                cls = Class.forName(
                        "com.android.settings.dolby.DsClientWrapper"
                );
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.toString());
            }
            if (cls != null) {
                return (MusicDsClient)cls.getConstructor().newInstance();
            }
        }catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return new MusicDsClient();
    }

    public boolean bindDsService(Context context) {
        return false;
    }
    public void unBindDsService(Context context) {

    }
    public int getProfileMusicValue() {
        return 1;
    }
    public int getProfileMovieValue() {
        return 0;
    }
    public boolean getDsOn() throws IllegalArgumentException, DeadObjectException, IllegalStateException, UnsupportedOperationException, RemoteException, NullPointerException, RuntimeException {
        return false;
    }
    public int getSelectedProfile() throws IllegalArgumentException, DeadObjectException, IllegalStateException, UnsupportedOperationException, RemoteException, NullPointerException, RuntimeException {
        return -1;
    }
    /**
     * The base class drops the listener, so none of the callbacks below fire unless a loaded
     * subclass overrides this.
     */
    public void setEventListener(MusicDsClientListener listener) {

    }
    public interface MusicDsClientListener {
        void onClientConnected();
        void onClientDisconnected();
        void onProfileSelected(int profile);
        void onProfileSettingsChanged(int profile);
        void onEqSettingsChanged(int equalizer, int band_level);
        void onDsOn(boolean on);
        void onProfileNameChanged(int profile, String name);
    }


}
