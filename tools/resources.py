#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources, in the layouts that Game and Unit
read (see shared/RESOURCES.md). Art is placeholder: each image, glyph, tile and sprite part is one
flat colour. Run from the repository root: python3 tools/resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data, prefixed=True):
    """Files read through Game.readResource start with their length, 4 bytes little-endian."""
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write((struct.pack('<I', len(data)) if prefixed else b'') + bytes(data))


def png(name, width, height, rgba):
    """A PNG of one flat colour."""
    row = b'\0' + bytes(rgba) * width
    chunk = lambda kind, body: struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))
    write(name, data, prefixed=False)


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def texts(items):
    """u16 count, then a u16 length and the bytes of each text."""
    out = u16(len(items))
    for t in items:
        out += u16(len(t)) + t.encode('latin-1')
    return out


# ---- fonts: glyph 0 is blank, characters 33-126 are glyphs 1-94 ----
GLYPHS = 95
write('fc', bytes(c - 32 if 33 <= c <= 126 else 0 for c in range(256)))
write('fs', bytes([5] * GLYPHS))
write('fss', bytes([3] * GLYPHS))
png('fs.png', 5 * GLYPHS, 8, (255, 255, 255, 255))
png('fss.png', 3 * GLYPHS, 4, (255, 255, 255, 255))

# ---- splash, menu header and heli panel images ----
png('vug.png', 96, 40, (40, 90, 160, 255))
png('logo.png', 96, 40, (160, 60, 40, 255))
png('s', 128, 36, (90, 120, 60, 255))
png('ih.png', 44, 15, (60, 60, 60, 128))

# ---- menu texts ----
MENU = {0: 'Enable sound?', 2: 'Select', 3: 'Main menu', 4: 'Sound', 5: 'on', 6: 'off', 7: 'New career', 8: 'Continue',
        9: 'Single level', 10: 'Options', 11: 'Help', 12: 'About', 13: 'High scores', 14: 'Exit', 15: 'Select level',
        22: 'Move the pointer with the arrows or 2, 4, 6 and 8. Select or 5 gives the order the pointer shows.',
        23: 'Key 0 picks the next team member. Either soft key pauses the game.',
        24: 'Orders: move, close combat, fire, air strike, mine clearing, heal and carry.',
        26: 'Pause', 27: 'Resume', 28: 'End level', 29: 'Restart', 30: 'Quit',
        31: 'Quit to the main menu?', 32: 'Yes', 33: 'Retry', 34: 'Next', 37: 'Your name', 38: 'Enter your name:',
        39: 'Briefing', 40: 'Start', 41: 'Career complete', 42: 'All six levels are done. Your total joins the high scores.',
        43: 'OK', 44: 'A career is in progress. Start a new one?', 45: 'Results',
        56: 'Back', 57: 'Level failed', 63: 'A tactical game for 128x128 phones. Version', 92: 'Soldiers', 93: 'Turrets',
        94: 'Mines', 95: 'Buildings', 96: 'Level won', 97: 'Score', 98: 'Career total', 115: 'Star earned!'}
for level in range(6):
    MENU[16 + level] = 'Level %d' % (level + 1)
    heli = level % 2 == 0
    MENU[72 + 3 * level] = 'Level %d: %s.' % (level + 1, 'fly the heli over the enemy' if heli else 'lead the team')
    MENU[73 + 3 * level] = ('The heli flies its route. Keep the crosshair on the targets.' if heli else
                            'Clear the enemies, the mine and the building, and carry the lost one home.')
    MENU[74 + 3 * level] = 'Do not lose the heli.' if heli else 'Keep the team alive.'
write('menu_texts.bin', texts([MENU.get(i, '') for i in range(116)]))
write('ingame_texts.bin', texts([
    'All targets are down. The buildings still stand.', 'Soldier down: c0 of t0', 'Target down: c0 of t0',
    'Target down: c0 of t0', 'Target down: c0 of t0', 'Target down: c0 of t0', '5: go on', '0: end the level',
    'The buildings are down. Targets remain.', 'Bosses remain and no strikes are left.']))

