package com.ixdatec.hermes.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public final class EncryptionUtils {
    /**
     * Reads a certificate from the Base64 of its DER. Spaces, such as those joining the strings of
     * a TXT record, are ignored.
     */
    public static @NotNull X509Certificate fromString(@NotNull String certificate) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
    }
}
