/*
 * Drives the player screen under Robolectric with the main looper paused, so each idle call
 * advances media playback and timers by whole seconds and the seek bar can be checked to the
 * second. The open helpers build the launch Intent through PlayerScreenStart.launch, register each
 * stream's length, and run the screen's lifecycle through setup. The bundled ApiServer records the
 * watch requests that the screen sends through Volley. Every test needs startApi to run before it
 * opens the screen, and the screen is torn down before the server closes.
 */
package com.tormevel.EstevanBruins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.volley.NetworkDispatcher;
import com.tormevel.EstevanBruins.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PixellotPanoPlayerActivityTest {
    private static final String HOME = "https://streams.invalid/home";
    private static final String AWAY = "https://streams.invalid/away";
    private static final String PANO = "https://streams.invalid/pano";
    private static final String FRENCH = "https://streams.invalid/french";

    private ApiServer api;
    /**
     * Set only by open; it stays null in tests that never open the screen, which closeScreenAndApi
     * checks for.
     */
    private ActivityController<PixellotPanoPlayerActivity> controller;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer();
    }

    @After
    public void closeScreenAndApi() {
        if (controller != null) {
            // The screen is torn down before the server closes, so its lifecycle ends while the
            // server it sends to is still up.
            controller.pause().stop().destroy();
        }
        api.close();
    }

    /** Launches the screen with the home and pano streams, those given, and a stream length each. */
    private void open(Intent intent) {
        // These lengths are registered after launch has registered every non-empty stream at 5400
        // s (90 minutes), so away, pano and French play as 3000, 4000 and 3600 s, while home keeps
        // 5400 s.
        length(AWAY, 3000);
        length(PANO, 4000);
        length(FRENCH, 3600);
        controller = Robolectric.buildActivity(PixellotPanoPlayerActivity.class, intent).setup();
        // Runs the prepared callback and lets the bar's first second pass, so progress starts from
        // 1.
        idle(1);
    }

    private void open(String away, String french) {
        open(PlayerScreenStart.launch(api.url(), HOME, away, PANO, french));
    }

    private static void length(String stream, int seconds) {
        // The second MediaInfo argument is the preparation delay, so at 0 a stream prepares as
        // soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Waits for work done on other threads, such as Volley requests reaching the server.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all. Each round idles the main
        // looper so that responses posted back to it are handled.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold once the polling ends.
        assertTrue(condition.getAsBoolean());
    }

    private static long volleyThreads() {
        // Counts live Volley network dispatcher threads, so a test can tell how many request
        // queues the screen has started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    private void press(int id) {
        view(id).performClick();
    }

    private int color(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    private int icon() {
        // Gives the drawable resource id of the play/pause image, which shows whether the screen
        // is playing (pause icon) or paused (play icon).
        return shadowOf(((ImageView) view(R.id.start_pause)).getDrawable()).getCreatedFromResId();
    }

    private SeekBar bar() {
        return view(R.id.progress);
    }

    private int progress() {
        return bar().getProgress();
    }

    @Test
    public void opensOnHomeWithEmptyStreamsHiddenAndFrenchAsHighlight() {
        open("", FRENCH);
        assertEquals("English", ((Button) view(R.id.play_modeHome)).getText().toString());
        assertEquals(Color.BLUE, color(R.id.play_modeHome));
        assertEquals(Color.GRAY, color(R.id.play_modePano));
        assertEquals(Color.GRAY, color(R.id.play_modeFrench));
        // An empty away stream hides its button altogether.
        assertEquals(View.GONE, view(R.id.play_modeAway).getVisibility());
        assertEquals(R.drawable.ic_pause_white_48dp, icon());
        // The bar's maximum is the home stream's length: 5400 s.
        assertEquals(5400, bar().getMax());
        press(R.id.play_modeFrench);
        idle(1);
        assertEquals(3600, bar().getMax());
    }

    @Test
    public void playPauseStopsAndResumesTheBar() {
        open(AWAY, "");
        idle(3);
        press(R.id.start_pause);
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon());
        // Progress freezes at this value while paused and resumes from it, so after 3 more seconds
        // it reads paused + 3.
        int paused = progress();
        idle(3);
        assertEquals(paused, progress());
        press(R.id.start_pause);
        assertEquals(R.drawable.ic_pause_white_48dp, icon());
        idle(3);
        assertEquals(paused + 3, progress());
    }

    @Test
    public void stopResetsTheBarAndPlayRestartsWithANewWatch() throws Exception {
        open(AWAY, "");
        idle(3);
        press(R.id.stop);
        // Stop resets the bar to 0. Play then opens the stream again from the start.
        assertEquals(0, progress());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon());
        idle(3);
        assertEquals(0, progress());
        press(R.id.start_pause);
        assertEquals(R.drawable.ic_pause_white_48dp, icon());
        idle(3);
        assertEquals(3, progress());
        // One watch comes from the first open and a second from playing again after stop.
        waitFor(() -> api.watches().size() == 2);
    }

    @Test
    public void backwardJumpsTenSecondsAndShowsItAtOnce() {
        open(AWAY, "");
        idle(20);
        int before = progress();
        press(R.id.backward);
        // The bar moves back by 10 at once, with no idle: while a seek is under way, the processor
        // reports the seek target instead of the player position.
        assertEquals(before - 10, progress());
        idle(2);
        assertEquals(before - 8, progress());
    }

    @Test
    public void draggingTheBarSeeks() {
        open(AWAY, "");
        SeekBar bar = bar();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        int dragged = progress();
        // A tap at the midpoint of a 5400-second bar lands far beyond 1000 s. The check after two
        // seconds allows one second either way.
        assertTrue(dragged > 1000);
        idle(2);
        assertEquals(dragged + 2, progress(), 1);
    }

    @Test
    public void streamButtonsSwitchModeAndSelection() {
        open(AWAY, "");
        idle(10);
        press(R.id.play_modeAway);
        idle(1);
        assertEquals(Color.GRAY, color(R.id.play_modeHome));
        assertEquals(Color.BLUE, color(R.id.play_modeAway));
        assertEquals(3000, bar().getMax());
        // A mode change keeps the position: 1 s from open, plus 10, plus 1 after the switch, makes
        // 12.
        assertEquals(12, progress());
        press(R.id.play_modePano);
        idle(1);
        assertEquals(Color.GRAY, color(R.id.play_modeAway));
        assertEquals(Color.BLUE, color(R.id.play_modePano));
        assertEquals(4000, bar().getMax());
        press(R.id.play_modeHome);
        idle(1);
        assertEquals(Color.BLUE, color(R.id.play_modeHome));
        assertEquals(Color.GRAY, color(R.id.play_modePano));
        assertEquals(5400, bar().getMax());
    }

    @Test
    public void tapShowsControlsForFourSeconds() {
        open(AWAY, "");
        press(R.id.surface);
        assertEquals(View.VISIBLE, view(R.id.control_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.play_buttonBar).getVisibility());
        idle(3);
        // After 3 of the 4 seconds the controls are still shown. One more second hides both the
        // controls and the button bar.
        assertEquals(View.VISIBLE, view(R.id.control_layout).getVisibility());
        idle(1);
        assertEquals(View.GONE, view(R.id.control_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.play_buttonBar).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open(AWAY, "");
        idle(3);
        // Pausing the screen's lifecycle acts like stop: the icon turns to play and the bar stays
        // at 0.
        controller.pause();
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon());
        idle(3);
        assertEquals(0, progress());
    }

    @Test
    public void watchesAreLoggedPerStreamOnOneQueueAndFailuresDoNotStopPlayback() throws Exception {
        long threadsBefore = volleyThreads();
        open(AWAY, FRENCH);
        waitFor(() -> api.watches().size() == 1);
        press(R.id.play_modePano);
        waitFor(() -> api.watches().size() == 2);
        press(R.id.play_modeFrench);
        waitFor(() -> api.watches().size() == 3);
        String query = "PRODUCT_ID=1&API_KEY=key&APP_ID=2&APP_KEY=app";
        // The home watch has no stream segment. Pano and French send their own segments, and all
        // three share the same query of product, API and app keys.
        assertEquals(List.of(new ApiServer.Watch("42", null, query), new ApiServer.Watch("42", "3", query),
                new ApiServer.Watch("42", "5", query)), api.watches());
        // Four new dispatcher threads in total, even after three requests, so every watch goes
        // through one shared Volley queue.
        assertEquals(threadsBefore + 4, volleyThreads());

        controller.pause().stop().destroy();
        // Destroying the screen ends its queue's dispatcher threads before the next screen opens.
        waitFor(() -> volleyThreads() == threadsBefore);
        // With the server closed, the next screen's watch request fails, and the screen logs that
        // failure.
        api.close();
        open(AWAY, "");
        waitFor(() -> ShadowLog.getLogsForTag("PixellotPanoPlayerActivity").stream()
                .anyMatch(log -> log.msg.equals("Failed to send http request via Volley")));
        int failedAt = progress();
        idle(2);
        // Playback goes on after the failed request.
        assertEquals(failedAt + 2, progress());
    }

    @Test
    public void aStreamThatCannotBeOpenedIsLogged() {
        // The overriding HomeStream extra names a URI that has no registered media, so the media
        // player rejects it. The processor passes that error to onError, and the screen logs it.
        open(PlayerScreenStart.launch(api.url(), HOME, AWAY, PANO, "").putExtra("HomeStream", HOME + "/missing"));
        assertTrue(ShadowLog.getLogsForTag("PixellotPanoPlayerActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Error:Don't know what to do with dataSource")));
    }

    @Test
    public void manifestDeclaresTheAdmPermission() throws Exception {
        // Looking the permission up by name fails unless the app's manifest declares it.
        assertEquals(Manifest.permission.RECEIVE_ADM_MESSAGE, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.RECEIVE_ADM_MESSAGE, 0).name);
    }
}
