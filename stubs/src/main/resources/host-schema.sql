-- Stand-in for the platform's database: the host's own tables (entity a_b is table t_a_b, field x
-- is column fx). The module's tables come from its own bos-wf-task-schema.sql.
-- fopenid: the user's id in the mobile app, which opens the user's person card
create table t_bos_user (fid bigint primary key, fname varchar(200), fnumber varchar(100), fphone varchar(50), femail varchar(100), fpicturefield varchar(500), fopenid varchar(100));
-- permission items granted to users; see WfPermUtils
create table t_perm_userperm (fuserid bigint, fpermitem varchar(100));
create table t_bos_operationlog (fid bigint primary key, fuserid bigint, fentitynumber varchar(100), fopkey varchar(100), fopname varchar(200), fopdescription varchar(500), fcreatedate timestamp);
create table t_wf_participant (fid bigint primary key, ftaskid bigint, fuserid bigint, ftype varchar(50), fprocessinstanceid bigint, fpriority varchar(50), fcreatedate timestamp);
-- to-dos pushed per task and user (MessageService.createToDo); fstate todo, or the operation that ended it (complete, close, delete, transfer)
create table t_wf_todo (fid bigint primary key, ftaskid bigint, fuserid bigint, fstate varchar(20), fcreatedate timestamp);
-- a user's task-centre folder rules per task (fruletype 'priority': the mark set on a to-do)
create table t_wf_rtrelation (fid bigint primary key, fuserid bigint, ftaskid bigint, fruletype varchar(50), fpriority varchar(50), fmarkid bigint);
-- deployed process definitions; fmodel is the BPMN model as JSON {elementId: {type, decisionOptions}}
create table t_wf_procdef (fid bigint primary key, fkey varchar(100), fmodel clob);
-- business tasks: to do (t_wf_task) and handled (t_wf_hitaskinst); fhidden '1' keeps a task out of the task-centre lists
create table t_wf_task (fid bigint primary key, fprocessinstanceid bigint, fprocessdefinitionid bigint, ftaskdefinitionkey varchar(100), fname varchar(200), fsubject varchar(500), fbillno varchar(100), fbusinesskey varchar(100), fentitynumber varchar(100), fsource varchar(100), fsourcename varchar(200), fcategory varchar(50), fyzjgroupid varchar(100), fbilltype varchar(200), fhandlestate varchar(50), fduedate timestamp, fcreatedate timestamp, fstarterid bigint, fformkey varchar(100), fmobileformkey varchar(100), fprocessingpage varchar(100), fprocessingmobilepage varchar(100), furl varchar(1000), fmobileurl varchar(1000), fparams varchar(4000), fsuspensionstate varchar(20) default 'active', fresourceid varchar(100), fendtype varchar(50), fpriority varchar(50), fhidden varchar(1) default '0', fcontrol varchar(2000), fbatchop varchar(50), fprocesstype varchar(50));
create table t_wf_hitaskinst as select * from t_wf_task where 1 = 0;
alter table t_wf_hitaskinst add column fendtime timestamp;
alter table t_wf_hitaskinst add column fassigneeid bigint;
alter table t_wf_hitaskinst add column fauditnumber varchar(100);
alter table t_wf_hitaskinst add column fauditmessage varchar(1000);
alter table t_wf_hitaskinst add column fdeletereason varchar(200);
-- records kept per task: approval comments, third-party comments, rule relations, handle logs (transfer, circulate, delegate ...)
create table t_wf_comment (fid bigint primary key, ftaskid bigint, ftype varchar(50), fuserid bigint, ftargetuserid bigint, fnote varchar(1000), fcreatedate timestamp);
create table t_wf_trdcomment (fid bigint primary key, ftaskid bigint, fnote varchar(1000));
create table t_wf_ruletaskrelation (fid bigint primary key, ftaskid bigint);
create table t_wf_taskhandlelog (fid bigint primary key, ftaskid bigint, ftype varchar(50), fuserid bigint, ftargetuserid bigint, fnote varchar(1000), fcreatedate timestamp);
-- node messages sent (MessageService.sendMessageForNode), one row per message and receiver
create table t_wf_nodemessage (fid bigint primary key, ftaskid bigint, fmodelnumber varchar(100), fevent varchar(50), freceiverid bigint, ftitle varchar(500), fcontent varchar(2000), fcreatedate timestamp);
-- processes initiated in outside systems (and the platform's own, fisbiztask '0')
create table t_wf_initiateprocess (fid bigint primary key, fname varchar(200), fsubject varchar(500), factivityid varchar(100), factivityname varchar(200), ftaskid bigint, fpresentassignee varchar(200), fsuspensionstate varchar(20), fstarterid bigint, fresourceid varchar(100), fsource varchar(100), fsourcename varchar(200), furl varchar(1000), fbiztype varchar(100), fendtime timestamp, fendtype varchar(50), fisbiztask varchar(1), fcreatedate timestamp);
-- the platform's settings by key (WfUtils.isSyncRun reads wf.job.syncrun)
create table t_wf_setting (fkey varchar(100) primary key, fvalue varchar(500));
-- asynchronous jobs (AsyncJobEntityManagerImpl, entity wf_job), e.g. the async-todo pushes
create table t_wf_job (fid bigint primary key, fjobtype varchar(50), flockexptime timestamp, flockownerid varchar(100), fretries int, fbusinesskey varchar(100), fexceptionmessage clob, fjobhandlertype varchar(50), fjobhandlerconfiguration clob, fcreatedate timestamp, fmodifydate timestamp, fexecutor varchar(100), fsuccess varchar(5), fendtime timestamp, fduration bigint, fstate varchar(20), frootjobid bigint);
-- to-do channels (AsyncToDoJobHandler): fsync '1' pushes without a job, ffail '1' makes the channel refuse pushes
create table t_msg_channel (fnumber varchar(100) primary key, fname varchar(200), fsync varchar(1) default '0', ffail varchar(1) default '0');
insert into t_msg_channel (fnumber, fname) values ('portal', '门户待办');
-- to-dos delivered to the channels
create table t_msg_channeltodo (fid bigint primary key, fchannelnumber varchar(100), ftaskid bigint, finterfacetype varchar(50), ftitle varchar(500), freceivers varchar(1000), fcreatedate timestamp);
-- who may download a generated file (DownloadUtil)
create table t_msg_downloadperm (furl varchar(1000), fentitynumber varchar(100), fuserid bigint);
-- task marks (priorities) users filter their to-dos by (participant fpriority = fvalue)
create table t_wf_taskmark (fvalue varchar(20) primary key, fname varchar(100), fseq int);
insert into t_wf_taskmark (fvalue, fname, fseq) values ('60', '重要', 1), ('100', '紧急', 2);
-- task-centre menu items of the mobile task assistant (e.g. toApplyNew, applyedNew)
create table t_msg_taskmenu (fnumber varchar(100) primary key, fname varchar(200));
-- the preset marks' ids (fmarkid of the 'priority' folder rule relations)
alter table t_wf_taskmark add column fid bigint;
update t_wf_taskmark set fid = 234356998068515840 where fvalue = '60';
update t_wf_taskmark set fid = 234356994822124545 where fvalue = '100';
