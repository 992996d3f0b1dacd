package jp.gr.java_conf.approid.voice;

public class XBeeCmdCreater {
	/**
	 * Shared frame-id counter for every configuration command. As a byte it runs 1..127, then
	 * -128..-1, and skips 0, giving 255 distinct ids.
	 */
	private static byte g_frmid = 0;

	/**
	 * ポート設定用のXBeeコマンドを生成する
	 * @param x ATコマンドテーブルのインデックス
	 * @param param パラメータ
	 * @return XBeeコマンド
	 */
	public static byte[] get_DX(int x, int param)
	{
		  // x indexes this table from 0 to 12, so 9 selects "D9". Any other x throws
		  // ArrayIndexOutOfBoundsException.
		  byte[][] at = {{'D','0'},{'D','1'},{'D','2'},{'D','3'},{'D','4'},{'D','5'},{'D','6'},{'D','7'},{'D','8'},{'D','9'},{'P','0'},{'P','1'},{'P','2'}};		//XBeeのATコマンドテーブル

	  byte[] prm = new byte[1];
	  // param is truncated to its low byte.
	  prm[0] = (byte)param;
	  return XBeeCmdCreater.getConfigurationCommands(at[x], prm);
	}
	
	/**
	 * ATコマンドによるXBeeコマンドのString版
	 * @param at ATコマンド
	 * @param parameter パラメータ
	 * @return XBeeコマンド 
	 */
	public static byte[] getConfigurationCommands( String at, String parameter ) {
		return getConfigurationCommands( at.getBytes(), parameter.getBytes() );
	}

	/**
	 * ATコマンドによるXBeeコマンドのString版
	 * @param at ATコマンド
     * @return XBeeコマンド 
	 */
	public static byte[] getConfigurationCommands( String at ) {
		// at must yield at least two bytes; only the first two are used.
		return getConfigurationCommands( at.getBytes(), null );
	}

	/**
	 * シリアルコマンド　パラメータをシリアルマークでパックする
	 * @param parameter パラメータ
     * @return XBeeコマンド 
	 */
	public static byte[] getSerialCommand( byte[] parameter ) {

		int size = 0;
		if( parameter != null ) {
			size = parameter.length;
		}
        
		// Two header bytes, then the payload. A null payload gives a 2-byte frame.
		byte[] cmd = new byte[ 2 + size ];

		// シリアルコマンド
		cmd[0] = 0x00;
		cmd[1] = 0x02;
		
		for( int i=0; i<size; i++ ) {
			cmd[2+i] = parameter[i];
		}            
        
        return cmd;
	}
	
	/**
	 * ATコマンドによるXBeeコマンドの生成
	 * @param at ATコマンド
	 * @param parameter パラメータ
     * @return XBeeコマンド
	 */
	private static byte[] getConfigurationCommands(byte[] at, byte[] parameter) {

		int size = 0;
		if( parameter != null ) {
			size = parameter.length;
		}
        
		// Layout: [0..1] header, [2] frame id, [3] option, [4..5] AT name, [6..] parameter. "MY"
		// without a parameter gives 6 bytes. XBeeComm matches replies on bytes 2, 4 and 5.
		byte[] cmd = new byte[ 6 + size ];

		// リモートATコマンド(0x02) + フレームID
		cmd[0] = 0x02;
		cmd[1] = 0x00;
		cmd[2] = getFrameId();

		// コマンドオプション
		cmd[3] = 0x02;
		// ATコマンド
		cmd[4] = at[0];
		cmd[5] = at[1];

		for( int i=0; i<size; i++ ) {
			cmd[6+i] = parameter[i];
		}

		return cmd;
	}

	/**
	 * フレームIDを取得する(0は使わない)
	 * @return フレームID
	 */
	private static byte getFrameId() {

		g_frmid++;
		if( g_frmid==0 ) {
			g_frmid = 1;
		}
		
		return g_frmid;
	}
}
