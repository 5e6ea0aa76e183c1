// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face.enums;

public enum RuntimeABI {
    ANDROID_RUNTIME_ABI_ARM32, ANDROID_RUNTIME_ABI_ARM64, ANDROID_RUNTIME_ABI_UNKNOWN
}
