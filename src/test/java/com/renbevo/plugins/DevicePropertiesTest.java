/*
 * Checks the values DeviceProperties reports once StartActivity has handed it an activity: the
 * locale tag, free and total memory in megabytes, and the rooted flag.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DevicePropertiesTest {
    private final DeviceProperties deviceProperties = DeviceProperties.instance();

    @Test
    public void localeIsLanguageWithCountryWhenThereIsOne() {
        Robolectric.buildActivity(StartActivity.class).setup();
        // A locale without a country gives just the language; one with a country gives language
        // and country joined by a hyphen.
        Locale.setDefault(new Locale("fr"));
        assertEquals("fr", deviceProperties.getLocaleFromDevice());
        Locale.setDefault(Locale.US);
        assertEquals("en-US", deviceProperties.getLocaleFromDevice());
    }

    @Test
    public void memoryIsInMegabytesTruncatedAndFreeMemoryIsReadAfresh() {
        ActivityManager activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 1572864000 / 1048576 = 1500 MB free and 2097152000 / 1048576 = 2000 MB total, both whole
        // numbers.
        memoryInfo.availMem = 1572864000L;
        memoryInfo.totalMem = 2097152000L;
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
        Robolectric.buildActivity(StartActivity.class).setup();

        assertEquals("1500", deviceProperties.getFreeMemory());
        assertEquals("2000", deviceProperties.getMaxMemory());

        // 2096103 / 1048576 ≈ 1.999, which must show as 1.99: cut to two decimals, not rounded,
        // and read again rather than kept from the first call.
        memoryInfo.availMem = 2096103L; // 1.999 MB
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
        assertEquals("1.99", deviceProperties.getFreeMemory());
    }

    @Test
    public void rootedOnlyWhenBuildTagsHoldTestKeys() {
        Robolectric.buildActivity(StartActivity.class).setup();
        // ShadowBuild.setTags changes Build.TAGS, and the rooted check sees the new tags on its
        // next call.
        ShadowBuild.setTags("release-keys");
        assertFalse(deviceProperties.isDeviceRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(deviceProperties.isDeviceRooted());
    }
}
