/*
 * Downloads an APK into Constants.APP_BASE_PATH/mlmg.apk, shows the progress in a notification,
 * then opens the package installer and ends the app's process. Callers take the shared instance
 * and call setContext with a context, the download URL and the expected byte size before calling
 * showDownloadNotify, because mContext stays null until then. A background thread copies the
 * stream, writes the progress field and posts messages to mHandler. mHandler then redraws the
 * RemoteViews and reposts notification 100, which showDownloadNotify built.
 */
package com.torrelix.mall.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.torrelix.mall.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateUtils {

    private final String TAG = getClass().getSimpleName();

    private final static String savePath = Constants.APP_BASE_PATH;
    private final static String saveFileName = savePath + "/mlmg.apk";

    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;

    private static UpdateUtils mInstance = null;

    private Context mContext;

    private String updateMsg = "有最新的软件包，是否更新?";
    private String apkUrl = "https://cdn.mall.example/uploads/apk/app.apk";
    /**
     * Expected APK length in bytes. showDownloadNotify skips the download when the saved file
     * already has this size.
     */
    private long fileSize = 0L;

    private Dialog noticeDialog;
    private Dialog downloadDialog;

    private ProgressBar mProgress;
    private NotificationManager mNotificationManager;
    private Notification mNotify;
    private RemoteViews mRemoteViews;
    private int progress;
    private Thread downLoadThread;
    /**
     * Checked after each chunk: the copy loop stops once it is true and resets it to false
     * afterwards.
     */
    private boolean interceptFlag = false;

    private UpdateUtils(){}

    public static UpdateUtils getInstance(){
        if (mInstance == null){
            mInstance = new UpdateUtils();
        }
        return mInstance;
    }

    public void setContext(Context context , String url , long fileSize){
        this.mContext = context;
        this.apkUrl = url;
        this.fileSize = fileSize;
    }

    /**
     * When the saved file's size, as reported by CacheCleanUtils, equals fileSize, the file is
     * installed at once and no notification is posted. If that check throws, the trace is printed
     * and the download goes ahead.
     */
    public void showDownloadNotify(){
        File file = new File(Constants.APP_BASE_PATH + "/mlmg.apk");
        try {
            long size = CacheCleanUtils.getFileSize(file);
            if (fileSize == size){
                installApk();
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // 生成Notification
        mNotificationManager = (NotificationManager) this.mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mContext);
        // 生成自定义View
        mRemoteViews = new RemoteViews(this.mContext.getPackageName(),
                R.layout.update_progress);
        PendingIntent pendingIntent = getDefalutIntent(0);
        builder.setContent(mRemoteViews).setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.notify_default_white);
        mNotify = builder.build();
        // 更新显示进度的进度条
        mNotify.contentView = mRemoteViews;
        // ONLY_ALERT_ONCE keeps the repeated progress notify calls from replaying the default
        // sound.
        mNotify.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        // 显示通知
        mNotificationManager.notify(100, mNotify);
        // The thread starts only after mRemoteViews and mNotify exist, because the handler it
        // posts to redraws and reposts them.
        downloadApk();
    }

    /**
     * 下载新版本
     */
    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 下载文件线程
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                // When the mall.server system property is set, its value replaces everything in
                // apkUrl before the path, and only the path is kept.
                if (!android.text.TextUtils.isEmpty(System.getProperty("mall.server")))
                    url = new URL(System.getProperty("mall.server") + url.getPath());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // This length is the divisor for the percentage; getContentLength gives -1 when
                // the server sends no length.
                int length = conn.getContentLength();
                InputStream ins = conn.getInputStream();
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdir();
                }

                String apkFile = saveFileName;
                File ApkFile = new File(apkFile);
                FileOutputStream outStream = new FileOutputStream(ApkFile);
                int count = 0;
                byte[] buf = new byte[1024];
                int temp = -1;
                do {
                    int numread = ins.read(buf);
                    count += numread;
                    // Percent of the bytes read so far: 262144 of 1048576 bytes gives 25.
                    int progress = (int) (((float) count / length) * 100);
                    UpdateUtils.this.progress = progress;
                    // 下载进度，只在部分百分比处刷新通知
                    if (UpdateUtils.this.progress != temp) {
                        // Posts only when the percent has changed and is a multiple of 4, 7 or 10,
                        // so 8 and 14 cause a redraw while 9 and 11 do not.
                        if (progress % 4 == 0 || progress % 7 == 0
                                || progress % 10 == 0) {
                            temp = UpdateUtils.this.progress;
                            mHandler.sendEmptyMessage(DOWN_UPDATE);
                        }
                    }
                    // read returns -1 at the end of the stream, so progress is forced to 100 and
                    // DOWN_OVER is posted before installing.
                    if (numread <= 0) {
                        UpdateUtils.this.progress = 100;
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        installApk();
                        break;
                    }
                    outStream.write(buf, 0, numread);
                } while (!interceptFlag);
                interceptFlag = false;
                outStream.close();
                ins.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 安装应用
     */
    protected void installApk() {
        // Does nothing when the APK is absent. Otherwise it asks the system to view the file as a
        // package archive in a new task, then kills the current process, so no caller code after
        // this call runs.
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Built with no Looper argument, it binds to the thread that creates the singleton, and that
     * thread must have a Looper. DOWN_UPDATE and DOWN_OVER are handled alike: both redraw with the
     * current progress.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 每条消息都刷新通知中的进度
            mRemoteViews.setTextViewText(R.id.tv_updata_title, "正在下载示例商城"
                            + progress + "%");
            mRemoteViews.setProgressBar(R.id.progress_update, 100,
                    progress, false);
            mNotificationManager.notify(100, mNotify);
            super.handleMessage(msg);
        }
    };

    /**
     * Wraps an empty Intent with request code 1 and the given flags. showDownloadNotify passes 0
     * and uses the result as the notification's tap action.
     */
    public PendingIntent getDefalutIntent(int flags) {
        return PendingIntent.getActivity(mContext, 1,
                new Intent(), flags);
    }

}
