#!/usr/bin/env bash
# Starts the app's Parse server on this machine from nothing, as root: PostgreSQL on 127.0.0.1:5433
# (a private cluster in /var/tmp/cashapp-pg), parse-server on localhost:1337, and one GlobalPromo row.
set -euo pipefail
cd "$(dirname "$0")"
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || { apt-get update -qq; apt-get install -y -qq postgresql >/dev/null; }
bin=$(ls -d /usr/lib/postgresql/*/bin | tail -1)
pg="su postgres -c"
data=/var/tmp/cashapp-pg
[ -d $data ] || { install -d -o postgres $data; $pg "$bin/initdb -A trust -D $data" >/dev/null; }
$pg "$bin/pg_ctl status -D $data" >/dev/null ||
  $pg "$bin/pg_ctl start -w -D $data -l $data/log -o '-c listen_addresses=127.0.0.1 -p 5433 -k /tmp'"
sql() { $bin/psql -h 127.0.0.1 -p 5433 -U postgres -tAc "$1"; }
[ "$(sql "select 1 from pg_roles where rolname='cashapp'")" = 1 ] || sql "create role cashapp login"
[ "$(sql "select 1 from pg_database where datname='cashapp'")" = 1 ] || sql "create database cashapp owner cashapp"
npm ci --no-audit --no-fund >/dev/null
url=http://localhost:1337/parse
if ! curl -sf $url/health >/dev/null; then
  nohup node_modules/.bin/parse-server config.json >/var/tmp/parse-server.log 2>&1 &
fi
for i in $(seq 60); do curl -sf $url/health | grep -q ok && break; sleep 1; done
key=(-H "X-Parse-Application-Id: cashapp" -H "X-Parse-Master-Key: cashapp-master")
curl -sf "${key[@]}" "$url/classes/GlobalPromo?limit=1" | grep -q objectId ||
  curl -sf "${key[@]}" -H "Content-Type: application/json" -d '{"Last":0}' $url/classes/GlobalPromo >/dev/null
