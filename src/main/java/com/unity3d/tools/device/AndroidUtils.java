/*
 * Static Android helpers with no shared state: building a SHA-1 signed query string, calendar and
 * relative-time arithmetic, intent resolution, clipboard copy, JSON emptiness checks, HTTP
 * downloads of bitmaps and files, screenshots, home-screen shortcuts and soft-keyboard setup. Most
 * methods that need a Context get it from AppContext, so AppContext must hold one before they run;
 * copyToClipboard and saveScreenshot take theirs as an argument. Most failures are caught and
 * returned as an empty string, null or false, or are printed, rather than thrown.
 */
package com.unity3d.tools.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.unity3d.tools.R;
import com.unity3d.tools.device.collections.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AndroidUtils {

    /**
     * Builds two strings in step: the signing source, which is every part joined with no
     * separators, and the URL, which joins the same parts with '&'. For example, extra {"api?",
     * "k=v"} gives the URL "api?k=v&once=true&rand=<32 digits>&timestamp=<ms>&sign=<40 hex
     * chars>", signed over "api?k=vonce=truerand=…timestamp=…". An empty array makes the URL start
     * at "once=true&". If SHA-1 or UTF-8 is unavailable, the result is "".
     */
    public static String buildSignedQuery(String[] extra, String timestamp) {
        int idx;

        String sourceWithoutSignature = "";
        String urlWithoutSignature = "";

        idx = 0;
        for (String s : extra) {
            sourceWithoutSignature += s;
            // The first element gets no '&' after it, so a caller's base such as a path ending in
            // '?' runs straight into the next parameter.
            if (idx == 0) {
                urlWithoutSignature += s;
            } else {
                urlWithoutSignature += (s + '&');
            }
            idx++;
        }

        sourceWithoutSignature += "once=true";
        urlWithoutSignature += "once=true&";

        String nonce = "rand=";
        // The nonce is 32 random decimal digits, so two calls with equal inputs still produce
        // different signatures.
        for (idx = 0; idx < 32; idx++) {
            nonce += (int) (Math.random() * 10);
        }
        sourceWithoutSignature += nonce;
        urlWithoutSignature += (nonce + '&');

        String ts;
        // A null or empty timestamp falls back to the current time in milliseconds.
        if (timestamp == null || timestamp.equalsIgnoreCase("")) {
            ts = "timestamp=" + System.currentTimeMillis();
        } else {
             ts = "timestamp=" + timestamp;
        }
        sourceWithoutSignature += ts;
        urlWithoutSignature += (ts + '&');

        try {
            MessageDigest md = MessageDigest.getInstance("sha1");
            md.update(sourceWithoutSignature.getBytes("utf-8"));
            // The SHA-1 digest is 20 bytes, which becomes 40 uppercase hex characters.
            final String signature = bytesToHex(md.digest());
            return urlWithoutSignature + "sign=" + signature;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Pads each byte to two hex digits and uppercases the whole string, so byte 0x0A becomes "0A"
     * and 0xFF becomes "FF". The mask with 255 stops negative bytes from sign-extending into
     * "ffffff…".
     */
    @SuppressLint("DefaultLocale")
	private static String bytesToHex(byte[] bytes) {
        String src = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                src += "0" + hex;
            } else {
                src += hex;
            }
        }
        return src.toUpperCase();
    }

	/**
	 * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which startActivity
	 * needs. Returns false for a null intent or when no activity matches.
	 */
	public static boolean isIntentResolvable(final Intent intent) {
        if (intent == null) {
            return false;
		}
        final PackageManager pm = AppContext.getContext().getPackageManager();
        final List<ResolveInfo> resolveInfo =
                pm.queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (CollectionUtils.isNullOrEmpty(resolveInfo)) {
			return false;
		}
		return true;
    }

    public static int yearsSince(long timestamp) {
    	return yearsBetween(timestamp,  System.currentTimeMillis());
    }

    /**
     * Compares only the calendar year numbers, not whole elapsed years: a begin on the last day of
     * one year and an end on the next day gives 1. A begin later than the end gives a negative
     * result.
     */
    public static int yearsBetween(long beginTime , long endTime) {
        //获取日历对象
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        //分别设置两个时间
        calendar.setTimeInMillis(endTime);
        int year2=calendar.get(Calendar.YEAR);//获取年份
        calendar.setTimeInMillis(beginTime);
        int year1=calendar.get(Calendar.YEAR);
        //计算年差值
        return year2 - year1;
    }

    /**
     * Both times are cut to whole seconds. The first bound that delta falls under picks the
     * format. For example, delta 7200 fails 60 and 3600 but passes 86400, so i is 2 and the hour
     * format gets 7200/3600 = 2.
     */
    public static String formatRelativeTime(long t) {
        long now = System.currentTimeMillis() / 1000;
        t = t / 1000;
        long delta = now - t;
        // Upper bound in seconds of each format: a minute, an hour, a day, 30 days; older gives the date.
        int[] durations = {60, 3600, 86400, 2592000, Integer.MAX_VALUE};
        int[] durationDesc = {
                R.string.seconds_format,
                R.string.minute_format,
                R.string.hour_format,
                R.string.day_format,
                R.string.full_time_format};
        int i;
        // A negative delta, which is a time in the future, never breaks the loop and leaves i at
        // 5. The i >= 4 branch below then handles it.
        for (i = 0; i < 5; i++) {
            if (delta < durations[i] && delta >= 0) {
                break;
            }
        }
        if (i == 0) {
            // Under a minute, the seconds format gets the raw delta.
            return AppContext.getApplicationContext().getString(durationDesc[i], delta);
        } else if (i >= 4) {
            // Older than 30 days, or in the future: the full-time format gets the time back in
            // milliseconds, rounded down to the whole second by the earlier division.
            return AppContext.getApplicationContext().getString(durationDesc[4],t * 1000);
        } else {
            // Divides by the bound below the chosen one, so the count uses the unit of that
            // format: 2 592 000 s at i = 3 is below the bound, giving 2592000/86400 = 30 days.
            return AppContext.getApplicationContext().getString(durationDesc[i], delta/durations[i-1]);
        }
    }

    public static int daysSince(long timestamp) {
    	return daysBetween(timestamp,  System.currentTimeMillis());
    }

    /**
     * Compares only day-of-year values, so the years between the two times are ignored, apart from
     * one wrap-around. For example, yearDay 10 to yearDay 40 gives 30. When the begin day is later
     * in its year than the end day, the begin year's largest yearDay is added to the end day, as
     * if the end were in the following year.
     */
    public static int daysBetween(long beginTime, long endTime) {
    	Time time = new Time();
    	time.set(endTime);
    	int endDay = time.yearDay;
    	time.set(beginTime);
    	int beginDay = time.yearDay;
    	if (beginDay > endDay) {
    		endDay += time.getActualMaximum(Time.YEAR_DAY);
    	}
    	return endDay - beginDay;
    }

	/**
	 * Writes the text through android.text.ClipboardManager on every API level, then shows the
	 * copy_text toast, so it must run on a thread with a Looper, normally the main thread.
	 */
	public static void copyToClipboard(Context context, String text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			@SuppressWarnings("deprecation")
			android.text.ClipboardManager cmb = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(text);
		} else {
			@SuppressWarnings("deprecation")
			android.text.ClipboardManager cmb = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(text);
		}
		Toast.makeText(context, context.getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
	}

    /**
     * True when the key is missing or JSON null, or its value is an array that prints as "[]" or
     * an object that prints as "{}". An empty string or the number 0 counts as non-empty. A null
     * json throws.
     */
    public static boolean isJsonEmpty(JSONObject json, String key) {
        return json.isNull(key) ||
                (json.optJSONArray(key) != null &&
                        TextUtils.equals(json.optJSONArray(key).toString(), "[]")) ||
                (json.optJSONObject(key) != null &&
                        TextUtils.equals(json.optJSONObject(key).toString(), "{}"));
    }

    /**
     * Returns null for a null URL, on any connection or read error, or when BitmapFactory cannot
     * decode the stream. The stream is read in full on the calling thread, so this must not run on
     * the main thread.
     */
    public static Bitmap downloadBitmap(String url) {
        if (url == null) {
            return null;
        }
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }
        return bm;
    }

    /**
     * Returns true once the whole file is written, false on any error.
     */
    public static boolean downloadFile(String url, String fileName) {
        if (url == null) {
            return false;
        }
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            is = conn.getInputStream();
            fos=new FileOutputStream(fileName);
            // Copies in 1 KB chunks until read returns -1. The finally block closes both streams
            // again, so a failure partway through still releases them.
            byte[] buf = new byte[1024];
            int len = 0;
            while((len=is.read(buf))!=-1)
            {
                fos.write(buf,0,len);
            }
            fos.flush();
            fos.close();
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            FileUtil.closeQuietly(fos);
            FileUtil.closeQuietly(is);
        }
    }

    /**
     * Formats the date as "yyyy-MM-dd" in the default time zone and locale. Clearing the time
     * fields does not change the printed day, because the pattern has no time part.
     */
    public static String formatDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date day  = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(day);
    }

    /**
     * Returns null, after printing the stack trace, when the string does not match the pattern.
     * The pattern is read with the default locale.
     */
    public static Date parseDate(String dateStr, String dateFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Renders the window's decor view into its drawing cache and writes it as a JPEG at quality
     * 100, replacing any file at that path. Any error is swallowed, so the caller gets no signal
     * of failure.
     */
    public static void saveScreenshot(Activity activity, String fileName) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {

        } finally {
            // Close and recycle share one try, so a null bitmap that fails to recycle is absorbed
            // here. The cache is still destroyed and disabled afterwards.
            try {
                FileUtil.closeQuietly(out);
                bitmap.recycle();
            } catch (Exception e) {
                // ignore
            }
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Pins a launcher shortcut that opens clickIntent. On API 26 and above it goes through
     * ShortcutManager; below that it sends the legacy launcher broadcast. Either way the caller's
     * clickIntent is changed in place.
     */
    public static void addShortcut(String name, int iconResId, Intent clickIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Overwrites any action the caller set. Pinned shortcut intents need an action, and
            // ACTION_VIEW is always used here.
            clickIntent.setAction(Intent.ACTION_VIEW);
            ShortcutManager shortcutManager = (ShortcutManager) AppContext.getApplicationContext().getSystemService(Context.SHORTCUT_SERVICE);
            // Every call uses the same fixed shortcut id, so a second call refers to the same
            // pinned shortcut instead of adding another.
            ShortcutInfo info = new ShortcutInfo.Builder(
                    AppContext.getApplicationContext(), "superboost_clean")
                    .setIcon(Icon.createWithResource(AppContext.getApplicationContext(), iconResId))
                    .setShortLabel(name)
                    .setIntent(clickIntent)
                    .build();
            try {
                if (shortcutManager != null) {
                    // The callback is a broadcast PendingIntent wrapping an empty Intent with
                    // request code 10001. FLAG_UPDATE_CURRENT reuses that one PendingIntent across
                    // calls. Any failure, including a launcher that rejects pinning, is only
                    // printed.
                    shortcutManager.requestPinShortcut(info, PendingIntent.getBroadcast(AppContext.getApplicationContext(), 10001, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            // Before API 26 the launcher reads the label, icon resource and target intent from
            // these three extras.
            final Intent intent =
                    new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_NAME,
                    name);
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(AppContext.getApplicationContext(), iconResId));
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_INTENT,
                    clickIntent);
            AppContext.getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Turns an implicit intent into an explicit one by targeting the first matching activity, so
     * it opens without a chooser. With no match, the intent is returned unchanged.
     */
    public static Intent resolveExplicitIntent(final Intent intent) {
        final PackageManager pm = AppContext.getContext().getPackageManager();
        final List<ResolveInfo> resolveInfo =
                pm.queryIntentActivities(
                        intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (CollectionUtils.isNullOrEmpty(resolveInfo)) {
            return intent;
        }
        if (resolveInfo.size() < 1) {
            return intent;
        }
        final ActivityInfo a = resolveInfo.get(0).activityInfo;
        intent.setClassName(a.packageName, a.name);
        // setFlags replaces any flags the caller had set. NEW_TASK lets the intent start from a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Clearing NOT_FOCUSABLE and ALT_FOCUSABLE_IM lets the dialog's window take focus and talk to
     * the input method. The always-visible mode then opens the keyboard when the dialog shows.
     * getWindow() must be non-null, so the dialog must already have a window.
     */
    public static void adjustDialogForInput(final Dialog dialog) {
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Asks the input method manager to open the keyboard for this view with no flags. This only
     * takes effect when the view can take input focus in an attached window.
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }
}
