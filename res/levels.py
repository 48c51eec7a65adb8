#!/usr/bin/env python3
"""The level resources, written from the readable data in this file.

level_files() returns {id: (name, bytes)} for:
  37, 42, 46, 50, 54   sprite sheets (unit sheets, tank overlay, buildings)      -> sprite_sheet()
  38-41, 43-45, 47-49, 51-53, 55-56, 57-58
                       4-bit pixels + palettes (blank art)
  59                   tile modules (source corners in the tile atlas 57/58)
  17-28                the map, four times: cell matrix, path-blocking segments, hotspots
  29-32                level scripts of the campaign levels 0-3                  -> CAMPAIGN
  33                   level script of the 10-level track                       -> track_script()
  34                   level data of the track (waves, bonuses)                 -> TRACK

Layouts are those the code reads (SpriteSheet.load, Game.readTileRows/loadModules/loadMatrixData/
loadCostMap/loadLevelData/buildCounts, ScriptVm and Game.runScriptLoop). Sprite sheets and maps
are little-endian; script operands are big-endian.

The map: every map set s (ids 17+3s..19+3s, s = 0..3) holds the same map; the campaign reads set 0,
the track the set chosen in its setup (option 41).
"""
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
if HERE not in sys.path:
    sys.path.insert(0, HERE)
from make_resources import be16, le16, BLANK_PIXELS, BLANK_PALETTE  # noqa: E402


# =================================================================================================
# Sprite sheets (SpriteSheet.load): 4 ignored bytes; u8 S, S x (x, y, w, h u16 LE); u8 F, per frame
# s8 parts, parts x (s8 sprite, s16 dx, s16 dy, s8 transform), s8 hits, hits x (s16, s16); u8 A, per
# animation s8 kind (0 loops), u8 len, len x (s8 frame, s16 dx, s16 dy, s8 ticks, s8 flags).
#
# Art is blank, so every sheet has one sprite of size 0 x 0: SpriteSheet.drawParts then calls
# Bootstrap.drawPixels with width 0, which draws nothing (a sprite with a real size would index the
# empty pixel buffer that blank pixels give, and throw).
# =================================================================================================

EMPTY_SPRITE = (0, 0, 0, 0)
STEPS = 8  # every animation has 8 steps, so a frame index 0..7 is valid in any animation


def sprite_sheet(frame_count, animations, sprites=(EMPTY_SPRITE,)):
    """animations: list of (kind, [frame per step]); every step has offset 0,0, 1 tick, no flags."""
    blob = bytes(4) + bytes([len(sprites)])
    for x, y, w, h in sprites:
        blob += le16(x) + le16(y) + le16(w) + le16(h)
    blob += bytes([frame_count])
    for _ in range(frame_count):
        blob += bytes([1]) + bytes([0]) + le16(0) + le16(0) + bytes([0])  # one part: sprite 0 at 0,0
        blob += bytes([0])                                                # no hit points
    blob += bytes([len(animations)])
    for kind, steps in animations:
        blob += bytes([kind, len(steps)])
        for frame in steps:
            blob += bytes([frame]) + le16(0) + le16(0) + bytes([1, 0])
    return blob


def unit_animations(turn_animation):
    """Unit.update/paint: animations 0-7 stand facing 0-7; 8-15 walk facing 0-7 (infantry, types
    7, 8, 20, 21). Vehicles (types 9, 10, 22, 23) use 8 as the turn animation instead: while it
    runs, its step index is the facing (Unit.java:716, 733), so step j shows frame j."""
    anims = [(0, [d] * STEPS) for d in range(8)]                 # 0-7: facing d (frame d)
    if turn_animation:
        anims.append((0, list(range(8))))                         # 8: turn, step j = facing j
    else:
        anims.append((0, [0] * STEPS))                            # 8: walking facing 0
    anims += [(0, [d] * STEPS) for d in range(1, 8)]              # 9-15: walking facing 1-7
    return anims


# Unit sheets: frame d = facing d (F = 8), 16 animations.
INFANTRY_SHEET = sprite_sheet(8, unit_animations(turn_animation=False))   # id 37, types 7, 8, 20, 21
VEHICLE_SHEET = sprite_sheet(8, unit_animations(turn_animation=True))     # ids 42, 46, types 9, 23 / 10, 22
# Overlay (turret) sheet 50: Unit.paint draws frame = overlayAnim = facing 0-7 (F = 8); its
# animations are never used, but it gets the same 16 so every unit sheet has one shape.
OVERLAY_SHEET = sprite_sheet(8, unit_animations(turn_animation=True))     # id 50
# Building sheet 54: Building.draw plays animation = building type 0-6, and 7 while under
# construction (Building.update steps 7 by its ticks and loops it: kind 0).
BUILDING_SHEET = sprite_sheet(8, [(0, [t]) for t in range(7)] + [(0, [7] * 4)])


