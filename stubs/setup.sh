#!/bin/bash
# Setup of the stand-ins that the tests and the agent mode need: installs where missing and starts
# PostgreSQL (the database behind the Oracle driver stand-in) and Xvfb (the updater's virtual
# display), creates role and database "dec" (password "dec", as in agent.properties) and loads
# dec_serv.sql.
set -e
cd "$(dirname "$0")"
need=""
command -v pg_ctlcluster >/dev/null || need="$need postgresql"
command -v xvfb-run >/dev/null && command -v xauth >/dev/null || need="$need xvfb xauth"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null || pg_ctlcluster "$ver" main start
sql() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(sql "select 1 from pg_roles where rolname = 'dec'")" = 1 ] || sql "create role dec login password 'dec'"
[ "$(sql "select 1 from pg_database where datname = 'dec'")" = 1 ] || sql "create database dec owner dec"
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=dec psql -q -h localhost -U dec -d dec -v ON_ERROR_STOP=1 -f dec_serv.sql
