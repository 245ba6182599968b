// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
// The microphone is a device: this source records nothing and only keeps its mute state.
package com.pedro.encoder.input.sources.audio;

public class MicrophoneSource extends AudioSource {
    private boolean muted;

    public void mute() { muted = true; }

    public void unMute() { muted = false; }

    public boolean isMuted() { return muted; }
}
