package model;

/**
 * One row of the saved Sound ID effect list: the effect id, its shown name and whether it is the
 * effect applied to the current headset.
 */
public class SoundIdItem {
    private final String id;
    private final String name;
    private boolean checked;

    public SoundIdItem(String id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
