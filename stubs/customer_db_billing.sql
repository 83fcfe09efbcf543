-- Stand-in for the rated-call table of a customer DB on the platform's servers: where the
-- writeback of version 2 writes. stubs/load.sh fills in {account} and adds it to one customer DB.

CREATE TABLE account_{account}_cdr_billing (
  participant_fk BIGINT NOT NULL PRIMARY KEY,
  bill_time BIGINT NULL COMMENT 'ms',
  minute_rate DOUBLE NULL,
  amount DOUBLE NULL,
  location_fk INT NULL
);
