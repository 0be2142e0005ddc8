-- The module's own entities (entity a_b is table t_a_b, field x is column fx).
-- t_wf_task_modeldef.fresource keys (TaskModelService): those TaskModelConfigPlugin saves (number, name, stencilType,
-- allowSendTodo, allowTransfer, allowDelegate, allowCirculation, heterosystem, bizType, billSetting,
-- subject, participant {participant: [{type: user|starter, value}]}, msg [{type: in|out, notify,
-- receiver, title, content}], taskListeners [{event, implementation, implementationType, operation,
-- invocationType}], and operates [{operation, operateMainLogicPlugin}] naming an operation's own
-- main-logic plugin class)
create table t_wf_task_modeldef (fid bigint primary key, fnumber varchar(100), fname varchar(200), fdescription varchar(500), fstenciltype varchar(50), fenable varchar(1) default '1', fresource clob);
-- task-model job records (TaskJobRecordEntityManagerImpl; field lockexpirationtime is column flockexptime)
-- and the dead letters they become when no retries are left (same columns)
create table t_wf_taskjobrecord (fid bigint primary key, fjobtype varchar(50), flockexptime timestamp, fexclusive varchar(1), flockownerid varchar(100), fexecutionid bigint, fprocessinstanceid bigint, fprocessdefinitionid bigint, fretries int, fbusinesskey varchar(200), foperation varchar(100), fexceptionmessage clob, fduedate timestamp, frepeat varchar(100), fjobhandlertype varchar(100), fjobhandlerconfiguration clob, fcreatedate timestamp, fmodifydate timestamp, felementid varchar(100), fsrcjobid bigint, froottraceno varchar(100), fexecutor varchar(100), fsuccess varchar(1), fendtime timestamp, fduration bigint, fstate varchar(20), fsource varchar(100), frootjobid bigint, fbiztraceno varchar(100), forgunitid bigint, forgviewid bigint, fbillno varchar(100), fentityname varchar(200), factivityname varchar(200), fassigneename varchar(200), fchannelnumber varchar(100), fchannelname varchar(200), fentitynumber varchar(100), ftaskid bigint, finterfacetype varchar(50), ftraceid varchar(100), fretrycount int default 0, ftodostate varchar(50));
create table t_wf_taskdeadletterjob as select * from t_wf_taskjobrecord where 1 = 0;
-- to-do push log (MessageLogService): one row per root async-todo job; ftodostate UNTREATED, DEALSUCCESS or DEALFAIL,
-- finterfacetype the kind of push (NEW, DEAL, DELETE, DELETEANDCREATE), fretrycount the runs recorded
create table t_wf_taskjob (fid bigint primary key, frootjobid bigint, fjobhandlertype varchar(50), fjobhandlerconfiguration clob, fentitynumber varchar(100), fentityname varchar(200), fbillno varchar(100), factivityname varchar(200), fassigneename varchar(1000), fchannelnumber varchar(100), fchannelname varchar(200), ftaskid bigint, finterfacetype varchar(50), ftodostate varchar(50), ftraceid varchar(100), fretrycount int default 0, fexceptionmessage clob, fcreatedate timestamp, fmodifydate timestamp);
-- its retry log: one row per recorded run after the first success, or failed (foperator: who retried by hand)
create table t_wf_taskjobretrylog (fid bigint primary key, fchannellogid bigint, foperator varchar(200), fretrydate timestamp, fresult clob, ftraceid varchar(100));
