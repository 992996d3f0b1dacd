/*
 * Shows a speech-input screen: tapping the animated image starts the platform speech recognizer,
 * the top result goes into the word field and through YahooRubi.convert, and the converted text
 * plus a carriage return is handed to a WiFiBoxController for sending. The controller reports back
 * through this activity's Handler.Callback. That callback refreshes the title once a box address
 * is known, and shows or hides the progress dialog around each send. A second Handler drives a
 * looping image animation. That handler, restartAnimationImage and setSpeakImage share mImgCount
 * and timerstarted; a count of -1 halts the loop while speech is captured. The options menu
 * re-runs box setup, resets the device, or toggles the converted-text field.
 */
package jp.gr.java_conf.approid.voice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

public class ActivityWiFiTextPlay extends Activity implements Handler.Callback {

    /**
     * Request code matched in onActivityResult so that only recognizer results are processed.
     */
    private static final int RECOGNIZE_CODE  = 1;

    /**
     * Item ids used both when the menu is built and in the onOptionsItemSelected switch.
     */
    private static final int MENU_XBEE_INIT         = 1;
    private static final int MENU_AQUESTALK_RESET   = 2;
    private static final int MENU_ROMAN_VISIBLE     = 3;

    /**
     * Its address stays null until a reply to the broadcast setup arrives, and until then speech
     * results are not sent anywhere.
     */
    private WiFiBoxController wifiBox = new WiFiBoxController();
    private Handler wifiBoxHandler;

