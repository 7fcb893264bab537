#!/usr/bin/env python3
"""Makes every run-time resource of the game in src/main/resources from the plain-text sources
beside this script.

Run from the repository root (or anywhere):

    python3 tools/make_resources.py

Python 3 standard library only.  The output is deterministic, so running it again on unchanged
sources gives byte-identical files.

Sources (all in tools/):
  strings_en.txt  language table           -> /english.raw, /french.raw, /italian.raw,
                                               /german.raw, /spanish.raw (same English text)
  menus.txt       menus and menu elements  -> /menu.raw
  levels.txt      levels and rewards       -> /levels.desc
  font.txt        5x7 bitmap glyphs        -> /gui/font_0.png, font_1.png, font_2.png, /hud/num_N.png
  (this script)   math tables              -> /math.raw
                  placeholder art          -> the images of AssetPaths.IMAGE_PATHS, /3d/*.png textures,
                                              /3d/*.m3g models, /*.mid music

Byte layouts follow the reading code: GameCore.loadMathTables, GameCore.setLanguage,
BaseScreen.load, Level.loadLevels/readFrom, TextRenderer, HudOverlay, AssetPaths.
All numbers are big-endian (java.io.DataInputStream); strings use writeUTF's format.
"""

import math
import os
import re
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(os.path.dirname(TOOLS), "src", "main", "resources")

STRING_COUNT = 261          # GameCore.setLanguage stores indexes 0..260
MENU_SLOTS = 37             # BaseScreen.items
ELEMENT_COUNT = 171         # BaseScreen.elements (fixed read loop)

# TextRenderer.charTable: a character's position is its glyph index (only 1..138 are drawn;
# 139..143 are spaces that never match, 144..148 are break/space controls without a glyph).
CHAR_TABLE = (" !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
              "\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8"
              "\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da"
              "\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed"
              "\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*"
              "     \u0082\u200b\n\u00a0\u00ad")
# TextRenderer.widths[2]: glyph advance in pixels, by glyph index.
GLYPH_ADVANCE = [
    9, 3, 6, 9, 9, 9, 9, 3, 4, 4, 7, 3, 5, 3, 9, 9, 6, 9, 9, 9, 9, 8, 9, 9, 9, 3, 3, 9, 9, 9, 9, 9, 9, 9, 9, 9,
    9, 5, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 9, 9, 9, 9, 9, 7, 9, 9, 5, 8, 9, 7, 9, 9, 9, 9,
    9, 9, 9, 7, 9, 9, 9, 9, 9, 9, 3, 9, 9, 9, 9, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5, 5, 9, 9, 9, 9, 9,
    9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 6, 0, 0, 0, 0, 0]
DRAWABLE = CHAR_TABLE[:139]
CELL = 11                   # TextRenderer.getGlyphSize(): 11x11 cells, 16 per row


