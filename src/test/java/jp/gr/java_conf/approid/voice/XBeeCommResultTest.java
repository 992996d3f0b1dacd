/*
 * Builds XBeeCommResult from datagrams laid out like the box's replies and checks how each field
 * is read. A reply is 0x82, 0x00, frame id, two command letters, a status byte and an optional
 * parameter.
 */
package jp.gr.java_conf.approid.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

public class XBeeCommResultTest {

    private static XBeeCommResult reply(int length, int... data) throws Exception {
        // The 256-byte buffer is bounded by length, not by data.length: the MY case passes 11
        // values with length 10, so the trailing 99 falls outside the reply and stays out of the
        // parameter.
        byte[] buffer = new byte[256];
        for (int i = 0; i < data.length; i++) {
            buffer[i] = (byte) data[i];
        }
        // The sender's address and port come from the packet, which is how getIpAddress gets the
        // box address.
        return new XBeeCommResult(new DatagramPacket(buffer, length, InetAddress.getByName("10.30.54.2"), 3054));
    }

    @Test
    public void replyParameterIsTheBytesAfterTheStatus() throws Exception {
        XBeeCommResult my = reply(10, 0x82, 0, 5, 'M', 'Y', 0, 10, 30, 54, 2, 99);
        assertEquals("10.30.54.2", my.getIpAddress().getHostAddress());
        assertEquals(5, my.getFrameId());
        assertEquals("MY", my.getAtCommand());
        assertArrayEquals(new byte[] { 10, 30, 54, 2 }, my.getParameter());
        // Status 0 reads as "OK".
        assertEquals("OK", my.getStatusString());

        XBeeCommResult ni = reply(8, 0x82, 0, 6, 'N', 'I', 0, 'B', 'X');
        assertEquals("BX", ni.getParameterAscii());

        XBeeCommResult none = reply(6, 0x82, 0, 7, 'D', '9', 0);
        // With nothing after the status, getParameter is null while getParameterAscii gives an
        // empty string.
        assertNull(none.getParameter());
        assertEquals("", none.getParameterAscii());
    }

    @Test
    public void statusNamesOnlyTheKnownCodes() throws Exception {
        assertEquals("ERROR", reply(6, 0x82, 0, 1, 'D', '9', 1).getStatusString());
        assertEquals("PRM ERROR", reply(6, 0x82, 0, 1, 'D', '9', 3).getStatusString());
        // Only codes with a name give text; status 4 gives an empty string.
        assertEquals("", reply(6, 0x82, 0, 1, 'D', '9', 4).getStatusString());
    }

    @Test
    public void oneWayResultHasNoSender() {
        // Built from a null packet, a result is one-way and has no sender address.
        XBeeCommResult oneway = new XBeeCommResult(null);
        assertTrue(oneway.IsOneWay());
        assertNull(oneway.getIpAddress());
    }
}
