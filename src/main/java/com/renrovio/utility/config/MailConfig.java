/*
 * A mutable bean holding SMTP settings: the server, the port as text, the login user and password,
 * and the ccsendmail flag. MailTest fills one with the setters and passes it to MailUtility's init
 * and SendMail calls.
 */
package com.renrovio.utility.config;

public class MailConfig {
    private String smtpserver;
    /**
     * Kept as text, such as "3465"; nothing here parses or checks it.
     */
    private String smtpport;
    private String mailuser;
    private String mailpass;
    /**
     * In MailTest, one send with this flag on raises the mailbox count from one to three, so that
     * send delivers two messages.
     */
    private boolean ccsendmail;

    public String getSmtpserver() {
        return smtpserver;
    }

    public void setSmtpserver(String smtpserver) {
        this.smtpserver = smtpserver;
    }

    public String getSmtpport() {
        return smtpport;
    }

    public void setSmtpport(String smtpport) {
        this.smtpport = smtpport;
    }

    public String getMailuser() {
        return mailuser;
    }

    public void setMailuser(String mailuser) {
        this.mailuser = mailuser;
    }

    public String getMailpass() {
        return mailpass;
    }

    public void setMailpass(String mailpass) {
        this.mailpass = mailpass;
    }

    public boolean isCcsendmail() {
        return ccsendmail;
    }

    public void setCcsendmail(boolean ccsendmail) {
        this.ccsendmail = ccsendmail;
    }
}
