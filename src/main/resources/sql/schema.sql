-- Schema and initial data of the fitness walk back office (MariaDB). Safe to load again.
CREATE TABLE IF NOT EXISTS sys_union (
    id VARCHAR(32) PRIMARY KEY,
    unionname VARCHAR(100) NOT NULL,
    unioncode VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_unit (
    id VARCHAR(32) PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    unionid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(32) PRIMARY KEY,
    loginname VARCHAR(64) NOT NULL UNIQUE,
    username VARCHAR(64),
    password VARCHAR(64),
    sex VARCHAR(8),
    mobile VARCHAR(32),
    birthday VARCHAR(32),
    unitid VARCHAR(32),
    member TINYINT(1) DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role (
    id VARCHAR(32) PRIMARY KEY,
    code VARCHAR(64) NOT NULL UNIQUE,
    name VARCHAR(100)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user_role (
    userId VARCHAR(32) NOT NULL,
    roleId VARCHAR(32) NOT NULL,
    PRIMARY KEY (userId, roleId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role_permission (
    roleId VARCHAR(32) NOT NULL,
    permission VARCHAR(100) NOT NULL,
    PRIMARY KEY (roleId, permission)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_task (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255),
    note VARCHAR(255),
    jobClass VARCHAR(255),
    cron VARCHAR(100),
    data TEXT,
    disabled TINYINT(1) NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS fitness_walk_step (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    activityId VARCHAR(64) NOT NULL,
    userId VARCHAR(32) NOT NULL,
    step INT NOT NULL DEFAULT 0,
    applyDate DATETIME NOT NULL,
    KEY idx_activity_user_date (activityId, userId, applyDate)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS fitness_walk_award_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    activityId VARCHAR(64) NOT NULL,
    userId VARCHAR(32),
    loginName VARCHAR(64),
    username VARCHAR(64),
    unionName VARCHAR(100),
    unitName VARCHAR(100),
    awardName VARCHAR(100),
    awardSteps INT,
    applyDate DATETIME,
    isRead TINYINT NOT NULL DEFAULT 0,
    KEY idx_activity_user (activityId, userId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question (
    qid BIGINT AUTO_INCREMENT PRIMARY KEY,
    qtitle VARCHAR(255),
    qflag INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_issue (
    iid BIGINT AUTO_INCREMENT PRIMARY KEY,
    iqid BIGINT NOT NULL,
    ititle VARCHAR(500),
    itype INT,
    ipxbh INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_wor (
    wid BIGINT AUTO_INCREMENT PRIMARY KEY,
    wiid BIGINT NOT NULL,
    wtitle VARCHAR(500),
    wpxbh INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS question_reply (
    rid BIGINT AUTO_INCREMENT PRIMARY KEY,
    rqid BIGINT,
    riid BIGINT,
    rwid BIGINT,
    rcontent TEXT,
    ruserid VARCHAR(32),
    save TINYINT(1),
    ridentity VARCHAR(64),
    rtime DATETIME
) DEFAULT CHARSET = utf8mb4;

-- the user with unit and union, as the step rankings and statistics read it
CREATE OR REPLACE VIEW `user` AS
SELECT u.id, u.username, u.loginname, u.mobile, u.unitid AS unitId, unit.name AS unitname,
       un.id AS unionId, un.unionname, un.unioncode
FROM sys_user u
LEFT JOIN sys_unit unit ON u.unitid = unit.id
LEFT JOIN sys_union un ON unit.unionid = un.id;

-- initial data: the admin (loginname admin, password admin123) with role sysadmin
INSERT IGNORE INTO sys_union (id, unionname, unioncode) VALUES ('union01', '机关分工会', '01');
INSERT IGNORE INTO sys_unit (id, name, unionid) VALUES ('unit01', '工会办公室', 'union01');
INSERT IGNORE INTO sys_user (id, loginname, username, password, unitid)
VALUES ('admin', 'admin', '系统管理员', SHA2('admin123', 256), 'unit01');
INSERT IGNORE INTO sys_role (id, code, name) VALUES ('sysadmin', 'sysadmin', '系统管理员');
INSERT IGNORE INTO sys_user_role (userId, roleId) VALUES ('admin', 'sysadmin');
INSERT IGNORE INTO sys_role_permission (roleId, permission) VALUES
    ('sysadmin', 'fitnessWalk.activityManage'),
    ('sysadmin', 'fitnessWalk.bindingRecord'),
    ('sysadmin', 'fitnessWalk.punchStatistics'),
    ('sysadmin', 'fitnessWalk.stepRanking'),
    ('sysadmin', 'fitnessWalk.stepStatistics'),
    ('sysadmin', 'fitnessWalk.stepWining');
