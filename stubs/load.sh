#!/usr/bin/env bash
# Loads the stand-ins for what the platform's servers hold: (re)creates the main DB and the billing
# DB named in conf/ls_billing.conf and the sample customer DBs that the main DB names, on this
# machine's MariaDB. The main DB gets stubs/main_db.sql; the billing DB starts empty (the service
# makes its tables); lsb_cust1 (account 1001, with account_1001_cdr_billing) and lsb_cust2
# (account 1002) get stubs/customer_db.sql; lsb_cust3 stays empty, without call tables.
set -euo pipefail
cd "$(dirname "$0")/.."

setting() { awk -v k="$1" '$1 == k { v = $2; gsub(/^"|"$/, "", v); print v }' conf/ls_billing.conf; }
main_db() { mariadb --host="$(setting MainDbHost)" --port="$(setting MainDbPort)" --user="$(setting DbLogin)" --password="$(setting DbPassword)" "$@"; }
billing_db() { mariadb --host="$(setting LsDbHost)" --port="$(setting LsDbPort)" --user="$(setting LsDbLogin)" --password="$(setting LsDbPassword)" "$@"; }

main=$(setting MainDbDatabase)
billing=$(setting LsDbDatabase)

main_db -e "DROP DATABASE IF EXISTS \`$main\`; CREATE DATABASE \`$main\`"
main_db "$main" < stubs/main_db.sql
billing_db -e "DROP DATABASE IF EXISTS \`$billing\`; CREATE DATABASE \`$billing\`"

# the customer DB servers named in the main DB are this machine through HostSubstitutionOther
for db in lsb_cust1 lsb_cust2 lsb_cust3; do
  main_db -e "DROP DATABASE IF EXISTS \`$db\`; CREATE DATABASE \`$db\`"
done
sed 's/{account}/1001/g' stubs/customer_db.sql stubs/customer_db_billing.sql | main_db lsb_cust1
sed 's/{account}/1002/g' stubs/customer_db.sql | main_db lsb_cust2
echo "loaded: main DB $main, billing DB $billing (empty), customer DBs lsb_cust1, lsb_cust2, lsb_cust3"
