/*
 * Turns gamepad buttons, key events, commands and text into small byte messages and adds them to
 * one shared queue, from which a SenderThread sends each as a UDP datagram to CONTROL_PORT on
 * host. The send methods may be called from any thread and before the thread starts, since
 * messages wait in the queue until a running SenderThread polls them.
 */
package app.emulator.core.remote.link;

import android.view.KeyEvent;

import app.emulator.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends one controller port's input to an emulator. Each message is one UDP datagram to
 * CONTROL_PORT: the port index (a byte), the kind (a byte), then its values as ints, or the
 * text in modified UTF-8 (DataOutput.writeUTF).
 */
public class RemoteClient {
    public static final int CONTROL_PORT = 47302;
    public static final int BUTTON = 0, KEY = 1, COMMAND = 2, TEXT = 3;

    private final InetAddress host;
    private final int port;
    private final LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();
    public SenderThread senderThread;

    /** port is the controller port index, 0 to 3. */
    public RemoteClient(InetAddress host, int port) {
        this.host = host;
        this.port = port;
    }

    public void sendButton(int state, int button) {
        queue(BUTTON, null, state, button);
    }

    public void sendKeyEvent(KeyEvent event) {
        queue(KEY, null, event.getAction(), event.getKeyCode());
    }

    public void sendCommand(int command, int a, int b) {
        queue(COMMAND, null, command, a, b);
    }

    public void sendText(String text) {
        queue(TEXT, text);
    }

    /**
     * For example sendButton(1, 0) from port 1 gives ten bytes, 01 00 then 00000001 and 00000000
     * big-endian, which the tests read as 1 0 1 0.
     */
    private void queue(int kind, String text, int... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(port);
            out.writeByte(kind);
            for (int value : values) {
                out.writeInt(value);
            }
            if (text != null) {
                out.writeUTF(text);
            }
        } catch (IOException e) {
            // Writing into a ByteArrayOutputStream does not fail on its own; writeUTF throws when
            // the encoded text exceeds 65535 bytes, and that surfaces here unchecked.
            throw new IllegalStateException(e);
        }
        messages.add(bytes.toByteArray());
    }

    /** Sends the queued messages until running is false. */
    public class SenderThread extends Thread {
        private final InetAddress bindAddress;
        public volatile boolean running = true;

        /** bindAddress is the local address to send from, null for any. */
        public SenderThread(InetAddress bindAddress) {
            this.bindAddress = bindAddress;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(bindAddress, 0))) {
                while (running) {
                    // Polling with a 100 ms limit rather than take() lets a cleared running flag
                    // end the loop within about that time; messages still queued then stay unsent.
                    byte[] message = messages.poll(100, TimeUnit.MILLISECONDS);
                    if (message != null) {
                        socket.send(new DatagramPacket(message, message.length, host, CONTROL_PORT));
                    }
                }
            } catch (Exception e) {
                Logger.error("RemoteClient", "sending stopped", e);
            }
        }
    }
}