# =================================================================================================
# The map. 16 x 16 cells of 16 px = 256 x 256 px (Game.loadMatrixData; PathFinder's 32 x 32 cost map
# of 10-px cells allows at most 20 x 20; the 128 x 160 view needs at least 9 x 11).
#   '.' cell type 0: nothing drawn over the background colour
#   '#' cell type 1: a solid colour
# (Types >= 2 are modules drawn from the tile atlas 57/58; with a blank atlas they would index an
# empty pixel buffer, so the map uses 0 and 1 only.) Every transform is 0.
# =================================================================================================

MAP_ROWS = [
    '################',
    '#..............#',
    '#..............#',
    '#..............#',
    '#.....####.....#',
    '#.....#..#.....#',
    '#.....#..#.....#',
    '#.....####.....#',
    '#..............#',
    '#..............#',
    '#..............#',
    '#..............#',
    '#..............#',
    '#..............#',
    '#..............#',
    '################',
]

# Hotspots (x, y in px). 0: the 4x4 build grid's top-left corner (script command 25, snapped down to
# a multiple of 10); 1, 2: where the player's first and second squads stand (Game.placeSquads reads
# hotspot j + 1 for squad j); 3 and up: enemy spawn points (command 13's last argument; command 59
# picks one of 3 .. P-1 at random).
HOTSPOTS = [
    (90, 70),    # 0 grid origin: the grid covers 90..170 x 70..150
    (60, 110),   # 1 player squad 1
    (200, 110),  # 2 player squad 2
    (30, 230),   # 3 enemy spawn, bottom left
    (225, 230),  # 4 enemy spawn, bottom right
    (128, 20),   # 5 enemy spawn, top
]

# Path-blocking segments (x1, y1, x2, y2) stamped into the path cost map: none.
SEGMENTS = []


def map_matrix():
    """id 17: s8 w, s8 h, h rows of w cell types, h rows of w transforms."""
    h, w = len(MAP_ROWS), len(MAP_ROWS[0])
    types = [[1 if c == '#' else 0 for c in row] for row in MAP_ROWS]
    return bytes([w, h]) + b''.join(bytes(r) for r in types) + bytes(w * h)


def map_segments():
    """id 18: s16 LE count, count x (x1, y1, x2, y2 s16 LE, one ignored byte)."""
    blob = le16(len(SEGMENTS)) + b''.join(
        le16(x1) + le16(y1) + le16(x2) + le16(y2) + b'\0' for x1, y1, x2, y2 in SEGMENTS)
    return blob


def map_objects():
    """id 19: s16 P, P x (x, y); s16 n + 13n bytes (skipped); s16 m, an ignored s16, 6m bytes
    (skipped); u8 k unit-order paths (k = 0: the scripts give no command 45 orders)."""
    blob = le16(len(HOTSPOTS)) + b''.join(le16(x) + le16(y) for x, y in HOTSPOTS)
    blob += le16(0) + le16(0) + le16(0) + bytes([0])
    return blob


# Tile modules (id 59): u8 count, count x (srcX, srcY s16 LE) into the tile atlas. Only types 0/1
# are used, which draw no module; two entries keep count > the highest type.
MODULES = [(0, 0), (0, 0)]


def modules():
    return bytes([len(MODULES)]) + b''.join(le16(x) + le16(y) for x, y in MODULES)


# Every map set s (ids 17+3s, 18+3s, 19+3s) carries the same map: the campaign reads set 0, the track
# the set that its setup option 41 holds (0..3).
MAP_SETS = 4


# =================================================================================================
# Scripts (ScriptVm). One instruction a frame; a level script is one program (the sentinel that
# ScriptVm.startMainProgram starts at byte 0), so at most one command record is emitted a frame (see the
# runScriptLoop note below). Registers used:
#   0-1, 3-9, 13-15, 17-23, 26, 29, 31, 35: kept by the code. 3 = 1 once the player starts the
#     battle (Game.java:1401); 4 = home buildings standing (Game.countTile); 17 = 1 "ready" (command
#     14, or the code on the track); 19 = track wave count, 20 = track wave index (loadLevelData);
#     29 = 1 when the level is lost (Game.java:3595: battle started and either no home left, or no
#     player squad left and no towers (types 3, 6) or the power load is over capacity).
#   2:  enemy unit count: the slot register of every enemy squad (command 59 uses 2 too).
#   10, 11: unit counts of the player's squads 1 and 2 (their slot registers; kept in the save).
# =================================================================================================

