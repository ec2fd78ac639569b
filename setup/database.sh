#!/bin/bash
# Creates the program's database and the test database with their user, and loads the schema.
set -e
cd "$(dirname "$0")/.."
for db in gtx gtx_test; do
  mysql -e "CREATE DATABASE IF NOT EXISTS $db; CREATE USER IF NOT EXISTS 'gtx'@'localhost' IDENTIFIED BY 'gtx'; GRANT ALL ON $db.* TO 'gtx'@'localhost';"
  if [ -f src/main/resources/schema.sql ]; then
    mysql -ugtx -pgtx $db < src/main/resources/schema.sql
  fi
done
