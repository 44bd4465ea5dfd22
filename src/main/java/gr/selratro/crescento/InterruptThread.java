/*
 * Watchdog Runnable that runs on its own thread beside a blocking HTTP request. It polls a
 * volatile flag every 100 ms and disconnects the connection if the deadline passes before the flag
 * is set. Interrupting the watchdog thread ends it and leaves the connection alone.
 */
package gr.selratro.crescento;

import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Watches a request that has no timeout of its own: unless connection is set (the server answered
 * 200) within TIMEOUT, it drops the connection, which ends the waiting thread's request with an
 * IOException.
 */
public class InterruptThread implements Runnable {

    /**
     * 30000 ms is 30 seconds, measured from the start of run(), not from construction.
     */
    static final long TIMEOUT = 30000;

    HttpURLConnection urlConnection;
    /**
     * Volatile because the requesting thread writes it and the watchdog thread reads it in its
     * loop.
     */
    public volatile boolean connection = false;

    public InterruptThread(Thread thread, HttpURLConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (!connection && System.currentTimeMillis() < end)
                Thread.sleep(100);
        } catch (InterruptedException e) {
            return;
        }
        if (!connection) {
            Log.d("CM Delivery APi", "No answer in " + TIMEOUT + " ms, the request is dropped");
            urlConnection.disconnect();
        }
    }
}
