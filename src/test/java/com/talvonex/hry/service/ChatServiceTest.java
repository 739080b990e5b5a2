/*
 * Drives ChatService end to end under Robolectric: each test opens ChatActivity, which binds the
 * service, then feeds messages through the JavaScript bridge the service adds to the WebView, and
 * checks the sticky ReceiveMsgEvent posted on EventBus and the notifications posted. Visibility is
 * controlled two ways: the faked top task from setTopActivity, and stopping the Activity through
 * the controller. Media tests serve bytes from a local HTTP server and poll until the downloaded
 * file's event appears.
 */
package com.talvonex.hry.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.talvonex.hry.connections.ChatActivity;
import com.talvonex.hry.event.ReceiveMsgEvent;
import com.talvonex.hry.network.Urls;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // setup runs create, start and resume, so the Activity counts as started and bindService
        // has been called.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        // Idling the main looper delivers the service connection, so the service has the WebView
        // before any test runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The Activity's only content is the WebView it built, found as the first child of the
        // content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Tests expecting no notification rely on ChatActivity being reported as the top task;
        // notifiesWhenChatScreenIsNotSeen swaps it.
        setTopActivity(new ComponentName(activity, ChatActivity.class));
    }

    @After
    public void close() {
        // Sticky events stay in the default EventBus across tests, so without this event() could
        // return an earlier test's message.
        EventBus.getDefault().removeAllStickyEvents();
        controller.close();
    }

    private void setTopActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        // A single-task list makes topActivity the only running task the ActivityManager shadow
        // reports.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /* the chat page's call into the bridge */
    private void receive(String type, String data) throws Exception {
        // Builds the payload with fixed sender and red packet fields; send_uid 7 matches the
        // user_id that ownAndUnknownMessagesPostNothing stores to make a message the user's own.
        JSONObject json = new JSONObject();
        json.put("send_uid", "7");
        json.put("type", type);
        json.put("data", data);
        json.put("head_img", "head.png");
        json.put("nickname", "Lin");
        json.put("hb_info", "hb info");
        json.put("hb_end", "1");
        json.put("hb_receive", "2");
        json.put("hb_id", "9");
        json.put("is_own_send", "1");
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebView");
        // The bridge object's class is not visible here, so its three-string method is looked up
        // and invoked reflectively.
        Method method = bridge.getClass().getDeclaredMethod("OnClickMethod", String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(bridge, "liaotian", json.toJSONString(), "");
    }

    private ReceiveMsgEvent event() {
        return EventBus.getDefault().getStickyEvent(ReceiveMsgEvent.class);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startOpensChatScreen() {
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("AndroidWebView"));
        // The service is expected to load Urls.DIS followed by the chat page query.
        assertEquals(Urls.DIS + "?mod=appapi&act=lt&ctrl=html", shadow.getLastLoadedUrl());
    }

    @Test
    public void chatHostLinksStayAndOthersGoToBrowser() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An uppercase scheme and host still match the chat host, so the link loads inside the
        // WebView.
        client.shouldOverrideUrlLoading(webView, "HTTPS://LOCALHOST/room?id=1");
        assertEquals("HTTPS://LOCALHOST/room?id=1", shadowOf(webView).getLastLoadedUrl());

        // A different host, or the chat host under a non-http scheme, goes to a browser: the
        // override returns true and starts a browsable VIEW intent carrying the same URL.
        for (String url : new String[] {"https://example.org/a", "ftp://localhost/a"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(url, intent.getDataString());
        }
        // The WebView still shows the chat URL, so neither outside link was loaded in it.
        assertEquals("HTTPS://LOCALHOST/room?id=1", shadowOf(webView).getLastLoadedUrl());

        // With activity checking on, an intent no Activity resolves cannot be started, yet the
        // override must still consume the link and return true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/b"));
    }

    @Test
    public void messagesArePostedByType() throws Exception {
        // Type strings map to codes: msg 1001, image 3001, share_goods 6001, hongbao 5001.
        receive("msg", "hello");
        assertEquals(1001, event().type);
        assertEquals("head.png", event().headImg);
        assertEquals("hello", event().data);
        receive("image", "http://localhost/a.png");
        assertEquals(3001, event().type);
        assertEquals("http://localhost/a.png", event().data);
        receive("share_goods", "goods 5");
        assertEquals(6001, event().type);
        assertEquals("goods 5", event().data);
        // A red packet ignores data and carries hb_info as its text, plus the hb_end, hb_receive,
        // hb_id and is_own_send fields.
        receive("hongbao", "");
        ReceiveMsgEvent hongbao = event();
        assertEquals(5001, hongbao.type);
        assertEquals("hb info", hongbao.data);
        assertEquals("1", hongbao.hbEnd);
        assertEquals("2", hongbao.hbReceive);
        assertEquals("9", hongbao.hbId);
        assertEquals("1", hongbao.isOwnSend);
    }

    @Test
    public void ownAndUnknownMessagesPostNothing() throws Exception {
        // Stopping the Activity puts the app in the background, where a message from someone else
        // does notify.
        controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_id", "7").commit();
        // send_uid 7 now equals the stored user_id, so the message counts as the user's own: no
        // event and no notification.
        receive("msg", "mine");
        assertNull(event());
        assertTrue(notifications().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_id", "8").commit();
        // An unrecognized type posts no event but still notifies, using the generic [消息] text.
        receive("location", "x");
        assertNull(event());
        assertEquals("[消息]", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    private ReceiveMsgEvent download(String type, byte[] bytes) throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the media
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            receive(type, "http://localhost:" + server.getAddress().getPort() + "/media");
            // The download finishes off the main thread, so each round advances the main looper
            // 100 ms and sleeps 50 ms; 200 rounds allow about 10 seconds of real time before
            // giving up.
            for (int i = 0; i < 200 && event() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        } finally {
            server.stop(0);
        }
        ReceiveMsgEvent event = event();
        File file = new File(event.data);
        // The file is expected under hry/camera in external storage, holding exactly the served
        // bytes.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "hry/camera").getCanonicalPath(), file.getParent());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // Cleared so the next download call waits for its own event instead of finding this one.
        EventBus.getDefault().removeAllStickyEvents();
        return event;
    }

    @Test
    public void audioAndVideoAreDownloaded() throws Exception {
        // Starts the downloader library's main-process service before any download is requested.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        // Every media source reports a length of 2500 ms, which the audio event carries as a
        // duration of 2.5.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        controller.pause().stop();

        ReceiveMsgEvent audio = download("audio", new byte[] {1, 2, 3, 4});
        assertEquals(4001, audio.type);
        assertTrue(audio.data.endsWith(".mp3"));
        assertEquals(2.5f, audio.duration, 0f);
        assertEquals("[语音]", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        ReceiveMsgEvent video = download("video", new byte[] {5, 6, 7});
        assertEquals(2001, video.type);
        assertTrue(video.data.endsWith(".mp4"));
        assertEquals("[视频]", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notifiesWhenChatScreenIsNotSeen() throws Exception {
        // With ChatActivity started and on top, the message is on screen and no notification is
        // posted.
        receive("msg", "seen");
        assertTrue(notifications().isEmpty());

        // Another Activity on top is enough to notify even while the app stays started, here with
        // the [图片] text.
        setTopActivity(new ComponentName(activity, "com.talvonex.hry.other.HomeActivity"));
        receive("image", "http://localhost/a.png");
        assertEquals("[图片]", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        setTopActivity(new ComponentName(activity, ChatActivity.class));
        // Back on top but stopped, the message notifies on the chat channel, with the nickname as
        // title and the data as text.
        controller.pause().stop();
        receive("msg", "hello");
        Notification notification = notifications().get(0);
        assertEquals("chat", notification.getChannelId());
        assertEquals("Lin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void publicNotificationPosts() {
        // notification can be called directly on a freshly created service with any title, text
        // and Intent.
        ChatService service = Robolectric.buildService(ChatService.class).create().get();
        service.notification("Lin", "[红包]", new Intent());
        Notification notification = notifications().get(0);
        assertEquals("Lin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[红包]", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
