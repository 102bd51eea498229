#!/usr/bin/env python3
"""Writes every data file of the game under src/main/resources/res/:

  cfg          counts, the image-by-level bit set, entity templates, the sine table, text groups
  t            the string table (491 entries; story text is numbered placeholders)
  a            the sprites (frames and animations)
  l0 l1 l4 l7  the levels (map, collision layer, entities)
  i1.png ...   one image per sprite, splash.png, snd (two silent MIDI files)

The art is a blank placeholder: every image is a single-colour PNG and every frame is a
rectangle of it; the sounds are silent. Formats: see the lead's notes (all big-endian).
Run: python3 tools/makeres.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
LEVEL_COUNT = 8
NOTAG = -1000


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, rgb, bands=()):
    """A w x h PNG of one colour (8-bit RGB); bands: (first row, colour, ...) rows of another
    colour from that row down to the next band."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    def row(c):
        return b'\0' + bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) * w
    rows = [row(rgb)] * h
    for k, band in enumerate(bands):
        end = bands[k + 1][0] if k + 1 < len(bands) else h
        rows[band[0]:end] = [row(band[1])] * (end - band[0])
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- sprites

def frame(w, h, dx=0, dy=0, hit=(0, 0, 0, 0), ref=(0, 0, 0), sy=0):
    """13 shorts: source rect (the image's left edge, row sy), offset, hit rect, reference."""
    return (0, sy, w, h, dx, dy) + tuple(hit) + tuple(ref)


# Pieces of the UI image in a colour of their own, so they show on the panels: (first row of
# their band, colour, frames). The battle's top panel: bar track, HP bar, MP bar, portraits.
UI_BANDS = [(100, 0x604020, (77, 78, 79)), (110, 0xd03020, (80,)), (114, 0x3050d0, (81,)),
            (118, 0xc08060, (65, 66, 67))]


def anim(cells, loop=True):
    """cells: [(frame, ticks)]; a tick is one game frame (~60 ms)."""
    return (1 if loop else 0, cells)


def still(f, loop=True):
    return anim([(f, 4)], loop)


UNIT_HIT = (-8, -8, 8, 0)


def unit_sprite(kind):
    """Heroes, NPCs and enemies: animation = facing, 0..24.  Facings 0-3 stand (left, right,
    down, up), 4-7 walk.  A frame with r0 = 1 is an attack's hit moment (Unit reads
    goal[0] - posX != 0 in state 3); it lasts 1 tick so the hit lands once.  Heroes attack with
    facing 9 (skill 10) and idle in battle on 8; enemies (scriptIdleEnd) attack with facing 8,
    idle on 1, are hurt on 9 and die on 10 then 11."""
    frames = [frame(20, 32, -10, -32, UNIT_HIT),             # 0 standing
              frame(20, 30, -10, -30, UNIT_HIT),             # 1 step / flinch
              frame(24, 32, -12, -32, UNIT_HIT),             # 2 swing
              frame(24, 32, -12, -32, UNIT_HIT, (1, 0, 0)),  # 3 hit moment
              frame(32, 12, -16, -12, UNIT_HIT)]             # 4 down
    walk = anim([(0, 4), (1, 4)])
    strike = anim([(0, 2), (2, 2), (3, 1), (2, 2)], False)
    swing = anim([(2, 4), (0, 4)], False)   # the same motion without a hit moment
    flinch = anim([(1, 4), (0, 4)], False)
    idle = anim([(0, 1)])   # a pass each frame: a unit waiting on another (state 3) checks it each frame
    anims = [idle] * 4 + [walk] * 4
    if kind == 'hero':
        anims += [idle, strike, strike, flinch, still(4, False), swing,
                  anim([(0, 4), (1, 4), (0, 4)], False), flinch]
    elif kind == 'enemy':
        anims += [strike, flinch, anim([(1, 4), (4, 4)], False), still(4, False), still(4, False),
                  swing, swing, flinch]
    else:
        anims += [still(0), swing, swing, flinch, still(4, False), swing, swing, flinch]
    anims += [still(0)] * 8 + [still(0, False)]   # 16-23, 24
    return frames, anims


