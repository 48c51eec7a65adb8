#!/usr/bin/env python3
"""Writes the game's resource files from the readable descriptions beside this script.

usage: make_resources.py OUTDIR

The game reads its resources from the classpath root: /index (the table of resource ids), the
resource files it names (/_<name>), and the text tables /t_<locale>. Layouts: see the README.
Art that the game has not got stays blank; data the game needs is written from the .txt files.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RESOURCE_COUNT = 63  # ids 0..62


def be16(v):
    return struct.pack('>H', v & 0xffff)


def le16(v):
    return struct.pack('<H', v & 0xffff)


def blank_png(width=8, height=8):
    """A black PNG (Image.createImage reads it)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + b'\0\0\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pixels(rows, width):
    """4-bit pixels: u16 scan length, then two palette indices a byte, high nibble first."""
    flat = [p for row in rows for p in row]
    if len(flat) % 2:
        flat.append(0)
    return be16(width) + bytes(flat[i] << 4 | flat[i + 1] for i in range(0, len(flat), 2))


def palette(colours):
    """16 ARGB4444 entries, big-endian; the game makes entry 0 transparent."""
    colours = list(colours) + [0] * (16 - len(colours))
    return b''.join(be16(c) for c in colours)


BLANK_PIXELS = b'\0\0'
BLANK_PALETTE = b'\0\0'


# ---- font (ids 11 and 12) and its atlas (ids 13 and 14) ----

def read_font():
    glyphs, lines = {}, [l.rstrip('\n') for l in open(os.path.join(HERE, 'font.txt'))]
    lines = [l for l in lines if l and not l.startswith('# ')]
    i = 0
    while i < len(lines):
        chars = lines[i][len('chars: '):].split(' ')
        rows = [lines[i + 1 + r].split(' ') for r in range(5)]
        for n, c in enumerate(chars):
            glyphs[' ' if c == 'space' else c] = [rows[r][n] for r in range(5)]
        i += 6
    return glyphs


