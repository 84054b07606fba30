#!/usr/bin/env python3
"""Builds a shipped SQLite database from its .sql: python3 data/build_db.py src/main/assets/NAME.sqlite.mp3 data/NAME.sql [data/MORE.sql ...]

A VOICEDATA or OTHER_VOICEDATA row whose VDATA is NULL gets a short WAV clip, a tone whose pitch follows the row's
VID, so that every voice id the sample data names has audio to play."""
import io, math, os, sqlite3, struct, sys, wave, zlib

def clip(vid, seconds=0.4, rate=8000):
    pitch = 300 + zlib.crc32(vid.encode()) % 600
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / rate)))
                      for i in range(int(seconds * rate)))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate); w.writeframes(frames)
    return out.getvalue()

target, sqls = sys.argv[1], sys.argv[2:]
if os.path.exists(target):
    os.remove(target)
db = sqlite3.connect(target)
for sql in sqls:
    db.executescript(open(sql, encoding="utf-8").read())
for table in ("VOICEDATA", "OTHER_VOICEDATA"):
    if db.execute("select count(*) from sqlite_master where type='table' and name=?", (table,)).fetchone()[0]:
        for (vid,) in db.execute("select VID from %s where VDATA is null" % table).fetchall():
            db.execute("update %s set VDATA=? where VID=?" % table, (clip(vid), vid))
db.commit()
db.execute("vacuum")
db.close()
