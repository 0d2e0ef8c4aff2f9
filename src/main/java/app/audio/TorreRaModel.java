/*
 * Wraps one MiSound effect in a lazily created, process-wide singleton and exposes its
 * ear-compensation settings. Every operation goes through getTorreRa, which creates the effect
 * when absent and replaces it when it has lost control. As a result, calls made after release or
 * after a loss of control work on a fresh effect. The ear-compensation methods and release catch
 * exceptions and log them; the getters then return 0.
 */
package app.audio;

import android.media.audiofx.MiSound;
import android.util.Log;

public final class TorreRaModel {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed object to
     * other threads.
     */
    private static volatile TorreRaModel instance;
    private MiSound torreRa = null;

    private TorreRaModel() {
        // The effect is created as soon as the singleton is built, so an exception here propagates
        // out of getInstance.
        getTorreRa();
    }

    public static TorreRaModel getInstance() {
        if (instance == null) {
            synchronized (TorreRaModel.class) {
                if (instance == null) {
                    instance = new TorreRaModel();
                }
            }
        }
        return instance;
    }

    private MiSound getTorreRa() {
        if (this.torreRa == null) {
            this.torreRa = new MiSound(0, 0);
        }
        // The control test also runs on a just-created effect, so an effect that has no control is
        // rebuilt once more on each call.
        if (!this.torreRa.hasControl()) {
            Log.d("TorreRaModel", "getTorreRa: init, because of control " + this.torreRa.hasControl());
            this.torreRa.release();
            this.torreRa = new MiSound(0, 0);
        }
        return this.torreRa;
    }

    public int getEarsCompensationEqExample() {
        try {
            return getTorreRa().getEarsCompensationEQExample();
        } catch (Exception e) {
            Log.e("TorreRaModel", "error = " + e.getMessage());
            // 0 is returned on failure, so callers cannot tell a failed read from a stored 0.
            return 0;
        }
    }

    public int getEarsCompensationOn() {
        try {
            return getTorreRa().getEarsCompensationOn();
        } catch (Exception e) {
            Log.e("TorreRaModel", "getEarsCompensationOn error = " + e.getMessage());
            return 0;
        }
    }

    public void release() {
        try {
            if (this.torreRa != null) {
                this.torreRa.release();
                // Nulling the field makes the next getTorreRa create a new effect instead of
                // reusing the released one.
                this.torreRa = null;
            }
        } catch (Exception e) {
            Log.e("TorreRaModel", "release error = " + e.getMessage());
        }
    }

    public void setEarsCompensationAllEqLeft(float[] geqi, int model) {
        try {
            getTorreRa().setEarsCompensationAllEQLeft(geqi, model);
        } catch (Exception e) {
            Log.e("TorreRaModel", "setEarsCompensationAllEQLeft error = " + e.getMessage());
        }
    }

    public void setEarsCompensationAllEqRight(float[] geqi, int model) {
        try {
            getTorreRa().setEarsCompensationAllEQRight(geqi, model);
        } catch (Exception e) {
            Log.e("TorreRaModel", "setEarsCompensationAllEQRight error = " + e.getMessage());
        }
    }

    public boolean setEarsCompensationEqExample(int example) {
        try {
            Log.i("TorreRaModel", "getEarsCompensationEQExample = " + getEarsCompensationEqExample());
            Log.i("TorreRaModel", "setEarsCompensationEQExample = " + example);
            // The write is skipped when the value already matches. A failed read yields 0 here, so
            // a requested 0 is then not written. True is returned whether or not a write happened.
            if (example != getEarsCompensationEqExample()) {
                getTorreRa().setEarsCompensationEQExample(example);
            }
            return true;
        } catch (Exception e) {
            Log.e("TorreRaModel", "setEarsCompensationEQExample error = " + e.getMessage());
            return false;
        }
    }

    public void setEarsCompensationOn(int value) {
        try {
            Log.i("TorreRaModel", "setEarsCompensationOn = " + value);
            // The current value is read directly here, so a read failure skips the write and is
            // only logged.
            if (value != getTorreRa().getEarsCompensationOn()) {
                getTorreRa().setEarsCompensationOn(value);
            }
        } catch (Exception e) {
            Log.e("TorreRaModel", "setEarsCompensationOn error = " + e.getMessage());
        }
    }
}
