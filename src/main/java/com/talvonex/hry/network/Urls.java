package com.talvonex.hry.network;

public class Urls {

    /* 聊天站点地址: the chat site's real address is not known, so it points at this machine */
    public static final String DIS = "http://localhost/";
}
