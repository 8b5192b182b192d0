/*
 * Builds the QUIC client codec for a host with three chained functions. CERTIFICATE fetches the
 * server certificate from DNS, SSL_CONTEXT makes a TLS context from it, and CODEC_BUILDER adds
 * transport limits.
 */
package com.ixdatec.hermes.network.quic;

import static com.ixdatec.hermes.Hermes.APPLICATION_PROTOCOL;
import static com.ixdatec.hermes.Hermes.APPLICATION_PROTOCOL_CA_TXT_PREFIX;

import com.ixdatec.hermes.util.DNSResolver;
import com.ixdatec.hermes.util.EncryptionUtils;

import io.netty.incubator.codec.quic.QuicClientCodecBuilder;
import io.netty.incubator.codec.quic.QuicSslContext;
import io.netty.incubator.codec.quic.QuicSslContextBuilder;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface QuicClientBuilder {
    /**
     * The DNS name is APPLICATION_PROTOCOL_CA_TXT_PREFIX joined directly to the host, and any
     * lookup or parse error becomes an unchecked exception.
     */
    Function<String, X509Certificate> CERTIFICATE = address -> {
        try {
            final String certificateString = DNSResolver.queryEncryption(APPLICATION_PROTOCOL_CA_TXT_PREFIX + address);

            return EncryptionUtils.fromString(certificateString);
        } catch (@NotNull final Exception exception) {
            throw new RuntimeException("Unable to acquire the public key from the server!", exception);
        }
    };

    /**
     * Trusts only the given certificate and offers APPLICATION_PROTOCOL in ALPN.
     */
    Function<X509Certificate, QuicSslContext> SSL_CONTEXT = certificate -> QuicSslContextBuilder.forClient()
            .trustManager(certificate)
            .applicationProtocols(APPLICATION_PROTOCOL)
            .build();

    /**
     * Every call repeats the DNS lookup. Idle connections close after 30 seconds, and 10,000,000
     * bytes is the initial window for the connection and for locally opened bidirectional streams.
     */
    Function<String, QuicClientCodecBuilder> CODEC_BUILDER = address -> new QuicClientCodecBuilder()
            .sslContext(SSL_CONTEXT.apply(CERTIFICATE.apply(address)))
            .maxIdleTimeout(30, TimeUnit.SECONDS)
            .initialMaxData(10_000_000)
            .initialMaxStreamDataBidirectionalLocal(10_000_000);
}
