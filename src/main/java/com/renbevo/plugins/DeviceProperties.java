/*
 * Reports device facts to Unity as strings: the locale tag, free and total RAM in MiB, and whether
 * the device looks rooted. onCreate must run before either memory getter: it gets the
 * ActivityManager, fills the shared MemoryInfo that getFreeMemory refreshes, and reads maxSize
 * from it once. The root check is the OR of three probes: build tags, known su file paths and a
 * which lookup.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class DeviceProperties extends UnityPlugin
{
    private static DeviceProperties instance;

    private DeviceProperties()
    {
        TAG="DeviceProperties";
        // Keeps at most two decimals and truncates rather than rounds, so 1536.789 formats as
        // "1536.78" and 2048.0 as "2048".
        doubleFormatter = new DecimalFormat("#.##");
        doubleFormatter.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor leaves this as the only way to get one.
     */
    public static DeviceProperties instance()  {
        if (instance == null) {
            instance = new DeviceProperties();
        }
        return instance;
    }

    //region VAR
    private double memoryThreshold = 0.8; // 80 percent
    private ActivityManager actManager;
    private ActivityManager.MemoryInfo memInfo;
    private double currentSize;
    private double memoryUsed;
    private double maxSize;

    private DecimalFormat doubleFormatter;

    private String gameObjectName = "GAME_OBJECT_NAME";

    private int daysToReport = 1;
    //endregion

    //region CALLBACKS
    @Override
    public void onCreate(Activity activity, UnityPlayer uPlayer){
        super.onCreate(activity, uPlayer);
        actManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Holds free memory in bytes despite the field's name; getFreeMemory overwrites it on
        // every call.
        memoryUsed = memInfo.availMem;
        // If MemoryInfo has no totalMem field, maxSize stays 0.0 and getMaxMemory returns "0".
        if(isTotalMem()) {
            maxSize = memInfo.totalMem;
        }
    }

    @Override
    public void onResume() {
    }
    //endregion

    //region INTERNAL_FUNCTIONS
    private boolean isTotalMem(){
        boolean isTotal = true;
        // Probes by reflection so the class can load where the field is absent; a missing field
        // throws NoSuchFieldException and the method returns false.
        try {
            // totalMem is a field of MemoryInfo, not a method
            ActivityManager.MemoryInfo.class.getField("totalMem");
        }catch(NoSuchFieldException e){
            isTotal = false;
        }
        return isTotal;
    }

    private void readUsage() {
        memoryUsed = Runtime.getRuntime().totalMemory();
    }
    //endregion

    //region EXTERNAL_FUNCTIONS
    public String getLocaleFromDevice(){
        String locale = "";
        // An empty country gives the bare language, e.g. "en"; otherwise language and country are
        // joined with a hyphen, e.g. "en-US".
        if(Locale.getDefault().getCountry().equals("")){
            locale = Locale.getDefault().getLanguage();
        }
        else{
            locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        }
        return locale;
    }

    public String getFreeMemory(){
        actManager.getMemoryInfo(memInfo);
        memoryUsed = memInfo.availMem;
        // The division is done in double arithmetic and converts bytes to MiB, e.g. 3221225472
        // bytes gives "3072".
        return doubleFormatter.format(memoryUsed/1048576L);
    }

    public String getMaxMemory(){
        return doubleFormatter.format(maxSize/1048576L);
    }

    public boolean isDeviceRooted() {
        // Short-circuits left to right, so the file probe and the child process run only when the
        // earlier checks find nothing.
        return checkForBuildTags() || checkForPaths() || checkForSU();
    }

    private boolean checkForBuildTags() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean checkForPaths() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private boolean checkForSU(){
        Process process = null;
        try {
            // Any output line from which means a path to su was found, so a non-null first line
            // counts as rooted.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null){
                return true;
            }
            else {
                return false;
            }
        } catch (Throwable t)
        {
            // Any failure, such as a missing which binary or an I/O error, reports not rooted.
            return false;
        }
        finally {
            // Runs on every exit path, including both early returns, so the child process is
            // always destroyed.
            if (process != null) process.destroy();
        }
    }


    //endregion
}