    /**
     * Created in onCreate, shown and hidden from handleMessage, and set to null in onDestroy,
     * which is why handleMessage checks it for null.
     */
    private ProgressDialog progressDialog = null;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //プログレスダイアログの生成
        progressDialog = new ProgressDialog(ActivityWiFiTextPlay.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage( getString(R.string.xbee_send) );
        progressDialog.setCancelable( true );

        //Windowタイトルの設定
        setTitle();

        View imgView;

        // 音声入力ボタン
        imgView = this.findViewById(R.id.imageView1);
        imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                procInputSound();
            }
        });

        // Yahooマーク
        imgView = this.findViewById(R.id.imageYahoo);
        imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.yahoo_link));
                Intent i = new Intent( Intent.ACTION_VIEW, uri );
                startActivity( i );
            }
        });

        restartAnimationImage();

        // Must exist before initialize runs, because initialize sends the broadcast setup at once
        // and that posts MSG_COMM_START to this handler.
        wifiBoxHandler = new Handler(this);
        wifiBox.initialize( wifiBoxHandler );
    }

    private void setTitle() {

        String title = getString( R.string.app_title );
        if( Utility.isWiFiEnabled( this ) == true ) {
            title += " [" + Utility.getWiFiIPAddress( this ) + "]";
            String addr = wifiBox.getXBeeIpAddress();
            if( addr != null ) {
                title += "→" + getString( R.string.app_title_box ) + "[" + addr + "]";
            }
        } else {
            title += " " + getString(R.string.msg_disablewifi);
        }
        setTitle( title );

    }
    /**
     * Clears both fields, freezes the animation on the speaking image and launches the recognizer
     * for a single free-form result.
     */
    private void procInputSound() {

        // テキストのクリア
        ((EditText)findViewById(R.id.editWord)).setText("");
        ((EditText)findViewById(R.id.editRoman)).setText("");

        // Sets mImgCount to -1 so the next pending animation tick stops instead of replacing the
        // speaking image.
        setSpeakImage();

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL ,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);  // 候補の数を指定
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString( R.string.input_japan) ); // メッセージ

        startActivityForResult(intent, RECOGNIZE_CODE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed recognition skips straight to restarting the animation.
        if( requestCode == RECOGNIZE_CODE && resultCode == RESULT_OK) {

            // 候補をリストで受け取る
            ArrayList<String> candidates = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if( candidates.size() > 0 ) {

                // Only the first candidate is used; EXTRA_MAX_RESULTS asked for one.
                String input = candidates.get(0);
                ((EditText)findViewById(R.id.editWord)).setText(input);

                String cnvResult = YahooRubi.convert(this, input);
                if( cnvResult != null ) {

                    ((EditText)findViewById(R.id.editRoman)).setText(cnvResult);
                    // procSpeekText drops the text if no box address has been learned yet.
                    wifiBox.procSpeekText( cnvResult + '\r' );
                }
            }
        }
        // Runs for every result so the animation frozen by setSpeakImage resumes from frame 0.
        restartAnimationImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        progressDialog.cancel();
        progressDialog.dismiss();
        progressDialog = null;
        // Ends the animation tick chain, which would otherwise reschedule itself forever.
        handler.removeCallbacksAndMessages(null);
    }

    /*
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    public boolean handleMessage(Message msg) {

        // Codes come from WiFiBoxController.sendMessage; any other code returns false and falls
        // through to the Handler's own handling.
        switch( msg.what ){
        case WiFiBoxController.MSG_COMM_INITIALIZED:
            setTitle();
            break;

        // The dialog is gone once the activity is destroyed; a send still pending reports anyway.
        case WiFiBoxController.MSG_COMM_START:
            if( progressDialog != null ) progressDialog.show();
            break;

        case WiFiBoxController.MSG_COMM_END:
            if( progressDialog != null ) progressDialog.hide();
            break;

        default:
            return false;
        }
        return true;
    }

    private int mImgCount = 0;
    private boolean timerstarted = false;
    /**
     * Resets to frame 0 but posts a first tick only when none is pending, so repeated calls never
     * start two parallel loops.
     */
    private void restartAnimationImage() {

        mImgCount = 0;
        if( timerstarted == false ) {
            timerstarted = true;
            Message message = new Message();
            handler.sendMessageDelayed(message, 1);
        }
    }

    /**
     * Created during field initialization, so it runs on the thread that built the activity; each
     * tick shows the next frame and reposts itself.
     */
    private Handler handler = new Handler() {

        final int[] imgArray = {
                R.drawable.kuraudiasd1,
                R.drawable.kuraudiasd2,
                R.drawable.kuraudiasd3,
                R.drawable.kuraudiasd4 };

        // Delay in milliseconds chosen by the frame index just shown: frames 1 and 2 stay 500 ms,
        // frame 3 stays 3000 ms, frame 0 stays 500 ms.
        final long[] interval = {
                500,
                500,
                500,
                3000 };

        public void handleMessage(Message msg) {

            // Cleared first so that a loop stopped by mImgCount -1 can be started again by
            // restartAnimationImage.
            timerstarted = false;
            if( mImgCount < 0 ) {
                return;
            }

            // Trace after a restart: count 0 becomes 1 (shown 500 ms), then 2 (500 ms), 3 (3000
            // ms), then wraps to 0 (500 ms).
            mImgCount++;
            if( mImgCount >= imgArray.length) {
                mImgCount = 0;
            }
             
            ImageView iv = (ImageView)findViewById(R.id.imageView1);
            iv.setImageResource(imgArray[mImgCount]);

            //nSec後に１回通知を発行する。
            timerstarted = true;
            handler.sendMessageDelayed(obtainMessage(), interval[mImgCount]);
        }
    };

    /**
     * Stops the loop (see the -1 check in the tick) and shows the fixed speaking image.
     */
    private void setSpeakImage() {

        mImgCount = -1;
        ImageView iv = (ImageView)findViewById(R.id.imageView1);
        iv.setImageResource(R.drawable.kuraudiasd5);
    }

    /**
     * Rebuilt each time the menu opens, so the setup item shows the address and port as they are
     * at that moment.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean ret = super.onPrepareOptionsMenu(menu);
        String xbeeMsg = getString(R.string.xbee_init);
        xbeeMsg += " " + wifiBox.getXBeeIpAddress() + ":" + String.valueOf(wifiBox.getXBeeUdpPort());

        // Needed because items are added on every preparation; without clearing they would pile
        // up.
        menu.clear();
        menu.add(0, MENU_XBEE_INIT, 0, xbeeMsg).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_AQUESTALK_RESET, 0, R.string.aquestalk_reset).setIcon(android.R.drawable.ic_notification_clear_all);
        menu.add(0, MENU_ROMAN_VISIBLE, 0, R.string.roman_visible).setIcon(android.R.drawable.ic_menu_rotate);
        return ret;
    }

    /**
     * Unrecognised ids return false after the superclass has seen the item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        super.onOptionsItemSelected(item);

        switch( item.getItemId() ){
        case MENU_XBEE_INIT:
            wifiBox.procXbeeInit();
            ret = true;
            break;

        case MENU_AQUESTALK_RESET:
            wifiBox.procAquesTalkReset();
            ret = true;
            break;

        case MENU_ROMAN_VISIBLE:
            procRomanVisible();
            ret = true;
            break;
        }
        return ret;
    }

    // アルファベット出力画面のVisible制御
    private void procRomanVisible() {

        // Toggles between VISIBLE and INVISIBLE; INVISIBLE keeps the field's space in the layout.
        if( ((EditText)findViewById(R.id.editRoman)).getVisibility() == View.VISIBLE ) {
            ((EditText)findViewById(R.id.editRoman)).setVisibility(View.INVISIBLE);
        }
        else {
            ((EditText)findViewById(R.id.editRoman)).setVisibility(View.VISIBLE);
        }
    }
}
