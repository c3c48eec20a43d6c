/*
 * Polls a server in the background using the WebView's session cookie and turns each returned item
 * into a local notification that opens MainActivity on a path under BASE. `schedule` registers a
 * 15-minute periodic job and an immediate one-off run, and both need a network connection.
 * `doWork` asks for items after the cursor kept in shared preferences and passes each one to
 * `show`. It then stores the cursor from the response. Errors and responses other than 200 ask
 * WorkManager to retry, while a missing cookie or a 401 ends the run as a success.
 */
package com.galrilia.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * در پس‌زمینه رویدادهای جدید سفارش و گزارش را از سرور می‌گیرد و برای هر کدام
 * یک نوتیفیکیشن محلی می‌سازد.
 */
public class NoticeWorker extends Worker {
    /**
     * Preferences file whose only key is the long "cursor".
     */
    private static final String PREFS = "notices";
    /**
     * Channel id; `ensureChannel` and the notification builder must use the same value.
     */
    private static final String CHANNEL = "orders";
    /**
     * BASE is used for three things: the cookie lookup, the request URL and the notification's
     * deep-link data. Changing it moves all three together.
     */
    static final String BASE = System.getProperty("tarna.base", "https://app.tarna.example");
    /** نام یکتای کار در WorkManager تا زمان‌بندی تکراری ساخته نشود. */
    private static final String UNIQUE = "miliya-notices";

    public NoticeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** قراردادن کار تکرارشونده در WorkManager — idempotent است (KEEP کار موجود را نگه می‌دارد). */
    public static void schedule(Context ctx) {
        Constraints cs = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                NoticeWorker.class, 15, TimeUnit.MINUTES
        ).setConstraints(cs).build();
        WorkManager wm = WorkManager.getInstance(ctx);
        wm.enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.KEEP, req);
        // یک‌بار هم فوری اجرا کن تا ۱۵ دقیقه صبر نکنیم
        OneTimeWorkRequest now = new OneTimeWorkRequest.Builder(NoticeWorker.class).setConstraints(cs).build();
        // REPLACE makes a repeat call cancel any pending immediate run and queue a new one. KEEP
        // on the periodic work leaves the existing schedule and its timing untouched.
        wm.enqueueUniqueWork(UNIQUE + "-now", ExistingWorkPolicy.REPLACE, now);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        HttpURLConnection conn = null;
        try {
            String cookie = CookieManager.getInstance().getCookie(BASE);
            if (cookie == null || cookie.isEmpty()) return Result.success(); // چیزی برای سنجیدن نیست
            // The default of -1 means no cursor is stored yet. Any value of 0 or below sends no
            // "after" parameter and shows no notifications.
            long cursor = sp.getLong("cursor", -1);
            // A cursor of 1200 gives "/api/app/notices?after=1200". Without a positive cursor the
            // path has no query.
            URL u = new URL(BASE + "/api/app/notices" + (cursor > 0 ? "?after=" + cursor : ""));
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "TarnaApp (Android) notices");
            // Sending the request happens here. A network IOException lands in the catch below and
            // leads to a retry.
            int code = conn.getResponseCode();
            if (code == 401) return Result.success(); // لاگ‌اوت شده — کاری نیست
            if (code != 200) return Result.retry();
            // A body that is not valid JSON throws before the cursor is saved, so the next run
            // asks for the same items again.
            JSONObject resp = new JSONObject(read(conn.getInputStream()));
            JSONArray arr = resp.optJSONArray("items");
            // تا وقتی cursor قبلی ذخیره نشده، اولین اجرا فقط مبنا را ثبت می‌کند و هیچ نوتیفی
            // نمی‌فرستد تا تاریخچهٔ قبلی به‌عنوان «جدید» نشان داده نشود.
            if (arr != null && cursor > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    // If an element is not an object, this throws and stops the loop before the
                    // cursor is saved. Items shown already come back next run, but they reuse the
                    // same notification id, so each one replaces its earlier notification.
                    show(ctx, arr.getJSONObject(i));
                }
            }
            // When the response has no cursor, the old value is kept. Only a positive value is
            // written, so a server cursor of 0 never clears a stored one.
            long nc = resp.optLong("cursor", cursor);
            if (nc > 0) sp.edit().putLong("cursor", nc).apply();
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        } finally {
            // Running in finally means the connection is closed on every return after it was
            // opened, early ones included.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = is.read(b)) > 0) o.write(b, 0, n);
        is.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return o.toString(StandardCharsets.UTF_8.name());
    }

    static void ensureChannel(Context ctx) {
        // Channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL,
                "سفارش\u200cها و گزارش\u200cها",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("سفارش جدید، رسید پرداخت و گزارش شبانه\u200cی فروش");
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    private static void show(Context ctx, JSONObject n) {
        // مجوز نوتیف اندروید 13+ — بدون آن چیزی نشان نمی‌دهیم
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ensureChannel(ctx);
        String title = n.optString("title", "تارنا");
        String body = n.optString("body", "");
        String url = n.optString("url", "");
        // Only relative paths are accepted. An absolute link or the text "null" falls back to
        // "/dashboard", so the deep link always stays under BASE.
        if (url.isEmpty() || "null".equals(url) || !url.startsWith("/")) url = "/dashboard";
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(BASE + url));
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The item's "id", or its title when "id" is absent, is hashed. The result is both the
        // notification id and the PendingIntent request code. Two items without an id but with the
        // same title therefore collapse into one notification.
        int id = n.optString("id", title).hashCode();
        PendingIntent pi = PendingIntent.getActivity(
                ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The collapsed text has newlines turned into spaces, while BigTextStyle keeps the full
        // body for the expanded view.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF7D68E0)
                .setContentTitle(title)
                .setContentText(body.replace('\n', ' '))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        try {
            // This also covers the permission being revoked between the check above and this call.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // مجوز رد شده — بدون نوتیف
        }
    }
}
