// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
package com.pedro.encoder.input.sources.video;

/** Black frames. */
public class NoVideoSource extends VideoSource {
}
