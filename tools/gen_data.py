#!/usr/bin/env python3
"""Writes the game's data, blank art and music into src/main/resources: the plainest content that
lets every job run. Art is one flat colour an image, the size the code needs. Run: python3 tools/gen_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def midi(name, notes):
    track = b''
    for n in notes:
        track += bytes([0, 0x90, n, 80, 0x60, 0x80, n, 0])
    track += b'\0\xff\x2f\0'
    put(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def s16(v):
    return struct.pack('>h', v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def sprite_set(set_id, w, h, seqs, yoff=None, xoff=None, depth=0):
    """One frame of w x h standing on its anchor, and seqs sequences of length 1 (or a list of lengths)."""
    png('a%d.png' % set_id, w, h, COLOURS[set_id % len(COLOURS)])
    yoff = -h if yoff is None else yoff
    xoff = -w // 2 if xoff is None else xoff
    frame = struct.pack('>BbBBbbbB', 0, yoff, h, w, depth, xoff, depth, 0)
    lengths = seqs if isinstance(seqs, list) else [1] * seqs
    put('a%d.dat' % set_id, bytes([1]) + frame + bytes([len(lengths)])
        + b''.join(bytes([n]) + bytes(n) for n in lengths))


COLOURS = [(200, 60, 60), (60, 140, 60), (90, 90, 110), (40, 100, 40), (200, 160, 90), (150, 40, 150),
           (140, 100, 50), (170, 150, 80), (230, 200, 60), (60, 160, 220)]

# Items, in id order: (name, description, kind, price, icon, stat entries, level requirements).
# Stat codes are twice the stat index; skill items and treasures keep their skill row in code 16.
ITEMS = [
    ('金疮药', '恢复50点生命', 0, 20, 0, [(2, 50)], []),
    ('回气丹', '恢复20点法力', 0, 30, 1, [(12, 20)], []),
    ('火符', '放出火焰$伤害前方妖怪', 1, 40, 2, [(16, 1)], []),
    ('雷印', '法宝$双击5键使用', 3, 200, 3, [(16, 7)], []),
    ('木剑', '攻击+5', 4, 50, 4, [(4, 5)], []),
    ('铁剑', '攻击+12', 4, 120, 5, [(4, 12)], [2]),
    ('头巾', '防御+2', 5, 30, 6, [(6, 2)], []),
    ('道袍', '生命+30', 6, 60, 7, [(18, 30)], []),
    ('玉佩', '法力+10', 7, 60, 8, [(20, 10)], []),
    ('道靴', '防御+1', 8, 25, 9, [(6, 1)], []),
    ('信物', '师父留下的信物', 2, 0, 10, [], []),
]


def items():
    g = bytes([len(ITEMS)])
    gs = bytes([len(ITEMS)])
    for name, text, kind, price, icon, st, req in ITEMS:
        g += bytes([len(st), len(req), kind]) + b''.join(bytes([c]) + struct.pack('>H', v) for c, v in st) \
            + b''.join(struct.pack('>H', r) for r in req)
        gs += struct.pack('>H', price) + bytes([icon]) + utf(name) + utf(text)
    put('g.dat', g)
    put('gs.dat', gs)


def tile_map(w, h, tile_set, walls, objects):
    """Dense tiles (all one tile) and layers (a wall where walls says), sparse objects."""
    out = struct.pack('>iii', w, h, 0)
    out += struct.pack('>i', 1) + s16(tile_set << 9)
    out += struct.pack('>ii', 1, 2 << 8)
    out += struct.pack('>ii', 1, 3 << 8)
    out += struct.pack('>i', 0) + bytes([1]) * (w * h)
    layer = bytearray(w * h * 2)
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1) or (x, y) in walls:
                layer[(x + y * w) * 2 + 1] = 1
    out += bytes(layer)
    attrs = sorted(x + y * w for x, y in objects)
    out += struct.pack('>i', 0) + s16(len(attrs)) + b''.join(struct.pack('>H', p) + b'\1' for p in attrs)
    return out


def at(mx, my, h):
    """World pixel of a map cell's centre."""
    return (h + mx - my) * 16, (mx + my) * 8 + 8


