// Stand-in for the RootEncoder streaming library (com.pedro.*), which no registry here serves.
// The camera, the microphone and the encoders are a device and encode nothing; the connection is
// real: one TCP (rtmps: TLS) connection that sends the URL's path and query as one line and reads
// the server's one-line answer, OK or DENIED.
package com.pedro.library.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.encoder.input.sources.video.VideoSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

public class RtmpStream {

    /** Tallest video the stand-in device encodes; a test lowers it to stand for a weaker phone. */
    public static int maxHeight = 1080;

    private final ConnectChecker checker;
    private final StreamClient client = new StreamClient();
    private VideoSource video;
    private AudioSource audio = new MicrophoneSource();
    private boolean onPreview;
    private volatile boolean streaming;
    private String url;
    private Socket socket;
    private int attempt;   // a closed attempt's thread reports nothing

    public RtmpStream(Context context, ConnectChecker checker) {
        this.checker = checker;
        video = new Camera2Source(context);
    }

    public StreamClient getStreamClient() { return client; }

    public boolean prepareVideo(int width, int height, int bitrate) { return height <= maxHeight; }

    public boolean prepareAudio(int sampleRate, boolean stereo, int bitrate) { return true; }

    public void startPreview(SurfaceView view) { onPreview = true; }

    public void stopPreview() { onPreview = false; }

    public boolean isOnPreview() { return onPreview; }

    public boolean isStreaming() { return streaming; }

    public VideoSource getVideoSource() { return video; }

    public AudioSource getAudioSource() { return audio; }

    public void changeVideoSource(VideoSource s) { video = s; }

    public void changeAudioSource(AudioSource s) { audio = s; }

    public void startStream(String url) {
        this.url = url;
        streaming = true;
        client.left = client.tries;
        connect();
    }

    public void stopStream() {
        streaming = false;
        close();
        new Thread(checker::onDisconnect).start();
    }

    private synchronized int close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        return ++attempt;
    }

    private synchronized boolean current(int a) { return a == attempt && streaming; }

    private void connect() {
        int a = close();
        String target = url;
        new Thread(() -> run(target, a), "rtmp").start();
    }

    private void run(String target, int a) {
        try {
            URI u = URI.create(target);
            boolean tls = "rtmps".equalsIgnoreCase(u.getScheme());
            int port = u.getPort() > 0 ? u.getPort() : tls ? 443 : 1935;
            checker.onConnectionStarted(target);
            Socket s = tls ? SSLSocketFactory.getDefault().createSocket(u.getHost(), port)
                    : new Socket(u.getHost(), port);
            synchronized (this) {
                if (!current(a)) { s.close(); return; }
                socket = s;
            }
            OutputStream out = s.getOutputStream();
            String line = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()) + "\n";
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if (!current(a)) return;
            if ("DENIED".equals(answer)) { checker.onAuthError(); return; }
            if (!"OK".equals(answer)) {
                checker.onConnectionFailed(answer == null ? "closed by the server before an answer" : answer);
                return;
            }
            client.left = client.tries;
            checker.onConnectionSuccess();
            while (in.read() >= 0) { }   // the server sends nothing more until it closes
            if (current(a)) checker.onConnectionFailed("connection lost");
        } catch (IOException | IllegalArgumentException e) {
            if (current(a)) checker.onConnectionFailed(String.valueOf(e.getMessage()));
        }
    }

    /** The retry side of the client. */
    public class StreamClient {
        int tries;
        volatile int left;

        public void setReTries(int n) { tries = n; left = n; }

        /** Reconnects after the delay, to backupUrl when given; false once the retries are spent. */
        public boolean reTry(long delayMillis, String reason, String backupUrl) {
            if (left <= 0 || !streaming) return false;
            left--;
            close();
            if (backupUrl != null) url = backupUrl;
            new Handler(Looper.getMainLooper()).postDelayed(() -> { if (streaming) connect(); }, delayMillis);
            return true;
        }
    }
}
