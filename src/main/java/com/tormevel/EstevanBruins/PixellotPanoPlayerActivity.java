/*
 * Plays a multi-stream game video through the Pixellot SDK and reports each viewing to a web API.
 * Launch extras supply API credentials and up to four stream URIs. Once the player's surface
 * becomes available, startPlaying builds a single PixellotProcessor that maps the HD, HIGHLIGHT
 * and PANORAMIC modes to those URIs, and it shows a button only for each non-empty stream. The
 * click handlers, lifecycle callbacks and progress loop all share the flags isPlaying and
 * isStopped, which decide whether a tap starts, pauses or resumes playback. A main-thread Handler
 * refreshes the seek bar once per second while playing, and logWatch posts a Volley request each
 * time playback starts or the stream is switched.
 */
package com.tormevel.EstevanBruins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.pixellot.player.sdk.OnPlayerReadyListener;
import com.pixellot.player.sdk.PixellotPlayer;
import com.pixellot.player.sdk.PixellotProcessor;
import com.pixellot.player.sdk.PlayMode;

public class PixellotPanoPlayerActivity extends Activity implements PixellotPlayer.SurfaceTextureListener {

    private static final String TAG = "PixellotPanoPlayerActivity";
    /**
     * Stream ids sent by logWatch as the last path segment. The home button sends 0 rather than
     * GAMESTREAMID_HOME, so home views are logged with no segment at all.
     */
    public static final int GAMESTREAMID_HOME = 1;
    public static final int GAMESTREAMID_AWAY = 2;
    public static final int GAMESTREAMID_PANO = 3;
    public static final int GAMESTREAMID_VIPR = 4;
    public static final int GAMESTREAMID_FRENCH = 5;

    private Uri HomeStream;
    private Uri AwayStream;
    private Uri PanoStream;

    /**
     * Read from the launching intent in onCreate and concatenated by logWatch into every request
     * URL. Java string concatenation turns a missing extra into the text null in that URL.
     */
    private String ApiUrl;
    private String ProductId;
    private String ApiKey;
    private String AppId;
    private String AppKey;
    private String GameId;
    /**
     * Id of the currently selected stream button, 0 for home. startPlaying resends it each time
     * playback starts again.
     */
    private int AudioId = 0;
    private Uri FrenchStream;

    private ImageView start_pause;
    private Button startRecording;
    private SurfaceTexture texture;
    /**
     * isPlaying tracks the pause state. isStopped is true from stop() until startPlaying runs, and
     * it routes the next play tap to startPlaying instead of resume.
     */
    private boolean isPlaying;
    private boolean isRecording;
    private PixellotProcessor pixellotProcessor;
    private PixellotPlayer pixellotPlayer;
    private long duration;
    private SeekBar seekBar;
    private boolean isStopped = false;
    /**
     * Built while the activity is constructed on the main thread, so the progress runnable it
     * posts runs on the UI thread.
     */
    private Handler handler = new Handler(); // to post messages
    private Runnable updateProgressRunnable; // Runnable to update SeekBar
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
    private RequestQueue queue; // one for all watch logs, stopped in onDestroy


    private OnPlayerReadyListener onPlayerReadyListener = new OnPlayerReadyListener() {
        @Override
        public void onPlayerCreated(SimpleExoPlayer exoPlayer) {
        }

        @Override
        public void onPlayerReady() {
            // Duration is first known here, so the seek bar's range, its listener and the progress
            // loop are only set up once the player is ready. A non-positive duration leaves the
            // bar without a listener.
            duration = pixellotProcessor.getDuration();

            if (duration > 0) {
                // The bar uses the processor's own offset units, since its progress comes from
                // getCurrentOffset and is fed back to jumpToTimestamp.
                seekBar.setMax((int) duration);
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                startUpdatingProgress();
            }
        }

        @Override
        public void onPlayerReleased() {
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "Error:" + ((e == null) ? "NULL" : e.getMessage()));
        }

