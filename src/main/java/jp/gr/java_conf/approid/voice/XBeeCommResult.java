/*
 * Wraps one reply packet. It copies the sender address and the first getLength bytes, or marks
 * itself one-way when given null. Getters read fixed offsets: 0 type, 2 frame id, 3–4 command
 * letters, 5 status, 6 onward parameter.
 */
package jp.gr.java_conf.approid.voice;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class XBeeCommResult {

	private boolean oneway = false;
	private InetAddress ipAddress = null;
	private byte[] rawData = null;

	public XBeeCommResult( DatagramPacket receivePacket ) {

		if( receivePacket == null ) {
			// rawData and ipAddress stay null, so the byte getters are meant for received replies
			// only.
			oneway = true;
			
		} else {

			oneway = false;
			ipAddress = receivePacket.getAddress();

			int len = receivePacket.getLength();
			// An empty packet also leaves rawData null.
			if( len != 0 ) {

				rawData = new byte[len];
				// getData returns the whole receive buffer (256 bytes in XBeeComm), so only len
				// bytes are copied.
				byte[] data = receivePacket.getData();
				
				for( int i=0; i<len; i++ ) {
					rawData[i] = data[i];
				}
			}
		}
	}

	public boolean IsOneWay() {
		return oneway;
	}
	
	public byte getCmdId() {
		return rawData[0];
	}
	
	public byte getFrameId() {
		return rawData[2];
	}
	
	public byte getAtCmdMsb() {
		return rawData[3];
	}

	public byte getAtCmdLsb() {
		return rawData[4];
	}

	public byte getStatus() {
		return rawData[5];
	}

	public byte[] getRawData() {
		return rawData;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public String getAtCommand() {
		
		String ret = null;
		try {
			byte[] at = { rawData[3], rawData[4] };
			ret = new String( at, "UTF-8" );
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	public byte[] getParameter() {
		
		byte[] ret = null;
		
		// A 7-byte reply gives a one-byte parameter; six bytes or fewer give null.
		int size = rawData.length - 6;
		if( size > 0 ) {
			ret = new byte[size];
			for( int i=0; i<size; i++ ) {
				ret[i] = rawData[6+i];
			}
		}
		return ret;
	}

	public String getParameterAscii() {
		
		String ret = "";
		try {
			byte[] cmd = getParameter();
			if( cmd != null ) {
				ret = new String( cmd, "UTF-8" );
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        return ret;
	}

	// XBeeステータスメッセージの取得
	public String getStatusString() {

		String ret = "";

		// Status values 0 to 3 map to names, e.g. 2 gives "CMD ERROR"; values 4 and up give an
		// empty string.
		int index = getStatus();
		// ステータスコード定義
		String[] strStatus = {
				"OK", "ERROR", "CMD ERROR", "PRM ERROR"
		};
		
		if( index < strStatus.length ){
			ret = strStatus[index];
		}
		return ret;
	}
}
