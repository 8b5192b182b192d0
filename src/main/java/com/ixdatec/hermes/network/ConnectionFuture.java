package com.ixdatec.hermes.network;

import io.netty.channel.ChannelFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a future connection.
 *
 * @param connection The future connection.
 * @param future A future signifying the completion of the task to asynchronously connect.
 */
public record ConnectionFuture(@NotNull HermesConnection connection, @NotNull ChannelFuture future) {}
