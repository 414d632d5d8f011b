/*
 * Connects the channel framework to the MiCommplatform game-center SDK for login, payment and game
 * exit. pay parses the order JSON, makes sure the user is logged in through onLogin, and then
 * hands off to onPay. onPay calls miUniPay and turns each SDK result code into a ChannelResult
 * reported to ChannelManager. m_isLogin caches a successful login so later calls skip miLogin; a
 * -102 pay result clears the cache and loops back through login. onPay, onLogin and exitGame all
 * use the inherited m_Activity.
 */
package com.tortanix.channel.protocol;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.tortanix.channel.framework.BuilderData;
import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.framework.ChannelProtocol;
import com.tortanix.channel.framework.ChannelResult;
import com.tortanix.channel.framework.ChannelWrapper;
import com.tortanix.channel.framework.PayType;

import java.util.Map;

import org.json.JSONObject;

public class XiaoMiProtocol extends ChannelProtocol {

    String TAG = "XiaoMiProtocol";

    /**
     * True only after an SDK login returned code 0; initApplication and a -102 pay result reset
     * it, and while it is true onLogin answers at once without calling miLogin.
     */
    private boolean m_isLogin = false;

    @Override
    public void initApplication(Application app) {
        m_isLogin = false;
    }

    @Override
    public void init(final Activity activity) {
        super.init(activity);
        // Passes the user's agreement to the SDK with this activity before the protocol marks
        // itself initialized through m_Init.
        MiCommplatform.getInstance().onUserAgreed(activity);
        m_Init = true;
    }

    @Override
    public void checkInit() {
        super.checkInit();
    }

    private PayType getPayType() {
        return PayType.XiaoMi;
    }

    @Override
    public void pay(final PayType payType, Map<String, String> payData) {
        try {

            // signData must hold a JSON object with the fields cpOrderId, extInfo and amount; a
            // missing field or a non-numeric amount throws and is reported as PAY_FAIL by the
            // catch below.
            final String orderInfo = payData.get("signData");

            JSONObject jsonObject = new JSONObject(orderInfo);
            final String cpOrderId = jsonObject.getString("cpOrderId");
            String cpUserInfo = jsonObject.getString("extInfo");
            // The amount arrives as a string and is parsed to an int, e.g. "600" becomes 600.
            int amount = Integer.parseInt(jsonObject.getString("amount"));

            final MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setAmount(amount);
            miBuyInfo.setCpOrderId(cpOrderId);
            miBuyInfo.setCpUserInfo(cpUserInfo);

            // Payment starts only after login; a failed login is reported as PAY_CANCEL carrying
            // the login code, not as PAY_FAIL.
            this.onLogin(new IXiaoMiLoginCallBack() {
                @Override
                public void onLoginCallBack(boolean isOK, int errorCode) {
                    if (isOK) {
                        onPay(cpOrderId, miBuyInfo);
                    } else {
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL,
                                new BuilderData().setErrorCode(errorCode + ""));
                    }
                }
            });

        } catch (final Exception e) {
            // Parse errors end here before any login attempt, with the exception message as the
            // only detail.
            ChannelManager.getInstance().onPayFinish(this.getPayType(), ChannelResult.PAY_FAIL, new BuilderData().setMsg(e.getMessage()));
        }
    }

    /**
     * Runs the SDK payment for an already-built order and reports exactly one outcome per SDK
     * callback, except for -102, which first logs in again and then retries.
     */
    private void onPay(final String cpOrderId, final MiBuyInfo miBuyInfo) {
        MiCommplatform.getInstance().miUniPay(m_Activity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {

                Log.d(TAG, "iap >> onPay code:" + code);

                // Every outcome carries the order id and the raw SDK code as a string, e.g. -18004
                // becomes "-18004".
                final BuilderData result = new BuilderData();
                result.setOrderId(cpOrderId);
                result.setErrorCode(code + "");

                switch (code) {
                    case -18004:
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL, result);
                        break;
                    case 0:
                    // Both 0 and -18006 report PAY_VERIFY, so the framework receives the same
                    // status for either code.
                    case -18006:
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_VERIFY, result);
                        break;
                    case -102:
                        // not logged in: log in again and retry the payment
                        m_isLogin = false;
                        // After a successful relogin the same order is paid again, and another
                        // -102 repeats the cycle; a failed relogin reports PAY_CANCEL with the
                        // original -102 result rather than the login code.
                        onLogin(new IXiaoMiLoginCallBack() {
                            @Override
                            public void onLoginCallBack(boolean isOK, int errorCode) {
                                if (isOK) {
                                    onPay(cpOrderId, miBuyInfo);
                                } else {
                                    ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL, result);
                                }
                            }
                        });
                        break;
                    case -12:
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_CANCEL, result);
                        break;
                    // Any code not listed above counts as PAY_FAIL.
                    default:
                        ChannelManager.getInstance().onPayFinish(getPayType(), ChannelResult.PAY_FAIL, result);
                        break;

                }
            }
        });
    }

    /**
     * isOK is true with errorCode 0 for a cached login; otherwise errorCode is the SDK's login
     * code.
     */
    private interface IXiaoMiLoginCallBack{
        void onLoginCallBack(boolean isOK, int errorCode);
    }

    private void onLogin(final IXiaoMiLoginCallBack callback) {

        Log.d(TAG, "iap >> m_isLogin:" + m_isLogin);

        if (m_isLogin) {
            callback.onLoginCallBack(true, 0);
        } else {
            MiCommplatform.getInstance().miLogin(m_Activity, new OnLoginProcessListener() {
                @Override
                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {

                    Log.d(TAG, "iap >> finishLoginProcess loginCode:" + code);

                    // A failed login also clears an earlier true value, so the next call asks the
                    // SDK again.
                    m_isLogin = (code == 0);

                    // The callback runs inside the SDK listener, so every caller's continuation
                    // runs there too.
                    callback.onLoginCallBack(m_isLogin, code);

                }
            });
        }
    }

    /**
     * Only exit code 10001 reports GAME_EXIT and ends the process; on any other code nothing
     * happens and the game keeps running.
     */
    public void exitGame() {

        MiCommplatform.getInstance().miAppExit(m_Activity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                if (code == 10001) {
                    ChannelManager.getInstance().onGameServiceCallBack(ChannelResult.GAME_EXIT, "");
                    ChannelWrapper.exitGameProcess(m_Activity);
                }
            }
        });

    }

    /**
     * Success is reported with an empty BuilderData, so no account details reach the framework; a
     * failure carries the SDK login code.
     */
    public void startLogin(Map<String, String> kvs) {
        this.onLogin(new IXiaoMiLoginCallBack() {
            @Override
            public void onLoginCallBack(boolean isOK, int errorCode) {
                if (isOK) {
                    BuilderData builderData = new BuilderData();
                    ChannelManager.getInstance().onLoginFinished(ChannelResult.LOGIN_SUCCESS, builderData);
                } else {
                    BuilderData builderData = new BuilderData();
                    builderData.setErrorCode(String.valueOf(errorCode));
                    ChannelManager.getInstance().onLoginFinished(ChannelResult.LOGIN_FAIL, builderData);
                }
            }
        });
    }
}
