-- The server catalog's tables (v_catalog), as views over H2's INFORMATION_SCHEMA.
CREATE SCHEMA v_catalog;
CREATE VIEW v_catalog.type_ids(h2_name, type_id) AS VALUES ('boolean', 5), ('integer', 6),
  ('bigint', 6), ('smallint', 6), ('tinyint', 6), ('double precision', 7), ('real', 7),
  ('character', 8), ('character varying', 9), ('date', 10), ('time', 11), ('timestamp', 12),
  ('timestamp with time zone', 13), ('interval', 14), ('time with time zone', 15),
  ('numeric', 16), ('binary varying', 17), ('character large object', 115),
  ('binary large object', 116), ('binary', 117);
CREATE VIEW v_catalog.types(type_id, type_name, jdbc_type, column_size) AS VALUES
  (5, 'Boolean', 16, 1), (6, 'Integer', -5, 20), (7, 'Float', 8, 15), (8, 'Char', 1, 65000),
  (9, 'Varchar', 12, 65000), (10, 'Date', 91, 10), (11, 'Time', 92, 15),
  (12, 'Timestamp', 93, 29), (13, 'TimestampTz', 2014, 35), (14, 'Interval', 1111, 25),
  (15, 'TimeTz', 2013, 21), (16, 'Numeric', 2, 1024), (17, 'Varbinary', -3, 65000),
  (115, 'Long Varchar', -1, 32000000), (116, 'Long Varbinary', -4, 32000000),
  (117, 'Binary', -2, 65000);
CREATE VIEW v_catalog.schemata AS SELECT schema_name FROM information_schema.schemata
  WHERE schema_name NOT IN ('information_schema', 'pg_catalog', 'v_catalog');
CREATE VIEW v_catalog.all_tables AS SELECT table_schema AS schema_name, table_name,
  CASE table_type WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS table_type, remarks
  FROM information_schema.tables WHERE table_schema IN (SELECT schema_name FROM v_catalog.schemata);
CREATE VIEW v_catalog.columns AS SELECT table_schema, table_name, column_name,
  COALESCE(t.type_id, 9) AS data_type_id, character_maximum_length,
  CASE WHEN data_type = 'numeric' THEN numeric_precision END AS numeric_precision,
  CASE WHEN data_type = 'numeric' THEN numeric_scale END AS numeric_scale,
  is_nullable = 'YES' AS is_nullable, column_default, ordinal_position
  FROM information_schema.columns LEFT JOIN v_catalog.type_ids t ON t.h2_name = data_type
  WHERE table_schema IN (SELECT schema_name FROM v_catalog.schemata);
CREATE VIEW v_catalog.primary_keys AS SELECT k.table_schema, k.table_name, k.column_name,
  k.ordinal_position, k.constraint_name FROM information_schema.key_column_usage k
  JOIN information_schema.table_constraints c ON c.constraint_schema = k.constraint_schema
  AND c.constraint_name = k.constraint_name WHERE c.constraint_type = 'PRIMARY KEY';
CREATE VIEW v_catalog.foreign_keys AS SELECT f.constraint_name, f.table_schema, f.table_name,
  f.column_name, f.ordinal_position, p.table_schema AS reference_table_schema,
  p.table_name AS reference_table_name, p.column_name AS reference_column_name
  FROM information_schema.referential_constraints r
  JOIN information_schema.key_column_usage f ON f.constraint_schema = r.constraint_schema
  AND f.constraint_name = r.constraint_name
  JOIN information_schema.key_column_usage p ON p.constraint_schema = r.unique_constraint_schema
  AND p.constraint_name = r.unique_constraint_name
  AND p.ordinal_position = f.position_in_unique_constraint;
CREATE VIEW v_catalog.grants AS SELECT table_schema, table_name, grantor, grantee,
  privilege_type, is_grantable FROM information_schema.table_privileges;
CREATE VIEW v_catalog.user_functions AS SELECT routine_schema AS schema_name,
  routine_name AS function_name, specific_name FROM information_schema.routines
  WHERE routine_schema IN (SELECT schema_name FROM v_catalog.schemata);
CREATE VIEW v_catalog.user_function_parameters AS SELECT r.routine_schema AS schema_name,
  r.routine_name AS function_name, r.specific_name, p.parameter_name, p.ordinal_position,
  COALESCE(t.type_id, 9) AS data_type_id FROM information_schema.parameters p
  JOIN information_schema.routines r ON r.specific_schema = p.specific_schema
  AND r.specific_name = p.specific_name LEFT JOIN v_catalog.type_ids t ON t.h2_name = p.data_type
  WHERE r.routine_schema IN (SELECT schema_name FROM v_catalog.schemata);
