// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

public class AgeInfo {
    private final int age;

    AgeInfo(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }
}
