/*
 * Drives a native loading overlay shown over the Unity view: an animated image, help text and a
 * tap button that earns credits. onCreate inflates the layout, places the button and restores a
 * persisted tap lock. Each tap adds a fixed amount to a per-session total, userTaps, and to a
 * running count stored in SharedPreferences. Once that stored count passes its limit, the count is
 * reset and an 8-hour lock starts from a saved timestamp. UI changes go through runOnUiThread
 * because the public methods are called from outside the UI thread. Flags stop credits being added
 * after the view is removed or the session total is claimed.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import game.android.res.R;

import java.text.DecimalFormat;
import java.util.Calendar;

public class LoadingDialogPlugin extends UnityPlugin {
    private static LoadingDialogPlugin instance;

    private LoadingDialogPlugin() {
        TAG = "LoadingDialog";
    }

    public static LoadingDialogPlugin instance() {
        if (instance == null) {
            instance = new LoadingDialogPlugin();
        }
        return instance;
    }

    //region VARIABLES
    private String gameObjectName = "NativeCallbacks";
    /**
     * Credits earned in this session only; reset in onCreate and returned by getTaps.
     */
    private int userTaps = 0;
    /**
     * Running total that survives restarts in SharedPreferences; it is compared with
     * limitOfCredits before each tap is added.
     */
    private int creditsFromTaps = 0;
    /**
     * Epoch milliseconds when the current lock began; only set by isLocked, and read by the
     * countdown in onCreate.
     */
    private long lastTapTime = 0;
    private TextView rewardTextView;
    private TextView helpTextView;
    private TextView helpTextViewShadow;
    private ImageView imageView;
    private Button tapButton;
    /**
     * Set once RemoveView has detached the overlay; after that RemoveView and addCredits return at
     * once.
     */
    private boolean hidden = false;
    /**
     * Set by getTaps; once true, addCredits ignores further taps.
     */
    private boolean claimed = false;
    /**
     * While true, onClick does nothing; set by an active lock, by reaching the limit, or by
     * HideTapItemView.
     */
    private boolean tapLocked = false;
    /**
     * Credits added per tap, to both userTaps and creditsFromTaps.
     */
    private int credits = 10000;
    private int limitOfCredits = 100000000;
    private boolean hideForThisGame = false;
    private boolean hideLoadingAnimation = false;
    private DecimalFormat commaFormat;

    private SharedPreferences sharedpreferences;
    public final String TAPS_PREFERENCES = "tap4CreditsPrefs";
    public final String NUM_OF_TAPS_KEY = "creditsFromTaps";
    public final String TIME_TAPS_LOCKED = "timeTapsLocked";


    /**
     * tapPaddingSide and tapPaddingButton are in dp and are converted to pixels with the screen
     * density in onCreate.
     */
    private int tapButtonAlign = 1; //0=left 1=right
    private int tapPaddingSide = 0;
    private int tapPaddingButton = 0;

    AnimationDrawable animacion;
    private String currentText;


    @Override
    public void onCreate(final Activity activity, final UnityPlayer uPlayer) {
        super.onCreate(activity, uPlayer);
        commaFormat = new DecimalFormat("#,##0");

        hidden = false;
        claimed = false;
        userTaps = 0;

        sharedpreferences = getRootContext().getSharedPreferences(TAPS_PREFERENCES, Context.MODE_PRIVATE);
        // Restores the persisted total so the limit spans app restarts; 0 when nothing is stored.
        creditsFromTaps = sharedpreferences.getInt(NUM_OF_TAPS_KEY, 0);
        // isLocked() also sets lastTapTime to the stored lock time. The countdown below depends on
        // that side effect.
        tapLocked = isLocked();

        try {
            // The inflated root is tagged so RemoveView can later find it with findViewWithTag.
            final View loadingDialogView = activity.getLayoutInflater().inflate(R.layout.activity_loading_dialog, null);
            loadingDialogView.setTag("loadingDialogView");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    uPlayer.addView(loadingDialogView);
                }
            });

            imageView = activity.findViewById(R.id.imageView);
            // The image's drawable must be an AnimationDrawable for this cast to succeed; starting
            // it through post defers start until the view is processed on the UI thread.
            if (!hideLoadingAnimation) {
                animacion = (AnimationDrawable) imageView.getDrawable();
                imageView.post(new Runnable() {
                    public void run() {
                        animacion.start();
                    }
                });
            } else {
                HideImageView();
            }

            helpTextView = activity.findViewById(R.id.helpTextView);
            helpTextView.setMovementMethod(LinkMovementMethod.getInstance());

            helpTextViewShadow = activity.findViewById(R.id.helpTextViewShadow);

            rewardTextView = activity.findViewById(R.id.rewardText);

            Resources res = activity.getResources();
            String rewardTextFormat = res.getString(R.string.loading_credits);


            RelativeLayout tapCreditsLayout = activity.findViewById(R.id.tapCreditsLayout);
            float scale = activity.getResources().getDisplayMetrics().density;
            // Converts dp to pixels and rounds to nearest, e.g. 10 dp at density 2.625 gives 26.25
            // + 0.5 = 26.75, cast to 26 px.
            int paddingPixelsSide = (int) (tapPaddingSide * scale + 0.5f);
            int paddingPixelsButton = (int) (tapPaddingButton * scale + 0.5f);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The side margin goes on the left for left alignment (0) and on the right for any
            // other value; the bottom margin is always applied.
            layoutParams.setMargins(tapButtonAlign == 0 ? paddingPixelsSide : 0, 0, tapButtonAlign == 0 ? 0 : paddingPixelsSide, paddingPixelsButton);
            if (tapButtonAlign == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tapCreditsLayout.setLayoutParams(layoutParams);

            tapButton = activity.findViewById(R.id.tap);
            tapButton.setOnClickListener(this);
            tapButton.bringToFront();

            if (tapLocked) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (tapButton != null) {
                            tapButton.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                DecimalFormat formatter = new DecimalFormat("00");
                // Time left is the lock start plus 8 hours minus now, e.g. a lock set 2.5 hours
                // ago leaves 19,800,000 ms, shown as "5:30:00".
                long timeDifference = (lastTapTime + 60 * 60 * 8 * 1000) - Calendar.getInstance().getTimeInMillis();
                long seconds = (timeDifference / 1000) % 60;
                long minutes = (timeDifference / (1000 * 60)) % 60;
                // Hours are not wrapped at 24, while minutes and seconds are taken modulo 60 and
                // zero-padded to two digits.
                long hour = timeDifference / (1000 * 60 * 60);
                String timeLeft = hour + ":" + formatter.format(minutes) + ":" + formatter.format(seconds);


                setRewardText("All Tapped Out: " + "\n"
                        + "Get More in " + timeLeft + " hrs");

            } else {
                setRewardText("" + userTaps);
            }


        }
        catch (Exception e) {
            // Any failure while building the overlay marks it to be hidden for this run instead of
            // letting onCreate throw.
            hideForThisGame = true;
            Log.i("LoadingDialogPluginm", "LocalNotificationsPlugin.onCreate() Exception: " + e.toString());
        }

        // Runs whether or not the setup above succeeded, so the tap items are hidden on Amazon
        // devices and after a setup failure.
        if (shouldHide()) {
            try {
                HideTapItemView();
            } catch (Exception e) {
                Log.i("LoadingDialogPluginm", "Exception on HideTapItemView(). " + e.toString());
            }
        }
        Log.i("LoadingDialogPlugin", "...onCreate()");
    }

    private boolean shouldHide() {
        if (android.os.Build.MANUFACTURER.equals("Amazon"))
            return true;
        return hideForThisGame;
    }

    @Override
    public void onClick(View view) {
        // Only the tap button is handled; a locked state turns the click into a no-op.
        if (view.getId() == R.id.tap) {
            if (!tapLocked)
                addCredits();
        }
    }

    public void RemoveView() {
        if (hidden) {
            return;
        }
        //Remember! This won't destroy the view but disconnect it until adding again.
        final View loadingDialogView = unityPlayer.getView().findViewWithTag("loadingDialogView");
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                unityPlayer.removeView(loadingDialogView);
            }
        });
        // Set right after posting, not after the removal has run on the UI thread.
        hidden = true;
        Log.i("LoadingDialogPlugin", "...RemoveView()");
    }

    public void HideTapItemView() {
        // Also locks tapping, so a hidden button cannot earn credits through onClick.
        tapLocked = true;
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (rewardTextView != null) {
                    rewardTextView.setVisibility(View.INVISIBLE);
                }
                if (tapButton != null) {
                    tapButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        Log.i("LoadingDialogPlugin", "...HideTapItemView()");
    }

    public void HideImageView() {
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
        });

        Log.i("LoadingDialogPlugin", "...HideImageView()");
    }

    public void ShowImageView() {
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("LoadingDialogPlugin", String.valueOf(imageView));
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
                Log.i("LoadingDialogPlugin", String.valueOf(imageView));
            }
        });

        Log.i("LoadingDialogPlugin", "...ShowImageView()");
    }

    public void HideHelpView() {
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (helpTextView != null) {
                    helpTextView.setVisibility(View.INVISIBLE);
                }
                if (helpTextViewShadow != null) {
                    helpTextViewShadow.setVisibility(View.INVISIBLE);
                }
            }
        });

        Log.i("LoadingDialogPlugin", "...HideHelpView()");
    }

    /**
     * Hides the tap items, help text and animation, leaving the attached but empty overlay in
     * place.
     */
    public void HideView() {
        HideTapItemView();
        HideHelpView();
        HideImageView();
        Log.i("LoadingDialogPlugin", "<<<HideView()");
    }

    /**
     * Same as HideView except the loading animation is made visible.
     */
    public void ShowOnlyLoadAnim() {
        HideTapItemView();
        HideHelpView();
        ShowImageView();
        Log.i("LoadingDialogPlugin", "...ShowOnlyLoadAnim()");
    }

    public String getTaps() {
        // Marks the session total as claimed so later taps are ignored, and hides the button.
        claimed = true;
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (tapButton != null) {
                    tapButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Returns the raw total as plain digits, e.g. "30000", without the comma grouping used on
        // screen.
        return "" + userTaps;
    }


    public void addCredits() {
        if (hidden) {
            return;
        }
        if (claimed) {
            return;
        }
        Resources res = unityActivity.getResources();
        String rewardTextFormat = res.getString(R.string.loading_credits);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The check uses the stored total before this tap is added: at 10,000 per tap, tap 10,001
        // brings it to 100,010,000 and tap 10,002 triggers the lock.
        if (creditsFromTaps > limitOfCredits) {
            Log.i("LoadingDialogPlugin", "addCredits() !!!!LIMIT!!!!");
            unityActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (tapButton != null) {
                        tapButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Resets the stored total so a new cycle starts once the lock expires.
            editor.putInt(NUM_OF_TAPS_KEY, 0);
            // The lock start is stored as a string of epoch milliseconds, the form isLocked reads
            // back. commit writes synchronously, so the lock is on disk before the method returns.
            editor.putString(TIME_TAPS_LOCKED, Calendar.getInstance().getTimeInMillis() + "");
            editor.commit();

            tapLocked = true;
            DecimalFormat formatter = new DecimalFormat("00");
            // The lock starts now, so the countdown shows the full 8 hours, "8:00:00".
            long timeDifference = 60 * 60 * 8 * 1000;
            long seconds = (timeDifference / 1000) % 60;
            long minutes = (timeDifference / (1000 * 60)) % 60;
            long hour = timeDifference / (1000 * 60 * 60);
            String timeLeft = hour + ":" + formatter.format(minutes) + ":" + formatter.format(seconds);
            setRewardText("All Tapped Out: " + "\n"
                    + "Get More in " + timeLeft + " hrs");
        } else {
            // This tap's credits do not count toward the lock that triggers it; the next tap is
            // the one that checks the total.
            userTaps += credits;
            saveTapCredits(editor);
            // Shown with grouping, e.g. 30000 as "30,000".
            setRewardText(commaFormat.format(userTaps));
        }
    }

    private void saveTapCredits(SharedPreferences.Editor editor) {
        if (editor == null) {
            return;
        }
        // Increments in memory before writing, so the in-memory value and the stored value stay
        // equal; apply writes in the background.
        creditsFromTaps += credits;
        editor.putInt(NUM_OF_TAPS_KEY, creditsFromTaps);
        editor.apply();
    }

    public boolean isLocked() {
        // No stored timestamp means tapping has never been locked.
        String timeTapsLocked = sharedpreferences.getString(TIME_TAPS_LOCKED, null);
        if (timeTapsLocked == null) {
            return false;
        }

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long timeDifference = currentTime - Long.parseLong(timeTapsLocked);

        // Elapsed time is truncated to whole seconds and compared with 8 hours, 28,800 seconds;
        // exactly 8 hours counts as unlocked.
        if (timeDifference / 1000 < 60 * 60 * 8) {
            // Side effect: records the lock start so the countdown in onCreate measures from it.
            lastTapTime = Long.parseLong(timeTapsLocked);
            return true;
        }

        return false;
    }

    private void setRewardText(String s) {
        // The runnable reads the field when it runs, not when it is posted, so if two updates are
        // queued both show the newer text.
        currentText = s;
        unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                rewardTextView.setText(currentText);
            }
        });
    }

    //endregion
}
