/*
 * Sends one string as a single UDP datagram with Netty, creating a one-thread event loop for each
 * call and shutting it down afterwards. It binds an ephemeral local port, writes the UTF-8 bytes
 * to ip:port, waits for the write and the close, and logs any failure instead of throwing it.
 */
package com.eg.ftbl.common;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

/**
 * 以UDP报文发送日志数据
 */
public class LogUdpNettyClient {

    protected final Logger logger = LoggerFactory.getLogger(LogUdpNettyClient.class);

    /**
     * 将数据作为一个UDP报文发送到ip:port，发送后释放所用资源
     */
    public void run(String data, String ip, int port) {
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // bind(0) lets the OS choose the local port. The no-op handler is there because
            // Bootstrap refuses to bind without a handler.
            Channel channel = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                    .handler(new ChannelInboundHandlerAdapter()).bind(0).sync().channel();
            channel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(data, StandardCharsets.UTF_8),
                    new InetSocketAddress(ip, port))).sync();
            // Waiting on both the write and the close means the datagram has gone out before the
            // finally block shuts the group down.
            channel.close().sync();
        } catch (Exception e) {
            logger.error("udp send error, ip:{}, port:{}", ip, port, e);
        } finally {
            group.shutdownGracefully();
        }
    }
}
