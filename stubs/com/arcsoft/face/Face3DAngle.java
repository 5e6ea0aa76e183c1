// Stand-in for the ArcSoft face SDK (native libraries for phones only); no registry serves it.
package com.arcsoft.face;

/** A face's angles in degrees; status 0 when they apply. */
public class Face3DAngle {
    private final float yaw;
    private final float roll;
    private final float pitch;
    private final int status;

    Face3DAngle(float yaw, float roll, float pitch, int status) {
        this.yaw = yaw;
        this.roll = roll;
        this.pitch = pitch;
        this.status = status;
    }

    public float getYaw() {
        return yaw;
    }

    public float getRoll() {
        return roll;
    }

    public float getPitch() {
        return pitch;
    }

    public int getStatus() {
        return status;
    }
}
