package com.tortanix.channel.framework;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a channel result; the setters chain, and toJson turns them into the one JSON
 * string the game receives.
 */
public class BuilderData {
    private final Map<String, String> m_Data = new HashMap<>();

    public BuilderData setOrderId(String orderId) {
        m_Data.put("orderId", orderId);
        return this;
    }

    public BuilderData setErrorCode(String errorCode) {
        m_Data.put("errorCode", errorCode);
        return this;
    }

    public BuilderData setMsg(String msg) {
        m_Data.put("msg", msg);
        return this;
    }

    /**
     * The fields together with the result name and, where there is one, the pay type.
     */
    public String toJson(ChannelResult result, PayType payType) {
        JSONObject json = new JSONObject(m_Data);
        try {
            json.put("result", result.name());
            if (payType != null) {
                json.put("payType", payType.name());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
