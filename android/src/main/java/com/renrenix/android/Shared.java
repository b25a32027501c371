/*
 * Static helpers for activities: alerts, prompts, toasts, screen waking and brightness, text-view
 * updates, delayed actions and two in-memory logs. Most UI helpers wrap their work in
 * runOnUiThread so they can be called from background threads; prompt does not. One log is a
 * bounded StringBuffer filled by log(String) and drained by getLog. The other, logString, keeps
 * recent messages newest first with a time prefix and is filled by log(String, Object).
 */
package com.renrenix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import telnovo.util.Datetime;

public class Shared {
    public static final int LOG_SIZE = 5000;
    /**
     * Starts with capacity for LOG_SIZE plus 500 characters. log(String) appends to it and trims
     * it, and getLog swaps in a fresh buffer.
     */
    private static StringBuffer log = new StringBuffer(LOG_SIZE + 500);
    public static final GradientDrawable gdCyanRounded = new GradientDrawable();
    public static final GradientDrawable gdWhiteRounded = new GradientDrawable();
    public static String logString = "";

    static {
        // Both drawables get a 10-pixel corner radius and a 1-pixel black border; they differ only
        // in fill color.
        gdCyanRounded.setColor(0xFF00FFFF);
        gdCyanRounded.setCornerRadius(10);
        gdCyanRounded.setStroke(1, 0xFF000000);
        gdWhiteRounded.setColor(0xFFFFFFFF);
        gdWhiteRounded.setCornerRadius(10);
        gdWhiteRounded.setStroke(1, 0xFF000000);
    }

    public static boolean createOptionsMenu(Menu menu) {
        return true;
    }

    public static void alert(final String title, final String msg, Activity activity) {
        // With no activity there is nowhere to show the dialog, so the message goes only to logcat
        // under the tag "Activity NULL".
        if (activity == null) {
            Log.d("Activity NULL", msg);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(msg);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Acende a tela
     */
    public static int turnScreenOn(Activity activity) {
        // The return value tells the caller which path ran: 1 for the Activity methods available
        // from API 27, 2 for the window flags on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1/*27*/) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
            return 1;
        } else {
            // or deprecated FLAG_TURN_SCREEN_ON
            Window wo = activity.getWindow();
            final int FLAG_KEEP_SCREEN_ON = 0x00000080;
            final int FLAG_TURN_SCREEN_ON = 0x00200000;
            final int FLAG_SHOW_WHEN_LOCKED = 0x00080000;
            wo.addFlags(FLAG_TURN_SCREEN_ON |
                    FLAG_SHOW_WHEN_LOCKED |
                    FLAG_KEEP_SCREEN_ON);
            return 2;
        }
    }

    // time = 0...255
    public static void screenBrightness(Activity activity, int time) {
        Window w = activity.getWindow();
        android.view.WindowManager.LayoutParams layout = w.getAttributes();
        // Maps 0..255 to the 0..1 fraction the window expects, so 255 gives full brightness and
        // 128 gives about 0.5.
        layout.screenBrightness = time / 255f;
        w.setAttributes(layout);
    }

    public static void setTextAndShow(Activity activity, TextView x, String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty text hides the view rather than showing it blank.
                if (text == null || text.isEmpty()) x.setVisibility(View.GONE);
                else {
                    x.setText(text);
                    x.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public static void logTextarea(Activity activity, TextView x, String text) {
        // Without a view the text goes to logcat, tagged with the activity's simple class name.
        if (x == null) Log.d(activity.getClass().getSimpleName(), text);
        else activity.runOnUiThread(new Runnable() {
            public void run() {
                String ss = x.getText().toString();
                // New lines are prepended. Once the existing text passes 500 characters it is
                // dropped, so a view holding 510 characters ends up with only the new line.
                if (ss.length() > 500) ss = "";
                x.setText(text + "\n" + ss);
            }
        });
    }

    public static void sleep(FragmentActivity activity, int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { }
    }

    /**
     * Swapping in a new buffer makes each call return only what was logged since the previous
     * call.
     */
    public static String getLog() {
        String answer = log.toString();
        log = new StringBuffer(LOG_SIZE + 500);
        return answer;
    }

    public static void log(String text, Object x) {
        // Before prepending, text beyond 1000 characters is cut and marked with "...". This keeps
        // logString near that size with the newest entry on top.
        if (logString.length() > 1000) logString = logString.substring(0, 1000) + "...";
        logString = Datetime.toStr_HH_MM_SS(new Date()) + " " + text + "\n" + logString;
        // A Class argument supplies its own simple name as the tag, any other object supplies its
        // class's name, and null gives the tag "xx".
        String tag = x == null ? "xx" : (x instanceof Class ? (Class)x : x.getClass()).getSimpleName();
        Log.d(tag, text);
    }

    public static void log(String text) {
        log.append("\n").append(text);
        // Past LOG_SIZE characters only the last 1000 are kept: at 5020 characters, delete(0,
        // 4020) leaves 1000.
        if (log.length() > LOG_SIZE) log.delete(0, log.length() - 1000);
        Log.d("Android", text);
    }

    /**
     * Each call makes its own Timer that fires once after ms. It posts the task's run to the UI
     * thread instead of scheduling the task itself, then cancels the timer so its thread ends.
     */
    public static void timer(Activity activity, int ms, final TimerTask timerTask) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        timerTask.run();
                    }
                });
                timer.cancel();
            }
        }, ms);
    }

    public static void closeActivity(Activity activity, int ms) {
        timer(activity, ms, new TimerTask() {
            public void run() {
                activity.finish();
            }
        });
    }

    public static void toastShort(Activity activity, String msg) {
        toast(activity, msg, Toast.LENGTH_SHORT);
    }

    public static void toastLong(Activity activity, String msg) {
        toast(activity, msg, Toast.LENGTH_LONG);
    }

    public static void toast(Activity activity, final String msg, final int duration) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity.getApplicationContext(), msg, duration).show();
            }
        });
    }

    public static String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Unlike alert, this builds and shows the dialog on the calling thread, so it must be called
     * from the UI thread. Both buttons pass the edited text to the callback, which may be null.
     */
    public static void prompt(String title, String text, Activity activity,
                                final Shared.PromptCallback callback) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(title);
        final EditText edit = new EditText(activity);
        edit.setText(text);
        builder.setView(edit);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) callback.onOK(edit.getText());
            }
        });
        builder.setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (callback != null) callback.onCancel(edit.getText());
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
        edit.requestFocus();
    }

    public interface PromptCallback {
        void onOK(Editable value);

        void onCancel(Editable value);
    }
}
