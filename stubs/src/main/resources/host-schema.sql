-- Stand-in for the platform's database: the host's own tables (entity a_b is table t_a_b, field x
-- is column fx). The module's tables come from its own bos-wf-task-schema.sql.
create table t_bos_user (fid bigint primary key, fname varchar(200), fnumber varchar(100), fphone varchar(50), femail varchar(100), fpicturefield varchar(500));
-- permission items granted to users; see WfPermUtils
create table t_perm_userperm (fuserid bigint, fpermitem varchar(100));
create table t_bos_operationlog (fid bigint primary key, fuserid bigint, fentitynumber varchar(100), fopkey varchar(100), fopname varchar(200), fopdescription varchar(500), fcreatedate timestamp);
create table t_wf_participant (fid bigint primary key, ftaskid bigint, fuserid bigint, ftype varchar(50), fprocessinstanceid bigint, fpriority varchar(50), fcreatedate timestamp);