def ui_sprite():
    """UI (type 28): frames 0..99, animations 0..82.  GameCanvas.layouts names the pieces;
    Sprite.drawFrame takes 9 pieces {tl, tr, bl, br, top, bottom, left, right, centre}."""
    size = dict((f, (8, 8, 0, 0)) for f in range(100))        # unnamed: small 8x8
    pieces = [0, 1, 4, 5, 6, 7, 8, 9, 10, 11, 16, 18, 19, 20, 21, 22, 23, 24, 25, 32, 33, 34, 37, 38]
    pieces += list(range(48, 65)) + list(range(68, 77))
    for f in pieces:
        size[f] = (4, 4, 0, 0)                                 # box corners, 4-px edges, centres
    size.update({
        2: (8, 30, 0, 0), 3: (8, 30, 0, 0),                    # layouts[6]: menu top panel
        13: (8, 25, 0, 0), 14: (8, 25, 0, 0), 15: (4, 25, 0, 0),   # layouts[4]: title bar
        26: (4, 18, 0, 0), 27: (4, 18, 0, 0), 28: (4, 18, 0, 0),   # layouts[3]: hint bar
        29: (4, 22, 0, 0), 30: (4, 22, 0, 0), 31: (4, 22, 0, 0),   # layouts[2]: tab bar
        12: (40, 18, 0, 0),                                    # caption button
        39: (16, 16, -8, -8),                                  # item icon
        77: (4, 10, 0, 0), 78: (4, 10, 0, 0), 79: (4, 10, 0, 0),   # layouts[12]: HP/MP panel
        80: (4, 4, 0, 0), 81: (4, 4, 0, 0),                    # HP and MP bars
        83: (12, 12, 0, 0), 84: (12, 12, 0, 1),                # page arrows (84: 2nd frame)
        85: (8, 8, -4, -4),                                    # more-text marker
        86: (8, 8, 0, -4),                                     # cursor, centred on its line
        87: (40, 20, -20, 0),                                  # title ornament
        88: (12, 12, -6, -12), 89: (12, 12, -6, -10),          # battle cursor over a unit
        93: (4, 12, 0, 0), 94: (4, 12, 0, 0), 95: (4, 12, 0, 0), 96: (4, 8, 0, 0)})  # loading bar
    for f in range(40, 48):
        size[f] = (50, 20, 0, 0)                               # menu tabs (odd: selected - 1)
    for f in range(65, 68):
        size[f] = (32, 32, 0, 0)                               # hero portraits
    frames = [frame(*size[f]) for f in range(100)]
    for y, colour, fs in UI_BANDS:
        for f in fs:
            frames[f] = frame(*size[f], sy=y)
    anims = [still(a) for a in range(83)]
    anims[35] = anim([(83, 4), (84, 4)])                       # page arrows
    anims[82] = anim([(88, 4), (89, 4)])                       # battle cursor
    return frames, anims


# Door slots (type 34, slot = facing = animation): (mode, target level + 1, arena flag).
# mode 0 touch to use, 2 battle area, 3 inert.  The same slot means the same data everywhere.
DOOR_SLOTS = [(3, 0, 0),   # 0 the level's field view (bounds = the whole map)
              (3, 0, 0),   # 1 unused
              (0, 0, 0),   # 2 door in level 0, pair of 3
              (0, 0, 0),   # 3 door in level 0, pair of 2
              (0, 2, 0),   # 4 level 0 -> level 1 (arrives at slot 5)
              (0, 1, 0),   # 5 level 1 -> level 0 (arrives at slot 4)
              (2, 0, 0),   # 6 battle area, its arena is 7
              (3, 0, 1),   # 7 arena: the view narrows to its bounds
              (2, 0, 0), (3, 0, 1), (2, 0, 0), (3, 0, 1),   # 8/9 and 10/11 the same
              (3, 0, 0), (3, 0, 0), (3, 0, 0), (3, 0, 0)]   # 12-15 unused


def door_sprite():
    frames = []
    for mode, level, arena in DOOR_SLOTS:
        hit = (-16, -40, 16, -24) if mode in (0, 1) else (0, 0, 0, 0)   # above the arrival point
        frames.append(frame(32, 16, -16, -40, hit, (mode, level, arena)))
    return frames, [still(s) for s in range(len(DOOR_SLOTS))]


