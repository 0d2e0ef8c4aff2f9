/*
 * Holds one style token's drawing settings: index and weight layers, a clip, a glow taken from a
 * ShadowStyle, a 21-value matrix and extra floats. They are filled through the nested Builder and
 * carried across processes as a Parcelable. Builder methods fill the fields of one instance
 * created with a fixed id, and build hands back that same instance, so Builder calls made after
 * build still change it. writeToParcel and the Parcel constructor walk the same sections in the
 * same order. Each section starts with its has-flag int, and a flag of zero or less writes and
 * reads nothing else for that section.
 */
package app.style;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>
 * The StyleLayer class holds the parcelable settings of a style token,
 * identified by its token name and variant.
 */
public class StyleLayer implements Parcelable
{
    /**
     * Factory to create a style layer.
     *
     */
    public static class Builder
    {
        /**
         * The single instance that every Builder method mutates; build returns it without copying.
         */
        private StyleLayer    result;

        public Builder(      final int ref,
                             final String tokenName,
                             final String tokenVariant)
        {
            // setNames runs only after the layer exists, since it writes into result; a null name
            // or variant is stored as an empty string.
            result = new StyleLayer(ref);
            setNames(tokenName, tokenVariant);
        }

        /**
         * Builds the style layer, and returns the result.
         * @return the style layer.
         */
        public StyleLayer build()
        {
            return result;
        }

        /**
         * Copies elements 0 to 20 of matrix into matrix01 to matrix21 and raises hasMatrix, so the
         * array needs at least 21 entries or an ArrayIndexOutOfBoundsException is thrown; extra
         * entries are ignored, and later changes to the array do not reach the layer.
         */
        public Builder matrix(@NonNull final float[] matrix)
        {
            result.hasMatrix = 1;
            result.matrix01 = matrix[0];
            result.matrix02 = matrix[1];
            result.matrix03 = matrix[2];
            result.matrix04 = matrix[3];
            result.matrix05 = matrix[4];
            result.matrix06 = matrix[5];
            result.matrix07 = matrix[6];
            result.matrix08 = matrix[7];
            result.matrix09 = matrix[8];
            result.matrix10 = matrix[9];
            result.matrix11 = matrix[10];
            result.matrix12 = matrix[11];
            result.matrix13 = matrix[12];
            result.matrix14 = matrix[13];
            result.matrix15 = matrix[14];
            result.matrix16 = matrix[15];
            result.matrix17 = matrix[16];
            result.matrix18 = matrix[17];
            result.matrix19 = matrix[18];
            result.matrix20 = matrix[19];
            result.matrix21 = matrix[20];
            return this;
        }

        /**
         * Sets the clipping rectangle for this style layer.
         * @param left   the left edge of the clip.
         * @param top    the top edge of the clip.
         * @param width  the width of the clip.
         * @param height the height of the clip.
         * @return the style layers {@link Builder}.
         */
        public Builder clip(final int left,
                            final int top,
                            final int width,
                            final int height)
        {
            // Stores width and height unchanged in clipRight and clipBottom; clipMode and
            // clipValues are left untouched.
            result.hasClip = 1;
            result.clipLeft = left;
            result.clipTop = top;
            result.clipRight = width;
            result.clipBottom = height;
            return this;
        }

        public Builder layers(@Nullable final GlassColor glass)
        {
            // A null glass leaves every layer flag and array as it was.
            if (glass == null) return this;
            result.hasLayers = 1;

            // Array references are stored, not copies, so the layer shares these arrays with
            // glass.
            result.indicesA = glass.indicesA;
            result.indicesB = glass.indicesB;
            result.weightsA = glass.weightsA;
            // Only indicesC decides hasSubLayers; indicesD and weightsB are taken along with it
            // even if they are null.
            if ((glass.indicesC != null))
            {
                result.hasSubLayers = 1;
                result.indicesC = glass.indicesC;
                result.indicesD = glass.indicesD;
                result.weightsB = glass.weightsB;
            }
            else
            {
                result.hasSubLayers = 0;
            }
            return this;
        }

        /**
         * Raises hasClip and stores the fixed values 0, 1, 0 and size in left, top, right and
         * bottom.
         */
        public Builder clipTopLeft(final int size)
        {
            result.hasClip = 1;
            result.clipLeft = 0;
            result.clipTop = 1;
            result.clipRight = 0;
            result.clipBottom = size;
            return this;
        }

