/*
 * Bridges a chat web page into native Android. A bound client hands a WebView and an Activity to
 * the binder, which injects a JavaScript object, loads the chat page and keeps navigation to the
 * chat host inside the WebView. The page calls back through that object with each incoming message
 * as JSON. For messages from other users, each known type is turned into a sticky EventBus event,
 * and audio and video are first downloaded to local storage. The activity passed in is kept in a
 * shared field and used later by the callbacks, so receiverMessage must run before the page
 * delivers messages. When the chat screen is not showing, a system notification is posted, using a
 * channel on Android 8.0 and later.
 */
package com.talvonex.hry.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.talvonex.hry.R;
import com.talvonex.hry.event.ReceiveMsgEvent;
import com.talvonex.hry.network.MQuery;
import com.talvonex.hry.network.Urls;
import com.talvonex.hry.push.MyApplication;
import com.talvonex.hry.utils.AppUtil;
import com.talvonex.hry.utils.Md5;
import com.talvonex.hry.utils.SPUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class ChatService extends Service {

    /**
     * One binder instance per service, so every client that binds gets the same object and shares
     * the activity and query fields below.
     */
    private ChatBinder mChatBinder = new ChatBinder();
    /**
     * Set by each receiverMessage call, so the latest caller wins. Used as the context for
     * preferences, downloads and the Android 8.0 notification.
     */
    private Activity mActivity;
    /**
     * Created lazily on the first receiverMessage call and kept for later calls, even when a
     * different activity is passed.
     */
    private MQuery mQuery;
    /**
     * Fixed at 1, it serves as both the notification ID and the PendingIntent request code. Each
     * new notification therefore replaces the previous one instead of stacking, and
     * FLAG_UPDATE_CURRENT overwrites the earlier intent.
     */
    int id = 1;
    /**
     * Preview text for the latest message, written by the JavaScript callback and read when
     * building the notification. For every type except msg it holds a bracketed placeholder label
     * instead of the content.
     */
    String data;
    @Override
    public @Nullable
    IBinder onBind(Intent intent) {

        // Every bind returns the same binder, so clients reach receiverMessage by casting it to
        // ChatBinder.
        return mChatBinder;
    }
    public class ChatBinder extends Binder {
        @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
        public void receiverMessage(WebView mWebView, Activity activity) {
            mActivity = activity;
            if (mQuery == null) {
                mQuery = new MQuery(activity);
            }

            // The interface is registered before loadUrl so the chat page sees the AndroidWebView
            // object on this load. The page delivers messages by calling
            // AndroidWebView.OnClickMethod.
            mWebView.addJavascriptInterface(new AndroidJs(), "AndroidWebView");
            mWebView.loadUrl(Urls.DIS + "?mod=appapi&act=lt&ctrl=html");
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Example: a link to https on the same host as Urls.DIS makes isChatHost true,
                    // so the page stays in this WebView. A link to another host, or with a
                    // non-http scheme, goes to an external app instead.
                    if (isChatHost(url)) {
                        view.loadUrl(url);
                        return true;
                    }
                    // Every branch returns true, so the WebView never navigates on its own. When
                    // no app can handle the link, the error is only logged.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }
    }

    private static boolean isChatHost(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        String chatHost = Uri.parse(Urls.DIS).getHost();
        return host != null && host.equalsIgnoreCase(chatHost)
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**
     * Methods annotated with JavascriptInterface are called by the page on a WebView background
     * thread, not on the main thread.
     */
    private class AndroidJs {
        @JavascriptInterface
        public void OnClickMethod(String msg, String data, String html) {
            // Only msg equal to liaotian is handled; any other value matches no case and does
            // nothing.
            switch (msg) {
                case "liaotian":
                    Logger.wtf(data);
                    // The data JSON carries send_uid, type, nickname and head_img, plus either
                    // data or the hb_ fields depending on the type.
                    final JSONObject jsonObjectData = JSONObject.parseObject(data);
                    /*消息发出ID为自己就不提示*/
                    if(!jsonObjectData.getString("send_uid").equals(SPUtils.getPrefString(mActivity, "user_id", ""))){
                        // Media goes into a camera folder named after the app under external
                        // storage. The folder is created only if absent, and both downloads below
                        // write into it.
                        String MD5_path = "";
                        try {
                            MD5_path = Environment.getExternalStorageDirectory().getCanonicalPath() + "/" + AppUtil.getAppName() + "/camera";
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        File file = new File(MD5_path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        //文本：msg 视频：video 语音：audio 图片：image
                        switch (jsonObjectData.getString("type")) {
                            case "msg":
                                // The text itself becomes the notification preview. Event 1001
                                // carries it with zero duration and empty extra fields.
                                ChatService.this.data = jsonObjectData.getString("data");
                                EventBus.getDefault().postSticky(new ReceiveMsgEvent(1001, jsonObjectData.getString("head_img"), jsonObjectData.getString("data"), 0F, "", "", "","0"));
                                break;
                            case "audio":
                                ChatService.this.data = "[语音]";
                                // setup runs before getImpl on each message. The file name is the
                                // MD5 hash of the current time in milliseconds, plus .mp3.
                                FileDownloader.setup(mActivity);
                                FileDownloader.getImpl().create(jsonObjectData.getString("data"))
                                        .setPath(MD5_path + "/" + Md5.MD5(String.valueOf(System.currentTimeMillis())) + ".mp3")
                                        .setListener(new FileDownloadLargeFileListener() {
                                            @Override
                                            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                                            }

                                            @Override
                                            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                                Logger.wtf(soFarBytes + "--->" + totalBytes);
                                            }

                                            @Override
                                            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {


                                            }

                                            @Override
                                            protected void completed(BaseDownloadTask task) {
                                                // The event is posted only once the file is
                                                // complete, so receivers get a local path. Duration
                                                // is read in milliseconds by preparing a MediaPlayer
                                                // and sent in seconds: 3500 ms becomes 3.5F. If
                                                // preparing throws, 0 is sent.
                                                float duration = 0;
                                                MediaPlayer mediaPlayer = new MediaPlayer();
                                                try {
                                                    mediaPlayer.setDataSource(task.getPath());
                                                    mediaPlayer.prepare();
                                                    duration = mediaPlayer.getDuration();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // Released whether or not preparing succeeded, so
                                                // the player does not keep holding the file after it
                                                // has been measured.
                                                mediaPlayer.release();
                                                EventBus.getDefault().postSticky(new ReceiveMsgEvent(4001, jsonObjectData.getString("head_img"), task.getPath(), duration / 1000, "", "", "","0"));
                                            }

                                            // On failure only a log line is written and no event
                                            // is posted, so listeners never receive this message.
                                            @Override
                                            protected void error(BaseDownloadTask task, Throwable e) {
                                                Logger.wtf(e.getLocalizedMessage() + "/" + e.getMessage());
                                            }

                                            @Override
                                            protected void warn(BaseDownloadTask task) {

                                            }
                                        }).start();
                                break;
                            case "image":
                                ChatService.this.data = "[图片]";
                                // Images are not downloaded; event 3001 carries the remote URL
                                // from data as it is.
                                EventBus.getDefault().postSticky(new ReceiveMsgEvent(3001, jsonObjectData.getString("head_img"), jsonObjectData.getString("data"), 0F, "", "", "","0"));
                                break;
                            case "video":
                                ChatService.this.data = "[视频]";
                                FileDownloader.setup(mActivity);
                                FileDownloader.getImpl().create(jsonObjectData.getString("data"))
                                        .setPath(MD5_path + "/" + Md5.MD5(String.valueOf(System.currentTimeMillis())) + ".mp4")
                                        .setListener(new FileDownloadLargeFileListener() {
                                            @Override
                                            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                                            }

                                            @Override
                                            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                                                Logger.wtf(soFarBytes + "--->" + totalBytes);
                                            }

                                            @Override
                                            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                                            }

                                            @Override
                                            protected void completed(BaseDownloadTask task) {
                                                // Video posts event 2001 with the local path and,
                                                // unlike audio, no duration.
                                                EventBus.getDefault().postSticky(new ReceiveMsgEvent(2001, jsonObjectData.getString("head_img"), task.getPath(), 0F, "", "", "","0"));
                                            }

                                            @Override
                                            protected void error(BaseDownloadTask task, Throwable e) {
                                                Logger.wtf(e.getLocalizedMessage() + "/" + e.getMessage());
                                            }

                                            @Override
                                            protected void warn(BaseDownloadTask task) {

                                            }
                                        }).start();
                                break;
                            case "hongbao":
                                ChatService.this.data = "[红包]";
                                // Event 5001 carries hb_info in the content slot. It puts hb_end,
                                // hb_receive, hb_id and is_own_send in the extra slots that other
                                // types leave empty or set to "0".
                                EventBus.getDefault().postSticky(new ReceiveMsgEvent(5001, jsonObjectData.getString("head_img"), jsonObjectData.getString("hb_info"), 0F, jsonObjectData.getString("hb_end"), jsonObjectData.getString("hb_receive"), jsonObjectData.getString("hb_id"),jsonObjectData.getString("is_own_send")));
                                break;
                            case "share_goods":
                                ChatService.this.data = "[分享商品]";
                                EventBus.getDefault().postSticky(new ReceiveMsgEvent(6001, jsonObjectData.getString("head_img"), jsonObjectData.getString("data"), 0F, "", "", "","0"));
                                break;
                            // Unknown types post no event but still get a notification with the
                            // generic placeholder.
                            default:
                                ChatService.this.data = "[消息]";
                                break;
                        }

                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // getRunningTasks(1) returns the top task, and the class name of its top
                        // activity decides whether the chat screen is showing.
                        String topActivityName = am.getRunningTasks(1).get(0).topActivity.getClassName();

                        // A notification is shown when the app is in the background. It is also
                        // shown when the app is in front but the top activity name lacks
                        // "connections", such as when the user is on another screen of the app.
                        if (!MyApplication.MyActivitiesLife.isAppForeground()|| !topActivityName.contains("connections") ) {
                            // Tapping the notification opens the app's launcher activity, not a
                            // specific chat.
                            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Android 8.0
                                notificationO(jsonObjectData.getString("nickname"), ChatService.this.data, intent);
                            } else
                                notification(jsonObjectData.getString("nickname"), ChatService.this.data, intent);
                        }
                    }

                    break;
            }

        }
    }

    /**
     * Notification path for versions before Android 8.0, with the app icon, maximum priority and
     * default sound, vibration and lights. It is posted under the tag "notification" with ID id,
     * so a new one replaces the old.
     */
    public void notification(String title, String content, Intent resultIntent) {
        Drawable appLogo = ContextCompat.getDrawable(this, R.drawable.ic_launcher);
        // The cast requires the launcher drawable to be a bitmap resource.
        Bitmap largeIcon = ((BitmapDrawable) appLogo).getBitmap();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);   //小图标
        builder.setLargeIcon(largeIcon);      //大图标
        builder.setContentTitle(title);  //-- **-- 标题
        builder.setContentText(content);//设置通知内容
        builder.setAutoCancel(true);//点击通知是否自动取消
        builder.setPriority(NotificationCompat.PRIORITY_MAX);//设置该通知优先级(悬挂)
        builder.setWhen(System.currentTimeMillis());//设置通知时间
        builder.setDefaults(Notification.DEFAULT_ALL);//使用默认震动 声音 闪光

        PendingIntent pendingIntent = PendingIntent.getActivity(this,id,  resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notificationManager.notify("notification", id, notification);
    }


    /**
     * Android 8.0 path: it creates or reuses the chat channel, then builds the notification
     * against that channel with mActivity as the context. It is posted without a tag, so it does
     * not replace a notification posted by notification(), which uses one.
     */
    private void notificationO( String title, String content, Intent resultIntent){
        String channelId = "chat";
        String name="聊天推送";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Creating a channel that already exists is allowed and keeps the user's settings for it,
        // so this runs on each message.
        createNotificationChannel(channelId, name, importance);


        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, id,  resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(mActivity, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }

    /**
     * NotificationChannel exists only from Android 8.0 on. The only caller is notificationO, which
     * runs only after the SDK check.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel( String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
