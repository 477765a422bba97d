package com.free.allconnect.ping;

import android.os.Handler;
import android.os.Looper;

import com.free.allconnect.bean.ServerBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Pings a list of servers off the main thread and reports the fastest one that answers.
 */
public class PingTask {

    private static final int PING_TIMEOUT = 2000;
    /**
     * The ping time of a server that does not answer: above the bad band, never the best.
     */
    public static final long NO_ANSWER = 9999;

    private final List<ServerBean> servers;
    private PingCallback callback;

    public interface PingCallback {
        void onStart();

        void onFinished(ServerBean serverBean);
    }

    public PingTask(List<ServerBean> servers) {
        this.servers = servers;
    }

    public void setCallback(PingCallback callback) {
        this.callback = callback;
    }

    /**
     * The time in ms to open a TCP connection to the server, or NO_ANSWER.
     */
    public static long ping(ServerBean server) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), PING_TIMEOUT);
            return (System.nanoTime() - start) / 1000000;
        } catch (IOException e) {
            return NO_ANSWER;
        }
    }

    /**
     * Sets each server's ping time and returns the fastest that answered, or null.
     */
    public static ServerBean pingAll(List<ServerBean> servers) {
        ServerBean best = null;
        for (ServerBean server : servers) {
            server.setPingTime(ping(server));
            if (server.getPingTime() < NO_ANSWER && (best == null || server.getPingTime() < best.getPingTime())) {
                best = server;
            }
        }
        return best;
    }

    /**
     * Call on the main thread: onStart runs at once, onFinished on the main thread when done.
     */
    public void start() {
        if (callback != null) {
            callback.onStart();
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ServerBean best = pingAll(servers);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinished(best);
                        }
                    }
                });
            }
        }).start();
    }
}