# ---- menu screens: type, title, left label, right label, back, cursor, items (text, flags, next, action) ----
NONE = -1
SCREENS = [
    (0, 0, 2, NONE, NONE, 0, [(5, 0, 1, 3), (6, 0, 1, 3)]),                          # 0 sound question
    (0, 3, 2, NONE, NONE, 0, [(7, 0, 15, 12), (8, 16, 16, 6), (9, 0, 2, 0), (10, 0, 4, 0),
                              (11, 0, 5, 0), (12, 0, 6, 0), (13, 0, 10, 0), (14, 0, NONE, 1)]),  # 1 main menu
    (0, 15, 2, 56, 1, 0, [(16 + i, 16, 16, 9) for i in range(6)]),                    # 2 level select
    (0, NONE, NONE, NONE, NONE, 0, []),                                                # 3 unused
    (0, 10, 2, 56, 1, 0, [(4, 4, NONE, 3)]),                                           # 4 options
    (1, 11, NONE, 56, 1, 0, [(22, 0, NONE, 0), (23, 17, NONE, 0), (24, 17, NONE, 0)]),  # 5 help
    (1, 12, NONE, 56, 1, 0, [(63, 0, NONE, 0)]),                                       # 6 about
    (0, 26, 2, NONE, NONE, 0, [(27, 0, NONE, 10), (28, 16, NONE, 14), (29, 0, NONE, 8), (10, 0, 4, 0),
                               (11, 0, 5, 0), (30, 0, 9, 0)]),                           # 7 pause
    (0, NONE, NONE, NONE, NONE, 0, []),                                                # 8 unused
    (2, NONE, 32, 56, 1, 0, [(31, 0, 1, 13)]),                                           # 9 quit level
    (5, 13, NONE, 56, 1, 0, []),                                                       # 10 high scores
    (0, NONE, NONE, NONE, NONE, 0, []),                                                # 11 unused
    (0, NONE, NONE, NONE, NONE, 0, []),                                                # 12 unused
    (6, 57, 33, 30, 9, 0, [(45, 0, NONE, 8)]),                                         # 13 level failed
    (6, 96, 34, NONE, NONE, 0, [(45, 0, NONE, 7)]),                                    # 14 level won
    (3, 37, 2, 56, 1, 0, [(38, 0, 16, 5)]),                                            # 15 name entry
    (1, 39, 40, 56, 1, 0, [(39, 0, NONE, 11)]),                                        # 16 briefing
    (2, NONE, 43, NONE, NONE, 0, [(42, 0, 10, 0)]),                                      # 17 career complete
    (2, NONE, 32, 56, 1, 0, [(44, 0, 15, 0)]),                                            # 18 replace career?
]
menu = bytes([len(SCREENS)])
for kind, title, left, right, back, cursor, items in SCREENS:
    menu += bytes([kind]) + u16(title) + u16(left) + u16(right) + bytes([back & 255, cursor, len(items)])
    for text, flags, nxt, action in items:
        menu += u16(text) + bytes([flags, nxt & 255, action])
write('menu.bin', menu)

# ---- tunes: 0 menu music, 1 level won, 2 unused, 3 shot ----
tunes = [bytes([2, 74, 58, 64, 4, 0, 11, 32, 0]), bytes([2, 74, 58, 64, 6, 0, 7]), bytes([2, 74, 58, 0]), bytes([2, 74, 1])]
offsets, at = [], 0
for t in tunes:
    offsets.append(at)
    at += len(t)
offsets.append(at)
write('m', u16(len(offsets)) + b''.join(struct.pack('<i', o) for o in offsets) + b''.join(tunes))

# ---- sprites ----
# A set is (pixel slot, parts, frames, rows). A part is (width, height, colour 1-15); a frame is
# (box offset x, box offset y, [(part, x, y, flags)]); a row is [(frame, duration, flags)].
PALETTE = [0x0000, 0xF2A2, 0xF44C, 0xFC82, 0xFEE3, 0xF888, 0xFFFF, 0xF222, 0xF4C4, 0xFC4C, 0xF4CC, 0xFCC4,
           0xFA52, 0xF25A, 0xF5A2, 0xFA25]


def still(frame, duration=1):
    return [(frame, duration, 0)]


def plays(frame, count, duration):
    return [(frame, duration, 0)] * count


