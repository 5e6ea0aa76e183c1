// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

/** A face's feature, filled by FaceEngine.extractFaceFeature. */
public class FaceFeature {
    byte[] featureData;

    public byte[] getFeatureData() {
        return featureData;
    }
}
