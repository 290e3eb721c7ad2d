/*
 * Talks to a RabbitMQ broker: it declares a delayed-message exchange and binds a queue to it, and
 * it publishes plain or delayed messages. Every method opens its own connection from a factory
 * built out of the static config set by initconfig, and aborts that connection in finally, so
 * nothing is held between calls. Failures are printed rather than returned, so callers get no
 * result either way.
 */
package com.renrovio.utility;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.renrovio.utility.config.RabbitConfig;

import java.util.HashMap;
import java.util.Map;

public class RabbitUtility {
    /**
     * Shared by all instances; getConnectionFactory reads it, so initconfig must run before any
     * other call.
     */
    private static RabbitConfig rabbitconfig = null;
    private static RabbitUtility single = null;
    public static RabbitUtility getInstance(){
        if (single == null)
            single = new RabbitUtility();
        return single;
    }
    
    public RabbitUtility initconfig(RabbitConfig config){
        rabbitconfig = config;
        return this;
    }
    
    /**
     * Both declarations are durable and not auto-deleted. If the broker rejects a redeclaration of
     * an existing exchange or queue with different settings, the error ends here in a printed
     * trace.
     */
    public void bindqueue(String queuename,String exchangename,String routingKey){
        Connection connection = null;
        try {
            ConnectionFactory factory = getConnectionFactory();
            connection = factory.newConnection();
            Channel channel = connection.createChannel();
            // 创建 exchange 延迟队列使用 RabbitMQ - delayed-message 插件方式
            Map<String, Object> args = new HashMap<String, Object>();
            // x-delayed-type sets how the exchange routes once the delay ends, here by topic
            // patterns; the same args map is also passed to the queue.
            args.put("x-delayed-type", "topic");
            channel.exchangeDeclare(exchangename, "x-delayed-message", true, false, args);
            channel.queueDeclare(queuename, true, false, false, args);
            channel.queueBind(queuename, exchangename, routingKey);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // abort closes the connection and its channels, also after a failure, and throws nothing.
            if (connection != null) connection.abort();
        }
    }
    
    public void sendcommonmessage(String exchangename,String routingKey,String message){
        Connection connection = null;
        try {
            ConnectionFactory factory = getConnectionFactory();
            connection = factory.newConnection();
            Channel channel = connection.createChannel();
            byte[] messageBodyBytes = message.getBytes("UTF-8");
            Map<String, Object> headers = new HashMap<String, Object>();
            AMQP.BasicProperties.Builder props = new AMQP.BasicProperties.Builder().headers(headers);
            channel.basicPublish(exchangename, routingKey, props.build(), messageBodyBytes);
            // After an orderly close, the abort in finally has nothing left to do.
            channel.close();
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // abort closes the connection and its channels, also after a failure, and throws nothing.
            if (connection != null) connection.abort();
        }
    }
    
    // 发送延迟消息
    public void senddelaymessage(String taskflag,String exchangename, String routingKey,String delaytime,String message,int retrycnt) {
        // delaytime is a count of seconds as text. A non-numeric value throws before anything is
        // published, and the only trace of it is the printed error.
        Connection connection = null;
        try {
            ConnectionFactory factory = getConnectionFactory();
            connection = factory.newConnection();
            // 创建一个信道
            Channel channel = connection.createChannel();
            byte[] messageBodyBytes = message.getBytes("UTF-8");
            Map<String, Object> headers = new HashMap<String, Object>();
            // The plugin reads x-delay in milliseconds, so 30 seconds becomes 30000.
            headers.put("x-delay", Long.parseLong(delaytime) * 1000);
            headers.put("taskflag", String.valueOf(taskflag));
            if(retrycnt>0){
                // The retrycnt header is left out entirely when the count is zero or less.
                headers.put("retrycnt", retrycnt);
            }
            AMQP.BasicProperties.Builder props = new AMQP.BasicProperties.Builder().headers(headers);
            channel.basicPublish(exchangename, routingKey, props.build(), messageBodyBytes);
            channel.close();
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // abort closes the connection and its channels, also after a failure, and throws nothing.
            if (connection != null) connection.abort();
        }
    }
    
    public ConnectionFactory getConnectionFactory(){
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(rabbitconfig.getHost());
        // The port arrives as text and must parse as an int; the virtual host is always the root.
        factory.setPort(Integer.parseInt(rabbitconfig.getPort()));
        factory.setUsername(rabbitconfig.getUsername());
        factory.setPassword(rabbitconfig.getPassword());
        factory.setVirtualHost("/");
        return factory;
    }
}
