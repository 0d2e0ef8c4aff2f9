/*
 * Fetches headset pictures into app storage. downloadPictureIfNotInStorage builds a file name from
 * the device name and, when no such file exists, calls downloadFileFromSettings. That method
 * checks connectivity, encrypts the name and uses it to find an encrypted URL in the cloud
 * settings string. It then starts a background thread that decrypts the URL and streams it to disk
 * through downLoadUrlByHttpConnection. Early failures reach OnDownloadListener on the calling
 * thread; the download outcome arrives later from the worker thread.
 */
package com.miui.torrera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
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

public class FileDownloadUtil {

    public final static String MI_CLOUD_MODULE_NAME = "app_torrera_feature_support";
    public final static String MI_CLOUD_KEY_NAME = "headsetList";

    /**
     * Result codes returned and passed to the listener; zero is success and each negative value is
     * a distinct failure.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_NO_URL = -2;
    public static final int RESULT_DOWNLOAD_FAIL = -3;
    public static final int RESULT_NO_INTERNET = -4;
    private static final int RESULT_URL_ERROR = -5;

    public static final String FILE_TYPE_PNG = ".png";

    private static final String TAG = "FileDownloadUtil";

    /**
     * Ends with a separator, so callers can append a file name directly.
     */
    public static String getDownloadPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator;
    }

    public static void downloadPictureIfNotInStorage(Context context, String deviceName, String originSuffixName, String filePathToSave, OnDownloadListener downloadListener){
        if (TextUtils.isEmpty(deviceName)) {
            Log.d(TAG, "downloadPictureIfNotInStorage: device name is null");
        } else {
            // Lowercases the name and turns spaces into underscores: "My Headset 2" becomes
            // "headset_my_headset_2".
            String headsetName = "headset_" + deviceName.toLowerCase().replace(" ","_");
            File headsetFile = new File(filePathToSave + headsetName +originSuffixName);
            // The download saves under this same name plus suffix, so after one success later
            // calls take the else branch.
            if (!headsetFile.exists()){
                // The returned code only says whether a download was started; the actual outcome
                // comes through the listener.
                int downloadResult = downloadFileFromSettings(context, MI_CLOUD_KEY_NAME, headsetName, originSuffixName,  filePathToSave,downloadListener);
                Log.d(TAG, "downloadPictureIfNotInStorage: downloadResult " + downloadResult);
            } else {
                Log.i(TAG, "downloadPictureIfNotInStorage: file is already in storage");
            }
        }
    }

    /**
     * @param url         网络资源地址
     * @param pathOfSave    下载文件保存路径
     * @param fileName    文件名
     * @throws NullPointerException
     */
    public static int downLoadUrlByHttpConnection(String url, String pathOfSave, String fileName) throws NullPointerException {
        Log.i(TAG, "downLoadUrlByHttpConnection: pathOfSave " + pathOfSave + " fileName " + fileName);

        HttpURLConnection urlConnection = null;

        try {
            // A malformed URL or a failed openConnection ends here with RESULT_URL_ERROR, before
            // any file is created.
            URL resource = new URL(url);
            // 创建连接
            urlConnection = (HttpURLConnection) resource.openConnection();
            if (urlConnection == null) return RESULT_URL_ERROR;
        } catch (IOException e) {//MalformedURLException
            e.printStackTrace();
            return RESULT_URL_ERROR;
        }

        // 创建输入输出流
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[2048];

            File targetFile = new File(pathOfSave, fileName);//下载路径

            // requireNonNull throws when the target has no parent directory, and the catch below
            // reports that as a download failure. Missing parent directories are created.
            if (!Objects.requireNonNull(targetFile.getParentFile()).exists()) {
                targetFile.getParentFile().mkdirs();
            }
            fileOutputStream = new FileOutputStream(targetFile);
            int len = -1;
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // The partial file is deleted only if the output stream was opened, because no file
            // exists before that.
            if (fileOutputStream != null) {
                new File(pathOfSave, fileName).delete();
            }
            return  RESULT_DOWNLOAD_FAIL;
        } finally {
            // 关闭资源
            urlConnection.disconnect();
            // Close failures are printed and do not change the returned result.
            try {
                inputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return RESULT_OK;
    }

    /**
     * 从云端配置读取下载地址，下载图片保存到本地
     * @param subKey    云端配置的子key
     * @param productId 耳机名称
     * @param headsetPictureSuffixName .png
     * @param filePathToSave /storage/emulated/0/Android/data/com.miui.torrera/files/Documents/Download/
     */
    public static int downloadFileFromSettings(Context context, String subKey, String productId, String headsetPictureSuffixName, String filePathToSave, OnDownloadListener downloadListener) {

        // Checked before any cloud lookup; the listener receives RESULT_NO_INTERNET on the calling
        // thread.
        if (!isInternetAvailable(context)) {
            downloadListener.onDownloadCompleted(RESULT_NO_INTERNET);
            return RESULT_NO_INTERNET;
        }

        Log.d(TAG, "downloadFileFromAM: headsetName " + productId);

        // The name is encrypted before the lookup, and the value found is decrypted before
        // download, so both steps depend on CryptographyUtil's key and format.
        String psw = CryptographyUtil.encryptPassword(productId);
        String headsetPicUrl = MiuiCloudUtil.getAudioCloudData(context, subKey);
        String headsetUrl = MiuiCloudUtil.findTargetValueInStr(headsetPicUrl, psw);

        // On an empty lookup result the listener gets RESULT_NO_URL and no thread is started.
        if (headsetUrl.isEmpty()) {
            Log.d(TAG, "downloadFileFromAM: headsetUrl.isEmpty()");
            downloadListener.onDownloadCompleted(RESULT_NO_URL);

            return RESULT_NO_URL;
        }

        // The network copy runs off the calling thread. The finally block always calls the
        // listener; if the download call throws before returning a code, the listener gets
        // RESULT_URL_ERROR.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int res = RESULT_URL_ERROR;
                try {
                    res = downLoadUrlByHttpConnection(CryptographyUtil.decryptPassword(headsetUrl), filePathToSave, productId + headsetPictureSuffixName);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    downloadListener.onDownloadCompleted(res);
                    Log.d(TAG, "downloadFileFromAM: res " + res);
                }
            }
        }).start();

        // RESULT_OK here only means the worker thread was started.
        return RESULT_OK;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the active network must have the validated capability, not just a
        // connection; older versions accept any connected active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // 判断是否有可用的网络连接
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // 判断是否有可用的网络连接
                return networkInfo.isConnected();
            }
        }
        // No active network, or no capabilities for it, counts as offline.
        return false;
    }

    /**
     * The default method only logs, so an empty implementation is enough. The listener must not be
     * null, because it is called without a check.
     */
    public interface OnDownloadListener{
        default void onDownloadCompleted(int res){
            Log.d(TAG, "onDownloadCompleted: " + res);
        }
    }

}
