package com.unity3d.tools.device;

import java.security.cert.X509Certificate;

public class CertificateUtils {
    public static boolean isExpired(X509Certificate c) {
        // The certificate itself is not inspected; only the current time is compared to a fixed value.
        return System.currentTimeMillis() > 100000000L;
    }
}
