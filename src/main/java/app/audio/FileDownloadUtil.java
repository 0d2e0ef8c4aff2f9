/*
 * Downloads headset files whose URLs are kept encrypted in a global settings JSON list.
 * downloadPictureIfNeeded builds a file name from the device name and, if that file is absent,
 * calls downloadHeadsetFile. That method checks connectivity, finds the encrypted URL under the
 * encrypted name, and starts a thread that decrypts the URL and streams it to disk through
 * downloadFile. Results are integer codes: 0 for success or a started download, -2 for no URL, -3
 * for transfer failure, -4 for no validated network and -5 for connection failure.
 */
package app.audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public abstract class FileDownloadUtil {
    /**
     * Returns -5 if the connection cannot be opened, and -3 if reading, the directory check or
     * writing fails. It returns 0 once the whole body is written and flushed.
     */
    public static int downloadFile(String urlStr, String savePath, String fileName) {
        Log.i("FileDownloadUtil", String.format("downLoadUrlByHttpConnection: pathOfSave %s fileName %s", savePath, fileName));
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection httpURLConnection;
        try {
            httpURLConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            if (httpURLConnection == null) {
                return -5;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -5;
        }
        try {
            in = new BufferedInputStream(httpURLConnection.getInputStream());
            byte[] buffer = new byte[2048];
            File file = new File(savePath, fileName);
            // Canonical paths resolve '..', so the name ../x under /d/dl becomes /d/x and fails
            // the prefix test. The IOException then becomes -3 before any file is opened.
            // Path.startsWith compares whole name elements, so /d/dlx is not treated as inside
            // /d/dl.
            if (!isWithinDirectory(new File(savePath, "."), file)) {
                throw new IOException("File name leaves the download directory: " + fileName);
            }
            Objects.requireNonNull(file.getParentFile());
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            httpURLConnection.disconnect();
            try {
                in.close();
                out.close();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            // The file is deleted only when the output stream was opened, which removes a partly
            // written download.
            if (out != null) {
                new File(savePath, fileName).delete();
            }
            return -3;
        } catch (Throwable th) {
            httpURLConnection.disconnect();
            try {
                in.close();
                out.close();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            throw th;
        }
        httpURLConnection.disconnect();
        try {
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Only a network the system has validated counts, so a connected network without working
        // internet access yields false.
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public interface DownloadCallback {
        default void onDownloadCompleted(int result) {
            Log.d("FileDownloadUtil", "onDownloadCompleted: " + result);
        }
    }

    public static int downloadHeadsetFile(Context context, String key, String headsetName, String suffix, String savePath, DownloadCallback callback) {
        if (!hasInternetConnection(context)) {
            // On these early failures the callback fires synchronously on the calling thread, with
            // the same code that is returned.
            callback.onDownloadCompleted(-4);
            return -4;
        }
        Log.d("FileDownloadUtil", "downloadFileFromAM: headsetName " + headsetName);
        // The lookup key is the encrypted headset name and the stored value is the encrypted URL,
        // so both must use AesCipher's key and format.
        String value = AudioCloudUtil.findValueInJson(AudioCloudUtil.getAudioCloudData(context, key), AesCipher.encrypt(headsetName));
        if (value.isEmpty()) {
            Log.d("FileDownloadUtil", "downloadFileFromAM: headsetUrl.isEmpty()");
            callback.onDownloadCompleted(-2);
            return -2;
        }
        // A return of 0 means only that the thread started; the real result reaches the callback
        // later from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    // The saved file is named headsetName plus suffix, which is the same name
                    // downloadPictureIfNeeded checks for.
                    result = FileDownloadUtil.downloadFile(AesCipher.decrypt(value), savePath, headsetName + suffix);
                } catch (Exception e) {
                    result = -5;
                    e.printStackTrace();
                } catch (Throwable th) {
                    callback.onDownloadCompleted(-5);
                    Log.d("FileDownloadUtil", "downloadFileFromAM: res " + -5);
                    throw th;
                }
                callback.onDownloadCompleted(result);
                Log.d("FileDownloadUtil", "downloadFileFromAM: res " + result);
            }
        }).start();
        return 0;
    }

    public static void downloadPictureIfNeeded(Context context, String deviceName, String type, String savePath, DownloadCallback callback) {
        if (TextUtils.isEmpty(deviceName)) {
            Log.d("FileDownloadUtil", "downloadPictureIfNotInStorage: device name is null");
            return;
        }
        // For example, device name "Buds Pro" with type ".png" gives headset_buds_pro, and the
        // file checked is savePath + headset_buds_pro.png. savePath is joined without a separator,
        // so it must end with one, as getDownloadDirectory's result does.
        String deviceNameFormatted = "headset_" + deviceName.toLowerCase().replace(" ", "_");
        if (new File(savePath + deviceNameFormatted + type).exists()) {
            Log.i("FileDownloadUtil", "downloadPictureIfNotInStorage: file is already in storage");
        } else {
            Log.d("FileDownloadUtil", "downloadPictureIfNotInStorage: downloadResult " + downloadHeadsetFile(context, "headsetList", deviceNameFormatted, type, savePath, callback));
        }
    }

    public static String getDownloadDirectory(Context context) {
        // Points to a Download folder nested inside the app's external Documents directory.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator;
    }
}
