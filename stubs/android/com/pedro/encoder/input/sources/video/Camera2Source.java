// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
// The camera is a device: this source captures nothing and only keeps which camera faces the scene.
package com.pedro.encoder.input.sources.video;

import android.content.Context;

public class Camera2Source extends VideoSource {
    private boolean front;

    public Camera2Source(Context c) { }

    public void switchCamera() { front = !front; }

    public boolean isFrontCamera() { return front; }
}
