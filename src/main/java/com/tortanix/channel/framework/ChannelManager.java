package com.tortanix.channel.framework;

import android.app.Activity;

import com.tortanix.channel.protocol.XiaoMiProtocol;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the game's channel calls to the XiaoMi channel and sends each result back to the game
 * as one JSON string.
 */
public class ChannelManager {
    /** The Unity object and method that receive every result. */
    public static final String UNITY_OBJECT = "ChannelManager";
    public static final String UNITY_METHOD = "OnChannelResult";

    private static ChannelManager s_Instance;

    private final ChannelProtocol m_Protocol = new XiaoMiProtocol();

    public static synchronized ChannelManager getInstance() {
        if (s_Instance == null) {
            s_Instance = new ChannelManager();
        }
        return s_Instance;
    }

    public void init(Activity activity) {
        m_Protocol.initApplication(activity.getApplication());
        m_Protocol.init(activity);
    }

    public void login() {
        m_Protocol.checkInit();
        m_Protocol.startLogin(new HashMap<String, String>());
    }

    /**
     * signData is a JSON string with cpOrderId, extInfo and amount.
     */
    public void pay(String signData) {
        m_Protocol.checkInit();
        Map<String, String> payData = new HashMap<>();
        payData.put("signData", signData);
        m_Protocol.pay(PayType.XiaoMi, payData);
    }

    public void exitGame() {
        m_Protocol.checkInit();
        m_Protocol.exitGame();
    }

    public void onLoginFinished(ChannelResult result, BuilderData data) {
        sendToGame(result, null, data);
    }

    public void onPayFinish(PayType payType, ChannelResult result, BuilderData data) {
        sendToGame(result, payType, data);
    }

    public void onGameServiceCallBack(ChannelResult result, String msg) {
        sendToGame(result, null, new BuilderData().setMsg(msg));
    }

    private void sendToGame(ChannelResult result, PayType payType, BuilderData data) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, data.toJson(result, payType));
    }
}
