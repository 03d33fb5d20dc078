#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it, and creates the example's
# database, its user and its tables (schema.sql). Names and password come from XDB_DB, XDB_USER
# and XDB_PASSWORD (default xdb, xdb, xdb), as jetty-env.xml expects them.
set -euo pipefail
cd "$(dirname "$0")"
DB=${XDB_DB:-xdb}
DB_USER=${XDB_USER:-xdb}
DB_PASSWORD=${XDB_PASSWORD:-xdb}
SUDO=
[ "$(id -u)" -eq 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then
  $SUDO service mariadb start
  for i in $(seq 30); do
    $SUDO mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi

$SUDO mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'localhost';
SQL
$SUDO mariadb -u root "$DB" < schema.sql
echo "MariaDB is running; database $DB is ready for user $DB_USER."
