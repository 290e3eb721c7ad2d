/*
 * A plain bean carrying the host, the port as text, the user name and the password for a RabbitMQ
 * connection. ServicesTest fills it and hands it to RabbitUtility.initconfig.
 */
package com.renrovio.utility.config;

public class RabbitConfig {
    private String host;
    private String port;
    private String username;
    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
