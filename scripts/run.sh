#!/usr/bin/env bash
# Installs and starts what the app needs on this machine (MariaDB and Redis from Debian's packages,
# the cloud API stand-in under stubs/weapp-cloud), loads the schema, then:
#   scripts/run.sh test    builds and runs the tests
#   scripts/run.sh start   builds and serves the app at http://localhost:8080
set -euo pipefail
cd "$(dirname "$0")/.."
mode=${1:-test}

# Only what is missing: a Node.js from outside Debian clashes with Debian's nodejs and npm.
missing=()
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v redis-server >/dev/null || missing+=(redis-server)
command -v node >/dev/null || missing+=(nodejs npm)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

wait_for() { for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done; echo "not started: $*" >&2; return 1; }

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
    (mariadbd-safe --user=mysql >/tmp/fitness-walk-mariadb.log 2>&1 &)
    wait_for mariadb-admin ping
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS fitness_walk DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'fitness'@'localhost' IDENTIFIED BY 'fitness';
CREATE USER IF NOT EXISTS 'fitness'@'127.0.0.1' IDENTIFIED BY 'fitness';
GRANT ALL ON fitness_walk.* TO 'fitness'@'localhost';
GRANT ALL ON fitness_walk.* TO 'fitness'@'127.0.0.1';
SQL
mariadb -uroot fitness_walk < src/main/resources/sql/schema.sql

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --save '' --appendonly no --daemonize yes >/dev/null
    wait_for redis-cli -h 127.0.0.1 ping
fi

if ! curl -s -o /dev/null http://127.0.0.1:8090/; then
    (cd stubs/weapp-cloud && npm ci --no-audit --no-fund --silent)
    (cd stubs/weapp-cloud && nohup node server.js >/tmp/fitness-walk-cloud-stand-in.log 2>&1 &)
    wait_for curl -s -o /dev/null http://127.0.0.1:8090/
fi

case "$mode" in
    test) mvn -B test ;;
    start) mvn -B jetty:run ;;
    *) echo "usage: scripts/run.sh test|start" >&2; exit 2 ;;
esac
