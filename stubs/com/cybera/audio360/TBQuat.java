// Stand-in for the Audio360 native spatial-audio engine, which no registry here serves: only what
// ExoPlayerHelper calls, keeping what it is handed.
package com.cybera.audio360;

/** A rotation quaternion. */
public class TBQuat {
    public float x;
    public float y;
    public float z;
    public float w = 1;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public void setW(float w) {
        this.w = w;
    }
}
