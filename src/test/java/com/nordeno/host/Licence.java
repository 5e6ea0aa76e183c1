package com.nordeno.host;

import com.arcsoft.face.FaceEngine;

import java.lang.reflect.Field;

/** Tests begin behind the licence check: only this call of a test's own activates the engine stand-in. */
final class Licence {
    static void setActivated(boolean activated) throws Exception {
        Field field = FaceEngine.class.getDeclaredField("activated");
        field.setAccessible(true);
        field.setBoolean(null, activated);
    }
}
