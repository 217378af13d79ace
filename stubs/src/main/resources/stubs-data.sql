-- Sample rows of the replacements: an administrator who is super and two ordinary users.
INSERT INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_, PHOTO_) VALUES ('1', 'admin', '系统管理员', 'Y', '/photo/admin.png');
INSERT INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_, PHOTO_) VALUES ('2', 'zhangsan', '张三', 'N', '/photo/zhangsan.png');
INSERT INTO PARTY_USER (ID_, ACCOUNT_, FULLNAME_, IS_SUPER_, PHOTO_) VALUES ('3', 'lisi', '李四', 'N', '/photo/lisi.png');
-- One BO and one form bound to it.
INSERT INTO BO_DEF (ID_, CODE_, NAME_, VERSION_) VALUES ('bo1', 'leave', '请假单', 1);
INSERT INTO FORM_DEF (ID_, KEY_, NAME_, BO_ID_) VALUES ('form1', 'leaveForm', '请假表单', 'bo1');
-- An org, a role, a position and a group: 张三 manages the org and has the role, 李四 is in the org,
-- the position and the group.
INSERT INTO PARTY_ENTITY (ID_, NAME_, PARTY_TYPE_) VALUES ('org1', '研发部', 'org');
INSERT INTO PARTY_ENTITY (ID_, NAME_, PARTY_TYPE_) VALUES ('role1', '经理', 'role');
INSERT INTO PARTY_ENTITY (ID_, NAME_, PARTY_TYPE_) VALUES ('pos1', '工程师', 'position');
INSERT INTO PARTY_ENTITY (ID_, NAME_, PARTY_TYPE_) VALUES ('group1', '评审组', 'group');
INSERT INTO PARTY_USER_REL (USER_ID_, PARTY_ID_, IS_MANAGER_) VALUES ('2', 'org1', 'Y');
INSERT INTO PARTY_USER_REL (USER_ID_, PARTY_ID_, IS_MANAGER_) VALUES ('2', 'role1', 'N');
INSERT INTO PARTY_USER_REL (USER_ID_, PARTY_ID_, IS_MANAGER_) VALUES ('3', 'org1', 'N');
INSERT INTO PARTY_USER_REL (USER_ID_, PARTY_ID_, IS_MANAGER_) VALUES ('3', 'pos1', 'N');
INSERT INTO PARTY_USER_REL (USER_ID_, PARTY_ID_, IS_MANAGER_) VALUES ('3', 'group1', 'N');
-- Form rights: on the node "approve" of any flow the leave form is read-only.
INSERT INTO FORM_RIGHTS (FORM_KEY_, FLOW_KEY_, NODE_ID_, PERMISSION_) VALUES ('leaveForm', NULL, NULL, '{"all":"edit"}');
INSERT INTO FORM_RIGHTS (FORM_KEY_, FLOW_KEY_, NODE_ID_, PERMISSION_) VALUES ('leaveForm', NULL, 'approve', '{"all":"read"}');
-- Categories of process definitions.
INSERT INTO SYS_TYPE (ID_, NAME_) VALUES ('type1', '人事流程');
INSERT INTO SYS_TYPE (ID_, NAME_) VALUES ('type2', '财务流程');
