package app.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.MainActivity;
import com.elrelio.beam.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Static helpers shared by the screens and services. */
public class AppUtils {

    /** Prefix of the friend link in the QR code; the rest is the user id in hex. */
    public static final String QR_PREFIX = "http://m.chatapp.example/v?c=";

    /**
     * Posts a chat notification from senderEmail. Its id is the sender's numeric user id (the
     * chat screen cancels it by that id); a tap opens the chat, or the home tabs for a new friend.
     */
    public static void showNotification(Context context, String senderEmail, String text, String category) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = senderEmail;
        int id = senderEmail == null ? 0 : senderEmail.hashCode();
        try {
            JSONObject sender = new JSONObject(prefs.getString(senderEmail, "{}"));
            id = sender.optInt("id", id);
            if (!sender.optString("name").isEmpty())
                name = sender.optString("name");
            else if (!sender.optString("username").isEmpty())
                name = sender.optString("username");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message;
        if ("image".equals(category))
            message = name + " sent you an image";
        else if ("sticker".equals(category))
            message = name + " sent you a sticker";
        else if ("wakeup".equals(category))
            message = name + " wants to chat with you";
        else if ("addfriend".equals(category) || "new_friend".equals(category))
            message = text != null && text.length() > 0 ? text : name + " added you as a friend";
        else
            message = text;

        Intent intent;
        if ("addfriend".equals(category) || "new_friend".equals(category)) {
            intent = new Intent(context, InAppActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("FRD_ID", senderEmail);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "chat");
        } else {
            builder = new Notification.Builder(context);
        }
        Notification n = builder.setSmallIcon(R.drawable.beam_logo_clean)
                .setContentTitle(name)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setLights(Color.BLUE, 500, 500)
                .setVibrate(new long[]{500, 500})
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165186"))
                .setAutoCancel(true)
                .setContentIntent(pIntent).build();
        manager.notify(id, n);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Decodes the stream scaled down by a power of two to at least reqWidth x reqHeight; null on failure. */
    public static Bitmap decodeSampledStream(InputStream in, int reqWidth, int reqHeight) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
                bytes.write(buffer, 0, len);
            in.close();
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Decodes the file scaled down by a power of two to at least reqWidth x reqHeight; null on failure. */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return sample;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
            sample *= 2;
        return sample;
    }

    /** Deletes the file or folder with everything in it. */
    public static void deleteRecursive(Context context, File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(context, child);
        file.delete();
    }

    /**
     * The stored image of the user, dir being "avatars" or "profile_backgrounds":
     * beam/profiles/&lt;id&gt;_&lt;dir&gt;.jpg under the external files dir (the internal one without
     * external storage), or null when there is none.
     */
    public static String getProfileImagePath(Context context, int userId, String dir) {
        File base = isExternalStorageMounted() ? context.getExternalFilesDir(null) : context.getFilesDir();
        File file = new File(base + "/beam/profiles/" + userId + "_" + dir + ".jpg");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * The key of the broker region in the "server_list" for a dial code without "+" ("none" or
     * unknown: North America). A region missing from a stored list falls back to "server_NA".
     */
    public static String getServerRegion(Context context, String countryCode) {
        String region = "server_NA";
        if (countryCode != null && countryCode.length() > 0 && Character.isDigit(countryCode.charAt(0))) {
            char zone = countryCode.charAt(0);
            if (zone == '2' || zone == '3' || zone == '4' || zone == '7')
                region = "server_EU";
            else if (zone == '6' || zone == '8' || zone == '9')
                region = "server_AS";
        }
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains("server_list") && !new JSONObject(prefs.getString("server_list", "{}")).has(region))
                region = "server_NA";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return region;
    }

    /** The user id from the hex code of a QR or invite link; -1 when it is not one. */
    public static int decodeUserId(String code) {
        try {
            return Integer.parseInt(code.trim(), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The own friend link (the QR prefix and the own id in hex) as a size x size QR code; null on failure. */
    public static Bitmap generateQrCode(Context context, int size) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int id = new JSONObject(prefs.getString("profile", "")).getInt("id");
            BitMatrix matrix = new QRCodeWriter().encode(QR_PREFIX + Integer.toHexString(id), BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
