-- Stand-in for the remote EAS system's database (a second in-memory H2 database, MSSQLServer
-- mode): the tables and columns that the module's EAS SQL names, plus the entity alias table that
-- the stand-in client answers bill-type aliases from. Ids are text, as on the EAS server.
create table t_pm_easxtusermap (fxtid varchar(100), fuserid varchar(44));
create table t_pm_user (fid varchar(44) primary key, fpersonid varchar(44));
create table t_bd_person (fid varchar(44) primary key, fname_l2 varchar(200));
create table t_org_position (fid varchar(44) primary key, fname_l2 varchar(200));
create table t_org_positionmember (fpersonid varchar(44), fpositionid varchar(44), fisprimary int);
create table t_wfr_procinst (fprocinstid varchar(44) primary key, finitiatorid varchar(44), finitiatorname_l2 varchar(200), fstate varchar(50), fparentactinstid varchar(44), flaststatetime timestamp, fprocdefname_l2 varchar(200), fprocinsttopic_l2 varchar(500));
create table t_wfr_assign (fassignid varchar(44) primary key, factinstid varchar(44), factdefname_l2 varchar(200), fcreatedtime timestamp, fpersonuserid varchar(44), fbizobjid varchar(44), fstate int, fissendmsg int, fbizfunction varchar(100), fprocinstid varchar(44), fbillentity varchar(100), fsender_l2 varchar(200), fsubject_l2 varchar(500));
create table t_bas_assignread (fassignid varchar(44), fsenderid varchar(44));
create table t_wfr_assigndetail (fassignid varchar(44) primary key, factinstid varchar(44), fbizobjid varchar(44), factdefname_l2 varchar(200), fprocinstid varchar(44), fsubject_l2 varchar(500), fendtime timestamp, fpersonusername_l2 varchar(200), finitiatorname_l2 varchar(200), fstate int, fpersonuserid varchar(44), fbillentity varchar(100), fissendmsg int);
create table t_bas_multiapprove (fid varchar(44) primary key, fcreatetime timestamp, fopinion_l2 varchar(500), fhandlercontent varchar(500), fbillid varchar(44), fispass boolean, fcreatorid varchar(44), fassignmentid varchar(44), fstatus int);
-- the alias (display name) of each bill type, answered by excuteScript and shown as billName
create table t_eas_entityalias (fbostype varchar(100) primary key, falias_l2 varchar(200));