def font_and_atlas():
    glyphs = read_font()
    order = sorted(glyphs)
    per_row, cell_w, cell_h = 16, 3, 5
    width = per_row * cell_w
    height = cell_h * ((len(order) + per_row - 1) // per_row)
    atlas = [[0] * width for _ in range(height)]
    place = {}
    for n, c in enumerate(order):
        x, y = (n % per_row) * cell_w, (n // per_row) * cell_h
        place[c] = (x, y)
        for r, row in enumerate(glyphs[c]):
            for k, ch in enumerate(row):
                atlas[y + r][x + k] = 1 if ch == '#' else 0
    # Character codes: each glyph's own, and the lower-case letters on the capitals' records.
    codes = {ord(c): c for c in order}
    for c in order:
        if c.isalpha():
            codes[ord(c.lower())] = c
    code_list = sorted(codes)
    data, record_at = b'', {}
    for c in order:
        record_at[c] = len(data)
        x, y = place[c]
        blank = all(ch == '.' for row in glyphs[c] for ch in row)
        data += bytes([4, 0]) if blank else bytes([4, 1, x, y, 0, 0, cell_w, cell_h])
    fallback = len(data)
    data += bytes([4, 0])
    skipped = len(code_list) - len(order)
    segments = sum(1 for c in order if data[record_at[c] + 1])
    size = 2 * (len(code_list) - skipped) + 6 * segments + 8
    data += b'\0' * (size - len(data))
    ascent, baseline, descent = 1, 6, 1
    blob = bytes([0x11, 0, 0, ascent, baseline, descent, 4]) + be16(len(code_list)) + be16(skipped) + be16(segments)
    blob += b''.join(be16(c) for c in code_list) + be16(0xffff)
    blob += b''.join(be16(record_at[codes[c]]) for c in code_list) + be16(fallback)
    blob += data
    return blob, pixels(atlas, width), palette([0, 0xffff])


# ---- text: the text index (id 15) and /t_<locale> ----

def read_text():
    """text.txt: 'locale CODE', 'common', 'block N', then lines 'ID = text' ('ID =': empty) in id order."""
    locale, sections, current, next_id = None, [], None, 0
    for line in open(os.path.join(HERE, 'text.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if not line.strip() or line.lstrip().startswith('#'):
            continue
        if line.startswith('locale '):
            locale = line.split()[1]
        elif line == 'common' or line.startswith('block '):
            current = []
            sections.append(current)
        else:
            ident, text = line.split('=', 1)
            text = text[1:]
            if ' #' in text:
                text = text[:text.index(' #')]
            if int(ident) != next_id:
                raise SystemExit('text.txt: id %s out of order (expected %d)' % (ident, next_id))
            next_id += 1
            current.append(text.rstrip())
    return locale, sections


def encode(strings, codec):
    offsets, data = [], b''
    for s in strings:
        offsets.append(len(data))
        data += s.encode(codec)
    offsets.append(len(data))
    return offsets, data


def text_tables():
    locale, sections = read_text()
    common, blocks = sections[0], sections[1:]
    # Common strings are always UTF-16; the locale's blocks are one byte a character (encoding 1).
    offsets, common_data = encode(common, 'utf-16-be')
    index = bytes([0, 0]) + be16(len(common)) + bytes([1, len(blocks), len(blocks)])
    index += locale.ljust(5).encode('ascii') + bytes([1, 0]) + b''.join(be16(o) for o in offsets) + common_data
    table = b''
    for b, strings in enumerate(blocks, 1):
        offsets, data = encode(strings, 'latin-1')
        index += bytes([b]) + be16(len(strings)) + be16(len(data))
        table += b''.join(be16(o) for o in offsets) + data
    return index, locale, table


# ---- the shop's product table (id 16) ----

def shop_table(products, labels):
    """products: (name, title id, buy id, catalogue id); labels: the shop's own 11 text ids."""
    blob = bytes([0, len(products)])
    for name, _, _, _ in products:
        blob += bytes([len(name)]) + name.encode('ascii')
    for column in (1, 2, 3):
        blob += b''.join(be16(p[column]) for p in products)
    return blob + b''.join(be16(i) for i in labels)


# The products a JAD's MG_PRODUCTS may name (see shop.jad), with their block-11 text ids in text.txt.
SHOP_PRODUCTS = [('BONUS', 160, 161, 162), ('SKYPATROL', 163, 164, 165)]
# The shop's own labels: block 11's ids 149-159, in the order the shop reads them.
SHOP_LABELS = list(range(149, 160))


# ---- sounds (ids 60-62): MIDI, the first byte 'M' tells the game the type ----

def midi(notes, program=0):
    """notes: (MIDI note number, 0 for a rest; length in ms). A format-0 Standard MIDI File, 500 ticks
    a quarter note at 500000 us a quarter, so one tick is one ms."""
    events = bytes([0, 0xc0, program])
    rest = 0
    for note, ms in notes:
        if not note:
            rest += ms
            continue
        events += varlen(rest) + bytes([0x90, note, 100]) + varlen(ms) + bytes([0x80, note, 0])
        rest = 0
    events += varlen(rest) + bytes([0xff, 0x2f, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 500) + b'MTrk' + struct.pack('>I', len(events)) + events)


def varlen(value):
    out = bytes([value & 0x7f])
    while value > 0x7f:
        value >>= 7
        out = bytes([0x80 | value & 0x7f]) + out
    return out


MENU_MUSIC = [(72, 200), (76, 200), (79, 200), (76, 200), (74, 400), (0, 200)]
GAME_MUSIC = [(67, 150), (67, 150), (69, 300), (65, 300), (64, 300), (0, 300)]
CLICK = [(96, 30)]


# ---- the index ----

def write_index(out, files):
    """files: id -> (name, bytes). One entry a resource, one row an entry, each file at offset 0."""
    width = 4
    index = le16(RESOURCE_COUNT) + bytes([width, 0])
    for ident in range(RESOURCE_COUNT):
        name, data = files.get(ident, ('none', b''))
        index += bytes([len(name)]) + name.encode('ascii') + le16(ident)
        index += struct.pack('<I', len(data)) + struct.pack('<I', 0) + bytes([0]) + le16(0)
    index += le16(RESOURCE_COUNT) + b''.join(struct.pack('<I', 0) for _ in range(RESOURCE_COUNT))
    with open(os.path.join(out, 'index'), 'wb') as f:
        f.write(index)
    for name, data in files.values():
        with open(os.path.join(out, '_' + name), 'wb') as f:
            f.write(data)


def main(out):
    import levels
    os.makedirs(out, exist_ok=True)
    font, atlas, atlas_palette = font_and_atlas()
    text_index, locale, table = text_tables()
    files = {
        3: ('splash3', blank_png()), 4: ('splash4', blank_png()), 5: ('splash5', blank_png()),
        11: ('font11', font), 12: ('font12', font), 13: ('atlas', atlas), 14: ('atlaspal', atlas_palette),
        15: ('textindex', text_index),
        16: ('shop', shop_table(SHOP_PRODUCTS, SHOP_LABELS)),
        60: ('menumusic', midi(MENU_MUSIC)), 61: ('gamemusic', midi(GAME_MUSIC)), 62: ('click', midi(CLICK, 115)),
    }
    files.update(levels.level_files())
    write_index(out, files)
    with open(os.path.join(out, 't_' + locale), 'wb') as f:
        f.write(table)


if __name__ == '__main__':
    main(sys.argv[1])
