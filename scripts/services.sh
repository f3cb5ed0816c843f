#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB with the database and user of application.yml (and a
# test database) and the tables of schema.sql in that database, Redis on 6379 and a Sentinel on
# 26379 for the master of redis.properties.
# Running it again changes nothing.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run_dir=${POSADAPTER_RUN_DIR:-/tmp/posadapter-gateway}
master=$(sed -n 's/^redis.sentinel.master=//p' "$root/src/main/resources/redis.properties")
db=posadapter
db_user=posadapter
db_password=posadapter

wait_for() { # $1: what, then the command that answers when it is up
  local what=$1; shift
  for _ in $(seq 1 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "$what did not start" >&2; return 1
}

missing=()
command -v redis-server >/dev/null || missing+=(redis-server)
command -v mariadb-admin >/dev/null || missing+=(mariadb-server)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
mkdir -p "$run_dir"

if ! redis-cli -p 6379 ping >/dev/null 2>&1; then
  redis-server --port 6379 --daemonize yes --dir "$run_dir" --logfile "$run_dir/redis.log" --pidfile "$run_dir/redis.pid"
  wait_for Redis redis-cli -p 6379 ping
fi
if ! redis-cli -p 26379 ping >/dev/null 2>&1; then
  cat > "$run_dir/sentinel.conf" <<CONF
port 26379
daemonize yes
dir $run_dir
logfile $run_dir/sentinel.log
pidfile $run_dir/sentinel.pid
sentinel monitor $master 127.0.0.1 6379 1
CONF
  redis-server "$run_dir/sentinel.conf" --sentinel
  wait_for Sentinel redis-cli -p 26379 sentinel get-master-addr-by-name "$master"
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  wait_for MariaDB mariadb-admin ping
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS $db; CREATE DATABASE IF NOT EXISTS ${db}_test;"
for host in localhost 127.0.0.1; do
  mariadb -e "CREATE USER IF NOT EXISTS '$db_user'@'$host' IDENTIFIED BY '$db_password';
    GRANT ALL ON $db.* TO '$db_user'@'$host'; GRANT ALL ON ${db}_test.* TO '$db_user'@'$host';"
done
mariadb "$db" < "$root/src/main/resources/schema.sql"
echo "services: MariaDB ($db), Redis :6379, Sentinel :26379 ($master) are up"
