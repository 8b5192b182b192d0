package com.ixdatec.hermes.util.exception;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a QUIC connection or stream can't be opened.
 */
public final class HermesConnectionException extends RuntimeException {
    public HermesConnectionException(@NotNull String message) {
        super(message);
    }

    public HermesConnectionException(@NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }
}
