/*
 * Sends one UDP command per call on a new thread and reports the outcome to the handler given at
 * construction. Each sender holds a fair static lock while it opens an unbound send socket and a
 * socket bound to the target port for replies. It tries up to three times, then closes both. For
 * commands expecting an answer, a reply counts only if its type byte, frame id and two command
 * bytes match the request; one-way sends count as done once the packet is out. The handler then
 * gets a Message whose obj is the result, or null when every attempt failed.
 */
package jp.gr.java_conf.approid.voice;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.locks.ReentrantLock;

public class XBeeComm {

	/** Every send binds the one receive port, so sends take turns, in the order they were issued. */
	private static final ReentrantLock portLock = new ReentrantLock(true);

	private Handler hResult = null;

	public XBeeComm( Handler _hResult ) {
		hResult = _hResult;
	}
	
	/**
	 * UDP経由でXBeeにコマンドを送信する。
	 * 
	 * @param addr  IPアドレス
	 * @param port  ポート番号
	 * @param data  コマンド
	 * @param oneway trueの場合は応答受信なし
	 */
    public void sendUdp(String addr, int port, byte[] data, boolean oneway) {

    	SenderRunnable sender = new SenderRunnable(addr, port, data, oneway, hResult);
    	Thread th = new Thread(null,  sender, "sender_udp");
    	// Returns at once; the outcome arrives later as a Message on the handler.
    	th.start();
    }

    private class SenderRunnable implements Runnable {

    	private String ipAddress;
    	private Handler handler;
    	private byte[] data = null;
    	/**
    	 * Milliseconds each receive waits; a timeout ends the attempt with null so the loop tries
    	 * again.
    	 */
    	private final int SOCKET_TIMEOUT = 1000;
    	private final int RETRY_MAX = 3;
    	private int port;
    	private boolean oneway = false;

    	// コンストラクタ
    	public SenderRunnable( String ipAddress, int port, byte[] data, boolean oneway, Handler handler) {

    		this.ipAddress = ipAddress;
    		this.port = port;
    		this.data = data;
    		this.handler = handler;
    		this.oneway = oneway;
    	}

    	// 送信
    	@Override
    	public void run() {

    		InetSocketAddress socketAddr = new InetSocketAddress(ipAddress, port);

    		DatagramSocket sndSoc = null;
    		DatagramSocket rcvSoc = null;

    		XBeeCommResult result = null;

    		// データ通信
    		portLock.lock();
        	try {
        		XBeeCommResult contents = null;

        		// データ送信/受信用ソケット
        		sndSoc = new DatagramSocket();
        		sndSoc.setSoTimeout( SOCKET_TIMEOUT );
        		// Binding fails if another program holds this port; the exception skips all
        		// retries and the result stays null.
        		rcvSoc = new DatagramSocket(port);
        		rcvSoc.setSoTimeout( SOCKET_TIMEOUT );

        		// Each retry resends the same bytes with the same frame id. Trace: attempts one
        		// and two time out after 1 s each and the third matches, so the result arrives
        		// after about 2 s; three timeouts give null after about 3 s.
        		for( int i=0; i<RETRY_MAX; i++ ) {
        			contents = sendReceivePacket( socketAddr, sndSoc, rcvSoc, data );
        			if( contents != null ) {
        				result = contents;
        				break;
        			}
        		}

    		} catch( Exception ex ) {

    			ex.printStackTrace();
    		}
    		finally{
    			if( sndSoc != null ) {
    				sndSoc.close();
    			}
    			if( rcvSoc != null ) {
    				rcvSoc.close();
    			}
    			// Released in finally so a failed send cannot block the senders queued behind it.
    			portLock.unlock();
    		}
    		
    		// 送信結果通知
    		if( handler != null ) {
    			Message msg = new Message();
    			msg.obj = result;

    			handler.sendMessage(msg);
    		}
    	}

    	// データ送信
    	private XBeeCommResult sendReceivePacket( InetSocketAddress socAddr, DatagramSocket sndSoc, DatagramSocket rcvSoc, byte[] data ) {

    		XBeeCommResult ret = null;

    		try {
    			// データ送信用パケット
    			DatagramPacket sPac = new DatagramPacket(data, data.length, socAddr);

    			//受信用パケット
    			byte[] rBuff = new byte[256];
    			DatagramPacket rPac = new DatagramPacket(rBuff, rBuff.length);

    			// コマンド送信
    			sndSoc.send (sPac);

    			if( oneway == false ) {
    				while(true) {

    					// コマンド受信
    					rcvSoc.receive(rPac);

    					//コマンドレスポンス以外の時は読み捨てる
    					if( rBuff[0] != (byte)0x82 ) {
    						continue;
    					}
    					
    					// フレームIDが一致しないものは読み捨てる。
    					if( rBuff[2] != data[2] ) {
    						continue;
    					}

    					// AT命令/LSBが一致するかどうかチェックする。
    					if( (rBuff[3] != data[4]) || (rBuff[4] != data[5]) ) {
    						continue;
    					}

    					ret = new XBeeCommResult(rPac);
    					break;
    				}
    			}
    			else {
    				// A one-way result carries no address, so WiFiBoxController never takes it as
    				// the box's address.
    				ret = new XBeeCommResult(null);
    			}

    		} catch (SocketException e) {
    			e.printStackTrace();

    		} catch (IOException e) {
    			e.printStackTrace();
    		}

    		// Null after a timeout or any I/O error, which makes run try again.
    		return ret;
    	}
    }
}
