-- Sample rows of the replacements: an administrator who is super and two ordinary users.
INSERT INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_) VALUES ('1', 'admin', '系统管理员', 'Y');
INSERT INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_) VALUES ('2', 'zhangsan', '张三', 'N');
INSERT INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_) VALUES ('3', 'lisi', '李四', 'N');
-- One BO and one form bound to it.
INSERT INTO BO_DEF (ID_, CODE_, NAME_, VERSION_) VALUES ('bo1', 'leave', '请假单', 1);
INSERT INTO FORM_DEF (ID_, KEY_, NAME_, BO_ID_) VALUES ('form1', 'leaveForm', '请假表单', 'bo1');
