/*
 * Listens on DISCOVERY_PORT for announcement datagrams and turns each new sender address into a
 * ServerInfo for the listener. A caller builds a SearchThread, calls prepare() to bind the port,
 * then start(); stop() closes the socket, which makes receive() throw and so ends run(). The
 * listener is called on the search thread, not the main thread.
 */
package app.emulator.core.remote.link;

import app.emulator.core.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds emulators on the local network: each one announces itself with UDP datagrams to
 * DISCOVERY_PORT, and each sender is reported once.
 */
public class ServerFinder {
    public static final int DISCOVERY_PORT = 47301;

    public Listener listener;
    public SearchThread searchThread;

    public interface Listener {
        void onServerFound(ServerInfo server);
    }

    public static class ServerInfo {
        public InetAddress address;
    }

    /** Ends the running search, if any, and frees its port. */
    public void stop() {
        SearchThread thread = searchThread;
        // Clearing the field first makes a second stop() do nothing.
        searchThread = null;
        if (thread != null && thread.socket != null) {
            thread.socket.close();
            try {
                // The port is freed once the thread has left receive().
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public class SearchThread extends Thread {
        private final InetAddress bindAddress;
        DatagramSocket socket;

        /** bindAddress is the local address to listen on, null for any. */
        public SearchThread(InetAddress bindAddress) {
            this.bindAddress = bindAddress;
            setDaemon(true);
        }

        /**
         * Must run before start(): if binding fails, for example because the port is still held,
         * socket stays null and run() returns at once.
         */
        public void prepare() {
            try {
                socket = new DatagramSocket(new InetSocketAddress(bindAddress, DISCOVERY_PORT));
            } catch (IOException e) {
                Logger.error("ServerFinder", "cannot listen for servers", e);
            }
        }

        @Override
        public void run() {
            if (socket == null) {
                return;
            }
            // The set lives per run, so a new SearchThread reports every server again; an address
            // is recorded even when no listener is set, and then this run never reports it.
            Set<InetAddress> found = new HashSet<InetAddress>();
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            try {
                while (true) {
                    socket.receive(packet);
                    if (found.add(packet.getAddress()) && listener != null) {
                        ServerInfo server = new ServerInfo();
                        server.address = packet.getAddress();
                        listener.onServerFound(server);
                    }
                }
            } catch (IOException e) {
                // stop() closed the socket: the search is over.
            }
        }
    }
}