class Script:
    def __init__(self):
        self.code, self.labels, self.fix = bytearray(), {}, []

    def op(self, *parts):
        for p in parts:
            if isinstance(p, str):
                self.fix.append((len(self.code), p))
                self.code += b'\0\0'
            elif isinstance(p, tuple):
                self.code += s16(p[0])
            else:
                self.code += struct.pack('b' if p < 0 else 'B', p)

    def label(self, name):
        self.labels[name] = len(self.code)

    def build(self):
        for pos, name in self.fix:
            self.code[pos:pos + 2] = struct.pack('>H', self.labels[name])
        return bytes(self.code)


def chapter(owned, pending, triggers, item_ids, drops, scene, music, demo, script, strings):
    out = bytes([len(owned)] + owned + [len(pending)] + pending + [len(triggers)])
    out += b''.join(bytes(t) for t in triggers)
    out += bytes([len(item_ids)] + item_ids + [len(drops)]) + b''.join(bytes(d) for d in drops)
    out += bytes([scene, music, 0, 1 if demo else 0, 0])
    out += struct.pack('>i', len(script)) + script + struct.pack('>i', 0)
    out += struct.pack('>i', len(strings)) + b''.join(utf(s) for s in strings)
    return out


def chapters():
    ids = list(range(len(ITEMS)))
    # Chapter 0: the village, a demoMode chapter.
    s = Script()
    hx, hy = at(4, 7, 14)
    s.op(16, 6, 35, 0, 1, 0, 23, (hx,), (hy,), 22, 38, 16)
    px, py = at(6, 5, 14)
    s.op(14, 1, 9, (px,), (py,), 4, 16, 12, 1, 'elder')
    ax, ay = at(9, 3, 14)
    s.op(14, 2, 9, (ax,), (ay,), 4, 0)
    ex, ey = at(11, 11, 14)
    s.op(20, 3, (ex,), (ey,), 2, 12, 3, 'exit')
    s.op(7, 2, 12, -3, 4, 0, 10, 1, 6, 8, 66, 8, 2)
    s.op(7, 0, 30, 0, 0, 8, 67, 25, 1, 38, 0, (0,), (0,), 37, -40, 21, 0, 1, 36, 2, 0)
    s.label('elder')
    s.op(27, 1, (10,), 21, 0, 2, 19, 3, 0)
    s.label('exit')
    s.op(30, 4, -1, 18, 1)
    c0 = chapter([1, 2, 3, 4], [1], [], ids, [], 0, 1, True, s.build(), [
        '^b老者^w：少侠，你终于下山了。$你师父有东西留给你，来找我吧。',
        '村中一切安好',
        '找到村中的老者，取回师父的信物。',
        '^b老者^w：这是你师父的信物，$收好它。野外妖怪横行，$从村子东南出去吧。',
        '前方就是野外了。',
    ])
    # Chapter 1: the field, where the hero fights; the last chapter.
    s = Script()
    hx, hy = at(3, 3, 20)
    s.op(16, 12, 35, 0, 24, 0, 23, (hx,), (hy,), 22, 38, 16, 29, 1)
    px, py = at(5, 3, 20)
    s.op(14, 2, 9, (px,), (py,), 4, 16, 12, 2, 'shop')
    bx, by = at(3, 6, 20)
    s.op(33, 3, 2, (20,), (bx,), (by,), 22, 6, 0)
    s.op(14, 4, 14, 5, 14, 6, 14, 7, 14, 8, 2, 9, 2, 10)
    ex, ey = at(16, 16, 20)
    s.op(20, 11, (ex,), (ey,), 2, 12, 11, 'end')
    s.op(7, 0, 3, 3, 27, 0, (100,), 27, 3, (0,), 27, 2, (1,), 27, 5, (2,))
    for i in (4, 5, 6, 7, 8, 9):
        s.op(27, 1, (i,))
    s.op(21, 1, 1, 36, 0, 0)
    s.label('shop')
    s.op(31, 5, 0, 1, 2, 4, 6, 8, 42)
    s.label('end')
    s.op(30, 1, -1, 8, 57)
    c1 = chapter([2, 3, 5, 6, 7], [1], [(0, 0, 50), (1, 1, 60)], ids, [(0, 0, 15), (0, 1, 0), (0, 1, 3)],
                 1, 2, False, s.build(), [
        '击败野外的妖怪，走到东南的出口。',
        '穿过野外，前路还长……',
    ])
    put('s.dat', s16(2) + s16(len(c0)) + s16(len(c1)) + c0 + c1)


