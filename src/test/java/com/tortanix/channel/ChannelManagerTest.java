/*
 * Checks ChannelManager over the XiaoMi channel, where MiCommplatform's static loginCode, payCode
 * and exitCode choose the SDK's answers and the log shows both which SDK calls ran (tag
 * MiCommplatform) and what the game received (tag UnityPlayer). Each test re-inits the shared
 * manager on a fresh activity and clears the log before acting, and resetSdk restores the codes
 * afterwards so one test's answers do not reach the next.
 */
package com.tortanix.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.channel.protocol.XiaoMiProtocol;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zentertain.unity.tortanix.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
    /**
     * Valid sign data: all three keys and a whole-number amount;
     * badSignDataFailsWithoutAskingTheSdk shows what breaks it.
     */
    private static final String SIGN_DATA = "{\"cpOrderId\":\"A1\",\"extInfo\":\"x\",\"amount\":\"6\"}";

    /**
     * getInstance returns the single lazily created manager, so every test drives the same object.
     */
    private final ChannelManager channel = ChannelManager.getInstance();
    private UnityPlayerActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        channel.init(activity);
        ShadowLog.clear();
    }

    @After
    public void resetSdk() {
        // Restores the starting answers the tests rely on: loginCode 0 gives LOGIN_SUCCESS and
        // exitCode 10001 ends the game.
        MiCommplatform.loginCode = 0;
        MiCommplatform.payCode = -18003;
        MiCommplatform.exitCode = 10001;
    }

    /** The game's last message, as it receives it. */
    private static JSONObject received() throws Exception {
        // ChannelManager's message is logged as object name, a dot, method name, a space and the
        // JSON, so everything after the first space is parsed.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        String message = logs.get(logs.size() - 1).msg;
        assertTrue(message.startsWith("ChannelManager.OnChannelResult "));
        return new JSONObject(message.substring(message.indexOf(' ') + 1));
    }

    /**
     * Counts SDK log lines starting with the given name; a short prefix such as "mi" counts every
     * call beginning with it.
     */
    private static int sdkCalls(String call) {
        return (int) ShadowLog.getLogsForTag("MiCommplatform").stream().filter(l -> l.msg.startsWith(call)).count();
    }

    /**
     * Sets the SDK's pay answer, pays, and checks the reply: orderId comes from cpOrderId A1, and
     * errorCode is the SDK code as text, e.g. -18004 arrives as "-18004".
     */
    private void assertPaid(String result, int code) throws Exception {
        MiCommplatform.payCode = code;
        channel.pay(SIGN_DATA);
        JSONObject json = received();
        assertEquals(result, json.getString("result"));
        assertEquals("XiaoMi", json.getString("payType"));
        assertEquals("A1", json.getString("orderId"));
        assertEquals(String.valueOf(code), json.getString("errorCode"));
    }

    @Test
    public void payLogsInOnceThenReportsTheSdkAnswer() throws Exception {
        // The first payment triggers a login; the second, with login now set to fail, still
        // reaches miUniPay, so the earlier login is kept and miLogin runs once against two
        // payments.
        assertPaid("PAY_FAIL", -18003);
        MiCommplatform.loginCode = -1;
        assertPaid("PAY_FAIL", -18003);
        assertEquals(1, sdkCalls("miLogin"));
        assertEquals(2, sdkCalls("miUniPay"));
    }

    @Test
    public void payCodesMapToResults() throws Exception {
        assertPaid("PAY_VERIFY", 0);
        assertPaid("PAY_CANCEL", -18004);
        assertPaid("PAY_CANCEL", -12);
    }

    @Test
    public void notLoggedInPaymentLogsInAgainAndCancelsWhenThatFails() throws Exception {
        // After a successful login, pay code -102 makes the channel log in again; with that login
        // failing, the payment ends as PAY_CANCEL carrying -102, and miLogin has run twice.
        channel.login();
        assertEquals("LOGIN_SUCCESS", received().getString("result"));
        MiCommplatform.loginCode = -1;
        assertPaid("PAY_CANCEL", -102);
        assertEquals(2, sdkCalls("miLogin"));
    }

    @Test
    public void badSignDataFailsWithoutAskingTheSdk() throws Exception {
        // An amount of 6.5 fails with a message naming the value, and sign data lacking extInfo
        // with one naming that key; the SDK log stays empty, so both checks run before any SDK
        // call, login included.
        channel.pay("{\"cpOrderId\":\"A1\",\"extInfo\":\"x\",\"amount\":\"6.5\"}");
        assertEquals("PAY_FAIL", received().getString("result"));
        assertTrue(received().getString("msg").contains("6.5"));
        channel.pay("{\"cpOrderId\":\"A1\"}");
        assertTrue(received().getString("msg").contains("extInfo"));
        assertEquals(0, sdkCalls("mi"));
    }

    @Test
    public void failedLoginCarriesTheSdkCode() throws Exception {
        // The SDK's login code is passed to the game unchanged as errorCode.
        MiCommplatform.loginCode = -12;
        channel.login();
        assertEquals("LOGIN_FAIL", received().getString("result"));
        assertEquals("-12", received().getString("errorCode"));
    }

    @Test
    public void checkInitInitialisesOnlyOnce() {
        // startGame already ran init, so login's checkInit does nothing and onUserAgreed is never
        // logged; a fresh protocol initialises on its first checkInit and not on the second.
        channel.login();
        assertEquals(0, sdkCalls("onUserAgreed"));
        XiaoMiProtocol fresh = new XiaoMiProtocol();
        fresh.checkInit();
        fresh.checkInit();
        assertEquals(1, sdkCalls("onUserAgreed"));
    }

    @Test
    public void onlyConfirmedExitEndsTheGame() throws Exception {
        // Exit code 10002 sends nothing and keeps activity and process alive; 10001 reports
        // GAME_EXIT and then finishes the activity and kills the process, the two steps
        // ChannelWrapper.exitGameProcess performs.
        MiCommplatform.exitCode = 10002;
        channel.exitGame();
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        // ShadowProcess only records the kill, so the test process survives to check it.
        assertFalse(activity.isFinishing() || ShadowProcess.wasKilled(Process.myPid()));

        MiCommplatform.exitCode = 10001;
        channel.exitGame();
        assertEquals("GAME_EXIT", received().getString("result"));
        assertTrue(activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }
}
