/*
 * Starts the recording WebSocket server. The arguments give the port, the root folder and the
 * SQLite path. main creates both folders and the dub_volume table before binding. The Netty
 * pipeline turns HTTP on path / into WebSocket frames for RecordServerHandler. main blocks until
 * the server channel closes, then shuts down both event loop groups.
 */
package com.renrovio.voice.audioserver;

import com.renrovio.utility.data.DBHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.File;

/**
 * 录音服务的启动类：参数为端口、根目录（以分隔符结尾）和 SQLite 文件。页面通过 ws://host:port/ 发送 JSON
 * 消息控制录音；"close" 关闭服务后 main 返回。
 */
public class RecordServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String rootpath = args[1];
		String dbpath = args[2];
		new File(rootpath).mkdirs();
		// getAbsoluteFile makes getParentFile non-null even for a bare name such as "data.db".
		new File(dbpath).getAbsoluteFile().getParentFile().mkdirs();
		DBHelper.GetSqliteDBHelper(dbpath).execute("create table if not exists dub_volume(time integer,volume real)");

		// One boss thread accepts connections, and the worker group, at its default size, serves
		// the accepted sockets.
		EventLoopGroup bossgroup = new NioEventLoopGroup(1);
		EventLoopGroup workergroup = new NioEventLoopGroup();
		try {
			Channel channel = new ServerBootstrap().group(bossgroup, workergroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// Order matters: the codec and the 64 KiB aggregator must build whole
							// HTTP requests before the WebSocket handler can answer the upgrade.
							// Each channel gets its own RecordServerHandler.
							ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
									new WebSocketServerProtocolHandler("/"), new RecordServerHandler(rootpath, dbpath));
						}
					}).bind(port).sync().channel();
			System.out.println("录音服务已启动 ws://127.0.0.1:" + port + "/");
			// Blocks main until the server channel is closed; only then does the finally block
			// release the threads.
			channel.closeFuture().sync();
		} finally {
			bossgroup.shutdownGracefully().sync();
			workergroup.shutdownGracefully().sync();
		}
		System.out.println("录音服务已关闭");
	}
}
