// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
package com.pedro.encoder.input.sources.audio;

/** Silence. */
public class NoAudioSource extends AudioSource {
}
