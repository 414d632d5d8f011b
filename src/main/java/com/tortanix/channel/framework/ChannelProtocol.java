package com.tortanix.channel.framework;

import android.app.Activity;
import android.app.Application;

import com.tortanix.core.Utils;

import java.util.Map;

/**
 * Base of every channel: keeps the game's activity and whether the channel is initialised.
 */
public abstract class ChannelProtocol {
    protected Activity m_Activity;
    protected boolean m_Init = false;

    public abstract void initApplication(Application app);

    public void init(Activity activity) {
        m_Activity = activity;
    }

    /**
     * Initialises the channel with Unity's current activity when init has not run yet.
     */
    public void checkInit() {
        if (!m_Init) {
            init(Utils.getActivity());
        }
    }

    public abstract void pay(PayType payType, Map<String, String> payData);

    public abstract void startLogin(Map<String, String> kvs);

    public abstract void exitGame();
}
