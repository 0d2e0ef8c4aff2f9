/*
 * Keeps one process-wide MiSound effect and passes ear-compensation settings to it. Every call
 * goes through getTorreRa, which creates the effect when absent and replaces it when it has lost
 * control. Errors from the effect are logged instead of thrown: setters do nothing more, getters
 * return 0, and setEarsCompensationEQExample returns false. release drops the effect, and the next
 * call creates a new one.
 */
package com.miui.torrera.util;

import android.media.audiofx.MiSound;
import android.util.Log;

/**
 * MiSound 单例模式
 */
public final class TorreRaModel {
    private final static String TAG = "TorreRaModel";
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built object to other
     * threads.
     */
    private static volatile TorreRaModel torreRaModel;
    private MiSound mTorreRa;

    private TorreRaModel() {
        // Builds the effect when the singleton is created rather than on first use.
        getTorreRa();
    }

    public static TorreRaModel getInstance() {
        // The lock is taken only while no instance exists; the inner check keeps two threads that
        // both passed the outer check from building two instances.
        if (torreRaModel == null) {
            synchronized (TorreRaModel.class) {
                if (torreRaModel == null) {
                    torreRaModel = new TorreRaModel();
                }
            }
        }
        return torreRaModel;
    }

    private MiSound getTorreRa() {
        if (mTorreRa == null) {
            mTorreRa = new MiSound(0, 0);
        }
        // Runs after a fresh creation too, so a new instance without control is released and
        // rebuilt once; the result is returned either way.
        if (!mTorreRa.hasControl()) {
            Log.d(TAG, "getTorreRa: init, because of control "+mTorreRa.hasControl());
            mTorreRa.release();
            mTorreRa = new MiSound(0, 0);
        }
        return mTorreRa;
    }

    public void setEarsCompensationAllEQLeft(float[] values, int offset) {
        try {
            getTorreRa().setEarsCompensationAllEQLeft(values, offset);
        } catch (Exception e) {
            Log.e(TAG, "setEarsCompensationAllEQLeft error = " + e.getMessage());
        }
    }

    public void setEarsCompensationAllEQRight(float[] values, int offset) {
        try {
            getTorreRa().setEarsCompensationAllEQRight(values, offset);
        } catch (Exception e) {
            Log.e(TAG, "setEarsCompensationAllEQRight error = " + e.getMessage());
        }
    }

    public void setEarsCompensationOn(int value) {
        try {
            Log.i(TAG, "setEarsCompensationOn = " + value);

            // Writes only when the requested value differs from a fresh read, so repeating the
            // same value makes no set call.
            if (value != getTorreRa().getEarsCompensationOn()) {
                getTorreRa().setEarsCompensationOn(value);
            }
        } catch (Exception e) {
            Log.e(TAG, "setEarsCompensationOn error = " + e.getMessage());
        }
    }

    public boolean setEarsCompensationEQExample(int value) {
        boolean result = true;
        try {
            // The current value is logged first, then read again for the comparison.
            Log.i(TAG, "getEarsCompensationEQExample = " + getEarsCompensationEQExample());

            Log.i(TAG, "setEarsCompensationEQExample = " + value);
            if (value != getEarsCompensationEQExample()) {
                getTorreRa().setEarsCompensationEQExample(value);
            }
        } catch (Exception e) {
            Log.e(TAG, "setEarsCompensationEQExample error = " + e.getMessage());
            // false only when the effect threw; an unchanged value still returns true.
            result = false;
        }

        return result;
    }

    public int getEarsCompensationEQExample() {
        // 0 comes back both for a real zero and for a failed read.
        int value = 0;
        try {
            value = getTorreRa().getEarsCompensationEQExample();
        } catch (Exception e) {
            Log.e(TAG, "error = " + e.getMessage());
        }
        return value;
    }

    public int getEarsCompensationOn() {
        int result = 0;
        try {
            result = getTorreRa().getEarsCompensationOn();
        } catch (Exception e) {
            Log.e(TAG, "getEarsCompensationOn error = "+e.getMessage());
        }
        return result;
    }

    public void release(){
        try {
            // The singleton itself remains; with mTorreRa null, the next call through getTorreRa
            // builds a new effect.
            if (mTorreRa != null) {
                mTorreRa.release();
                mTorreRa = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "release error = "+e.getMessage());
        }
    }
}
