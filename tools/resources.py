#!/usr/bin/env python3
"""Writes the placeholder resources that src/main/resources holds: the sprite banks
(spr<type>.bin, from the specs in tools/sprites/<type>.txt), /menu.bin, /brain.bin and the
logo and the sounds. Art is blank: every image is a flat, palette-indexed PNG with no drawn content.

A sprite spec has one line per animation, in order:
    [<count>x] <frames> <ticks> <width> <height> [<dx> <dy>]
an animation of <frames> frames, each shown <ticks> ticks, of width x height with its top left
corner at dx, dy from the sprite's origin (0 0 by default); "<count>x" repeats the line.
A line "colour RRGGBB" sets the flat colour; '#' starts a comment.
Run: python3 tools/resources.py
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")


def png(width, height, colour=(0x80, 0x80, 0x80)):
    """A flat palette-indexed PNG: every pixel is palette entry 2, which a profile's palette
    (GameConstants.palettes) recolours to its dark shade; entries 0 and 1 are the text colours."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\0" + b"\2" * width for _ in range(height))
    palette = bytes(colour) + b"\xff\xff\xff" + bytes(colour)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", palette)
            + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))


def image_file(sizes):
    """int version, then per image an int length and the PNG bytes."""
    data = struct.pack(">i", 1)
    for w, h in sizes:
        p = png(w, h)
        data += struct.pack(">i", len(p)) + p
    return data


def bank(spec):
    colour = (0x80, 0x80, 0x80)
    animations = []
    for line in spec.splitlines():
        line = line.split("#")[0].split()
        if not line:
            continue
        if line[0] == "colour":
            colour = tuple(bytes.fromhex(line[1]))
            continue
        count = 1
        if line[0].endswith("x"):
            count = int(line[0][:-1])
            line = line[1:]
        values = [int(v) for v in line] + [0, 0]
        animations += [values[:6]] * count
    width = max([a[2] for a in animations] + [1])
    height = max([a[3] for a in animations] + [1])
    frames, anims = [], []
    for n, ticks, w, h, dx, dy in animations:
        if (w, h, dx, dy) not in frames:
            frames.append((w, h, dx, dy))
        anims.append((frames.index((w, h, dx, dy)), n, ticks))
    image = png(width, height, colour)
    data = struct.pack(">bi", 1, len(image)) + image
    data += struct.pack(">h", len(frames))
    for w, h, dx, dy in frames:
        data += struct.pack(">bhhhhhh", 0, 0, 0, w, h, dx, dy)
    data += struct.pack(">h", len(anims))
    for frame, n, ticks in anims:
        data += struct.pack(">h", n) + struct.pack(">hb", frame, ticks) * n
    return data


def main():
    specs = os.path.join(ROOT, "tools", "sprites")
    for name in sorted(os.listdir(specs)):
        with open(os.path.join(specs, name)) as f:
            data = bank(f.read())
        with open(os.path.join(OUT, "spr" + name.split(".")[0] + ".bin"), "wb") as f:
            f.write(data)
    # /menu.bin: 22 images (GameScreen.images): 0 loading bar (fill at +2, +2, 2 high); 1-3 side
    # frame left, tile, right (drawSideFrame, one row); 4-6 row highlight left, tile, right
    # (drawPanelSmall, 17-px rows); 7-15 drawPanel 9-slice: 9 top left, 12 top, 15 top right,
    # 8 left, 11 centre, 14 right, 7 bottom left, 10 bottom, 13 bottom right; 16 panel arrow;
    # 17 countdown backdrop (centred); 18 name-keyboard letter highlight (letters 10 x 12 apart);
    # 19 list marker and graph dot (drawn at x - 1, y - 1); 20 the meter bar atlas
    # (GameConstants.barFrames); 21 scroll bar thumb.
    with open(os.path.join(OUT, "menu.bin"), "wb") as f:
        f.write(image_file([(104, 6), (6, 20), (4, 20), (6, 20), (6, 16), (4, 16), (6, 16)]
                           + [(6, 6)] * 9 + [(5, 9), (40, 40), (11, 11), (4, 4), (18, 16), (5, 10)]))
    # /brain.bin: the two glyph atlases of GameScreenBase.drawGlyph (LayoutTables font0Frames,
    # font1Frames).
    with open(os.path.join(OUT, "brain.bin"), "wb") as f:
        f.write(image_file([(142, 54), (71, 35)]))
    with open(os.path.join(OUT, "corbis_logo.png"), "wb") as f:
        f.write(png(120, 40, (0xc0, 0xc0, 0xc0)))
    # GameConstants.soundSources: silent MIDI loops and a silent beep.
    midi = b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + struct.pack(">i", 4) + b"\x00\xff\x2f\x00"
    for name in ("menu", "cat0", "cat1", "cat2", "cat3"):
        with open(os.path.join(OUT, name + ".mid"), "wb") as f:
            f.write(midi)
    samples = b"\x80" * 800
    with open(os.path.join(OUT, "beep.wav"), "wb") as f:
        f.write(b"RIFF" + struct.pack("<i", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<ihhiihh", 16, 1, 1, 8000, 8000, 1, 8)
                + b"data" + struct.pack("<i", len(samples)) + samples)


if __name__ == "__main__":
    main()