def sprites():
    """Index = position in /res/a; image = index + 1; then the image's colour."""
    hero, npc, enemy, ui = unit_sprite('hero'), unit_sprite('npc'), unit_sprite('enemy'), ui_sprite()
    intro = ([frame(120, 60, -60, -30)] * 2, [anim([(0, 2)] * 15, False), anim([(1, 2)] * 15, False)])
    portraits = ([frame(48, 48, 0, -48)] * 17, [still(f) for f in range(17)])
    marker = ([frame(12, 12, -6, -48), frame(12, 12, -6, -44), frame(8, 8, -4, -48)],
              [anim([(0, 4), (1, 4)]), anim([(2, 4), (1, 4)])])
    effects = ([frame(s, s, -s // 2, -16 - s // 2) for s in range(8, 32, 4)],
               [anim([(f, 2) for f in range(6)], False) for a in range(41)])
    chest = ([frame(24, 20, -12, -20, (-12, -12, 12, 0)), frame(24, 12, -12, -12, (-12, -12, 12, 0))],
             [still(0)] * 24 + [still(1, False)])
    # 0 floor, 1 wall: a wall tile leaves a 2-px gap, so the black behind outlines it; 2 a door:
    # dark but for a threshold along its bottom
    tiles = ([frame(24, 24), frame(20, 20, 2, 2), frame(24, 3, 0, 21), frame(24, 24)], [still(0)])
    return [(ui, 0xe8d8b8),                                           # 0 UI (type 28)
            (intro, 0x4060a0),                                        # 1 intro (26)
            (hero, 0x2060c0),                                         # 2 heroes (0-2)
            (npc, 0x40a040),                                          # 3 NPCs, shop (3-9)
            (enemy, 0xc03030),                                        # 4 enemies (14-25)
            (door_sprite(), 0x806040),                                # 5 doors, areas (34)
            (([], []), 0x808080),                                     # 6 triggers (35)
            (marker, 0xffd000),                                       # 7 marker (27)
            (portraits, 0xc08060),                                    # 8 portraits A (32)
            (portraits, 0x8060c0),                                    # 9 portraits B (33)
            (([frame(16, 16, -8, -16)], [still(0)] * 25), 0x20a0a0),  # 10 type 36
            (effects, 0xff8000),                                      # 11 effects (39)
            (chest, 0xa07020),                                        # 12 chests (38)
            (tiles, 0x5a7a3a)]                                        # 13 map tiles


def sprite_bytes(index, frames, anims):
    out = struct.pack('>bh', index + 1, len(frames))
    for f in frames:
        out += struct.pack('>13h', *f)
    out += struct.pack('>h', len(anims))
    for loop, cells in anims:
        out += struct.pack('>bh', loop, len(cells))
        for f, ticks in cells:
            out += struct.pack('>hb', f, ticks)
    return out


# ---------------------------------------------------------------- cfg

def type_sprite(t):
    table = {26: 1, 27: 7, 28: 0, 32: 8, 33: 9, 34: 5, 35: 6, 36: 10, 38: 12, 39: 11}
    if t <= 2:
        return 2
    if t <= 9:
        return 3
    if 14 <= t <= 25:
        return 4
    return table.get(t, -1)


def type_speed(t):
    if t <= 2:
        return 1280          # 5 px per frame
    if t <= 8:
        return 512
    if 14 <= t <= 25:
        return 1024
    return 0


def cfg(sprite_count, image_count):
    out = struct.pack('>bbb', sprite_count, image_count, LEVEL_COUNT)
    bits = image_count * LEVEL_COUNT
    out += struct.pack('>i', -1) * ((bits + 31) // 32)            # every image on every level
    out += struct.pack('>h', 40)
    for t in range(40):
        out += struct.pack('>bh', type_sprite(t), type_speed(t))
    n = 64
    out += struct.pack('>h', n)
    for i in range(n + 1):
        out += struct.pack('>h', int(round(math.sin(math.radians(i * 90.0 / n)) * 4096)))
    out += struct.pack('>B', 3)
    # the UI sprite, no glyphs; colour and shadow (-1 none): 0 item figures, 1 titles, 2 names
    for colour, shadow in ((0x6c3607, -1), (0xffffff, 0), (0xffffff, 0)):
        out += struct.pack('>bbhii', 1, 0, 0, colour, shadow)
    return out


# ---------------------------------------------------------------- strings (see shared/strings.md)

def strings():
    s = [''] * 491
    s[13:19] = ['新游戏', '继续游戏', '音效', '帮助', '关于', '退出']
    s[19:21] = [' 开', ' 关']
    s[22:27] = ['保存游戏', '读取进度', '音效', '帮助', '返回标题']
    s[29] = '确定退出游戏?'
    s[31] = '战斗失败, 读取进度?'
    s[32] = '返回标题画面?'
    s[33] = '读取进度?'
    s[34:37] = ['取消', '是', '否']
    s[40] = '开启音效?'
    digits = '一二三四五六七'
    potion_hints = ['恢复兵力', '恢复兵力', '恢复策力', '恢复策力', '恢复兵力和策力', '恢复兵力和策力']
    row = 1                                   # itemData rows 1-24: name 39 + 2r, hint 40 + 2r
    for kind, count in [('武器', 7), ('盔甲', 6), ('药品', 6), ('技能', 5)]:
        for k in range(count):
            s[39 + 2 * row] = kind + digits[k]
            s[40 + 2 * row] = {'武器': '装备后提升武力', '盔甲': '装备后提升防御',
                               '技能': '消耗策力攻击敌人'}.get(kind) or potion_hints[k]
            row += 1
    s[89:92] = ['英雄甲', '英雄乙', '英雄丙']
    s[92:97] = ['卸下', '装备', '使用', '购买', '出售']
    for i in list(range(97, 102)) + list(range(111, 450)):
        s[i] = '对白%d' % i
    s[102:106] = ['攻击', '技能', '物品', '防御']
    for i in range(106, 111):
        s[i] = '消息%d' % i
    s[450] = '暂无任务'
    for q in range(14):
        s[451 + 2 * q] = '任务%d' % q
        s[452 + 2 * q] = '任务%d说明' % q
    for n in range(4):                        # stages 0-2, then 3 = the ending
        s[479 + n] = '章节%d简介' % n
        s[483 + n] = '第%d章' % n
        s[487 + n] = '章节%d' % n
    return s


def strings_bytes(table):
    out = struct.pack('>H', len(table))
    for text in table:
        units = text.encode('utf-16-be')
        out += struct.pack('>H', len(units) // 2) + units
    return out


# ---------------------------------------------------------------- levels

class Level:
    """A map of 24-px cells with a wall border; walls are tile frame 1, collision value 3."""

    def __init__(self, w, h):
        self.w, self.h = w, h
        self.wall = [[x in (0, w - 1) or y in (0, h - 1) for x in range(w)] for y in range(h)]
        self.entities = []
        self.clear = []                       # pixel rects no wall may touch (script paths)
        self.doors = set()                    # cells drawn as a doorway (tile frame 2)

    def walls(self, x0, y0, x1, y1):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.wall[y][x] = True

    def add(self, type_, facing, x, y, tag=NOTAG, bounds=(0, 0, 0, 0)):
        self.entities.append((type_, facing, x, y, tag) + tuple(bounds))
        if type_ != 35 and not (type_ == 34 and any(bounds)):   # a unit or door: room to stand
            self.clear.append((x - 12, y - 40, x + 12, y + 8))
        if type_ == 34 and DOOR_SLOTS[facing][0] in (0, 1):     # the cells of a door's touch area
            for cy in range((y - 40) // 24, (y - 25) // 24 + 1):
                for cx in range((x - 16) // 24, (x + 15) // 24 + 1):
                    self.doors.add((cx, cy))

    def check(self):
        for l, t, r, b in self.clear:
            for y in range(max(0, t // 24), min(self.h, (b - 1) // 24 + 1)):
                for x in range(max(0, l // 24), min(self.w, (r - 1) // 24 + 1)):
                    assert not self.wall[y][x], 'wall at cell %d,%d inside %r' % (x, y, (l, t, r, b))

    def bytes(self):
        self.check()
        cells = [c for row in self.wall for c in row]
        out = struct.pack('>hhbb', self.w, self.h, 24, 13)
        out += bytes(1 if self.wall[y][x] else 2 if (x, y) in self.doors else 0
                     for y in range(self.h) for x in range(self.w))
        out += bytes(3 if c else 0 for c in cells)
        out += struct.pack('>h', len(self.entities))
        for e in self.entities:
            out += struct.pack('>bbhhh4h', *e)
        return out


def level0():
    """Stage 0 start (hero at 440,245 facing up)."""
    m = Level(50, 40)
    m.walls(1, 1, 24, 1)                      # a second top wall row with a notch at cells 25-29:
    m.walls(30, 1, 48, 1)                     # trigger 12 sits in the notch, entered from below
    m.walls(4, 14, 7, 15)
    m.walls(20, 27, 23, 29)
    m.walls(33, 31, 35, 33)
    m.add(34, 0, 600, 480, bounds=(0, 0, 1200, 960))          # field view
    m.add(3, 5, 560, 420, bounds=(480, 400, 640, 440))        # patrolling NPC
    m.add(5, 2, 300, 420)                                     # standing NPC (dialogue 0: two entries)
    m.add(9, 2, 360, 520)                                     # shop
    m.add(38, 2, 200, 500)                                    # chest: item itemValues[0]
    m.add(38, 21, 250, 500)                                   # chest: 300 gold
    m.add(34, 2, 120, 200)                                    # inner door pair 2 <-> 3
    m.add(34, 3, 700, 880)
    m.add(34, 4, 80, 880)                                     # door to level 1
    m.add(35, 7, 440, 150, bounds=(400, 130, 480, 170))       # hero walks to y 110, x 435
    m.add(35, 12, 660, 32, bounds=(600, 24, 720, 40))         # pushes the hero 25 px down
    m.add(35, 15, 660, 240, bounds=(620, 190, 700, 290))      # battle, quest, autosave, stage end
    m.add(3, 2, 750, 200, tag=1)                              # script 15's unit 1 (walks to 750,160)
    m.add(34, 8, 780, 125, bounds=(720, 80, 840, 170))        # battle area of script 15's enemy
    m.add(34, 9, 1020, 380, bounds=(900, 220, 1140, 540))     # its arena (240x320)
    m.add(34, 6, 300, 700, bounds=(140, 590, 460, 810))       # enemy area
    m.add(14, 1, 220, 660, bounds=(180, 630, 260, 690))
    m.add(15, 0, 380, 660, bounds=(340, 630, 420, 690))
    m.add(16, 2, 300, 750, bounds=(260, 720, 340, 780))
    m.add(34, 7, 1020, 740, bounds=(900, 580, 1140, 900))     # its arena (240x320)
    m.clear += [(385, 95, 495, 250),          # script 7: any entry point up to y 110, then to x 435
                (600, 24, 720, 100),          # script 12: the notch and the 25-px push below it
                (610, 80, 850, 300),          # script 15's units
                (900, 580, 1140, 900), (140, 590, 460, 810)]
    return m


def level1():
    m = Level(20, 16)
    m.add(34, 0, 240, 192, bounds=(0, 0, 480, 384))
    m.add(34, 5, 240, 300)                                    # back to level 0 (slot 4)
    return m


def level4():
    """Stage 1 start (hero at 440,245 facing left)."""
    m = Level(50, 40)
    m.walls(30, 10, 33, 12)
    m.walls(20, 25, 22, 27)
    m.add(34, 0, 600, 480, bounds=(0, 0, 1200, 960))
    m.add(1, 0, 520, 245, tag=1)                              # second hero, enlisted by script 22
    m.add(35, 22, 360, 245, bounds=(340, 150, 380, 340))      # hero walks to x 140, then y 800
    m.add(34, 6, 210, 820, bounds=(120, 740, 300, 900))       # battle area around (200,800)
    # Its arena is the 240x320 view the camera already shows when the fight starts (hero at
    # 140,800): script 22 set a pan speed (opcode 12), so the view pans to the arena while the
    # fighters are placed on the old view; with the arena on that view nothing has to move.
    m.add(34, 7, 140, 800, bounds=(20, 640, 260, 960))
    m.clear += [(120, 140, 400, 350), (120, 140, 160, 880),  # the hero's scripted walk
                (120, 740, 380, 900)]                         # the fights and autosave (335,860)
    return m


def level7():
    """Stage 2 start (hero at 1115,355 facing left)."""
    m = Level(50, 40)
    m.walls(10, 10, 13, 12)
    m.walls(20, 28, 23, 30)
    m.add(34, 0, 600, 480, bounds=(0, 0, 1200, 960))
    m.add(35, 32, 1000, 355, bounds=(980, 250, 1020, 460))    # hero walks to y 330, x 1100
    m.clear += [(960, 240, 1160, 470)]
    return m


# ---------------------------------------------------------------- sound

def silent_midi(size):
    """A format-0 MIDI file of exactly size bytes: one track holding a text meta event (the
    padding) and the end of track one bar later."""
    def vlq(n):
        out = [n & 127]
        while n > 127:
            n >>= 7
            out.insert(0, (n & 127) | 128)
        return bytes(out)
    head = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    end = vlq(384) + b'\xff\x2f\x00'
    for k in range(1, 5):
        n = size - len(head) - 8 - 3 - k - len(end)
        if len(vlq(n)) == k:
            track = b'\x00\xff\x01' + vlq(n) + b' ' * n + end
            return head + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    table = sprites()
    a = b''
    for i, ((frames, anims), colour) in enumerate(table):
        a += sprite_bytes(i, frames, anims)
        w = max([f[2] for f in frames] + [1])
        h = max([f[1] + f[3] for f in frames] + [1])
        write('i%d.png' % (i + 1), png(w, h, colour, UI_BANDS if i == 0 else ()))
    write('a', a)
    write('cfg', cfg(len(table), len(table) + 1))
    write('t', strings_bytes(strings()))
    for n, make in [(0, level0), (1, level1), (4, level4), (7, level7)]:
        write('l%d' % n, make().bytes())
    write('splash.png', png(240, 290, 0x203050))
    write('snd', struct.pack('>hi', 2, 0) + silent_midi(18447) + silent_midi(6814))


if __name__ == '__main__':
    main()
