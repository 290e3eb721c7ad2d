/*
 * Holds a logging switch and a log folder path; the setters return the same instance, so calls
 * chain, as in new Log4jConfig().setWritelog(true).setLogfold(path).
 */
package com.renrovio.utility.config;

public class Log4jConfig {
    private boolean writelog;

    public boolean isWritelog() {
        return writelog;
    }

    public Log4jConfig setWritelog(boolean writelog) {
        this.writelog = writelog;
        return this;
    }

    public String getLogfold() {
        return logfold;
    }

    public Log4jConfig setLogfold(String logfold) {
        this.logfold = logfold;
        return this;
    }

    private String logfold;
}
