-- Stand-in for a tenant's customer DB on the platform's servers: the tables that
-- /sql/export_query.sql and ImportTask use, for account {account}, with call records dated
-- relative to the load time. stubs/load.sh fills in {account} and loads it into a customer DB.
-- Participant types: 1 PSTN, 4 IVR; an IVR participant has flag bit 38 set.

CREATE TABLE account_{account}_cdr_session (
  id BIGINT NOT NULL PRIMARY KEY,
  cdr_call_type_fk INT NULL
);

CREATE TABLE account_{account}_cdr_participant (
  id BIGINT NOT NULL PRIMARY KEY,
  session_fk BIGINT NOT NULL,
  participant_type_fk INT NOT NULL,
  campaign_fk BIGINT NULL,
  is_initial TINYINT NOT NULL DEFAULT 0,
  flags BIGINT NOT NULL DEFAULT 0,
  KEY idx_session (session_fk)
);

CREATE TABLE account_{account}_cdr_pstn (
  participant_fk BIGINT NOT NULL PRIMARY KEY,
  session_fk BIGINT NOT NULL,
  carrier_group_fk INT NULL,
  cdr_call_type_fk INT NULL,
  ani VARCHAR(255) NULL,
  dnis VARCHAR(255) NULL,
  minute_rate DOUBLE NULL,
  amount DOUBLE NULL,
  location_fk INT NULL,
  bill_start_time BIGINT NOT NULL,
  bill_end_time BIGINT NOT NULL,
  KEY idx_bill_end_time (bill_end_time)
);

CREATE TABLE account_{account}_cdr_ivr (
  participant_fk BIGINT NOT NULL PRIMARY KEY,
  session_fk BIGINT NOT NULL,
  minute_rate DOUBLE NULL,
  amount DOUBLE NULL,
  start_time BIGINT NOT NULL,
  duration BIGINT NOT NULL,
  end_time BIGINT NOT NULL,
  KEY idx_end_time (end_time)
);

CREATE TABLE carrier_groups (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(32) NOT NULL,
  carrier_fk INT NULL
);

CREATE TABLE pd_campaign (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0
);

INSERT INTO carrier_groups (id, name, carrier_fk) VALUES (1, 'Carrier A', 10), (2, 'Carrier B', 20);
INSERT INTO pd_campaign (id, name, flags) VALUES (1, 'Spring''s outbound', 1 << 19), (2, 'Inbound care', 0);

SET @now = FLOOR(UNIX_TIMESTAMP(NOW(3)) * 1000);
SET @rate = 0.01;

INSERT INTO account_{account}_cdr_session (id, cdr_call_type_fk) VALUES (1, 1), (2, 2), (3, 1), (4, 3);

INSERT INTO account_{account}_cdr_participant (id, session_fk, participant_type_fk, campaign_fk, is_initial, flags) VALUES
  (1, 1, 1, 1, 1, 0),
  (2, 2, 1, 1, 1, 0),
  (3, 3, 1, 2, 1, 0),
  (4, 4, 1, 2, 1, 0),
  (5, 1, 4, 1, 0, 1 << 38),
  (6, 3, 4, 2, 0, 1 << 38);

-- durations: 125 s, 61 s, 300 s, 45 s
INSERT INTO account_{account}_cdr_pstn (participant_fk, session_fk, carrier_group_fk, cdr_call_type_fk, ani, dnis,
                                        minute_rate, amount, location_fk, bill_start_time, bill_end_time) VALUES
  (1, 1, 1, 1, '4155550001', '8005550101', @rate, ROUND(125 / 60 * @rate, 6), 1, @now - 5 * 3600000, @now - 5 * 3600000 + 125000),
  (2, 2, 2, 2, '4155550002', '8005550102', @rate, ROUND(61 / 60 * @rate, 6), 2, @now - 4 * 3600000, @now - 4 * 3600000 + 61000),
  (3, 3, 1, 1, '4155550003', '8005550101', @rate, ROUND(300 / 60 * @rate, 6), 1, @now - 3 * 3600000, @now - 3 * 3600000 + 300000),
  (4, 4, 2, 3, '4155550004', '8005550103', @rate, ROUND(45 / 60 * @rate, 6), 3, @now - 2 * 3600000, @now - 2 * 3600000 + 45000);

-- durations: 30 s, 90 s
INSERT INTO account_{account}_cdr_ivr (participant_fk, session_fk, minute_rate, amount, start_time, duration, end_time) VALUES
  (5, 1, @rate, ROUND(30 / 60 * @rate, 6), @now - 5 * 3600000 + 10000, 30000, @now - 5 * 3600000 + 40000),
  (6, 3, @rate, ROUND(90 / 60 * @rate, 6), @now - 3 * 3600000 + 5000, 90000, @now - 3 * 3600000 + 95000);
