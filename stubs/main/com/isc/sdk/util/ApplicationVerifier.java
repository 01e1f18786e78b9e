// Stand-in for the vendor's application licence check (com.isc.sdk), which can't be had here.
// initialize reports done; verifyApplication always refuses: no key, PIN, app or digest passes it.
package com.isc.sdk.util;

public class ApplicationVerifier {

    /** @return 0 when the verifier is ready */
    public static int initialize(String systemKey, String pin) {
        return 0;
    }

    /** @return 0 when the application is authorised; this stand-in always returns 1 */
    public static int verifyApplication(String appId, String data, String digest) {
        return 1;
    }
}
