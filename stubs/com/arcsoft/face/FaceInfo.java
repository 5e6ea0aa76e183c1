// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

import android.graphics.Rect;

/** A detected face: its rect in the image and its orient (FaceEngine.ASF_OC_*). */
public class FaceInfo {
    private final Rect rect;
    private final int orient;

    public FaceInfo(Rect rect, int orient) {
        this.rect = rect;
        this.orient = orient;
    }

    public Rect getRect() {
        return rect;
    }

    public int getOrient() {
        return orient;
    }
}
