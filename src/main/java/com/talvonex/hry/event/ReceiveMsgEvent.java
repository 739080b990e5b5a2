package com.talvonex.hry.event;

/**
 * A chat message received by ChatService, posted sticky on EventBus for the screens that show it.
 * type: 1001 text, 2001 video, 3001 image, 4001 audio, 5001 red packet, 6001 shared goods.
 */
public class ReceiveMsgEvent {

    public final int type;
    public final String headImg;
    public final String data;
    public final float duration;
    public final String hbEnd;
    public final String hbReceive;
    public final String hbId;
    public final String isOwnSend;

    public ReceiveMsgEvent(int type, String headImg, String data, float duration, String hbEnd, String hbReceive, String hbId, String isOwnSend) {
        this.type = type;
        this.headImg = headImg;
        this.data = data;
        this.duration = duration;
        this.hbEnd = hbEnd;
        this.hbReceive = hbReceive;
        this.hbId = hbId;
        this.isOwnSend = isOwnSend;
    }
}