OP = {  # opcode bytes (ScriptVm.runAll)
    'branch': 1,     # s16 offset from the opcode; taken when the staged conditions hold
    'stop': 3,       # u8 program id: stops every program with that id
    'sub': 71, 'add': 90, 'set': 91,   # reg, imm
    '==': 119, '<': 121, '>': 122,       # stage: reg OP imm
    '==r': 120, '<r': 124, '>r': 125,    # stage: reg OP reg
    'emit': 123,     # u8 argc, u8 command, argc x s16
    'wait': 126,     # wait until the staged conditions hold (they stay staged)
    'clear': 127,    # drop the staged conditions
}
SENTINEL_ID = -1   # the id startMainProgram gives the level program

# Commands (Game.runScriptLoop).
DIALOG, BUILD_PHASE, LEVEL_COMPLETE, ADD_UNITS, READY, COINS, GRID_CELL, GRID_ORIGIN, RANDOM_WAVE = \
    2, 3, 5, 13, 14, 15, 22, 25, 59

# Text shown when the level is lost: command 2 with id 67 opens Game.handleCommand's Retry/Quit page
# (dialogAction 4: left soft key reloads the level, right soft key goes to the main menu).
DEFEAT_TEXT = 67

HOME_CELL = (1, 1)         # column, row of the home building on the 4x4 grid
PLAYER, ENEMY = 0, 1
ENEMY_REG = 2
SQUAD_REG = {1: 10, 2: 11}  # player squad id -> its slot register


# ---- assembler ----------------------------------------------------------------------------------
# A script is a list of tuples:
#   ('label', name)           a branch target
#   ('emit', command, *args)  command record for Game.runScriptLoop
#   ('if', reg, op, value)    stage a condition (op '==', '<', '>', or '==r', '<r', '>r' for a reg)
#   ('branch', label)         jump if every staged condition holds (always, if none is staged);
#                             the staged conditions are dropped either way
#   ('wait',) ('clear',)      wait until the staged conditions hold; drop them
#   ('set'|'add'|'sub', reg, value)
#   ('stop', id)

def _encode(ins, offsets=None, here=0):
    kind = ins[0]
    if kind == 'label':
        return b''
    if kind == 'emit':
        command, args = ins[1], ins[2:]
        return bytes([OP['emit'], len(args), command]) + b''.join(be16(a) for a in args)
    if kind == 'if':
        reg, op, value = ins[1:]
        return bytes([OP[op], reg, value & 0xff])
    if kind == 'branch':
        return bytes([OP['branch']]) + be16(offsets[ins[1]] - here if offsets else 0)
    if kind in ('wait', 'clear'):
        return bytes([OP[kind]])
    if kind in ('set', 'add', 'sub'):
        return bytes([OP[kind], ins[1], ins[2] & 0xff])
    if kind == 'stop':
        return bytes([OP['stop'], ins[1] & 0xff])
    raise ValueError('unknown instruction %r' % (ins,))


def assemble(program):
    labels, pos = {}, 0
    for ins in program:
        if ins[0] == 'label':
            if ins[1] in labels:
                raise ValueError('label %s twice' % ins[1])
            labels[ins[1]] = pos
        pos += len(_encode(ins))
    code = b''
    for ins in program:
        code += _encode(ins, labels, len(code))
    return code


# ---- pieces shared by the scripts ---------------------------------------------------------------

def opening(squads):
    """Grid origin, a home cell unless the save brought one, the player's squads unless the save
    brought them. squads: list of (squad id, unit type, count)."""
    col, row = HOME_CELL
    p = [
        ('emit', GRID_ORIGIN, 0),                  # origin from hotspot 0
        ('if', 4, '>', 0), ('branch', 'has_home'),  # register 4: home buildings standing
        ('emit', GRID_CELL, PLAYER, 0, col, row),  # owner 0, type 0 (home), column, row
        ('label', 'has_home'),
    ]
    for squad, unit_type, count in squads:
        reg = SQUAD_REG[squad]
        p += [
            ('if', reg, '>', 0), ('branch', 'has_squad%d' % squad),
            # side, squad id, slot register, unit type, min count, max count, hotspot
            ('emit', ADD_UNITS, PLAYER, squad, reg, unit_type, count, count, squad),
            ('label', 'has_squad%d' % squad),
        ]
    return p


