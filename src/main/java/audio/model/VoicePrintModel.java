/*
 * Carries a voice-print model's id, display name and model name between processes as a Parcelable,
 * logging most accesses. Two static checks read system properties: one when the class is
 * initialized, one on every call. Fields are parcelled in a fixed order that the Parcel
 * constructor reads back in the same order.
 */
package audio.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.util.Log;

public class VoicePrintModel implements Parcelable {

    /**
     * Read once when the class initializes, so later property changes are not seen; false when the
     * property is absent.
     */
    public static final boolean AUTO_ENROLL_ENABLED = SystemProperties.getBoolean("ro.vendor.audio.vpnr.auto.enroll", false);

    private long   modelId;
    private String name;
    private String modelName;

    public VoicePrintModel() {
        Log.d("VoicePrintModel", "VoicePrintModel: " + getName());
    }

    /**
     * Reads the property on every call and is true only on an exact match with the expected file
     * name.
     */
    public static boolean isEnrollConfigured() {
        String vpParams = SystemProperties.get("persist.vendor.audio.vpnr.config");
        return "vpnr_enroll.bin".equals(vpParams);
    }

    public int describeContents() {
        return 0;
    }

    public long getModelId() {
        Log.d("VoicePrintModel", "getId: get id" + modelId);
        return this.modelId;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getName() {
        return this.name;
    }

    public void setModelId(long modelId) {
        Log.d("VoicePrintModel", "setId: id " + modelId);
        this.modelId = modelId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setName(String name) {
        Log.d("VoicePrintModel", "setName: name " + name);
        this.name = name;
    }

    public String toString() {
        // Wraps each field in single quotes; null fields print as null.
        return "Model={id=\'" + this.modelId + "\', name=\'" + this.name + "\', modelName=\'" + this.modelName + "\'}";
    }

    /**
     * Order is id, name, model name, and it must stay in step with the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.modelId);
        out.writeString(this.name);
        out.writeString(this.modelName);
    }

    public static final Parcelable.Creator<VoicePrintModel> CREATOR = new Parcelable.Creator() {
        public VoicePrintModel createFromParcel(Parcel in) {
            Log.d("VoicePrintModel", "createFromParcel: " + in);
            return new VoicePrintModel(in);
        }

        public VoicePrintModel[] newArray(int size) {
            return new VoicePrintModel[size];
        }
    };

    protected VoicePrintModel(Parcel in) {
        this.modelId = in.readLong();
        this.name = in.readString();
        this.modelName = in.readString();
    }
}
