// Stand-in for the vendor's licence check (com.isc.sdk), which can't be had here.
// It always refuses: no name passes it.
package com.isc.sdk;

public class SDKVerifier {

    /** @return above 0 when the SDK is not authorised; this stand-in always returns 1 */
    public static int VerifySDK(String name) {
        return 1;
    }
}
