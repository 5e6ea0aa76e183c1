// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

/** The engine's answer codes. */
public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
    public static final int MERR_UNSUPPORTED = 3;
    public static final int MERR_BAD_STATE = 5;
    public static final int MERR_ASF_ACTIVATION_FAIL = 90113;
    public static final int MERR_ASF_ALREADY_ACTIVATED = 90114;
    public static final int MERR_ASF_NOT_ACTIVATED = 90115;
}
