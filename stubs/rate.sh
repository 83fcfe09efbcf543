#!/usr/bin/env bash
# Stand-in for the outside rating engine: marks the exported rows of one tenant in the billing DB
# table tenant_<partition>_cdr as rated, at a flat 0.02 a minute of each row's own duration
# (end_ms - start_ms, in whole seconds). Rows rated before are left as they are.
# Usage: stubs/rate.sh <partition id>
set -euo pipefail
cd "$(dirname "$0")/.."
[[ "${1:-}" =~ ^[0-9]+$ ]] || { echo "usage: stubs/rate.sh <partition id>" >&2; exit 1; }

setting() { awk -v k="$1" '$1 == k { v = $2; gsub(/^"|"$/, "", v); print v }' conf/ls_billing.conf; }
mariadb --host="$(setting LsDbHost)" --port="$(setting LsDbPort)" --user="$(setting LsDbLogin)" \
  --password="$(setting LsDbPassword)" "$(setting LsDbDatabase)" <<SQL
SET @rate = 0.02;
UPDATE tenant_$1_cdr
   SET ls_duration = CEIL((end_ms - start_ms) / 1000),
       ls_post_minute_rate = @rate,
       ls_post_amount = ROUND(CEIL((end_ms - start_ms) / 1000) / 60 * @rate, 6),
       ls_location = location,
       ls_id = record_id
 WHERE ls_id IS NULL;
SELECT ROW_COUNT() AS rows_rated;
SQL
