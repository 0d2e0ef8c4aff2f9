/*
 * Holds a named result made of an error code and two strings of comma-separated numbers, one for
 * each side. The number strings are kept raw and are parsed again on every value or level request,
 * so a setter change shows up in the next read. Levels are derived from the parsed floats, and the
 * error code maps to a small level of its own. The four fields go into a Parcel in a fixed order
 * that the Parcel constructor reads back in the same order.
 */
package audio.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class CustomizedSoundModel implements Parcelable {

    private long errorCode;
    private String name;
    private String leftEaresData;
    private String rightEaresData;

    /**
     * Picks the side's string, logs it at error level on each call, splits it on commas and
     * converts each token with Float.valueOf. A null string throws NullPointerException and a
     * non-numeric token throws NumberFormatException.
     */
    private float[] parseEaresData(boolean left) {
        String data = left ? leftEaresData : rightEaresData;
        Log.e("CustomizedSoundModel", " set eares data float = " + data + " isleft = " + left);
        String[] numberStrings = data.split(",");
        float[] numbers = new float[numberStrings.length];

        for (int i = 0; i < numberStrings.length; i++) {
            numbers[i] = Float.valueOf(numberStrings[i]);
        }

        return numbers;
    }

    private int[] toLevels(float[] values) {
        int[] levels = new int[values.length];

        for (int i = 0; i < values.length; i++) {
            // Rounds, adds 42 and divides by 3 in integer math, which truncates toward zero: -42
            // gives 0, 3.4 gives (3+42)/3 = 15, and -50 gives -8/3 = -2.
            levels[i] = (Math.round(values[i]) + 42) / 3;
        }

        return levels;
    }

    public CustomizedSoundModel() {
    }

    public int[] getLeftEaresLevels() {
        return toLevels(getLeftEaresValues());
    }

    public int[] getRightEaresLevels() {
        return toLevels(getRightEaresValues());
    }

    /**
     * The long is cast to int before matching; -1001, -1002 and -1003 give 1, 2 and 3, and any
     * other code gives 0.
     */
    public int getErrorCodeLevel() {
        switch ((int) errorCode) {
            case -1003:
                return 3;
            case -1002:
                return 2;
            case -1001:
                return 1;
            default:
                return 0;
        }
    }

    public int describeContents() {
        return 0;
    }

    public long getErrorCode() {
        return this.errorCode;
    }

    public String getLeftEaresData() {
        return this.leftEaresData;
    }

    public float[] getLeftEaresValues() {
        return this.parseEaresData(true);
    }

    public String getName() {
        return this.name;
    }

    public String getRightEaresData() {
        return this.rightEaresData;
    }

    public float[] getRightEaresValues() {
        return this.parseEaresData(false);
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public void setLeftEaresData(String leftEaresData) {
        this.leftEaresData = leftEaresData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRightEaresData(String rightEaresData) {
        this.rightEaresData = rightEaresData;
    }

    public String toString() {
        // Joins the fields with no separators, and null fields appear as "null".
        return this.errorCode + this.name + this.leftEaresData + this.rightEaresData;
    }

    /**
     * The write order must match the read order in the Parcel constructor below, or fields land in
     * the wrong members.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.errorCode);
        out.writeString(this.name);
        out.writeString(this.leftEaresData);
        out.writeString(this.rightEaresData);
    }

    public static final Parcelable.Creator<CustomizedSoundModel> CREATOR = new Parcelable.Creator() {
        public CustomizedSoundModel createFromParcel(Parcel in) {
            return new CustomizedSoundModel(in);
        }

        public CustomizedSoundModel[] newArray(int size) {
            return new CustomizedSoundModel[size];
        }
    };

    protected CustomizedSoundModel(Parcel in) {
        this.errorCode = in.readLong();
        this.name = in.readString();
        this.leftEaresData = in.readString();
        this.rightEaresData = in.readString();
    }
}
