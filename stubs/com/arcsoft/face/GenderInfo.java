// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

public class GenderInfo {
    public static final int MALE = 0;
    /**
     * ArcSoft's GenderInfo also has UNKNOWN (-1). This stub lacks it, and its process always gives
     * MALE or FEMALE.
     */
    public static final int FEMALE = 1;
    private final int gender;

    GenderInfo(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }
}
