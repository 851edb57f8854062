-- AuthCenter schema: the tables and columns that the server reads (database des)

CREATE TABLE IF NOT EXISTS domains (
  name VARCHAR(128) NOT NULL PRIMARY KEY,
  helodomain VARCHAR(128),
  bdefault VARCHAR(8),
  enablereg VARCHAR(8),
  users INT DEFAULT 0,
  license VARCHAR(255),
  state INT DEFAULT 0,
  modifytime BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS account (
  domain VARCHAR(128) NOT NULL,
  username VARCHAR(128) NOT NULL,
  tpassword VARCHAR(128),
  usertype VARCHAR(16),
  enable VARCHAR(8),
  enable_smtp VARCHAR(8),
  enable_pop3 VARCHAR(8),
  enable_imap4 VARCHAR(8),
  enable_webaccess VARCHAR(8),
  enable_localdomain VARCHAR(8),
  enable_sms VARCHAR(8),
  max_mailbox_size INT DEFAULT 0,
  max_mailbox_msgs INT DEFAULT 0,
  modifytime BIGINT DEFAULT 0,
  PRIMARY KEY (domain, username)
);

CREATE TABLE IF NOT EXISTS tgroup (
  domain VARCHAR(128) NOT NULL,
  username VARCHAR(128) NOT NULL,
  realname VARCHAR(255),
  receivecond VARCHAR(255),
  remaincopy VARCHAR(8),
  replacercpt VARCHAR(8),
  users TEXT,
  PRIMARY KEY (domain, username)
);

CREATE TABLE IF NOT EXISTS INFO_ROUTER (
  INFO_ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  INFO_TO VARCHAR(128),
  INFO_APP VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS testtab (
  x VARCHAR(255)
);
