// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

/** The similarity of two features, filled by FaceEngine.compareFaceFeature. */
public class FaceSimilar {
    float score;

    public float getScore() {
        return score;
    }
}