        /**
         * Raises hasClip and stores the fixed values 1, 1, 0 and size in left, top, right and
         * bottom.
         */
        public Builder clipBottomLeft(final int size)
        {
            result.hasClip = 1;
            result.clipLeft = 1;
            result.clipTop = 1;
            result.clipRight = 0;
            result.clipBottom = size;
            return this;
        }

        /**
         * A null style leaves the glow as it was. Otherwise the int radius and offsets widen to
         * float and opacity becomes glowScale; for ShadowStyle.MEDIUM that gives offset (0, 2),
         * radius 64 and scale 0.5.
         */
        public Builder shadow(@Nullable final ShadowStyle style)
        {
            if (style == null) return this;
            result.hasGlow = 1;
            result.glowColor = style.color;
            result.glowRadius = style.radius;
            result.glowOffsetX = style.offsetX;
            result.glowOffsetY = style.offsetY;
            result.glowScale = style.opacity;
            return this;
        }

        /**
         * Can be called again to rename; each null argument becomes an empty string, so names set
         * here are never null.
         */
        public Builder setNames(@NonNull final String name,
                                @NonNull final String variant)
        {
            result.tokenName = (name == null) ? "" : name;
            result.tokenVariant = (variant == null) ? "" : variant;
            return this;
        }

    }

    /**
     * Primary layer data, written only when hasLayers is above zero; both index arrays must be
     * non-empty for any of the three arrays' contents to be written, see writeIndexed.
     */
    public int[] indicesA;
    public int[] indicesB;
    public float[] weightsA;

    /**
     * Sub layer data, written only when both hasLayers and hasSubLayers are above zero.
     */
    public int[] indicesC;
    public int[] indicesD;
    public float[] weightsB;

    // Clip values.
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    /**
     * No Builder method sets this; it reaches the parcel only when hasClip is above zero.
     */
    public int clipMode;
    public float[] clipValues;

    // Internals.
    public int hasLayers = 0;
    /**
     * Flags are ints, not booleans, and are written as-is; any value above zero counts as set.
     */
    public int hasSubLayers = 0;
    public int hasClip = 0;

    // Shadow control
    private int hasGlow = 0;
    /**
     * Glow values reach the parcel only when hasGlow is above zero; glowScale defaults to 1.0, but
     * shadow overwrites it with the style's opacity.
     */
    private float glowRadius = 0.0f;
    private float glowOffsetX =  0.0f;
    private float glowOffsetY =  0.0f;
    private float glowScale = 1.0f;
    private int glowColor;


    // Matrix control.
    public int hasMatrix = 0;
    /**
     * Twenty-one floats that Builder.matrix fills in array order; written and read only when
     * hasMatrix is above zero.
     */
    public float matrix01 = 0.0f;
    public float matrix02 = 0.0f;
    public float matrix03 = 0.0f;
    public float matrix04 = 0.0f;
    public float matrix05 = 0.0f;
    public float matrix06 = 0.0f;
    public float matrix07 = 0.0f;
    public float matrix08 = 0.0f;
    public float matrix09 = 0.0f;
    public float matrix10 = 0.0f;
    public float matrix11 = 0.0f;
    public float matrix12 = 0.0f;
    public float matrix13 = 0.0f;
    public float matrix14 = 0.0f;
    public float matrix15 = 0.0f;
    public float matrix16 = 0.0f;
    public float matrix17 = 0.0f;
    public float matrix18 = 0.0f;
    public float matrix19 = 0.0f;
    public float matrix20 = 0.0f;
    public float matrix21 = 0.0f;

    // Custom values.
    public float[] extraValues;
    /**
     * Only readExtra changes this flag here, so a layer made by the Builder writes just a zero for
     * the extra section.
     */
    private int hasExtra = 0;
    public int extraX = 0;
    public int extraY = 0;

    public String tokenName;
    public String tokenVariant;
    /**
     * Fixed at construction, from the Builder's ref or from the first int of a parcel.
     */
    public final int id;

