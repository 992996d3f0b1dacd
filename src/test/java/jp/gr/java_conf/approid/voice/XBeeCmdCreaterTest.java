/*
 * Pins the byte layout of the frames XBeeCmdCreater builds and the frame-id counter they share. AT
 * frames start 0x02 0x00, then the frame id, option 0x02, the two command letters and any
 * parameter; serial frames are 0x00 0x02 and the payload. The id is read back from each frame
 * because it depends on earlier calls.
 */
package jp.gr.java_conf.approid.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class XBeeCmdCreaterTest {

    @Test
    public void framesAreLaidOutAsTheBoxReadsThem() {
        byte[] d9 = XBeeCmdCreater.get_DX(9, 4);
        assertArrayEquals(new byte[] { 0x02, 0x00, d9[2], 0x02, 'D', '9', 4 }, d9);
        byte[] my = XBeeCmdCreater.getConfigurationCommands("MY");
        assertArrayEquals(new byte[] { 0x02, 0x00, my[2], 0x02, 'M', 'Y' }, my);
        byte[] p0 = XBeeCmdCreater.getConfigurationCommands("P0", "AB");
        assertArrayEquals(new byte[] { 0x02, 0x00, p0[2], 0x02, 'P', '0', 'A', 'B' }, p0);
        assertArrayEquals(new byte[] { 0x00, 0x02, 'k', 'a', '\r' }, XBeeCmdCreater.getSerialCommand("ka\r".getBytes()));
        // A null payload gives only the two-byte header.
        assertArrayEquals(new byte[] { 0x00, 0x02 }, XBeeCmdCreater.getSerialCommand(null));
    }

    @Test
    public void frameIdsCountUpAndSkipZero() {
        byte id = XBeeCmdCreater.getConfigurationCommands("MY")[2];
        for (int i = 0; i < 300; i++) {
            byte next = XBeeCmdCreater.getConfigurationCommands("MY")[2];
            assertNotEquals(0, next);
            // The id is a signed byte, so after -1 it must wrap to 1, never 0; 300 calls pass that
            // wrap at least once.
            assertEquals(id == -1 ? 1 : (byte) (id + 1), next);
            id = next;
        }
    }
}
