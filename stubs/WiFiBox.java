// Stand-in for the Wi-Fi box (an XBee Wi-Fi module whose serial line drives an AquesTalk speech
// chip). It is not the device: it answers the module's AT command frames on UDP 3054 and prints
// one line for each frame it takes in; a serial frame prints what the speech chip would say.
// stubs/start.sh runs it in the network namespace "wifibox" (address 10.30.54.2).
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WiFiBox {

    static final int PORT = 3054;

    public static void main(String[] args) throws Exception {
        InetAddress own = ownAddress();
        Map<String, byte[]> registers = new HashMap<>();
        registers.put("MY", own.getAddress());
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            System.out.println("ready: " + own.getHostAddress() + ":" + PORT);
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                byte[] frame = Arrays.copyOf(in.getData(), in.getLength());
                if (frame.length >= 6 && frame[0] == 0x02 && frame[1] == 0x00) {
                    // [0x02, 0x00, frame id, option, AT1, AT2, parameter...]
                    String at = new String(frame, 4, 2, StandardCharsets.US_ASCII);
                    byte[] parameter = Arrays.copyOfRange(frame, 6, frame.length);
                    byte[] value = new byte[0];
                    if (parameter.length > 0) {
                        // Any two-letter command is accepted and stored, and the status byte in
                        // the reply is always 0 (OK); a real XBee module answers a command it does
                        // not support with an error status.
                        registers.put(at, parameter);
                        System.out.println(at + "=" + new BigInteger(1, parameter));
                    } else {
                        value = registers.getOrDefault(at, value);
                        System.out.println(at);
                    }
                    byte[] reply = new byte[6 + value.length];
                    reply[0] = (byte) 0x82;
                    reply[2] = frame[2];
                    reply[3] = frame[4];
                    reply[4] = frame[5];
                    System.arraycopy(value, 0, reply, 6, value.length);
                    socket.send(new DatagramPacket(reply, reply.length, in.getAddress(), PORT));
                } else if (frame.length >= 2 && frame[0] == 0x00 && frame[1] == 0x02) {
                    System.out.println("speak: " + new String(frame, 2, frame.length - 2, StandardCharsets.US_ASCII));
                } else {
                    System.out.println("unknown frame: " + Arrays.toString(frame));
                }
            }
        }
    }

    /** The first IPv4 address of an interface other than loopback. */
    static InetAddress ownAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        throw new IllegalStateException("no IPv4 address");
    }
}
