// Stand-in for the Xiaomi game-center SDK's order to pay.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    private int amount;
    private String cpOrderId;
    private String cpUserInfo;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }
}
