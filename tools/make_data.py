#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: /data.bin and /e.d (the layout that
GameCanvas.loadGameData and loadTileTable read), blank placeholder sheets /0.png../7.png,
/fr0.png, /fr1.png, and empty MIDI tracks /0.mid../22.mid.

The content is the smallest that runs every part of the game: in each of the 7 stages 8 rooms
with a floor, joined left to right; in room 0 a ladder and a deadly tile; an enemy and an item
in room 1, a boss in room 7 of stages 0-5, a boss in each of stage 6's rooms 1-6 and the final
boss in its room 7.  Run from the project's root: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

STAGES, ROOMS, ROWS, COLS = 7, 8, 14, 18
FLOOR, LADDER, DEADLY = 1, 2, 26


def rle(data, size):
    """(count, value) pairs, padded with (0, 0) pairs to exactly size bytes."""
    out = bytearray()
    i = 0
    while i < len(data):
        run = 1
        while i + run < len(data) and data[i + run] == data[i] and run < 255:
            run += 1
        out += bytes((run, data[i]))
        i += run
    assert len(out) <= size, (len(out), size)
    return bytes(out) + bytes(size - len(out))


def game_map():
    tiles = bytearray(STAGES * ROOMS * ROWS * COLS)
    for stage in range(STAGES):
        for room in range(ROOMS):
            base = stage * 2016 + room * 252
            for row in (11, 12, 13):
                for col in range(COLS):
                    tiles[base + row * COLS + col] = FLOOR
            if room == 0:
                for row in (7, 8, 9, 10):
                    tiles[base + row * COLS + 9] = LADDER
                tiles[base + 10 * COLS + 1] = DEADLY
    return bytes(tiles)


def solid_table():
    solid = bytearray(144)
    for tile in (FLOOR, 136, 139, 140, 141, 142, 143):
        solid[tile] = 1
    return bytes(solid)


def records():
    """173 object records of 8 ints: unused, stage+1, room+1, x, y, hp, e.d row, score."""
    recs = []
    for s in range(6):
        recs.append((0, s + 1, 2, 80, 64, 1, 100, 100))      # enemy, room 1
        recs.append((0, s + 1, 8, 96, 64, 6, 200, 1000))     # boss, room 7
    for r in range(1, 7):
        recs.append((0, 7, r + 1, 96, 64, 6, 200, 1000))     # stage 6 room bosses
    recs.append((0, 7, 8, 96, 64, 4, 201, 5000))             # final boss
    recs.append((0, 1, 3, 64, 72, 0, 300, 0))                # weapon 7 item, stage 0 room 2
    for s in range(6):
        recs.append((0, s + 1, 2, 104, 72, 0, 520, 0))       # health item, room 1
    recs.sort(key=lambda rec: rec[6])                        # the frame search needs rising rows
    return [(0,) * 8] * (173 - len(recs)) + recs


def frame_rows():
    """527 rows of 37 shorts; unlisted columns are 0."""
    rows = [[0] * 37 for _ in range(527)]

    def row(n, kind=None, vx=0, w=16, h=16, sheet=5, effect=0, dx=0, dy=0, **cols):
        r = rows[n]
        r[0] = n if kind is None else kind
        r[1], r[3], r[4], r[5], r[6], r[7], r[11] = vx, w, h, dx, dy, sheet, effect
        for col, value in cols.items():
            r[int(col[1:])] = value

    row(0, sheet=4)                                          # player
    shots = ((9, 10, 0), (11, 13, 1), (15, 16, 3), (18, 17, 4), (20, 21, 5), (22, 23, 6), (518, 519, 2))
    for right, left, column in shots:
        kind = 31 if right == 11 else None                   # weapon 1's kind ends its burst
        row(right, kind, 4, 8, 8, effect=column, dx=12, dy=4)
        row(left, kind, -4, 8, 8, effect=column, dx=-4, dy=4)
    row(29, None, 4, effect=2, dx=16)                        # shot carrying a sign
    row(35, None, -4, effect=2, dx=-16)
    row(525, None, 2, 16, 8, dx=12, dy=4)                    # platform shots
    row(524, None, -2, 16, 8, dx=-4, dy=4)
    row(28)                                                  # sign
    row(42, c13=6)                                           # explosion
    row(100, effect=4, c21=42)                               # enemy
    row(200, effect=4, c21=42)                               # boss
    row(201, effect=4)                                       # final boss stays hittable
    row(300, w=8, h=8, effect=-200)                          # weapon 7 item
    for n, effect in zip(range(520, 524), (-10, -2, -110, -102)):
        row(n, w=8, h=8, effect=effect)                      # drops: health, ammo
    return rows


def actor_flags():
    flags = [0] * 527
    for n in (9, 10, 11, 13, 15, 16, 17, 18, 20, 21, 22, 23, 29, 35, 518, 519):
        flags[n] = 4 | 8
    flags[524] = flags[525] = 4 | 8 | 2097152
    flags[42] = 128 | 268435456
    for n in (300, 520, 521, 522, 523):
        flags[n] = 32 | 268435456
    return flags


def data_bin():
    out = bytearray(bytes([3]) * 49)                         # every exit: right edge to the next room
    out += rle(solid_table(), 68)
    out += rle(game_map(), 7506)
    for rec in records():
        out += struct.pack('>8i', *rec)
    out += struct.pack('>112i', *([32, 64] * 56))            # start cell of every room
    out += struct.pack('>527i', *actor_flags())
    return bytes(out)


def png(width, height, colour, clear=0):
    """One colour; with clear, a transparent clear x clear square at the top left (tile 0)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += bytes(colour + (0 if x < clear and y < clear else 255,))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw))) + chunk(b'IEND', b''))


def midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    files = {'data.bin': data_bin(),
             'e.d': b''.join(struct.pack('>37h', *r) for r in frame_rows())}
    sheets = {0: (128, 72, (128, 128, 128), 10), 1: (64, 32, (0, 0, 168), 0), 2: (64, 32, (0, 0, 168), 0),
              3: (64, 32, (0, 0, 0), 0), 4: (256, 208, (0, 120, 248), 0), 5: (240, 160, (248, 56, 0), 0),
              6: (128, 40, (255, 255, 255), 0), 7: (120, 80, (0, 168, 0), 0)}
    for n, (w, h, colour, clear) in sheets.items():
        files['%d.png' % n] = png(w, h, colour, clear)
    for n in range(2):
        files['fr%d.png' % n] = png(40, 8, (255, 255, 255))
    for n in range(23):
        files['%d.mid' % n] = midi()
    for name, body in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(body)


if __name__ == '__main__':
    main()