def fail(msg):
    sys.exit("make_resources: " + msg)


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def utf(s):
    """java.io.DataOutputStream.writeUTF (modified UTF-8; same as UTF-8 for these strings)."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            b += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    if len(b) > 65535:
        fail("string too long")
    return struct.pack(">H", len(b)) + bytes(b)


def source_lines(name):
    """Non-empty lines of a tools/ source with '#' comments removed (not used for strings)."""
    with open(os.path.join(TOOLS, name), encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.split("#", 1)[0].strip()
            if line:
                yield n, line


# ------------------------------------------------------------------------------------------------
# /math.raw (GameCore.loadMathTables): short n, n shorts; short n, n shorts; short n, n ubytes.
# Fixed point 4096 = 1.0, angles 4096 per turn.
#   table 1 (field acosTable, read by acosFixed): arc cosine, index (x>>2)+1024 for x in
#           -4096..4096, value = angle whose cosine is x: round(acos((i-1024)/1024) * 2048/pi)
#   table 2 (field sineTable, read by sinFixed/cosFixed): quarter sine, round(4096*sin(i*pi/2048))
#   table 3 (field sqrtTable, read by sqrtFixed): floor(16*sqrt(i)) = isqrt(256*i), i < 256
# ------------------------------------------------------------------------------------------------
def make_math():
    acos_t = [int(math.floor(math.acos((i - 1024) / 1024.0) * 2048.0 / math.pi + 0.5)) for i in range(2049)]
    sin_t = [int(math.floor(4096.0 * math.sin(i * math.pi / 2048.0) + 0.5)) for i in range(1025)]
    sqrt_t = [min(255, math.isqrt(256 * i)) for i in range(256)]
    out = bytearray()
    out += struct.pack(">h", len(acos_t)) + struct.pack(">%dh" % len(acos_t), *acos_t)
    out += struct.pack(">h", len(sin_t)) + struct.pack(">%dh" % len(sin_t), *sin_t)
    out += struct.pack(">h", len(sqrt_t)) + bytes(sqrt_t)
    write("/math.raw", bytes(out))


# ------------------------------------------------------------------------------------------------
# Language files (GameCore.setLanguage): int N (= 261), then N x writeUTF.
# ------------------------------------------------------------------------------------------------
def load_strings():
    strings = [None] * STRING_COUNT
    with open(os.path.join(TOOLS, "strings_en.txt"), encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            if "\t" not in line:
                fail("strings_en.txt:%d: no tab" % n)
            idx, text = line.split("\t", 1)
            idx = int(idx)
            if not 0 <= idx < STRING_COUNT:
                fail("strings_en.txt:%d: index out of range" % n)
            if strings[idx] is not None:
                fail("strings_en.txt:%d: index %d given twice" % (n, idx))
            check_text(text, "strings_en.txt:%d" % n)
            strings[idx] = text
    given = set(i for i, s in enumerate(strings) if s is not None)
    return [s if s is not None else "-" for s in strings], given


def check_text(text, where):
    if text == "":
        fail(where + ": empty string")
    if re.search(r"%0", text):
        fail(where + ": %0 placeholder")
    i = 0
    while i < len(text):
        ch = text[i]
        if ch == "\\":
            nxt = text[i + 1] if i + 1 < len(text) else ""
            if nxt == "n":
                i += 2
                continue
            m = re.match(r"\\t(\d+|%\d) ", text[i:])
            if m:
                i += len(m.group(0))
                continue
            fail(where + ": backslash not followed by n or t<digits><space>")
        if ch not in DRAWABLE:
            fail(where + ": character %r is not in TextRenderer.charTable" % ch)
        i += 1


def make_languages(strings):
    data = struct.pack(">i", len(strings)) + b"".join(utf(s) for s in strings)
    for name in ("english", "french", "italian", "german", "spanish"):
        write("/%s.raw" % name, data)


# ------------------------------------------------------------------------------------------------
# /menu.raw (BaseScreen.load):
#   u8 menu count; per menu: u8 L, s8 id, L-1 bytes = [4] type, [5] link, [6] left, [7] right,
#   [8] right command, [9] its param, [10..11] title (s16), [12..] element ids (u8);
#   then exactly 171 elements: u8 L (= 9), [2] tag (= id), [3..4] label (s16), [5] selectable,
#   [6] enabled, [7] hidden, [8] slot / level id, [9] command, [10] param.
# ------------------------------------------------------------------------------------------------
def load_menus():
    menus = {}
    elems = {}
    for n, line in source_lines("menus.txt"):
        parts = line.split()
        if parts[0] == "menu":
            head, rows = line.split(":", 1)
            h = [int(x) for x in head.split()[1:]]
            if len(h) != 8:
                fail("menus.txt:%d: menu needs 8 numbers before ':'" % n)
            mid = h[0]
            if mid in menus or not 0 <= mid < MENU_SLOTS:
                fail("menus.txt:%d: bad or repeated menu id" % n)
            rows = [int(x) for x in rows.split()]
            if not rows:
                fail("menus.txt:%d: a menu needs at least one row" % n)
            menus[mid] = dict(type=h[1], link=h[2], left=h[3], right=h[4], rcmd=h[5], rparam=h[6],
                              title=h[7], rows=rows)
        elif parts[0] == "elem":
            v = [int(x) for x in parts[1:]]
            if len(v) != 8:
                fail("menus.txt:%d: elem needs 8 numbers" % n)
            eid = v[0]
            if eid in elems or not 0 <= eid < ELEMENT_COUNT:
                fail("menus.txt:%d: bad or repeated element id" % n)
            elems[eid] = dict(label=v[1], sel=v[2], en=v[3], hid=v[4], slot=v[5], cmd=v[6], param=v[7])
        else:
            fail("menus.txt:%d: unknown line" % n)
    for i in range(ELEMENT_COUNT):
        elems.setdefault(i, dict(label=2, sel=0, en=0, hid=0, slot=-1, cmd=0, param=0))
    return menus, elems


def make_menu(menus, elems):
    out = bytearray([len(menus)])
    for mid in sorted(menus):
        m = menus[mid]
        body = struct.pack(">bbbbbbbh", mid, m["type"], m["link"], m["left"], m["right"], m["rcmd"],
                           m["rparam"], m["title"]) + bytes(m["rows"])
        # L counts the id byte and the bytes after it
        out += bytes([len(body)]) + body
    for i in range(ELEMENT_COUNT):
        e = elems[i]
        body = struct.pack(">BhbbbbbB", i, e["label"], e["sel"], e["en"], e["hid"], e["slot"], e["cmd"],
                           e["param"] & 0xFF)
        out += bytes([len(body)]) + body
    write("/menu.raw", bytes(out))


# ------------------------------------------------------------------------------------------------
# /levels.desc (Level.loadLevels): four string tables (u8 count + writeUTF each, all empty here),
# int level count, 49-byte level records (Level.readFrom), int prop count, 2-byte prop descriptors
# {0, car} = unlock car, {1, level} = unlock level.
# ------------------------------------------------------------------------------------------------
def load_levels():
    levels = []
    for n, line in source_lines("levels.txt"):
        p = line.split()
        if p[0] != "level" or len(p) < 13:
            fail("levels.txt:%d: bad line" % n)
        v = [int(x) for x in p[1:12]]
        lv = dict(id=v[0], name=v[1], mode=v[2], style=v[3], cars=v[4], thr=v[5:8], open=v[8],
                  fseed=v[9], pseed=v[10], rewards=[r for r in p[12:] if r != "-"])
        if lv["id"] != len(levels):
            fail("levels.txt:%d: level ids must run 0,1,2,..." % n)
        if not 0 <= lv["style"] <= 3 or not 0 <= lv["mode"] <= 9 or not 1 <= lv["cars"] <= 4:
            fail("levels.txt:%d: style 0..3, mode 0..9, cars 1..4" % n)
        if len(lv["rewards"]) > 4 or any(not re.match(r"^[LC]\d+$", r) for r in lv["rewards"]):
            fail("levels.txt:%d: rewards are up to 4 of L<n>/C<n>" % n)
        levels.append(lv)
    return levels


def make_levels(levels):
    props = []
    for lv in levels:
        for r in lv["rewards"]:
            d = (1 if r[0] == "L" else 0, int(r[1:]))
            if d not in props:
                props.append(d)
    out = bytearray(b"\x00\x00\x00\x00")            # four empty string tables
    out += struct.pack(">i", len(levels))
    for lv in levels:
        slots = [props.index((1 if r[0] == "L" else 0, int(r[1:]))) for r in lv["rewards"]]
        slots += [-1] * (4 - len(slots))
        rec = struct.pack(">bBibbbibBbbbhh3i4bbbbhb4bb",
                          -1, 64, lv["fseed"],                       # landscape -1, faultIndex, faultSeed
                          lv["style"], -1, -1, lv["pseed"],          # style, texture -1, props -1, propSeed
                          -1, lv["mode"], lv["cars"],                # track -1, gameModeIndex, spawnCount
                          0, 0,                                      # waterLevel, terrainFlags
                          lv["name"], lv["name"],                    # nameIndex, titleIndex
                          *lv["thr"], *slots,                        # thresholds, propSlots
                          lv["open"], lv["style"], lv["style"],      # state, colorIndex, lightIndex
                          64, lv["style"],                           # sizeHint, soundIndex
                          0, 1, 2, 3, lv["style"])                   # extraIndices, extraIndex
        assert len(rec) == 49
        out += rec
    out += struct.pack(">i", len(props))
    for d in props:
        out += struct.pack(">bb", *d)
    write("/levels.desc", bytes(out))
    return props


# ------------------------------------------------------------------------------------------------
# PNG images (zlib + struct), RGBA, 8 bits per channel.
# ------------------------------------------------------------------------------------------------
class Canvas:
    def __init__(self, w, h, fill=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [list(fill) for _ in range(w * h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = list(c)

    def get(self, x, y):
        return self.px[y * self.w + x]

    def rect(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, c)

    def png(self):
        raw = bytearray()
        for y in range(self.h):
            raw.append(0)
            for x in range(self.w):
                raw += bytes(self.px[y * self.w + x])

        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def rgb(hexval, a=255):
    return ((hexval >> 16) & 255, (hexval >> 8) & 255, hexval & 255, a)


def java_argb(v):
    """A Java int colour such as -9523470 as an opaque RGBA tuple."""
    return rgb(v & 0xFFFFFF)


# Accented letters: base glyph + accent (2 rows above the base, or below it for the cedilla).
ACCENT_SHAPES = {
    "grave": [".#...", "..#.."], "acute": ["...#.", "..#.."], "circ": ["..#..", ".#.#."],
    "diaer": [".#.#.", "....."], "tilde": [".##.#", "#..#."], "cedil": ["..#..", ".#..."],
}
ACCENTS = {}
for base, letters in (("A", "\u00c0\u00c1\u00c2-\u00c4"), ("E", "\u00c8\u00c9\u00ca-\u00cb"),
                      ("I", "\u00cc\u00cd\u00ce-\u00cf"), ("O", "\u00d2\u00d3\u00d4-\u00d6"),
                      ("U", "\u00d9\u00da\u00db-\u00dc"), ("a", "\u00e0\u00e1\u00e2-\u00e4"),
                      ("e", "\u00e8\u00e9\u00ea-\u00eb"), ("\u0131", "\u00ec\u00ed\u00ee-\u00ef"),
                      ("o", "\u00f2\u00f3\u00f4-\u00f6"), ("u", "\u00f9\u00fa\u00fb-\u00fc")):
    for kind, ch in zip(("grave", "acute", "circ", "tilde", "diaer"), letters):
        if ch != "-":
            ACCENTS[ch] = (base, kind)
ACCENTS.update({"\u00c7": ("C", "cedil"), "\u00e7": ("c", "cedil"),
                "\u00d1": ("N", "tilde"), "\u00f1": ("n", "tilde")})


def load_font():
    glyphs = {}
    cur = None
    with open(os.path.join(TOOLS, "font.txt"), encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\n")
            is_row = re.match(r"^[.#]{5}$", line) is not None
            if not line or (line.startswith("#") and not is_row):
                continue
            if line.startswith("= "):
                cur = line[2:]
                if len(cur) != 1 or cur in glyphs:
                    fail("font.txt:%d: bad glyph header" % n)
                glyphs[cur] = []
            else:
                if cur is None or not is_row or len(glyphs[cur]) >= 9:
                    fail("font.txt:%d: bad glyph row" % n)
                glyphs[cur].append(line)
    for g in glyphs.values():
        g += ["....."] * (9 - len(g))
    return glyphs


def glyph_cell(glyphs, ch):
    """11 rows x 5 columns of 0/1 for character ch (cell rows 0-1 accents, 2-10 the glyph)."""
    rows = [[0] * 5 for _ in range(CELL)]

    def put(shape, top):
        for r, line in enumerate(shape):
            for c, v in enumerate(line):
                if v == "#":
                    rows[top + r][c] = 1
    if ch in ACCENTS:
        base, kind = ACCENTS[ch]
        put(glyphs[base], 2)
        if kind == "cedil":
            put(ACCENT_SHAPES[kind], 9)
        else:
            put(ACCENT_SHAPES[kind], 0 if base.isupper() else 2)
    else:
        put(glyphs[ch], 2)
    return rows


def draw_glyph(cv, glyphs, ch, cx, cy, advance, colour, shadow=(0, 0, 0, 255)):
    rows = glyph_cell(glyphs, ch)
    cols = [c for c in range(5) if any(r[c] for r in rows)]
    if not cols:
        return
    left, ink = cols[0], cols[-1] - cols[0] + 1
    x0 = max(0, (advance - 1 - ink) // 2) - left
    for r in range(CELL):
        for c in range(5):
            if rows[r][c]:
                if r + 1 < CELL and not (c + 1 < 5 and rows[r + 1][c + 1]):
                    cv.set(cx + x0 + c + 1, cy + r + 1, shadow)
    for r in range(CELL):
        for c in range(5):
            if rows[r][c]:
                cv.set(cx + x0 + c, cy + r, colour)


def make_font(glyphs, path, colour):
    cv = Canvas(16 * CELL, 9 * CELL)
    for idx in range(1, 139):
        ch = CHAR_TABLE[idx]
        if ch not in glyphs and ch not in ACCENTS:
            fail("font.txt has no glyph for %r" % ch)
        draw_glyph(cv, glyphs, ch, (idx & 15) * CELL, (idx >> 4) * CELL, GLYPH_ADVANCE[idx], colour)
    write(path, cv.png())


def plain(w, h, colour):
    return Canvas(w, h, colour)


def triangle(w, h, colour, up):
    cv = Canvas(w, h)
    for y in range(h):
        row = y if up else h - 1 - y
        half = (row * (w // 2)) // max(1, h - 1)
        cv.rect(w // 2 - half, y, 2 * half + 1, 1, colour)
    return cv


def disc(size, colour):
    cv = Canvas(size, size)
    r = size / 2.0
    for y in range(size):
        for x in range(size):
            if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r:
                cv.set(x, y, colour)
    return cv


def dots(size, n, colour):
    """Category badge: n small squares in a row (1..4 'stars')."""
    cv = Canvas(size, size)
    for i in range(n):
        cv.rect(i * 4, size // 2 - 2, 3, 4, colour)
    return cv


def gradient(w, h, top, bottom):
    cv = Canvas(w, h)
    for y in range(h):
        t = y / float(h - 1)
        c = tuple(int(round(top[k] + (bottom[k] - top[k]) * t)) for k in range(3)) + (255,)
        cv.rect(0, y, w, 1, c)
    return cv


def big_digit(glyphs, ch, size, scale, colour):
    cv = Canvas(size, size)
    rows = glyph_cell(glyphs, ch)[2:9]
    x0 = (size - 5 * scale) // 2
    y0 = (size - 7 * scale) // 2
    for r, line in enumerate(rows):
        for c, v in enumerate(line):
            if v:
                cv.rect(x0 + c * scale, y0 + r * scale, scale, scale, colour)
    return cv


# RaceCanvas.SKY_COLORS by styleIndex: {colour above the background strip, colour below it}
SKY_COLORS = [(-9523470, -11375102), (-10373900, -3120121), (-11365161, -131074), (-9847817, -12243178)]

# TerrainRenderer.cellCoords: tile id -> (column, row) of its 20x20 tile inside the style's quadrant
CELL_COORDS = [(0, 0), (1, 1), (3, 0), (5, 1), (3, 2), (4, 0), (3, 1), (0, 2), (4, 1), (5, 0), (0, 1), (1, 0),
               (2, 0), (1, 2), (2, 2), (2, 1), (4, 4), (5, 4), (5, 2), (0, 3), (3, 4), (1, 4), (2, 3), (0, 4),
               (4, 3), (3, 3), (2, 4), (0, 5), (5, 3), (1, 3), (4, 2)]
TERRAIN_COLOURS = [0x6B4F2A, 0xD8B56A, 0xE6ECF2, 0x4A2A22]     # mud, desert, snow, lava


def terrain_texture():
    cv = Canvas(256, 256, (0, 0, 0, 255))
    for style, base in enumerate(TERRAIN_COLOURS):
        ox, oy = (style & 1) * 120, (style >> 1) * 120
        cv.rect(ox, oy, 120, 120, rgb(base))
        for tile, (cx, cy) in enumerate(CELL_COORDS):
            shade = (1.0, 0.85, 0.7)[tile // 15]       # tile id = slope class * 15 + shape
            c = tuple(int(v * shade) for v in rgb(base)[:3]) + (255,)
            edge = tuple(int(v * shade * 0.8) for v in rgb(base)[:3]) + (255,)
            x, y = ox + cx * 20, oy + cy * 20
            cv.rect(x, y, 20, 20, edge)
            cv.rect(x + 1, y + 1, 18, 18, c)
    return cv


def make_images(glyphs):
    white, clear = (255, 255, 255, 255), (0, 0, 0, 0)
    images = [
        # AssetPaths.IMAGE_PATHS, in order (id, path, picture)
        (0, "/gui/arrow_up.png", triangle(11, 6, white, True)),
        (1, "/gui/arrow_down.png", triangle(11, 6, white, False)),
        (2, "/win/medal_gold.png", disc(16, rgb(0xFFD21F))),
        (3, "/win/medal_silver.png", disc(16, rgb(0xC8C8D2))),
        (4, "/win/medal_bronze.png", disc(16, rgb(0xC07830))),
        (5, "/gui/icon_ok.png", plain(16, 16, rgb(0x30B040))),
        (6, "/gui/icon_cancel.png", plain(16, 16, rgb(0xD03030))),
        (7, "/gui/icon_back.png", plain(16, 16, rgb(0x3060D0))),
        (8, "/ai/hoshi_01.png", dots(16, 1, rgb(0xFFE040))),
        (9, "/ai/hoshi_02.png", dots(16, 2, rgb(0xFFE040))),
        (10, "/ai/hoshi_03.png", dots(16, 3, rgb(0xFFE040))),
        (11, "/ai/hoshi_04.png", dots(16, 4, rgb(0xFFE040))),
        (12, "/ai/num_01.png", plain(8, 8, white)),
        (13, "/ai/num_02.png", plain(8, 8, white)),
        (14, "/ai/num_03.png", plain(8, 8, white)),
        (15, "/ai/num_04.png", plain(8, 8, white)),
        (16, "/hud/hud2.png", plain(256, 39, rgb(0x303030))),
        (17, "/hud/auto_acc.png", plain(12, 12, rgb(0x30C040))),
        # 18..20 fonts: made by make_font
        (21, "/iplay.png", plain(128, 64, rgb(0x202020))),
        (22, "/xendex.png", plain(128, 64, rgb(0x203050))),
        (23, "/splash.png", plain(176, 176, rgb(0x503020))),
        (24, "/mudland_bg.png", gradient(128, 64, java_argb(SKY_COLORS[0][0]), java_argb(SKY_COLORS[0][1]))),
        (25, "/desert_bg.png", gradient(128, 64, java_argb(SKY_COLORS[1][0]), java_argb(SKY_COLORS[1][1]))),
        (26, "/winter_bg.png", gradient(128, 64, java_argb(SKY_COLORS[2][0]), java_argb(SKY_COLORS[2][1]))),
        (27, "/lava_bg.png", gradient(128, 64, java_argb(SKY_COLORS[3][0]), java_argb(SKY_COLORS[3][1]))),
        (28, "/gui/icon_pause.png", plain(16, 16, rgb(0xE0E0E0))),
        (29, "/gui/icon_quest.png", plain(16, 16, rgb(0xE0C040))),
        (30, "/hud/3.png", big_digit(glyphs, "3", 32, 3, rgb(0xFFE040))),
        (31, "/hud/2.png", big_digit(glyphs, "2", 32, 3, rgb(0xFFE040))),
        (32, "/hud/1.png", big_digit(glyphs, "1", 32, 3, rgb(0xFFE040))),
        (33, "/hud/nitro_glow.png", plain(32, 10, rgb(0x40E0FF))),
        (34, "/splashLS.png", plain(320, 240, rgb(0x503020))),
    ]
    for _, path, cv in images:
        write(path, cv.png())
    # fonts: id 18 font_0 = disabled rows, id 19 font_2 = normal text, id 20 font_1 = selected row
    make_font(glyphs, "/gui/font_0.png", rgb(0x707070))
    make_font(glyphs, "/gui/font_2.png", white)
    make_font(glyphs, "/gui/font_1.png", rgb(0xFFAF1F))
    # HudOverlay digits (digit pitch = width of num_0)
    for d in range(10):
        cv = Canvas(8, 11)
        draw_glyph(cv, glyphs, str(d), 0, 0, 8, white)
        write("/hud/num_%d.png" % d, cv.png())
    # textures (AssetPaths.LEVEL_MODEL_PATHS + ".png"), power-of-two sizes
    write("/3d/master2.png", plain(256, 256, rgb(0x9A9A9A)).png())
    write("/3d/terrain.png", terrain_texture().png())
    return [p for _, p, _ in images]


# ------------------------------------------------------------------------------------------------
# Models (AssetPaths.MODEL_PATHS + ".m3g"): the stand-in Loader only opens the file; each is the
# 12-byte M3G file identifier.  Music (AssetPaths.MUSIC_PATHS): a silent Standard MIDI File,
# format 0, one track holding only End of Track.
# ------------------------------------------------------------------------------------------------
MODEL_PATHS = ["/3d/objWheelLeft", "/3d/objWheelRight", "/3d/objTree", "/3d/objTrunk", "/3d/objRock",
               "/3d/objTreeSnow", "/3d/objCactus", "/3d/objRockSnow", "/3d/objTrunkSnow", "/3d/TEMP_objArrow",
               "/3d/objGate", "/3d/bodyBaja", "/3d/bodyMuscle", "/3d/bodyGenerico", "/3d/bodyJeep",
               "/3d/bodySuv", "/3d/bodyMonsterjack", "/3d/bodyPickup"]
MUSIC_PATHS = ["/menu.mid", "/start.mid", "/finish.mid", "/cp.mid", "/silent.mid"]
M3G_ID = bytes([0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A])
SILENT_MIDI = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
               + b"MTrk" + struct.pack(">I", 4) + bytes([0x00, 0xFF, 0x2F, 0x00]))


def make_models_and_music():
    for p in MODEL_PATHS:
        write(p + ".m3g", M3G_ID)
    for p in MUSIC_PATHS:
        write(p, SILENT_MIDI)


# ------------------------------------------------------------------------------------------------
# Cross-checks between the sources
# ------------------------------------------------------------------------------------------------
def cross_check(strings, given, menus, elems, levels):
    dynamic = set(range(2, 14))
    for mid, m in menus.items():
        if m["title"] not in given and m["title"] not in dynamic:
            fail("menu %d: title string %d has no text" % (mid, m["title"]))
        for r in m["rows"]:
            if not 0 <= r < ELEMENT_COUNT:
                fail("menu %d: element %d out of range" % (mid, r))
        if m["rcmd"] == 1 and m["rparam"] not in menus:
            fail("menu %d: right key goes to missing menu %d" % (mid, m["rparam"]))
    for eid, e in elems.items():
        if e["label"] not in given and e["label"] not in dynamic:
            fail("element %d: label string %d has no text" % (eid, e["label"]))
        if e["cmd"] == 1 and e["param"] not in menus:
            fail("element %d: goes to missing menu %d" % (eid, e["param"]))
        if 47 <= eid <= 89 and eid not in (57, 68, 79):
            if not 0 <= e["slot"] < len(levels):
                fail("level row %d: level %d does not exist" % (eid, e["slot"]))
    for lv in levels:
        if lv["name"] not in given:
            fail("level %d: name string %d has no text" % (lv["id"], lv["name"]))
        for r in lv["rewards"]:
            if r[0] == "L" and not int(r[1:]) < len(levels):
                fail("level %d: reward opens missing level" % lv["id"])
            if r[0] == "C" and not 0 <= int(r[1:]) <= 6:
                fail("level %d: reward car must be 0..6" % lv["id"])
    if len(levels) < 31 or levels[30]["mode"] != 4:
        fail("level 30 must exist and be the intro level (mode 4)")


def main():
    glyphs = load_font()
    strings, given = load_strings()
    menus, elems = load_menus()
    levels = load_levels()
    cross_check(strings, given, menus, elems, levels)
    make_math()
    make_languages(strings)
    make_menu(menus, elems)
    props = make_levels(levels)
    make_images(glyphs)
    make_models_and_music()
    print("resources written to %s (%d menus, %d elements, %d levels, %d rewards)"
          % (OUT, len(menus), ELEMENT_COUNT, len(levels), len(props)))


if __name__ == "__main__":
    main()
