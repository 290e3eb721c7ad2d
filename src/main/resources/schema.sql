-- MySQL schema of the tables that the library's SQL names, with only the columns it uses.
-- Load it with: mysql -h 127.0.0.1 -u root test < src/main/resources/schema.sql
create table if not exists ds_config_systemevent (
    id int not null auto_increment primary key,
    eventcode varchar(64) not null default '',
    eventdescription varchar(255) not null default '',
    opendingtalkrobot varchar(1) not null default '0',
    dingtalkrobottoken varchar(128) not null default ''
);
create table if not exists ds_user_notify (
    eventid int not null,
    userid int not null
);
create table if not exists ds_user_info (
    id int not null auto_increment primary key,
    email varchar(255) not null default ''
);
create table if not exists ds_weixin_token (
    wxappid varchar(64) not null primary key,
    token varchar(512) not null default '',
    expiretime datetime not null
);
create table if not exists ds_config_wwy (
    id int not null auto_increment primary key,
    wwyappid varchar(64) not null default '',
    wwysecret varchar(128) not null default ''
);
create table if not exists ds_weixin_kefumessage_task (
    id int not null auto_increment primary key,
    successusercnt int not null default 0
);
create table if not exists ds_weixin_template_task (
    id int not null auto_increment primary key,
    sendstatus int not null default 0,
    successusercnt int not null default 0
);
create table if not exists ds_log_reply_user (
    userid int not null,
    replytype int not null,
    wxappid varchar(64) not null default '',
    openid varchar(64) not null default ''
);
create table if not exists ds_user_quota (
    userid int not null primary key,
    usedquota int not null default 0
);