def battle_start():
    """Open the build phase and wait until the player starts the battle (register 3)."""
    return [
        ('emit', BUILD_PHASE),
        ('if', 3, '==', 1), ('wait',), ('clear',),
    ]


def wait_until_cleared(name):
    """Poll until the enemy count (register 2) is 0, or go to 'lost' when register 29 is set."""
    return [
        ('label', name),
        ('if', 29, '==', 1), ('branch', 'lost'),
        ('if', ENEMY_REG, '==', 0), ('branch', name + '_done'),
        ('branch', name),
        ('label', name + '_done'),
    ]


def ending():
    return [
        ('emit', LEVEL_COMPLETE),
        ('stop', SENTINEL_ID),
        ('label', 'lost'),
        ('emit', DIALOG, DEFEAT_TEXT),   # the Retry/Quit page (mode 4) ends the level
        ('stop', SENTINEL_ID),
    ]


# ---- the campaign: levels 0-3, scripts 29-32 ----------------------------------------------------
# coins: coin bonus at the start (command 15). squads: (id, unit type, count) given when the player
# has none in that squad. waves: one after another; each wave is a list of enemy squads (unit type
# 20-23, count, spawn hotspot 3-5), at most 3 (the code keeps 3 enemy squads at most).
# Unit types: player 7 infantry, 9 (sheet 42), 10 tank (sheets 46 + 50 overlay);
#             enemy 20, 21 infantry (sheet 37), 22 tank (46 + 50), 23 (sheet 42).
CAMPAIGN = [
    dict(coins=1500, squads=[(1, 7, 3)],
         waves=[[(20, 3, 3)]]),
    dict(coins=1000, squads=[(1, 7, 3), (2, 9, 1)],
         waves=[[(20, 3, 3)],
                [(20, 2, 4), (23, 1, 5)]]),
    dict(coins=1000, squads=[(1, 7, 3), (2, 10, 1)],
         waves=[[(21, 2, 3), (20, 2, 4)],
                [(22, 1, 5)]]),
    dict(coins=1000, squads=[(1, 7, 3), (2, 10, 1)],
         waves=[[(20, 3, 3)],
                [(23, 1, 4), (21, 2, 5)],
                [(22, 1, 3), (20, 2, 4)]]),
]


def campaign_script(level):
    spec = CAMPAIGN[level]
    p = opening(spec['squads'])
    p += [('emit', COINS, spec['coins']), ('emit', READY)]
    p += battle_start()
    enemy_id = 101
    for n, wave in enumerate(spec['waves']):
        for unit_type, count, hotspot in wave:
            p.append(('emit', ADD_UNITS, ENEMY, enemy_id, ENEMY_REG, unit_type, count, count, hotspot))
            enemy_id += 1
        p += wait_until_cleared('wave%d' % n)
    return p + ending()


# ---- the track: 10 levels, script 33 (the same script for every level) --------------------------

def track_script():
    p = opening([(1, 7, 3)])
    p += [('emit', COINS, 0)]        # on the track the code pays 5000/3000/2000 by difficulty
    p += battle_start()
    p += [
        ('label', 'wave'),
        ('emit', RANDOM_WAVE),       # wave number register 20 of this level's waves (id 34)
    ]
    p += wait_until_cleared('fight')
    p += [
        ('add', 20, 1),
        ('if', 20, '<r', 19), ('branch', 'wave'),   # more waves: register 20 < register 19
    ]
    return p + ending()


# ---- level data, id 34 --------------------------------------------------------------------------
# Per track level, its waves; a wave is {enemy unit type: count}. Command 59 spawns a wave in groups
# (one new squad a group, all on slot register 2) at a random hotspot 3-5; each unit's type is drawn
# by a 1..6 roll against the wave's tier bounds, re-rolled while that tier has no units left.
TRACK = [
    [{20: 2}],
    [{20: 3}],
    [{20: 2, 23: 1}],
    [{20: 3}, {20: 2, 23: 1}],
    [{20: 2, 21: 1}, {20: 2, 23: 2}],
    [{20: 3, 21: 1}, {22: 1, 20: 2}],
    [{20: 3}, {21: 2, 23: 1}, {22: 1, 20: 3}],
    [{20: 4}, {23: 2, 20: 2}, {22: 2, 21: 2}],
    [{20: 4, 21: 1}, {23: 2, 22: 1}, {20: 3, 22: 2}],
    [{20: 4}, {21: 2, 23: 2}, {22: 2, 20: 2}, {20: 2, 21: 1, 22: 1, 23: 2}],
]
# Coins for each kill of enemy type 20, 21, 22, 23, in tens (read one byte each).
UNIT_BONUS = [10, 15, 30, 20]
# Group size per difficulty 0, 1, 2: groupSizeMin .. groupSizeMax - 1 units (groupSizeMax > groupSizeMin, or the
# code divides by zero). With groupSizeMin 2 a wave of at most 6 units makes at most 3 groups.
GROUPS = [(2, 3), (2, 4), (3, 5)]
# Time bonus at level end: the first (seconds / 10, coins / 10) whose time is not exceeded pays.
TIME_BONUS = [(18, 100), (36, 50), (255, 10)]


