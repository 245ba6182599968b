// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
package com.pedro.common;

/** What the stream reports to the app; calls may come from any thread. */
public interface ConnectChecker {
    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onNewBitrate(long bitrate);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
