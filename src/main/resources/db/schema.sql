-- Tables that the plug-ins query by SQL.
-- t_irew_scheme_engine: the engines of each scheme (rows of irew_scheme.engine_entry).
create table if not exists t_irew_scheme_engine (fid bigint, fentryid bigint, fengine bigint);
