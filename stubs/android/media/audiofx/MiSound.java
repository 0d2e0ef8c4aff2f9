// Stand-in for the vendor framework's android.media.audiofx.MiSound (absent from android-all):
// the device sound effect's ear-compensation controls. The settings are device-wide, so every
// instance sees what any instance set; nothing is applied to audio. A released instance has no
// control and throws IllegalStateException like a released AudioEffect.
package android.media.audiofx;

public class MiSound {
    private static final Object LOCK = new Object();
    private static int earsCompensationOn;
    private static int earsCompensationEqExample;
    private static float[] earsCompensationEqLeft;
    private static int earsCompensationEqLeftModel;
    private static float[] earsCompensationEqRight;
    private static int earsCompensationEqRightModel;

    private boolean released;

    public MiSound(int priority, int audioSession) {
    }

    public boolean hasControl() {
        return !released;
    }

    public void release() {
        released = true;
    }

    private void checkState() {
        if (released) {
            throw new IllegalStateException("MiSound released");
        }
    }

    public int getEarsCompensationOn() {
        checkState();
        synchronized (LOCK) {
            return earsCompensationOn;
        }
    }

    public void setEarsCompensationOn(int on) {
        checkState();
        synchronized (LOCK) {
            earsCompensationOn = on;
        }
    }

    public int getEarsCompensationEQExample() {
        checkState();
        synchronized (LOCK) {
            return earsCompensationEqExample;
        }
    }

    public void setEarsCompensationEQExample(int example) {
        checkState();
        synchronized (LOCK) {
            earsCompensationEqExample = example;
        }
    }

    public void setEarsCompensationAllEQLeft(float[] gains, int model) {
        checkState();
        synchronized (LOCK) {
            earsCompensationEqLeft = gains.clone();
            earsCompensationEqLeftModel = model;
        }
    }

    public void setEarsCompensationAllEQRight(float[] gains, int model) {
        checkState();
        synchronized (LOCK) {
            earsCompensationEqRight = gains.clone();
            earsCompensationEqRightModel = model;
        }
    }
}
