-- Stand-in for the platform's main DB: the schema that /sql/customer_dbs.sql, DnisImport and
-- CarrierGroupsExport read, with sample data. stubs/load.sh loads it into MainDbDatabase.
-- Data centers: 1 is the one conf/ls_billing.conf serves, 2 and 3 are others.

CREATE TABLE provider (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE domain_host (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  provider_fk BIGINT NOT NULL
);

CREATE TABLE domain (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  domain_host_fk BIGINT NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE account (
  id BIGINT NOT NULL PRIMARY KEY,
  account_num VARCHAR(250) NOT NULL,
  bill_day TINYINT NOT NULL DEFAULT 1,
  flags BIGINT NOT NULL DEFAULT 0
);

-- one customer database and the servers that hold it in the primary and the backup data center
CREATE TABLE data_source (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  db_name VARCHAR(255) NOT NULL,
  pri_dc_fk BIGINT NOT NULL,
  pri_host VARCHAR(255) NOT NULL,
  pri_port INT NOT NULL DEFAULT 3306,
  bak_dc_fk BIGINT NULL,
  bak_host VARCHAR(255) NULL,
  bak_port INT NULL
);

CREATE TABLE `partition` (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  domain_fk BIGINT NOT NULL,
  account_fk BIGINT NOT NULL,
  data_source_fk BIGINT NOT NULL,
  replica_data_source_fk BIGINT NULL,
  flags BIGINT NOT NULL DEFAULT 0,
  extents_flags BIGINT NOT NULL DEFAULT 0,
  disabled_at BIGINT NULL COMMENT 'ms since the epoch'
);

CREATE TABLE dnis (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(250) NULL,
  comments VARCHAR(250) NULL,
  flags BIGINT NOT NULL DEFAULT 0,
  provider_fk BIGINT NULL,
  partition_fk BIGINT NULL,
  domain_host_fk BIGINT NULL,
  grp VARCHAR(250) NULL,
  date_assigned VARCHAR(250) NULL,
  date_available VARCHAR(250) NULL,
  master_dnis_fk BIGINT NULL,
  pdc_dnis_fk BIGINT NULL,
  dial_plan_fk BIGINT NULL,
  number_category_fk BIGINT NULL,
  fail_sip_code INT NULL
);

CREATE TABLE carrier_groups (
  id SMALLINT UNSIGNED NOT NULL PRIMARY KEY,
  name VARCHAR(32) NOT NULL,
  carrier_fk SMALLINT UNSIGNED NULL
);

INSERT INTO provider (id, name) VALUES (1, 'North Telecom'), (2, 'South Telecom');

INSERT INTO domain_host (id, name, provider_fk) VALUES (21, 'dh-north', 1), (22, 'dh-south', 2);

INSERT INTO domain (id, name, domain_host_fk, flags) VALUES
  (11, 'acme.example', 21, 0),
  (12, 'beta.example', 21, 4),
  (13, 'beta-out.example', 22, 0),
  (14, 'gamma.example', 22, 0),
  (15, 'delta.example', 22, 0);

INSERT INTO account (id, account_num, bill_day, flags) VALUES
  (1001, 'A-1001', 1, 0),
  (1002, 'A-1002', 15, 2),
  (1003, 'A-1003', 1, 0),
  (1004, 'A-1004', 1, 0);

INSERT INTO data_source (id, name, db_name, pri_dc_fk, pri_host, pri_port, bak_dc_fk, bak_host, bak_port) VALUES
  (1, 'ds-cust1', 'lsb_cust1', 1, 'cust-db1.dc1.example', 3306, 2, 'cust-db1.dc2.example', 3306),
  (2, 'ds-cust2', 'lsb_cust2', 2, 'cust-db2.dc2.example', 3306, 1, 'cust-db2.dc1.example', 3306),
  (3, 'ds-cust3', 'lsb_cust3', 1, 'cust-db3.dc1.example', 3306, NULL, NULL, NULL),
  (4, 'ds-cust4', 'lsb_cust4', 3, 'cust-db4.dc3.example', 3306, 2, 'cust-db4.dc2.example', 3306),
  (5, 'ds-cust5', 'lsb_cust5', 1, 'cust-db5.dc1.example', 3306, NULL, NULL, NULL),
  (6, 'ds-cust1-ro', 'lsb_cust1', 1, 'cust-db1-ro.dc1.example', 3306, 2, 'cust-db1-ro.dc2.example', 3306);

-- 101: account 1001, served by data center 1 as its primary; its customer DB has the
--      account_1001_cdr_billing table (writeback version 2)
-- 102: account 1002, served by data center 1 as its backup; no _cdr_billing (writeback version 1)
-- 103: account 1002, data center 1, its customer DB lacks the call tables
-- 104: served by data centers 3 and 2 only
-- 105: disabled long ago
INSERT INTO `partition` (id, name, domain_fk, account_fk, data_source_fk, replica_data_source_fk, flags, extents_flags, disabled_at) VALUES
  (101, 'Acme Sales', 11, 1001, 1, 6, 0, 8, NULL),
  (102, 'Beta Support', 12, 1002, 2, NULL, 0, 0, NULL),
  (103, 'Beta Outbound', 13, 1002, 3, NULL, 0, 0, NULL),
  (104, 'Gamma', 14, 1003, 4, NULL, 0, 0, NULL),
  (105, 'Delta (closed)', 15, 1004, 5, NULL, 1, 0, 1577836800000);

INSERT INTO dnis (id, name, comments, flags, provider_fk, partition_fk, domain_host_fk, grp, date_assigned, date_available,
                  master_dnis_fk, pdc_dnis_fk, dial_plan_fk, number_category_fk, fail_sip_code) VALUES
  (1, '8005550101', 'Acme main line', 0, 1, 101, 21, 'sales', '2024-01-10', NULL, NULL, NULL, 3, 1, NULL),
  (2, '8005550102', NULL, 65536, 1, 101, 21, 'sales', '2024-01-10', NULL, 1, NULL, 3, 1, 486),
  (3, '8005550103', 'Beta support', 1, 1, 102, 21, NULL, '2024-03-01', NULL, NULL, NULL, NULL, NULL, NULL),
  (4, '8005550104', NULL, 0, NULL, NULL, NULL, NULL, NULL, '2025-06-30', NULL, NULL, NULL, NULL, NULL),
  (5, '8005550105', 'Gamma', 65537, 2, 104, 22, 'support', '2024-05-05', NULL, NULL, 4, 2, 2, 503);

INSERT INTO carrier_groups (id, name, carrier_fk) VALUES
  (1, 'Carrier A', 10),
  (2, 'Carrier B', 20),
  (3, 'Carrier C toll free', 20);
