/*
 * Holds one crop category row for the selection table: an id that the selection clip method
 * matches crops by, a category label, a count and an acreage. Equality and hashing both use all
 * four fields, so two records are equal only when every value matches.
 */
package hec2.fia.agriculture.nass.ui;

import java.util.Objects;

public class CropSelectionRecord {

    private long mId;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    private String mCategory = "";

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    private int mCount = 0;

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    private float mAcreage = 0.0f;

    public float getAcreage() {
        return mAcreage;
    }

    public void setAcreage(float mAcreage) {
        this.mAcreage = mAcreage;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds the 64-bit id into an int by XORing its high and low halves, the same result
        // Long.hashCode gives.
        hash = 37 * hash + (int) (this.mId ^ (this.mId >>> 32));
        hash = 37 * hash + Objects.hashCode(this.mCategory);
        hash = 37 * hash + this.mCount;
        hash = 37 * hash + Float.floatToIntBits(this.mAcreage);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CropSelectionRecord other = (CropSelectionRecord) obj;
        if (this.mId != other.mId) {
            return false;
        }
        if (!Objects.equals(this.mCategory, other.mCategory)) {
            return false;
        }
        if (this.mCount != other.mCount) {
            return false;
        }
        // Comparing the float bits rather than the values makes NaN equal to itself and 0.0f
        // differ from -0.0f, which keeps equals consistent with hashCode.
        if (Float.floatToIntBits(this.mAcreage) != Float.floatToIntBits(other.mAcreage)) {
            return false;
        }
        return true;
    }
}
