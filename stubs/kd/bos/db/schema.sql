-- Stand-in schema: only the platform tables and columns that the project's SQL names.
create table t_meta_bizunitrelform (fformid varchar(36), fbizappid varchar(36), fbizunitid varchar(36));
create table t_meta_mainentityinfo (fid varchar(36), ftablename varchar(100));
create table t_meta_entitydesign_l (fid varchar(36), flocaleid varchar(10), fname varchar(200), fnumber varchar(100));
create table t_meta_formdesign (fid varchar(36), fbizappid varchar(36), finheritpath varchar(1000), fversion varchar(36), ftype varchar(10));
alter table t_meta_formdesign add column fmasterid varchar(36);
create table t_meta_bizapp (fid varchar(36), fmasterid varchar(36), fnumber varchar(100), finheritpath varchar(1000));
create table t_meta_bizobj_ext (fid varchar(36), fformdata_tag clob, fentitydata_tag clob, fstatus varchar(10), fispublished varchar(1), fmodifydate timestamp, fmodifier bigint);
create table t_meta_entitydesign (fid varchar(36), fnumber varchar(100));
create table t_meta_appruntime (fappid varchar(100));
create table t_meta_appruntime_l (fappid varchar(100), fname varchar(200), flocaleid varchar(10), fdescription varchar(500));
create table t_log_metaoperate (fid bigint, ftype varchar(10), fmetatype int, fnumber varchar(100), foperator bigint, foperatetime timestamp, fisv varchar(100));
create table t_log_metaversion (fid bigint, fentryid bigint, fmetaid varchar(36), fmetaver bigint, fdata clob);
create table t_meta_fieldsentry (fid bigint, fentityid varchar(100), ftype varchar(10), ffieldkey varchar(100));
