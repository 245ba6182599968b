// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
// The camera is a device: sources capture nothing and only keep their state.
package com.pedro.encoder.input.sources.video;

public abstract class VideoSource {
}
