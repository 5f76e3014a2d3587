// Stand-in for the emulator on the other device, which is not part of this project: it
// announces itself to ServerFinder's port every second and prints one line for each message
// that RemoteClient sends to its control port. Run: java stubs/EmulatorHost.java [address]
import java.io.*;
import java.net.*;

public class EmulatorHost {
    public static void main(String[] args) throws Exception {
        InetAddress target = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        DatagramSocket control = new DatagramSocket(47302);
        new Thread(() -> {
            try (DatagramSocket out = new DatagramSocket()) {
                while (true) {
                    out.send(new DatagramPacket(new byte[1], 1, target, 47301));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        while (true) {
            control.receive(packet);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
            String line = "player " + (in.readByte() + 1);
            int kind = in.readByte();
            if (kind == 3) {
                line += " text \"" + in.readUTF() + "\"";
            } else if (kind == 2) {
                line += " command " + in.readInt() + " " + in.readInt() + " " + in.readInt();
            } else {
                int state = in.readInt();
                line += (kind == 0 ? " button " : " key ") + in.readInt()
                        + (kind == 0 ? (state == 1 ? " pressed" : " released") : (state == 0 ? " down" : " up"));
            }
            System.out.println(line);
        }
    }
}
