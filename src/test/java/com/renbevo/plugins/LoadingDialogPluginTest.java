/*
 * Drives the loading overlay and its tap-for-credits counter through StartActivity, then reads
 * back the views and the tap preferences. It checks rewards, the eight-hour lock, the hide and
 * show calls, and removal. The plugin is one shared instance, so each test starts a new activity
 * to rebind it, and preferences written before start() shape what that start shows.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import game.android.res.R;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogPluginTest {
    /**
     * 28,800,000 ms, the length of a tap lock.
     */
    private static final long EIGHT_HOURS = 8 * 60 * 60 * 1000;
    /**
     * Reward text while locked; the time left follows as h:mm:ss, then " hrs".
     */
    private static final String TAPPED_OUT = "All Tapped Out: \nGet More in ";

    private final LoadingDialogPlugin plugin = LoadingDialogPlugin.instance();

    private static Activity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * Holds creditsFromTaps, the lifetime tap total as an int, and timeTapsLocked, the lock's
     * start in milliseconds as a string.
     */
    private static SharedPreferences tapPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tap4CreditsPrefs", Context.MODE_PRIVATE);
    }

    private static String tapAndRead(Activity activity) {
        activity.findViewById(R.id.tap).performClick();
        return ((TextView) activity.findViewById(R.id.rewardText)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void overlayStartsAnimatedWithHelpAndZeroRewardAndHidesTapItemsOnAmazon() {
        Activity activity = start();
        assertTrue(((AnimationDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).isRunning());
        assertEquals(View.VISIBLE, visibility(activity, R.id.helpTextView));
        assertEquals("0", ((TextView) activity.findViewById(R.id.rewardText)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.tap));

        // A new start picks up the manufacturer set here; with it, the tap button and reward text
        // start invisible.
        ShadowBuild.setManufacturer("Amazon");
        activity = start();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tap));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.rewardText));
    }

    @Test
    public void tapsAddTenThousandAndKeepTheLifetimeTotal() {
        // The shown reward counts this session only, 10,000 a tap with grouping commas. The stored
        // total meanwhile grows from 50,000 by 20,000 to 70,000.
        tapPreferences().edit().putInt("creditsFromTaps", 50000).commit();
        Activity activity = start();
        assertEquals("10,000", tapAndRead(activity));
        assertEquals("20,000", tapAndRead(activity));
        assertEquals(70000, tapPreferences().getInt("creditsFromTaps", 0));
    }

    @Test
    public void tapPastTheLimitLocksTapsForEightHoursAcrossStarts() {
        // The limit is checked against the stored total before each tap. At 100,000,000 the first
        // tap goes through and makes 100,010,000; the second tap then locks, zeroes the total and
        // saves the time.
        tapPreferences().edit().putInt("creditsFromTaps", 100000000).commit();
        Activity activity = start();
        assertEquals("10,000", tapAndRead(activity)); // 100,000,000 is not past the limit
        // Taken before the locking tap, so the saved lock time must be at least this value.
        long before = System.currentTimeMillis();
        assertEquals(TAPPED_OUT + "8:00:00 hrs", tapAndRead(activity));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tap));
        assertEquals(0, tapPreferences().getInt("creditsFromTaps", -1));
        assertTrue(Long.parseLong(tapPreferences().getString("timeTapsLocked", null)) >= before);
        // Taps while locked add nothing and show the countdown again.
        assertEquals(TAPPED_OUT + "8:00:00 hrs", tapAndRead(activity));

        // The lock lives in preferences, so a new start keeps the button hidden and the countdown
        // shown.
        activity = start();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tap));
        assertTrue(tapAndRead(activity).startsWith(TAPPED_OUT));
        assertEquals(0, tapPreferences().getInt("creditsFromTaps", -1));
    }

    @Test
    public void lockShowsTimeLeftUnderEightHoursAndEndsAfter() {
        long now = System.currentTimeMillis();
        // The lock began 1 h 30 s ago (EIGHT_HOURS / 8 is one hour), which leaves 6:59:30; hours
        // carry no leading zero.
        tapPreferences().edit().putString("timeTapsLocked", "" + (now - EIGHT_HOURS / 8 - 30000)).commit();
        Activity activity = start();
        assertTrue(tapAndRead(activity).startsWith(TAPPED_OUT + "6:59:"));

        // Begun 8 h 1 s ago, the lock has ended: the button shows again and the session count
        // starts from zero.
        tapPreferences().edit().putString("timeTapsLocked", "" + (now - EIGHT_HOURS - 1000)).commit();
        activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.tap));
        assertEquals("10,000", tapAndRead(activity));
    }

    @Test
    public void getTapsReturnsTheSessionTotalAndEndsTapping() {
        Activity activity = start();
        tapAndRead(activity);
        assertEquals("10000", plugin.getTaps());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tap));
        // Once getTaps has run, further clicks leave the total unchanged.
        assertEquals("10,000", tapAndRead(activity));
    }

    @Test
    public void overlayBuiltOffTheUiThreadSurvivesHiding() throws Exception {
        // Clears the private static singleton so that instance() builds a new plugin.
        Field instance = LoadingDialogPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh process: no views looked up yet
        final LoadingDialogPlugin fresh = LoadingDialogPlugin.instance();
        // A plain UnityPlayerActivity, so that only the plugin below is created, and from a thread
        // other than the main one.
        final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        final UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Thread engine = new Thread(() -> fresh.onCreate(activity, player)); // addView is only posted, lookups find nothing
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle(); // runs addView, then the hiding that onCreate's catch asked for
        // The overlay must still sit inside the player after HideView.
        fresh.HideView();
        assertNotNull(player.findViewWithTag("loadingDialogView"));
        instance.set(null, null); // the tap items stay hidden for this game: let the next test start afresh
    }

    @Test
    public void hideAndShowCallsChangeTheViewsTheyName() {
        Activity activity = start();
        // The tap button and reward text go invisible, and clicks stop counting.
        plugin.HideTapItemView();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tap));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.rewardText));
        assertEquals("0", tapAndRead(activity));
        plugin.HideImageView();
        assertEquals(View.GONE, visibility(activity, R.id.imageView));
        plugin.ShowImageView();
        assertEquals(View.VISIBLE, visibility(activity, R.id.imageView));
        plugin.HideHelpView();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.helpTextView));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.helpTextViewShadow));
        // HideView leaves the image gone; ShowOnlyLoadAnim makes it visible again.
        plugin.HideView();
        assertEquals(View.GONE, visibility(activity, R.id.imageView));
        plugin.ShowOnlyLoadAnim();
        assertEquals(View.VISIBLE, visibility(activity, R.id.imageView));
    }

    @Test
    public void removeViewTakesTheOverlayOutOnceAndEndsTapping() {
        Activity activity = start();
        ViewGroup player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View tap = activity.findViewById(R.id.tap);
        TextView reward = activity.findViewById(R.id.rewardText);
        // The first call detaches the tagged overlay. The second call must not throw with the
        // overlay already gone, and the held tap view no longer adds credits.
        plugin.RemoveView();
        assertNull(player.findViewWithTag("loadingDialogView"));
        plugin.RemoveView();
        tap.performClick();
        assertEquals("0", reward.getText().toString());
    }
}