        @Override
        public void onPlayerStateChanged(int state) {
        }
    };

    //<editor-fold desc="Pixellot implementation">
    public static final int DELAY_MILLIS = 1000;
    /**
     * How long the controls stay visible after a tap on the video surface.
     */
    public static final int DELAY_HIDING_CONTROLS_MILLIS = 4000;

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen fully stops playback and clears the bar. When the user returns, a
        // play tap goes through startPlaying because isStopped is now true.
        stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            // Stops the shared queue from dispatching, so no watch-log request is sent after the
            // activity is destroyed.
            queue.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pixellot_pano_player);

        Intent intent = getIntent();
        if (intent != null) {
            ApiUrl = intent.getStringExtra("ApiUrl");
            ProductId = intent.getStringExtra("ProductId");
            ApiKey = intent.getStringExtra("ApiKey");
            AppId = intent.getStringExtra("AppId");
            AppKey = intent.getStringExtra("AppKey");
            GameId = intent.getStringExtra("GameId");
        }

        pixellotPlayer = findViewById(R.id.surface);
        // onCreate never starts playback itself; it waits for onSurfaceTextureAvailable.
        pixellotPlayer.setSurfaceTextureListener(this);
        start_pause = findViewById(R.id.start_pause);

        start_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three-way toggle. After a stop the tap goes to startPlaying; otherwise it pauses
                // or resumes, then flips isPlaying and refreshes the icon.
                if (isStopped) {
                    startPlaying();
                } else {
                    if (isPlaying) {
                        pause();
                    } else {
                        resume();
                        // The progress runnable is posted rather than run, so it first executes
                        // after this handler has set isPlaying to true. Run directly, it would see
                        // false and end the loop at once.
                        startUpdatingProgress();
                    }

                    isPlaying = !isPlaying;
                    updateImage();
                }
            }
        });

        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pixellotProcessor.jumpBackwards(10); // jump 10 seconds back
                // Syncs the bar straight away instead of waiting up to one DELAY_MILLIS tick.
                seekBar.setProgress(pixellotProcessor.getCurrentOffset());
            }
        });

        seekBar = findViewById(R.id.progress);
        onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The update loop's setProgress calls also fire this
                // callback, with fromUser false, and must not jump the stream.
                if (fromUser) {
                    pixellotProcessor.jumpToTimestamp(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        final LinearLayout controlLayout = findViewById(R.id.control_layout);
        final LinearLayout buttonBar = findViewById(R.id.play_buttonBar);

        pixellotPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlLayout.setVisibility(View.VISIBLE);
                buttonBar.setVisibility(View.VISIBLE);

                // Each tap posts its own hide on a new Handler, and earlier pending hides are not
                // removed. With taps at 0 s and 3 s, the controls are hidden at 4 s, just 1 s
                // after the second tap.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlLayout.setVisibility(View.GONE);
                        buttonBar.setVisibility(View.GONE);
                    }
                }, DELAY_HIDING_CONTROLS_MILLIS);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // On first availability pixellotProcessor is still null, so only the texture is kept and
        // startPlaying builds the processor around pixellotPlayer. On later calls the new texture
        // and size are pushed before playback starts again.
        texture = surfaceTexture;
        if (pixellotProcessor != null) {
            pixellotProcessor.setTexture(surfaceTexture);
            pixellotProcessor.setSurfaceSize(width, height);
        }
        startPlaying();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Only forwards the new surface and size; playback state is untouched.
        texture = surfaceTexture;
        if (pixellotProcessor != null) {
            pixellotProcessor.setTexture(surfaceTexture);
            pixellotProcessor.setSurfaceSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private void pause() {
        // Pausing when already paused does nothing.
        if (isPlaying) {
            pixellotProcessor.pause();
        }
    }

    private void resume() {
        // After stop(), start() is called before resume().
        if (isStopped) {
            pixellotProcessor.start();
        }
        pixellotProcessor.resume();
    }

    private void startPlaying() {

        // The processor is built once per activity. Later calls skip straight to restarting it
        // with the same stream mapping.
        if (pixellotProcessor == null) {

            Intent intent = getIntent();
            if (intent != null) {

                String homeUri = intent.getStringExtra("HomeStream");
                String awayUri = intent.getStringExtra("AwayStream");
                String panoUri = intent.getStringExtra("PanoStream");
                String frenchUri = intent.getStringExtra("FrenchStream");

                this.HomeStream = Uri.parse((homeUri.length() > 0)
                        ? homeUri : "");
                this.AwayStream = Uri.parse((awayUri.length() > 0)
                        ? awayUri : "");
                this.PanoStream = Uri.parse((panoUri.length() > 0)
                        ? panoUri : "");
                this.FrenchStream = Uri.parse((frenchUri.length() > 0)
                        ? frenchUri : "");
                // HIGHLIGHT has a single URI slot. It gets the away stream, which is replaced by
                // the French stream when both extras are non-empty, because the French check runs
                // later.
                Uri frontUri = Uri.parse("");

                final Button homeButton = findViewById(R.id.play_modeHome);
                final Button awayButton = findViewById(R.id.play_modeAway);
                final Button panoButton = findViewById(R.id.play_modePano);
                final Button frenchButton = findViewById(R.id.play_modeFrench);

                // Every stream button's handler repaints all four buttons, so exactly one is blue;
                // home starts as the blue one.
                homeButton.setBackgroundColor(Color.BLUE);
                awayButton.setBackgroundColor(Color.GRAY);
                panoButton.setBackgroundColor(Color.GRAY);
                frenchButton.setBackgroundColor(Color.GRAY);

                // A stream with an empty extra gets no listener and its button is hidden.
                if (homeUri.length() > 0) {
                    homeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            homeButton.setBackgroundColor(Color.BLUE);
                            awayButton.setBackgroundColor(Color.GRAY);
                            panoButton.setBackgroundColor(Color.GRAY);
                            frenchButton.setBackgroundColor(Color.GRAY);
                            pixellotProcessor.changePlayMode(PlayMode.HD);
                            // Home logs as 0, so logWatch adds no stream segment.
                            AudioId = 0;
                            logWatch(AudioId);
                        }
                    });

                } else {
                    homeButton.setVisibility(View.GONE);
                }

                if (awayUri.length() > 0) {
                    frontUri = this.AwayStream;
                    awayButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            homeButton.setBackgroundColor(Color.GRAY);
                            awayButton.setBackgroundColor(Color.BLUE);
                            panoButton.setBackgroundColor(Color.GRAY);
                            frenchButton.setBackgroundColor(Color.GRAY);
                            // Away and French both switch to HIGHLIGHT, which plays whichever URI
                            // frontUri held at build time. The two buttons differ only in the id
                            // they log.
                            pixellotProcessor.changePlayMode(PlayMode.HIGHLIGHT);
                            AudioId = GAMESTREAMID_AWAY;
                            logWatch(AudioId);
                        }
                    });
                } else {
                    awayButton.setVisibility(View.GONE);
                }

                if (panoUri.length() > 0) {
                    panoButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            homeButton.setBackgroundColor(Color.GRAY);
                            awayButton.setBackgroundColor(Color.GRAY);
                            panoButton.setBackgroundColor(Color.BLUE);
                            frenchButton.setBackgroundColor(Color.GRAY);
                            pixellotProcessor.changePlayMode(PlayMode.PANORAMIC);
                            AudioId = GAMESTREAMID_PANO;
                            logWatch(AudioId);
                        }
                    });
                } else {
                    panoButton.setVisibility(View.GONE);
                }

                if (frenchUri.length() > 0) {
                    frontUri = this.FrenchStream;
                    // When a French stream is present, the home button is relabelled English.
                    homeButton.setText("English");
                    frenchButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            homeButton.setBackgroundColor(Color.GRAY);
                            awayButton.setBackgroundColor(Color.GRAY);
                            panoButton.setBackgroundColor(Color.GRAY);
                            frenchButton.setBackgroundColor(Color.BLUE);
                            pixellotProcessor.changePlayMode(PlayMode.HIGHLIGHT);
                            AudioId = GAMESTREAMID_FRENCH;
                            logWatch(AudioId);
                        }
                    });
                } else {
                    frenchButton.setVisibility(View.GONE);
                }

                // Each PlayMode is bound to one URI here. The buttons only switch modes
                // afterwards, so the stream URIs stay fixed for the processor's lifetime.
                PixellotProcessor.Builder builder = new PixellotProcessor.Builder(this)
                        .info(PlayMode.HD, this.HomeStream)
                        .info(PlayMode.HIGHLIGHT, frontUri)
                        .info(PlayMode.PANORAMIC, this.PanoStream)
                        .player(pixellotPlayer)
                        .listener(onPlayerReadyListener);

                pixellotProcessor = builder.build();

                start_pause.setImageResource(R.drawable.ic_pause_white_48dp);
                pixellotPlayer.setVisibility(View.VISIBLE);
                pixellotProcessor.start();
            }
        }


        start_pause.setImageResource(R.drawable.ic_pause_white_48dp);
        pixellotPlayer.setVisibility(View.VISIBLE);
        pixellotProcessor.start();
        // Flags are set after start, so the click toggle and the progress loop see a playing,
        // unstopped state.
        isPlaying = true;
        isStopped = false;

        updateImage();
        // Every start, including a restart after stop or onPause, logs a view for the currently
        // selected stream.
        logWatch(AudioId);
    }

    private void startUpdatingProgress() {
        // Remove any existing callbacks to avoid duplicates
        if (updateProgressRunnable != null) {
            handler.removeCallbacks(updateProgressRunnable);
        }

        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop reschedules itself every DELAY_MILLIS only while playing. Pausing or
                // stopping lets it lapse, and a later startUpdatingProgress begins a new loop.
                if (duration > 0 && isPlaying) {
                    int currentPosition = pixellotProcessor.getCurrentOffset();
                    seekBar.setProgress(currentPosition);
                    handler.postDelayed(updateProgressRunnable, DELAY_MILLIS);
                }
            }
        };

        handler.post(updateProgressRunnable);
    }

    private void stop() {
        // This guard stops processor.stop from running twice, for example on repeated stop taps or
        // an onPause after a stop.
        if (!isStopped) {
            if (pixellotProcessor != null) {
                pixellotProcessor.stop();
                isPlaying = false;
                handler.removeCallbacks(updateProgressRunnable);
            }
        }

        isStopped = true;

        // The bar and icon are reset even when no processor has been built yet.
        seekBar.setProgress(0);
        updateImage();
        if (isRecording && pixellotProcessor != null) {
            pixellotProcessor.stopRecording();
        }
    }

    private void updateImage() {
        int pauseOrPlayImage = isPlaying ? R.drawable.ic_pause_white_48dp : R.drawable.ic_play_arrow_white_48dp;
        start_pause.setImageResource(pauseOrPlayImage);
    }
    //</editor-fold>
    private void logWatch(Integer AudioStream) {
        // The queue is created on the first log and reused for all later ones.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }

        // For GameId 42 and AudioStream 2 the path ends in /games/42/played/2, followed by the
        // four credential query parameters. For home (0) it ends in /games/42/played.
        String logurl = this.ApiUrl + "/games/" + this.GameId + "/played";
        if (AudioStream > 0) {
            logurl = logurl + "/" + AudioStream;
        }

        logurl = logurl + "?PRODUCT_ID=" + this.ProductId;
        logurl = logurl + "&API_KEY=" + this.ApiKey;
        logurl = logurl + "&APP_ID=" + this.AppId;
        logurl = logurl + "&APP_KEY=" + this.AppKey;

        // The response body is ignored and a failure is only logged, so a lost watch log never
        // affects playback.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, logurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to send http request via Volley");
            }
        });
        queue.add(stringRequest);
    }
}
