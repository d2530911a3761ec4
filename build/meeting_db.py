#!/usr/bin/env python3
"""Builds the SQLite file that MeetingSqliteHelper copies from the asset dat/meeting.dat, from the
schema text the project keeps (src/main/schema/meeting.sql). OUT is removed first.
Usage: meeting_db.py SCHEMA.sql OUT.dat"""
import os, sqlite3, sys

schema, out = sys.argv[1], sys.argv[2]
if os.path.exists(out):
    os.remove(out)
os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True)
db = sqlite3.connect(out)
db.executescript(open(schema, encoding='utf-8').read())
db.commit()
db.close()
