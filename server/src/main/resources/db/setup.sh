#!/bin/bash
# Prepares this machine's MariaDB for the server, as root: the settings the code needs, the
# time-zone tables, and the databases of both instances of renrenix.properties (renrenix and
# renrenix_teste), made anew with the schema and the seed data, with their user.
set -euo pipefail
dir=$(cd "$(dirname "$0")" && pwd)
cat > /etc/mysql/mariadb.conf.d/99-renrenix.cnf <<EOF
[mysqld]
lower_case_table_names = 1
sql_mode = NO_ENGINE_SUBSTITUTION
EOF
service mariadb restart
mariadb-tzinfo-to-sql /usr/share/zoneinfo 2>/dev/null | mariadb mysql
for db in renrenix renrenix_teste; do
  mariadb -e "drop database if exists $db; create database $db"
  mariadb "$db" < "$dir/schema.sql"
  mariadb "$db" < "$dir/seed.sql"
done
mariadb -e "create or replace user renrenix@localhost identified by 'renrenix';
  grant all on renrenix.* to renrenix@localhost; grant all on renrenix_teste.* to renrenix@localhost"
