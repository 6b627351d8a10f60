/*
 * Started service that downloads an app update APK and reports progress through a custom
 * notification. onStart builds the notification and calls downNewApk unless the stored xUtils
 * HttpHandler is still LOADING. The download callbacks update one notification id in place:
 * progress as a bar and a percentage, failure as text, and success as a tap-to-install entry.
 * Before offering installation, onSuccess requires isSameAppPackage to confirm that the file
 * carries this app's package name and signatures. Each callback outcome ends with stopSelf.
 */
package com.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.android.manager.CacheManager;
import com.android.nmc.R;
import com.android.nmc.activity.SettingCarActivity;
import com.android.nmc.base.BaseConst;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

public class UpdataAppService extends Service
{

    private Notification updateNotification;

    /**
     * A fixed id, so every notify call replaces the one notification instead of adding new ones.
     */
    private final int notificationId = 2;

    private NotificationManager updateNotificationMgr;

    Intent updateIntent;

    PendingIntent updatePendingIntent;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused, so the service is driven only through start intents.
        return null;
    }

    private HttpHandler<File> handler;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        // 单击通告栏通知，出发activity处理更新消息
        updateIntent = new Intent(this, SettingCarActivity.class);
        // A start that arrives while a download is LOADING does nothing, so repeated starts
        // neither open a second download nor reset the progress notification; a handler in any
        // other state allows a new download.
        if (handler == null || HttpHandler.State.LOADING != handler.getState())
        {
            updateNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            updateNotification = new Notification();
            updateNotification.icon = R.anim.downloading;

            updatePendingIntent = PendingIntent.getActivity(this,
                    0, updateIntent, 0);
            // 设置自定义的下载进度条
            updateNotification.contentView = new RemoteViews(getPackageName(),
                    R.layout.notifiction_layout);
            updateNotification.contentView.setProgressBar(R.id.updataapp_progressbar, 100, 0,
                    false);

            // A null intent skips both posting the notification and the download.
            if (intent != null)
            {
                String appurl = intent.getStringExtra("appurl");
                String appversion = intent.getStringExtra("appversion");
                updateNotificationMgr.notify(notificationId, updateNotification);

                downNewApk(appurl, appversion);
            }
        }
    }

    private void downNewApk(String appDownUrl, String version)
    {

        // Versions that contain '/' or the platform separator are refused before the save path is
        // built, so the version cannot add directory parts to the file name; the notification
        // shows failure and the service stops.
        if (version != null && (version.indexOf('/') >= 0 || version.indexOf(File.separatorChar) >= 0))
        {
            updateNotification.contentView.setTextViewText(R.id.updataapp_progress, "下载失败");
            updateNotificationMgr.notify(notificationId, updateNotification);
            stopSelf();
            return;
        }

        HttpUtils http = new HttpUtils();
        // For version "2.1" the file is ROOT_PATH + "nmc_2.1.apk"; a null version gives
        // "nmc_null.apk".
        String savePath = BaseConst.ROOT_PATH + "nmc_" + version + ".apk";
        final File mFile = new File(savePath);

        // The third argument true asks xUtils to resume onto an existing partial file; the
        // returned handler is kept for the LOADING check in onStart.
        handler = http.download(appDownUrl, savePath, true, new RequestCallBack<File>()
        {

            @Override
            public void onLoading(long total, long current, boolean isUploading)
            {
                super.onLoading(total, current, isUploading);
                // Sizes are scaled to millions of bytes to fit the int progress bar, and the cast
                // applies before the division; for example, 5,000,000 total and 2,500,000 current
                // give max 5 and progress 2.
                updateNotification.contentView.setProgressBar(R.id.updataapp_progressbar, (int) total
                        / 1000000, (int) current / 1000000, false);
                DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
                // The percentage comes from the raw byte counts, so 2,500,000 of 5,000,000 shows
                // "50.00%" even though the bar moves in whole-million steps.
                double progress = (double) current / total * 100;
                updateNotification.contentView.setTextViewText(R.id.updataapp_progress,
                        df.format(progress) + "%");
                updateNotificationMgr.notify(notificationId, updateNotification);
            }

            @Override
            public void onSuccess(ResponseInfo<File> response)
            {
                // The file is offered for install only if it parses as an APK with this app's
                // package name and signatures; otherwise it is deleted and reported as a failure.
                if (!isSameAppPackage(mFile))
                {
                    mFile.delete();
                    updateNotification.contentView.setTextViewText(R.id.updataapp_progress, "下载失败");
                    updateNotificationMgr.notify(notificationId, updateNotification);
                    stopSelf();
                    return;
                }
                // 下载成功后更新标志
                CacheManager.getInstance().putShare("downapk", true);
                // 下载完毕后变换通知形式
                Uri uri = Uri.fromFile(mFile);
                // ACTION_VIEW with the APK MIME type opens the system package installer when the
                // notification is tapped.
                Intent installintent = new Intent(Intent.ACTION_VIEW);
                installintent.setDataAndType(uri, "application/vnd.android.package-archive");
                updatePendingIntent = PendingIntent.getActivity(UpdataAppService.this,
                        0, installintent, 0);
                // Sound is set only on this final success notify; progress updates stay silent.
                updateNotification.defaults = Notification.DEFAULT_SOUND;
                updateNotification.contentIntent = updatePendingIntent;
                updateNotification.contentView.setTextViewText(R.id.updataapp_progress, "下载成功,点击安装.");
                updateNotificationMgr.notify(notificationId, updateNotification);
                // 停止服务
                stopSelf();

            };

            @Override
            public void onFailure(HttpException error, String msg)
            {
                // A failed download shows the failure text and ends the service; this branch does
                // not remove the partial file.
                updateNotification.contentView.setTextViewText(R.id.updataapp_progress, "下载失败");
                updateNotificationMgr.notify(notificationId, updateNotification);
                stopSelf();
            }
        });
    }

    /**
     * Compares the downloaded archive with the installed app. Null archive info (the file did not
     * parse) or a different package name returns false, and the signature arrays must be non-empty
     * and equal element by element in order. NameNotFoundException from looking up this app's own
     * package also returns false.
     */
    private boolean isSameAppPackage(File apk)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName))
            {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

}
