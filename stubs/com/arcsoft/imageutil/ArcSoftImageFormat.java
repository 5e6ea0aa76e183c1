// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.imageutil;

public enum ArcSoftImageFormat {
    /**
     * ArcSoft's enum has more formats, such as NV12 and I420; this stub has only these two.
     */
    BGR24, NV21
}