    @NonNull
    @Override
    public String toString()
    {
        // Example: name "button" with variant "pressed" gives "button_pressed", and with no
        // variant just "button"; with no name, the hash code in hex marks the instance.
        if (TextUtils.isEmpty(tokenName))
            return "{no token name}@" + Integer.toHexString(hashCode());

        return TextUtils.isEmpty(tokenVariant) ?
                tokenName :
                tokenName + "_" + tokenVariant;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // This order is the wire format: the Parcel constructor reads id, name and variant, then
        // layers, clip, glow, matrix and extra, and any mismatch shifts every later read. Example:
        // a layer with only a clip and null clipValues writes the id, two strings and 0, then 1,
        // four bounds, clipMode and 0, then 0, 0 and 0.
        out.writeInt(id);
        // Null names are written as empty strings, so a layer read back has "" instead of null.
        out.writeString(TextUtils.isEmpty(tokenName) ? "" : tokenName);
        out.writeString(TextUtils.isEmpty(tokenVariant) ? "" : tokenVariant);
        writeLayers(out);
        writeClip(out);
        writeGlow(out);
        writeMatrix(out);
        writeExtra(out);
    }

    /**
     * Public so CREATOR can rebuild a layer; each read here must stay in step with the matching
     * write in writeToParcel.
     */
    public StyleLayer(Parcel in)
    {
        id = in.readInt();
        tokenName = in.readString();
        tokenVariant = in.readString();
        readLayers(in);
        readClip(in);
        readGlow(in);
        readMatrix(in);
        readExtra(in);
    }

    public static final Parcelable.Creator<StyleLayer> CREATOR
            = new Parcelable.Creator<StyleLayer>() {
        public StyleLayer createFromParcel(Parcel in) {
            return new StyleLayer(in);
        }

        public StyleLayer[] newArray(int size) {
            return new StyleLayer[size];
        }
    };

    /**
     * A flag of zero or less stops right after the flag, matching writeMatrix, and leaves the
     * matrix at its defaults.
     */
    private void readMatrix(Parcel in)
    {
        hasMatrix = in.readInt();
        if (hasMatrix <= 0)
            return;

        matrix01 = in.readFloat();
        matrix02 = in.readFloat();
        matrix03 = in.readFloat();
        matrix04 = in.readFloat();
        matrix05 = in.readFloat();
        matrix06 = in.readFloat();
        matrix07 = in.readFloat();
        matrix08 = in.readFloat();
        matrix09 = in.readFloat();
        matrix10 = in.readFloat();
        matrix11 = in.readFloat();
        matrix12 = in.readFloat();
        matrix13 = in.readFloat();
        matrix14 = in.readFloat();
        matrix15 = in.readFloat();
        matrix16 = in.readFloat();
        matrix17 = in.readFloat();
        matrix18 = in.readFloat();
        matrix19 = in.readFloat();
        matrix20 = in.readFloat();
        matrix21 = in.readFloat();
    }

    private void readClip(Parcel in)
    {
        hasClip = in.readInt();
        if (hasClip <= 0)
            return;

        clipLeft = in.readInt();
        clipTop = in.readInt();
        clipRight = in.readInt();
        clipBottom = in.readInt();
        clipMode = in.readInt();
        clipValues = readFloats(in);
    }

    private void readLayers(Parcel in)
    {
        hasLayers = in.readInt();
        if (hasLayers > 0)
        {
            indicesA = readInts(in);
            indicesB = readInts(in);
            weightsA = readFloats(in);
        }
        else
        {
            // Nothing to do.
            return;
        }

        // The sub layer flag is present only after a positive layer flag, which is why the early
        // return above skips reading it.
        hasSubLayers = in.readInt();
        if (hasSubLayers > 0)
        {
            indicesC = readInts(in);
            indicesD = readInts(in);
            weightsB = readFloats(in);
        }
    }

    private float[] readFloats(@NonNull final Parcel in)
    {
        if (in == null) return null;
        // Each array was written as its own length followed by Parcel's writeFloatArray, which
        // repeats the length, and readFloatArray checks that stored length against the array
        // allocated here. A negative length gives null and zero gives an empty array, so a null
        // written by writeFloats comes back empty, not null.
        final int length = in.readInt();
        if (length < 0)
            return null;

        if (length == 0)
            return new float[]{};

        final float[] floats = new float[length];
        in.readFloatArray(floats);
        return floats;
    }

    private int[] readInts(@NonNull final Parcel in)
    {
        if (in == null) return null;
        // Same layout and handling as readFloats, for int arrays.
        final int length = in.readInt();
        if (length < 0)
            return null;

        if (length == 0)
            return new int[]{};

        final int[] ints = new int[length];
        in.readIntArray(ints);
        return ints;
    }

