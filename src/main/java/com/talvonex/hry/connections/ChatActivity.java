/*
 * Hosts the chat screen: builds a JavaScript-enabled WebView as the whole content view, then binds
 * ChatService, creating it if needed, and on connection hands the WebView and this Activity to the
 * service through the binder's receiverMessage.
 */
package com.talvonex.hry.connections;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

import com.talvonex.hry.service.ChatService;

/* 聊天界面: 启动页, 绑定ChatService并把WebView交给它 */
public class ChatActivity extends Activity {

    private WebView mWebView;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((ChatService.ChatBinder) service).receiverMessage(mWebView, ChatActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        // mWebView must already be set here, because the connection callback passes it to the
        // service; the binding is released in onDestroy.
        bindService(new Intent(this, ChatService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }
}
