package com.tormevel.EstevanBruins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.tormevel.EstevanBruins.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The start: opens the player screen under Robolectric, its host, as the app would launch it, and
 * prints what the screen shows. It is no test and the suite does not run it; the README's start
 * command does. Streams and game come from -D properties named as the Intent's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenStart {
    static final String[] STREAMS = {"HomeStream", "AwayStream", "PanoStream", "FrenchStream"};
    static final int STREAM_MILLIS = 90 * 60 * 1000;

    /** Registers each given stream as media on the device and builds the launching Intent. */
    static Intent launch(String apiUrl, String... streams) {
        Intent intent = new Intent().putExtra("ApiUrl", apiUrl).putExtra("ProductId", "1")
                .putExtra("ApiKey", "key").putExtra("AppId", "2").putExtra("AppKey", "app")
                .putExtra("GameId", System.getProperty("GameId", "42"));
        for (int i = 0; i < STREAMS.length; i++) {
            intent.putExtra(STREAMS[i], streams[i]);
            if (!streams[i].isEmpty()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streams[i]),
                        new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, 0));
            }
        }
        return intent;
    }

    @Test
    public void open() throws Exception {
        try (ApiServer api = new ApiServer()) {
            ActivityController<PixellotPanoPlayerActivity> screen = Robolectric.buildActivity(PixellotPanoPlayerActivity.class,
                    launch(api.url(), System.getProperty("HomeStream", "https://streams.invalid/home.m3u8"),
                            System.getProperty("AwayStream", "https://streams.invalid/away.m3u8"),
                            System.getProperty("PanoStream", "https://streams.invalid/pano.m3u8"),
                            System.getProperty("FrenchStream", ""))).setup();
            PixellotPanoPlayerActivity activity = screen.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (int i = 0; i < 50 && api.watches().isEmpty(); i++) {
                Thread.sleep(100);
            }
            for (int id : new int[] {R.id.play_modeHome, R.id.play_modeAway, R.id.play_modePano, R.id.play_modeFrench}) {
                Button button = activity.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    boolean selected = ((ColorDrawable) button.getBackground()).getColor() == Color.BLUE;
                    System.out.println("Button " + button.getText() + (selected ? " (selected)" : ""));
                }
            }
            SeekBar bar = activity.findViewById(R.id.progress);
            System.out.println("Seek bar " + bar.getProgress() + " of " + bar.getMax() + " s");
            screen.pause().stop().destroy();
        }
    }
}
