/*
 * Immutable value holding an input width, height and float ratio. It supplies value-based equality
 * and hashing, plus a readable string form.
 */
package com.calmevo.video_extension_virtual_background.image;

public final class InputSpecs {

    public final int width;
    public final int height;
    public final float ratio;

    public InputSpecs(int width, int height, float ratio) {
        this.width = width;
        this.height = height;
        this.ratio = ratio;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof InputSpecs)) {
            return false;
        } else {
            InputSpecs other = (InputSpecs)o;
            if (this.width != other.width) {
                return false;
            } else if (this.height != other.height) {
                return false;
            } else {
                // Float.compare treats NaN as equal to itself and tells 0.0f apart from -0.0f.
                // This agrees with floatToIntBits in hashCode, so equal objects always hash alike.
                return Float.compare(ratio, other.ratio) == 0;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier hash. For example, width 2, height 3 and ratio 0 give
        // (2*31+3)*31+0 = 2015.
        int result = this.width;
        result = result * 31 + this.height;
        result = result * 31 + Float.floatToIntBits(this.ratio);
        return result;
    }

    @Override
    public final String toString() {
        return "InputSpecs(width=" + width + ", height=" + height + ", ratio=" + ratio + ")";
    }
}
