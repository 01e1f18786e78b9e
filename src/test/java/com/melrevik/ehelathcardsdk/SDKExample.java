/*
 * Walks through the calls an app makes. It builds an SDKHelper around a main-looper Handler,
 * configures it, and sends a register in plain text and a query with SM4. It then pumps the main
 * looper until two replies have been printed or about five seconds pass. Last, it round-trips a
 * query's business JSON through the SDK's SM4 helpers. It asserts nothing and only prints, so a
 * missing reply does not fail it.
 */
package com.melrevik.ehelathcardsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an app uses the SDK, under Robolectric: mvn -B test -Dtest=SDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class SDKExample {

    @Test
    public void run() throws Exception {
        // An array, so the anonymous Handler can increment it; a plain local would have to be
        // effectively final.
        int[] count = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                count[0]++;
                switch (msg.what) {
                    case Commons.RESPONSE_MSG_REGISTER:
                        System.out.print("register: ");
                        break;
                    case Commons.RESPONSE_MSG_QUERY:
                        System.out.print("query: ");
                        break;
                    default:
                        break;
                }
                System.out.println("what=" + msg.what + " arg1=" + msg.arg1 + " obj=" + msg.obj);
            }
        };

        SDKHelper sdk = new SDKHelper(handler);
        sdk.sdk_config("0", "app-0001", "app-secret", "system-key", "123456");
        sdk.sdk_seturl("http://127.0.0.1:8080");
        sdk.register("register", "app-0001", "term-01", "1.0", "20261216120000", "SM3", "", Commons.EncType_Plain,
                "R0001", "20261216120000", "1", "01", "110101199001011234", "张三", "1", "19900101",
                "13800000000", "", "", "");
        sdk.query("query", "app-0001", "term-01", "1.0", "20261216120000", "SM3", "", Commons.EncType_SM4,
                "C0001", "01", "110101199001011234");
        // Up to 500 rounds of 10 ms. Each idle() call runs the messages queued on the main looper,
        // which is how replies reach handleMessage in this test.
        for (int i = 0; i < 500 && count[0] < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String biz = sdk.getBizJson_query("C0001", "01", "110101199001011234").toString();
        String cipherText = sdk.encryptData_ECB(biz);
        System.out.println(biz + " -> " + cipherText + " -> " + sdk.decryptData_ECB(cipherText));
    }
}
