// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face.enums;

/** Which face orients the engine looks for. */
public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY, ASF_OP_90_ONLY, ASF_OP_180_ONLY, ASF_OP_270_ONLY, ASF_OP_ALL_OUT
}
