/*
 * Drives ActivityWiFiTextPlay under Robolectric while a separate box process answers over real
 * UDP, and checks both the screen and the lines that process writes to target/wifibox.log. Each
 * test launches through launch, which waits for a new "D9=5" line and for the latest dialog to
 * close, so every test starts with the box found and the chip reset. The log is shared by all
 * tests and only grows, so checks compare counts taken before and after an action, or look only at
 * its last lines. Replies come back in real time, so waits sleep for real and also drain the
 * paused main looper so that callbacks posted to it run.
 */
package jp.gr.java_conf.approid.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app against the stand-ins that stubs/start.sh brings up; target/wifibox.log is the box. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWiFiTextPlayTest {

    /**
     * Rereads the whole file on every call, so each poll sees lines written since the last one; a
     * missing log fails the test with UncheckedIOException.
     */
    private static String boxLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/wifibox.log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> boxLines() {
        // String.split drops trailing empty strings, so the final newline adds no empty element
        // and the last list entries are the last printed lines.
        return Arrays.asList(boxLog().split("\n"));
    }

    private static long count(String prefix) {
        // Matches by prefix, so "MY" counts every address query and "speak:" every spoken frame;
        // callers store a count before an action and compare against it afterwards.
        return boxLines().stream().filter(line -> line.startsWith(prefix)).count();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with 50 ms real sleeps, about 5 seconds, idling the main looper
        // after each sleep; the final assert fails the test if the condition never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(long millis) {
        // Advances Robolectric's simulated clock instead of sleeping, running only the main-looper
        // tasks that fall due within millis, which is what the timed animation needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int shown(ImageView image) {
        // Gives the drawable resource id the ImageView currently shows, as Robolectric recorded it
        // when the drawable was loaded.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Launches the activity and waits until the box has answered and the speech chip is reset. */
    private static ActivityWiFiTextPlay launch() throws InterruptedException {
        return launch(Robolectric.buildActivity(ActivityWiFiTextPlay.class));
    }

    private static ActivityWiFiTextPlay launch(ActivityController<ActivityWiFiTextPlay> screen) throws InterruptedException {
        // Taken before setup, so the wait needs a D9=5 line newer than any left by earlier tests.
        long resets = count("D9=5");
        ActivityWiFiTextPlay activity = screen.setup().get();
        // getLatestDialog is dereferenced without a null check, so launch needs the activity to
        // have shown a dialog during setup.
        waitFor(() -> count("D9=5") > resets && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void startShowsTheWiFiAddressAndLooksForTheBox() throws Exception {
        // MY without a parameter is a read of the box's address register, so a higher count shows
        // that startup queried the box.
        long queries = count("MY");
        ActivityWiFiTextPlay activity = launch();
        // startsWith is used because the box's part of the title may already have been appended by
        // the time this runs.
        assertTrue(activity.getTitle().toString().startsWith(activity.getString(R.string.app_title) + " [0.0.0.0]"));
        assertTrue(count("MY") > queries);
    }

    @Test
    public void startWithWiFiOffSaysSo() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // launch still waits for a new D9=5 line here, so the box is reached even while the shadow
        // WifiManager reports Wi-Fi off.
        wifi.setWifiEnabled(false);
        ActivityWiFiTextPlay activity = launch();
        assertEquals(activity.getString(R.string.app_title) + " " + activity.getString(R.string.msg_disablewifi),
                activity.getTitle().toString());
    }

    @Test
    public void foundBoxShowsInTheTitleAndTheSpeechChipIsReset() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        assertEquals(activity.getString(R.string.app_title) + " [0.0.0.0]→" + activity.getString(R.string.app_title_box)
                + "[10.30.54.2]", activity.getTitle().toString());
        List<String> lines = boxLines();
        // Startup leaves exactly this tail: the address query, then D9 set to 4 and then to 5, in
        // that order.
        assertEquals(Arrays.asList("MY", "D9=4", "D9=5"), lines.subList(lines.size() - 3, lines.size()));
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void speakingSendsTheRomajiToTheBox() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        ImageView image = activity.findViewById(R.id.imageView1);
        EditText word = activity.findViewById(R.id.editWord);
        EditText roman = activity.findViewById(R.id.editRoman);

        // The click shows frame kuraudiasd5 and starts recognition for a result, which the asserts
        // below inspect.
        image.performClick();
        assertEquals(R.drawable.kuraudiasd5, shown(image));
        Intent recognize = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(1, recognize.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(activity.getString(R.string.input_japan), recognize.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // A full simulated second later the frame has not changed, so the animation stays still
        // while recognition is pending.
        idleFor(1000);
        assertEquals(R.drawable.kuraudiasd5, shown(image));

        String sentence = "今日は3時にABCで会います。";
        // Worked example: Japanese words become slash-separated romaji, the digit 3 becomes a NUM
        // tag, the Latin ABC an ALPHA tag, and the final 。 becomes " .".
        String expected = "kyou/ha<NUM VAL=3>/ji/ni<ALPHA VAL=ABC>/de/ai/masu .";
        shadowOf(activity).receiveResult(recognize, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(sentence))));
        assertEquals(sentence, word.getText().toString());
        assertEquals(expected, roman.getText().toString());
        // The trailing "\r\n" means the sent text itself ends in a carriage return, after which
        // the box's println adds the newline.
        waitFor(() -> boxLog().contains("speak: " + expected + "\r\n"));
        idleFor(1);
        // One more simulated millisecond after the send lets the animation resume, on kuraudiasd2.
        assertEquals(R.drawable.kuraudiasd2, shown(image));
    }

    private static void speak(ActivityWiFiTextPlay activity, String sentence) {
        activity.findViewById(R.id.imageView1).performClick();
        Intent recognize = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(recognize, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(sentence))));
    }

    @Test
    public void speakingWhileAnotherSendAwaitsItsReplyIsStillSent() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        long spoken = count("speak:");
        // A second exchange with the box is left in progress before speaking; the wait proves the
        // activity's own send still reaches the box.
        new XBeeComm(null).sendUdp("127.0.0.1", 3054, XBeeCmdCreater.getConfigurationCommands("MY"), false);
        Thread.sleep(100);
        speak(activity, "こんにちは");
        waitFor(() -> count("speak:") > spoken);
    }

    @Test
    public void destroyWhileSendingNeitherCrashesNorKeepsAnimating() throws Exception {
        ActivityController<ActivityWiFiTextPlay> screen = Robolectric.buildActivity(ActivityWiFiTextPlay.class);
        ActivityWiFiTextPlay activity = launch(screen);
        long spoken = count("speak:");
        speak(activity, "こんにちは");
        // Destroyed right after the result, while the send may still be under way.
        screen.destroy();
        waitFor(() -> count("speak:") > spoken);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Duration.ZERO means no task is left queued on the main looper, so no animation frame is
        // still scheduled after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void cancelledOrUnconvertedSpeechSendsNothing() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        long spoken = count("speak:");

        activity.findViewById(R.id.imageView1).performClick();
        Intent recognize = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with null data has to be ignored without a crash.
        shadowOf(activity).receiveResult(recognize, Activity.RESULT_CANCELED, null);

        // An empty sentence leaves editRoman empty and must not send anything either.
        speak(activity, "");

        assertEquals("", ((EditText) activity.findViewById(R.id.editRoman)).getText().toString());
        // A real 300 ms pause gives any stray send time to reach the log before the count is
        // compared.
        Thread.sleep(300);
        assertEquals(spoken, count("speak:"));
    }

    @Test
    public void creditOpensTheLinkInTheBrowser() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        activity.findViewById(R.id.imageYahoo).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.yahoo_link)), browse.getData());
    }

    @Test
    public void xbeeInitShowsTheBoxAndLooksForItAgain() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Item 1's title carries the box address and port learned during launch.
        assertEquals(activity.getString(R.string.xbee_init) + " 10.30.54.2:3054", menu.findItem(1).getTitle().toString());

        long queries = count("MY");
        long resets = count("D9=5");
        assertTrue(shadowOf(activity).clickMenuItem(1));
        // Item 1 repeats the startup sequence: a new MY query, a new D9=5 and the dialog closed
        // again.
        waitFor(() -> count("MY") > queries && count("D9=5") > resets && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aquesTalkResetSetsD9To4Then5() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        long resets = count("D9=5");
        assertTrue(shadowOf(activity).clickMenuItem(2));
        waitFor(() -> count("D9=5") > resets);
        List<String> lines = boxLines();
        // Item 2 only resets the chip, so the log ends with D9=4 then D9=5.
        assertEquals(Arrays.asList("D9=4", "D9=5"), lines.subList(lines.size() - 2, lines.size()));
    }

    @Test
    public void romanVisibleTogglesTheRomanField() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        View roman = activity.findViewById(R.id.editRoman);
        assertTrue(shadowOf(activity).clickMenuItem(3));
        assertEquals(View.INVISIBLE, roman.getVisibility());
        shadowOf(activity).clickMenuItem(3);
        assertEquals(View.VISIBLE, roman.getVisibility());
    }

    @Test
    public void animationCyclesTheFramesWithTheirDelays() throws Exception {
        ActivityWiFiTextPlay activity = launch();
        ImageView image = activity.findViewById(R.id.imageView1);
        List<Integer> frames = Arrays.asList(R.drawable.kuraudiasd1, R.drawable.kuraudiasd2, R.drawable.kuraudiasd3,
                R.drawable.kuraudiasd4);
        // Hold time in ms for each frame, by the same index as frames: three 500 ms frames, then
        // 3000 ms on the last.
        long[] held = { 500, 500, 500, 3000 };
        // Runs the first scheduled task so the animation has begun; the loop starts from whatever
        // frame is shown, not necessarily kuraudiasd1.
        shadowOf(Looper.getMainLooper()).runToNextTask();
        int frame = frames.indexOf(shown(image));
        for (int i = 0; i < 5; i++) {
            // Worked step: on index 3 the image still shows kuraudiasd4 after 2999 ms and
            // kuraudiasd1 after one more, as the index wraps by modulo.
            idleFor(held[frame] - 1);
            assertEquals(frames.get(frame), (Integer) shown(image));
            idleFor(1);
            frame = (frame + 1) % frames.size();
            assertEquals(frames.get(frame), (Integer) shown(image));
        }
    }
}