def maps():
    m0 = tile_map(14, 14, 1, {(6, 9), (7, 9)}, [(0, 3), (0, 8), (13, 5)])
    m1 = tile_map(20, 20, 7, {(8, 8), (9, 8), (10, 8), (12, 4)}, [(0, 6), (19, 10), (6, 0)])
    put('maps.dat', s16(2) + struct.pack('>ii', len(m0), len(m1)) + m0 + m1)
    # The world map of area 0: both scenes, a link between them, their labels and a title.
    rec = s16(100) + s16(160) + bytes([2]) + bytes([0]) + s16(30) + s16(20) + bytes([14, 14])
    rec += bytes([1]) + s16(70) + s16(60) + bytes([20, 20]) + bytes([1]) + s16(44) + s16(48) + s16(60) + s16(60)
    rec += utf('村庄') + utf('野外') + utf('世界地图')
    put('wm.dat', bytes([1]) + s16(0) + s16(len(rec)) + rec)


def pages():
    out = bytearray(32 * 26)
    for n, (hp, atk, df, exp, speed, size) in enumerate([(24, 6, 1, 12, 4, 16), (40, 9, 2, 20, 3, 18)]):
        out[n * 26:n * 26 + 13] = bytes([5]) + struct.pack('>hhhh', hp, atk, df, exp) + bytes([speed, size, 6, 20])
    put('p.dat', bytes(out))


def quests():
    texts = [('师父的信物', '在村中找到老者，$取回师父的信物。'), ('野外除妖', '击败野外的妖怪，$走到东南的出口。')]
    texts += [('', '')] * (25 - len(texts))
    put('t.dat', b''.join(utf(a) + utf(b) for a, b in texts))


def art():
    for name, w, h, c in [('splogo.png', 120, 60, (230, 230, 230)), ('splogo_2.png', 120, 60, (200, 200, 240)),
                          ('cmd.png', 28, 12, (255, 255, 0)), ('bar.png', 169, 23, (60, 200, 60)),
                          ('i1_0.png', 232, 48, (90, 70, 50)), ('i2_0.png', 88, 21, (160, 120, 60)),
                          ('i2_1.png', 48, 55, (220, 200, 120)), ('i2_2.png', 416, 25, (100, 160, 200)),
                          ('i3_0.png', 60, 8, (255, 255, 255)), ('i4_0.png', 120, 80, (40, 80, 160)),
                          ('i4_1.png', 702, 19, (230, 190, 80)), ('i4_2.png', 176, 208, (30, 50, 90)),
                          ('i5_1.png', 40, 48, (200, 170, 140)), ('i6_0.png', 24, 24, (120, 200, 255)),
                          ('i6_3.png', 24, 24, (120, 200, 255)), ('i7_0.png', 46, 19, (120, 120, 120))]:
        png(name, w, h, c)
    sprite_set(38, 16, 32, 64)
    sprite_set(4, 16, 32, 64)
    sprite_set(5, 20, 24, 64)
    sprite_set(6, 20, 20, 1)
    sprite_set(40, 10, 8, 2)
    for fx in (41, 42, 43, 44, 45, 49, 50, 51, 89):
        sprite_set(fx, 32, 32, [6], yoff=-32)
    sprite_set(48, 24, 24, [12] * 4)
    sprite_set(1, 32, 16, 1, yoff=0, xoff=0)
    sprite_set(7, 32, 16, 1, yoff=0, xoff=0)
    sprite_set(2, 32, 24, 1, yoff=-24, xoff=-16)
    sprite_set(3, 24, 32, 1, yoff=-32, xoff=-12, depth=16)
    midi('0.mid', [60, 64, 67, 72])
    midi('1.mid', [62, 65, 69])
    midi('2.mid', [57, 60, 64])


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    art()
    items()
    chapters()
    maps()
    pages()
    quests()
