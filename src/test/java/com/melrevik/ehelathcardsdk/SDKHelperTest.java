/*
 * Drives SDKHelper against a local PlatformServer that is started fresh for each test. Replies
 * reach appHandler on the main looper and are collected in messages, which await fills by idling
 * the looper. One test uses the public operations while the licence check refuses. The others call
 * the private summary step and post straight to mProcessorHandler, then compare what the server
 * recorded in received with what reached the app.
 */
package com.melrevik.ehelathcardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
    /**
     * The form keys every recorded request must carry, next to the path that PlatformServer adds.
     */
    private static final String[] FIELDS = {"method", "app_id", "term_id", "version", "timestamp",
            "digest_type", "digest", "enc_type", "biz_content"};

    private final List<Message> messages = new ArrayList<>();
    private final Handler appHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) copies what, arg1 and obj. The delivered message is recycled
            // after dispatch, so keeping msg itself would later show cleared fields.
            messages.add(Message.obtain(msg));
        }
    };
    private PlatformServer server;

    @Before
    public void startServer() throws Exception {
        server = new PlatformServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits up to 1000 rounds of 10 ms, idling the main looper each time, then asserts the exact
     * count, so too many replies fail as well as too few.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && messages.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, messages.size());
    }

    private void assertMessage(int index, int what, int arg1, Object obj) {
        Message msg = messages.get(index);
        assertEquals(what, msg.what);
        assertEquals(arg1, msg.arg1);
        assertEquals(obj, msg.obj);
    }

    // What an allowed operation does after the licence check: summary, then 101-106 to the processor.
    private void send(SDKHelper sdk, int what, String encType, JSONObject biz) {
        JSONObject para = sdk.getAllParaJson("method", "app", "term", "1.0", "20261216120000", "SM3", encType, biz);
        // summary is private, so it is reached by reflection. With biz null, the bare parameter
        // JSON is sent instead, which errorTextsReachTheApp uses to get
        // Commons.Error_Para_Interface.
        JSONObject request = biz == null ? para : ReflectionHelpers.callInstanceMethod(sdk, "summary",
                ClassParameter.from(JSONObject.class, para), ClassParameter.from(JSONObject.class, biz));
        Handler processor = ReflectionHelpers.getField(sdk, "mProcessorHandler");
        processor.sendMessage(Message.obtain(processor, what, request));
    }

    @Test
    public void everyOperationIsRefusedWithoutLicence() throws Exception {
        // Runs once per app type: type 0 sends plain text and type 1 sends SM4, and both must be
        // refused the same way with nothing reaching the server.
        for (String appType : new String[]{"0", "1"}) {
            messages.clear();
            SDKHelper sdk = new SDKHelper(appHandler);
            sdk.sdk_config(appType, "app", "secret", "key", "1234");
            sdk.sdk_setVerify("name");
            sdk.sdk_seturl(server.url());
            String enc = appType.equals("0") ? Commons.EncType_Plain : Commons.EncType_SM4;
            sdk.register("m", "app", "t", "1.0", "20261216", "SM3", "d", enc, "R1", "20261216", "1", "01",
                    "110101199001011234", "张三", "1", "", "", "", "", "");
            sdk.alterinfo("m", "app", "t", "1.0", "20261216", "SM3", "d", enc, "C1", "A1", "20261216", "1",
                    "", "13800000000", "", "", "");
            sdk.close("m", "app", "t", "1.0", "20261216", "SM3", "d", enc, "C1", "V1", "20261216");
            sdk.query("m", "app", "t", "1.0", "20261216", "SM3", "d", enc, "C1", "01", "110101199001011234");
            sdk.generate("m", "app", "t", "1.0", "20261216", "SM3", "d", enc, "C1", "G1", "20261216");
            sdk.verify("m", "app", "t", "1.0", "20261216", "SM3", "d", enc, "CODE1");
            await(6);
            for (int type = 1; type <= 6; type++) {
                // Operation n must answer with what 200+n, arg1 n and Commons.Error_Verify; query,
                // the fourth call, must give what 204 and arg1 4.
                assertMessage(type - 1, 200 + type, type, Commons.Error_Verify);
            }
        }
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void everyOperationPostsItsFormAndHandsOnTheAnswer() throws Exception {
        SDKHelper sdk = new SDKHelper(appHandler);
        sdk.sdk_seturl(server.url());
        JSONObject[] biz = {
                sdk.getBizJson_register("R1", "20261216", "1", "01", "110101199001011234", "张三", "1",
                        "19900101", "", "", "", ""),
                sdk.getBizJson_alterinfor("C1", "A1", "20261216", "1", "", "13800000000", "", "", ""),
                sdk.getBizJson_close("C1", "V1", "20261216"),
                sdk.getBizJson_query("C1", "01", "110101199001011234"),
                sdk.getBizJson_generate("C1", "G1", "20261216"),
                sdk.getBizJson_verify("CODE1")};
        // what is 100+type, so the biz array order must follow the numbering from register at 101
        // to verify at 106.
        for (int type = 1; type <= 6; type++) {
            send(sdk, 100 + type, Commons.EncType_Plain, biz[type - 1]);
        }
        await(6);
        assertEquals(6, server.received.size());
        for (int type = 1; type <= 6; type++) {
            JSONObject got = server.received.get(type - 1);
            // Ties each type number to its path; the server answers any other path with 404.
            assertEquals(HttpUtils.getUrl(type, ""), got.getString("path"));
            for (String field : FIELDS) {
                assertTrue(field, got.has(field));
            }
            assertEquals(biz[type - 1].toString(), got.getString("biz_content"));
            Message msg = messages.get(type - 1);
            assertEquals(200 + type, msg.what);
            // The app must get the server's JSON reply followed by one newline.
            assertEquals(got.toString() + "\n", msg.obj);
        }

        // A field left unset is posted empty.
        TreeMap<String, String> form = new TreeMap<>();
        // http_post is called directly, so its request is recorded at index 6, after the six
        // earlier ones.
        form.put("term_id", null);
        HttpUtils.http_post(server.url() + HttpUtils.url_verify, form);
        assertEquals("", server.received.get(6).getString("term_id"));
    }

    @Test
    public void sm4BizContentArrivesAsCipherText() throws Exception {
        SDKHelper sdk = new SDKHelper(appHandler);
        sdk.sdk_seturl(server.url());
        JSONObject biz = sdk.getBizJson_query("C1", "01", "110101199001011234");
        send(sdk, Commons.REQ_MSG_QUERY, Commons.EncType_SM4, biz);
        await(1);
        String cipher = server.received.get(0).getString("biz_content");
        // C1 appears in the plain JSON, so its absence shows the content was encrypted, and
        // decrypting must give the JSON back exactly.
        assertFalse(cipher.contains("C1"));
        assertEquals(biz.toString(), sdk.decryptData_ECB(cipher));
    }

    @Test
    public void errorTextsReachTheApp() throws Exception {
        SDKHelper sdk = new SDKHelper(appHandler);
        JSONObject biz = sdk.getBizJson_verify("CODE1");
        // Sent before any sdk_seturl, so the reply must carry Commons.Error_Response.
        send(sdk, Commons.REQ_MSG_VERIFY, Commons.EncType_Plain, biz);
        await(1);
        assertMessage(0, Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, Commons.Error_Response);

        // The /platform prefix moves every path off the server's six, so the server answers 404,
        // and the app must get that status in the text.
        sdk.sdk_seturl(server.url() + "/platform");
        send(sdk, Commons.REQ_MSG_VERIFY, Commons.EncType_Plain, biz);
        await(2);
        assertMessage(1, Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, "服务端异常：服务器返回值为404");

        int port;
        // Binds a free port and closes it at once, so a connection there is refused, which must
        // give the network error text.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        sdk.sdk_seturl("http://127.0.0.1:" + port);
        send(sdk, Commons.REQ_MSG_VERIFY, Commons.EncType_Plain, biz);
        await(3);
        assertMessage(2, Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, "网络连接异常");

        send(sdk, Commons.REQ_MSG_VERIFY, Commons.EncType_Plain, null);
        await(4);
        assertMessage(3, Commons.RESPONSE_MSG_VERIFY, Commons.VERYFY, Commons.Error_Para_Interface);
    }

    @Test
    public void registerLeavesEmptyOptionalFieldsOut() {
        JSONObject biz = new SDKHelper(appHandler).getBizJson_register("R1", "20261216", "1", "01",
                "110101199001011234", "张三", "1", "", "", "", "", "");
        // There are seven non-empty arguments and five empty ones, so a length of 7 means each
        // empty optional field is left out rather than stored as an empty string.
        assertEquals(7, biz.length());
        for (String field : new String[]{"birthday", "cellphone", "telephone", "address", "unit"}) {
            assertFalse(field, biz.has(field));
        }
    }
}