def wave_record(wave):
    """9 bytes: total, 4 tier upper bounds (rolls 1..6), 4 unit counts; tier i = unit type 20 + i."""
    tiers = sorted(t - 20 for t in wave)
    bounds, counts = [0] * 4, [0] * 4
    for j, tier in enumerate(tiers):
        bounds[tier] = 6 * (j + 1) // len(tiers)   # rising bounds, the last one 6: every roll hits
        counts[tier] = wave[tier + 20]
    return bytes([sum(counts)] + bounds + counts)


def level_data():
    blob = bytes([len(TRACK)]) + bytes(len(waves) for waves in TRACK)
    for waves in TRACK:
        blob += b''.join(wave_record(w) for w in waves)
    blob += bytes(UNIT_BONUS)
    blob += b''.join(bytes([lo, hi]) for lo, hi in GROUPS)
    blob += bytes([len(TIME_BONUS)]) + b''.join(bytes([t, c]) for t, c in TIME_BONUS)
    return blob


def check_data():
    """Limits the code relies on; a violation would hang or crash a level."""
    assert len(TRACK) == 10, 'the track plays levels 0-9; more levels move its map ids past 49'
    for waves in TRACK:
        assert waves, 'every track level needs a wave (command 59 reads wave row 0)'
        for w in waves:
            assert set(w) <= {20, 21, 22, 23} and all(c > 0 for c in w.values())
            total = sum(w.values())
            assert all(total <= 3 * lo for lo, _ in GROUPS), 'more than 3 enemy squads at once'
    assert all(hi > lo >= 1 for lo, hi in GROUPS)
    assert len(HOTSPOTS) >= 4 and 9 <= len(MAP_ROWS[0]) <= 20 and 11 <= len(MAP_ROWS) <= 20
    for level in CAMPAIGN:
        for wave in level['waves']:
            assert 1 <= len(wave) <= 3
            assert all(20 <= t <= 23 and 3 <= h < len(HOTSPOTS) for t, _, h in wave)


def level_files():
    check_data()
    files = {
        37: ('sheet37', INFANTRY_SHEET), 38: ('pix38', BLANK_PIXELS),
        39: ('pal39', BLANK_PALETTE), 40: ('pal40', BLANK_PALETTE), 41: ('pal41', BLANK_PALETTE),
        42: ('sheet42', VEHICLE_SHEET), 43: ('pix43', BLANK_PIXELS),
        44: ('pal44', BLANK_PALETTE), 45: ('pal45', BLANK_PALETTE),
        46: ('sheet46', VEHICLE_SHEET), 47: ('pix47', BLANK_PIXELS),
        48: ('pal48', BLANK_PALETTE), 49: ('pal49', BLANK_PALETTE),
        50: ('sheet50', OVERLAY_SHEET), 51: ('pix51', BLANK_PIXELS),
        52: ('pal52', BLANK_PALETTE), 53: ('pal53', BLANK_PALETTE),
        54: ('sheet54', BUILDING_SHEET), 55: ('pix55', BLANK_PIXELS), 56: ('pal56', BLANK_PALETTE),
        57: ('tiles57', BLANK_PIXELS), 58: ('tilepal58', BLANK_PALETTE),
        59: ('modules', modules()),
        34: ('leveldata', level_data()),
        33: ('script33', assemble(track_script())),
    }
    for level in range(4):
        files[29 + level] = ('script%d' % (29 + level), assemble(campaign_script(level)))
    for s in range(MAP_SETS):
        files[17 + 3 * s] = ('map%d' % s, map_matrix())
        files[18 + 3 * s] = ('segments%d' % s, map_segments())
        files[19 + 3 * s] = ('objects%d' % s, map_objects())
    return files


if __name__ == '__main__':
    for ident, (name, data) in sorted(level_files().items()):
        print('%2d %-12s %4d bytes' % (ident, name, len(data)))