    private void writeIndexed(Parcel out,
                              final int[] indicesA,
                              final int[] indicesB,
                              final float[] weightsA)
    {
        // If either index array is null or empty, three zeros stand for both index lengths and the
        // weight length, so the reader gets three empty arrays and weightsA is not written.
        if ((indicesA == null)
            || (indicesA.length == 0)
            || (indicesB == null)
            || (indicesB.length == 0))
        {
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
        }
        else
        {
            // weightsA goes through writeFloats, so a null weights array with valid indices is
            // written as length 0.
            out.writeInt(indicesA.length);
            out.writeIntArray(indicesA);
            out.writeInt(indicesB.length);
            out.writeIntArray(indicesB);
            writeFloats(out, weightsA);
        }
    }

    private void writeMatrix(Parcel out)
    {
        out.writeInt(hasMatrix);
        if (hasMatrix <= 0)
            return;
        out.writeFloat(matrix01);
        out.writeFloat(matrix02);
        out.writeFloat(matrix03);
        out.writeFloat(matrix04);
        out.writeFloat(matrix05);
        out.writeFloat(matrix06);
        out.writeFloat(matrix07);
        out.writeFloat(matrix08);
        out.writeFloat(matrix09);
        out.writeFloat(matrix10);
        out.writeFloat(matrix11);
        out.writeFloat(matrix12);
        out.writeFloat(matrix13);
        out.writeFloat(matrix14);
        out.writeFloat(matrix15);
        out.writeFloat(matrix16);
        out.writeFloat(matrix17);
        out.writeFloat(matrix18);
        out.writeFloat(matrix19);
        out.writeFloat(matrix20);
        out.writeFloat(matrix21);
    }

    private void writeClip(Parcel out)
    {
        out.writeInt(hasClip);
        if (hasClip <= 0)
            return;

        out.writeInt(clipLeft);
        out.writeInt(clipTop);
        out.writeInt(clipRight);
        out.writeInt(clipBottom);
        out.writeInt(clipMode);
        writeFloats(out, clipValues);
    }

    private void writeLayers(Parcel out)
    {
        // The sub layer flag is written only after a positive layer flag, the same nesting that
        // readLayers expects.
        out.writeInt(hasLayers);
        if (hasLayers <= 0)
            return;

        writeIndexed(out, indicesA, indicesB, weightsA);

        // Save sub layers.
        out.writeInt(hasSubLayers);
        if (hasSubLayers <= 0)
            return;
        writeIndexed(out, indicesC, indicesD, weightsB);
    }

    private void writeFloats(Parcel out, @Nullable  final float[] floats)
    {
        // Null and empty arrays both write only a 0, so readFloats returns an empty array for
        // either; otherwise the length comes before Parcel's own length-prefixed array.
        if (floats == null)
            out.writeInt(0);
        else
        {
            out.writeInt(floats.length);
            if (floats.length > 0)
                out.writeFloatArray(floats);
        }
    }

    private void writeExtra(Parcel out)
    {
        // The payload order is floats, then extraX, then extraY, which readExtra mirrors.
        out.writeInt(hasExtra);
        if (hasExtra <= 0)
            return;
        writeFloats(out, extraValues);
        out.writeInt(extraX);
        out.writeInt(extraY);
    }

    private void writeGlow(Parcel out)
    {
        // glowColor is written as an int before the four floats, the order readGlow uses.
        out.writeInt(hasGlow);
        if (hasGlow <= 0)
            return;

        out.writeInt(glowColor);
        out.writeFloat(glowRadius);
        out.writeFloat(glowOffsetX);
        out.writeFloat(glowOffsetY);
        out.writeFloat(glowScale);
    }

    private void readExtra(Parcel in)
    {
        hasExtra = in.readInt();
        if (hasExtra <= 0)
            return;

        extraValues = readFloats(in);
        extraX = in.readInt();
        extraY = in.readInt();
    }

    private void readGlow(Parcel in)
    {
        hasGlow = in.readInt();
        if (hasGlow <= 0)
            return;

        glowColor = in.readInt();
        glowRadius = in.readFloat();
        glowOffsetX = in.readFloat();
        glowOffsetY = in.readFloat();
        glowScale = in.readFloat();
    }

    /**
     * Only the Builder calls this; every other field keeps its declared default until a Builder
     * method sets it.
     */
    private StyleLayer(final int ref)
    {
        id = ref;
    }
}
