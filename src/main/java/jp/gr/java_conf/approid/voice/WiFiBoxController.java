/*
 * Learns one box address and sends it commands through an XBeeComm. initialize must be called
 * first: it stores the status handler, builds the handler that receives each send's result, and
 * broadcasts a setup request. The first reply carrying a sender address becomes mIpAddress and,
 * once per setup round, triggers a device reset. Each send that goes out posts MSG_COMM_START,
 * each finished send posts MSG_COMM_END, and MSG_COMM_INITIALIZED carries the learned address.
 * Commands aimed at a still-null address are dropped.
 */
package jp.gr.java_conf.approid.voice;

import android.os.Handler;
import android.os.Message;

public class WiFiBoxController {

    // UDPポート
    private String mIpAddress = null;
    private int mPort = 3054;
    private XBeeComm xbee = null;
    private boolean initialized = false;
    private Handler statusHandler = null;

    public static final int MSG_COMM_INITIALIZED = 0;
    public static final int MSG_COMM_START = 2;
    public static final int MSG_COMM_END   = 3;
    
    public void initialize( Handler _statusHandler ) {

        /******************************************************************/
        /* 通信関係初期化                                                     */
        /******************************************************************/
        statusHandler = _statusHandler;
        // Bound to the looper of the thread calling initialize, so results from sender threads are
        // handled on that thread.
        Handler hCommStatusEvent = new Handler() {
            public void handleMessage(Message msg) {

                XBeeCommResult res = (XBeeCommResult)msg.obj;
                // One-way results have no address and failed sends give null, so only an answered
                // request updates the address.
                if( res != null && res.getIpAddress() != null ) {

                    mIpAddress = res.getIpAddress().getHostAddress();

                    WiFiBoxController.this.sendMessage( MSG_COMM_INITIALIZED, mIpAddress );
                    // procXbeeInit clears the flag, so the reset runs once after the first reply
                    // of each setup round.
                    if( initialized == false ) {

                        initialized = true;
                        procAquesTalkReset();
                    }
                }

                // 送信終了をセットする。
                WiFiBoxController.this.sendMessage( MSG_COMM_END, null );
            }
        };
        xbee = new XBeeComm( hCommStatusEvent );

        // XBee初期設定の要求
        procXbeeInit();
    }

    // AquesTalk通知
    public void procSpeekText(String roman) {

        //XBeeコマンドの生成 
        byte[] cmd = XBeeCmdCreater.getSerialCommand( roman.getBytes() );
        sendXBee(mIpAddress, mPort, cmd, true);
    }

    // XBee送信の要求
    // XBee受信はコールバック呼び出し
    private void sendXBee( String ipAddress, int port, byte[] cmd, boolean oneway ) {

        if( ipAddress != null ) {
            sendMessage( MSG_COMM_START, null );
            xbee.sendUdp( ipAddress, port, cmd, oneway );
        }
    }

    // XBee初期設定
    public void procXbeeInit() {

        // Cleared so that the reply to this request triggers a reset again.
        initialized = false;
        // ブロードキャストアドレスを指定
        String broadCastAddr = Utility.getBroadcastIPAddress();
        
        //XBeeコマンドを生成
        byte[] cmd = XBeeCmdCreater.getConfigurationCommands( "MY" );
        // Not one-way: the sender waits for a reply whose frame id and command bytes match, and
        // that reply supplies the box address.
        sendXBee(broadCastAddr, mPort, cmd, false);
    }

    // AquesTalkリセット処理
    public void procAquesTalkReset() {

        //コマンド送信(DP9を設定する) 
        byte[] cmd = XBeeCmdCreater.get_DX(9, 4);
        sendXBee(mIpAddress, mPort, cmd, true);

        // Sets the pin value to 4, then 5 after 200 ms. The sleeps block the calling thread for
        // 300 ms in total, and each send still runs on its own thread.
        Utility.sleep(200);
        cmd = XBeeCmdCreater.get_DX(9, 5);
        sendXBee(mIpAddress, mPort, cmd, true);

        Utility.sleep(100);
    }

    private void sendMessage( int msgid, Object obj ) {
        
        Message stsMsg = new Message();
        stsMsg.what = msgid;
        stsMsg.obj = obj;

        // statusHandler is only set in initialize, which therefore has to run before any send.
        statusHandler.sendMessage( stsMsg );
    }
    
    public String getXBeeIpAddress() {
        return mIpAddress;
    }
    public int getXBeeUdpPort() {
        return mPort;
    }

}