def unit_frame(part, w, h):
    """A frame of one part anchored at its bottom centre."""
    return (w // 2, h, [(part, 0, 0, 0)])


def centred(part, w, h):
    return (w // 2, h // 2, [(part, 0, 0, 0)])


team = (6, [(10, 14, 1), (10, 14, 2), (10, 14, 3)], [unit_frame(p, 10, 14) for p in range(3)],
        sum([[still(v)] * 8 + [plays(v, 2, 3)] * 8 + [plays(v, 2, 2)] * 8 for v in range(3)], []))
heli = (8, [(24, 16, 4)], [centred(0, 24, 16)], [still(0)] * 8)
pointer = (7, [(8, 8, c) for c in range(1, 10)] + [(6, 4, 10), (6, 4, 11)],
           [centred(p, 8, 8) for p in range(9)] + [(3, 0, [(9, 0, 0, 0)]), (3, 0, [(10, 0, 0, 0)])],
           [still(f) for f in range(11)])
soldier = (3, [(8, 12, 5)], [unit_frame(0, 8, 12)], [still(0)] * 8 + [plays(0, 2, 3)] * 8 + [plays(0, 3, 3)] * 8)
turret = (4, [(12, 12, 7)], [unit_frame(0, 12, 12)], [[(0, 2, 0)] * 8] + [plays(0, 3, 3)] * 8)
building = (5, [(24, 24, 8), (24, 12, 12)], [unit_frame(0, 24, 24), unit_frame(1, 24, 12)], [still(0), plays(1, 4, 3)])
mine = (10, [(6, 4, 13)], [unit_frame(0, 6, 4)], [still(0)])
carried = (11, [(10, 10, 14)], [unit_frame(0, 10, 10)], [plays(0, 3, 3), still(0)])
icons = (29, [(10, 10, c) for c in (1, 2, 3, 7)], [(0, 0, [(p, 0, 0, 0)]) for p in range(4)], [still(f) for f in range(4)])
spare = (9, [(2, 2, 6)], [centred(0, 2, 2)], [still(0)])
effects = (1, [(16, 16, 3), (8, 8, 5), (8, 8, 7), (6, 6, 4), (6, 6, 12)],
           [centred(p, *size) for p, size in enumerate([(16, 16), (8, 8), (8, 8), (6, 6), (6, 6)])],
           [plays(0, 3, 4), plays(1, 2, 4), plays(2, 2, 4), plays(3, 2, 2), plays(4, 2, 2)])
aircraft = (26, [(16, 8, 6)], [centred(0, 16, 8)], [plays(0, 12, 1)])
stars = (13, [(6, 6, 4), (6, 6, 5)], [(0, 0, [(1, 0, 0, 0)])] + [(0, 0, [(0, 7 * i, 0, 0) for i in range(n)]) for n in range(1, 11)],
         [still(f) for f in range(11)])
SETS = [team, heli, pointer, soldier, turret, building, mine, carried, icons, spare, spare, spare, effects, aircraft, stars]

pixels = {}
blobs = []
for slot, parts, frames, rows in SETS:
    data = bytearray(b''.join(u16(c) for c in PALETTE))
    out = bytearray(b'\0') + bytes([len(parts)])
    for w, h, colour in parts:
        out += bytes([w, h]) + u16(len(data))
        data += bytes([colour << 4 | colour]) * (w * h // 2)
    out += bytes([len(frames)])
    for ox, oy, placed in frames:
        out += bytes([ox, oy, len(placed)])
        for part, x, y, flags in placed:
            out += bytes([part, x, y, flags])
    out += bytes([len(rows)])
    for row in rows:
        out += bytes([len(row)])
        for frame, duration, flags in row:
            out += bytes([frame, duration, flags])
    pixels[slot] = data
    blobs.append(out)
table, at = u16(len(blobs)), 0
for b in blobs:
    table += struct.pack('<i', at)
    at += len(b)
write('a.bin', table + b''.join(blobs))
for slot, data in pixels.items():
    write('i%d' % (slot + 1), data)

# ---- tiles: 0 ground, 1 wall (solid, stops shots) ----
write('t4', bytes([3, 16, 8]) + u16(0) + u16(0xF6A4) + u16(0xF765) + bytes([0x11] * 32 + [0x22] * 32), prefixed=False)
write('l0col.bin', bytes([0, 1 | 1 << 5]))

# ---- maps, 40 x 30 tiles, with their path graphs ----
W, H = 40, 30


def level_map(name, walls, regions, links):
    tiles = [0] * (W * H)
    for column, row in walls:
        tiles[row * W + column] = 1
    write(name + '.bin', bytes([0, W, H, 0, 0]) + bytes(tiles))
    write(name + 'flpBG.bin', bytes((W * H + 3) // 4))
    # regions: ((left, right, top, bottom), [nodes]); links: (from, to, exit node, entry node)
    n = len(regions)
    pairs = [[(255, 255)] * n for _ in range(n)]
    step = [[255] * n for _ in range(n)]
    for a, b, exit_node, entry_node in links:
        pairs[a][b] = (exit_node, entry_node)
    for source in range(n):  # the first region on the way from source to each other region
        queue = [source]
        while queue:
            a = queue.pop(0)
            for x, b, _, _ in links:
                if x == a and b != source and step[source][b] == 255:
                    step[source][b] = b if a == source else step[source][a]
                    queue.append(b)
    out = bytearray([n])
    for a in range(n):
        for b in range(n):
            out += bytes(pairs[a][b])
    for a in range(n):
        out += bytes(step[a])
    for (left, right, top, bottom), nodes in regions:
        out += bytes([len(nodes)]) + u16(left) + u16(right) + u16(top) + u16(bottom)
        for x, y in nodes:
            out += u16(x) + u16(y)
        out += bytes(255 if i == j else j for i in range(len(nodes)) for j in range(len(nodes)))
    return out


# map 0: a wall down column 20 from the top, open below row 19
write('l0path.bin', level_map('l0', [(20, r) for r in range(20)],
                              [((0, 159, 0, 239), [(80, 80), (120, 190)]), ((168, 319, 0, 239), [(210, 190), (240, 80)]),
                               ((0, 319, 160, 239), [(120, 190), (210, 190)])],
                              [(0, 2, 1, 0), (2, 0, 0, 1), (2, 1, 1, 0), (1, 2, 0, 1)]))
# map 2: a wall along row 15 from the left, open right of column 27
write('l2path.bin', level_map('l2', [(c, 15) for c in range(28)],
                              [((0, 319, 0, 119), [(100, 60), (270, 60)]), ((224, 319, 0, 239), [(270, 60), (270, 180)]),
                               ((0, 319, 128, 239), [(270, 180), (100, 180)])],
                              [(0, 1, 1, 0), (1, 0, 0, 1), (1, 2, 1, 0), (2, 1, 0, 1)]))


# ---- objects: x, y, anim, kind, variant, sprite set, pixel slot, flags, waypoints ----
def objects(name, units):
    out = bytearray([len(units)])
    for x, y, anim, kind, variant, sprite_set, flags, waypoints in units:
        out += u16(x) + u16(y) + bytes([anim, kind, variant, sprite_set, SETS[sprite_set][0], flags, len(waypoints)])
        for wx, wy in waypoints:
            out += u16(wx) + u16(wy)
    write(name, out)


TYPE_SOLDIER, TYPE_TARGET, TYPE_TURRET, COUNTED, BUILDING, BOSS = 2, 3, 4, 1, 16, 64


def team_level(team_at, carry_at, mine_at, soldiers, building_at, patrol):
    (x0, y0) = team_at
    return ([(x0, y0, 0, 0, 0, 0, 0, []), (x0 + 20, y0 + 4, 24, 0, 1, 0, 0, []), (x0 + 10, y0 + 20, 48, 0, 2, 0, 0, []),
             carry_at + (1, 4, 1, 7, COUNTED, []), mine_at + (0, 2, 3, 6, COUNTED, [])]
            + [s + (0, 2, 0, 3, TYPE_SOLDIER, []) for s in soldiers]
            + [patrol[0] + (0, 2, 0, 3, TYPE_SOLDIER, patrol)]
            + [building_at + (0, 3, 3, 5, BUILDING | BOSS, [])])


def heli_level(route, turrets, soldiers, building_at):
    """The heli first; a building of kind 5 variant 2 falls to the crosshair."""
    return ([route[0] + (0, 0, 3, 1, 0, route)] + [t + (0, 1, 0, 4, TYPE_TURRET, []) for t in turrets]
            + [s + (0, 2, 0, 3, TYPE_TARGET, []) for s in soldiers] + [building_at + (0, 5, 2, 5, BUILDING, [])])


objects('l0_team_objs.bin', team_level((40, 40), (100, 40), (110, 110), [(230, 60)], (290, 40), [(280, 130), (280, 200)]))
objects('l1_team_objs.bin', team_level((40, 60), (120, 30), (90, 120), [(230, 50), (250, 90)], (290, 200), [(200, 200), (280, 220)]))
objects('l2_team_objs.bin', team_level((40, 40), (160, 40), (140, 80), [(120, 180)], (60, 200), [(200, 160), (290, 220)]))
objects('l0_hel_objs.bin', heli_level([(60, 60), (260, 60), (260, 180), (60, 180)], [(160, 100)], [(120, 170)], (250, 120)))
objects('l1_hel_objs.bin', heli_level([(60, 180), (60, 60), (260, 60), (260, 180)], [(160, 120), (240, 200)], [(100, 100)], (150, 60)))
objects('l2_hel_objs.bin', heli_level([(60, 60), (260, 60), (260, 180), (60, 180)], [(150, 140), (250, 100)], [(200, 200)], (100, 120)))
