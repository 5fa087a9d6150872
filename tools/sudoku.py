#!/usr/bin/env python3
"""Writes and checks the Sudoku puzzle files that GameState.readPuzzle reads:
src/main/resources/easy.bin, medium.bin and difficult.bin.

Format: one count byte, then 41 bytes a puzzle: the 81 cells in row order, two a byte, high
nibble first, 0 = empty cell; the low nibble of the 41st byte is unused (0).

The puzzles are made deterministically (fixed seeds): a random full grid, then cells emptied in
a random order for as long as the puzzle keeps a unique solution and has more givens than the
level's target. Every puzzle written is checked again from the file: no clash among the givens,
exactly one solution, the level's range of givens.
Run: python3 tools/sudoku.py          (write, then check)
     python3 tools/sudoku.py --check  (check only)
"""
import os
import random
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

PER_FILE = 10
# name, seed, target givens, accepted range of givens
LEVELS = [
    ("easy", 1001, 38, (36, 40)),
    ("medium", 2002, 30, (28, 32)),
    ("difficult", 3003, 24, (22, 27)),
]

UNITS = [[r * 9 + c for c in range(9)] for r in range(9)] + \
        [[r * 9 + c for r in range(9)] for c in range(9)] + \
        [[(br * 3 + r) * 9 + bc * 3 + c for r in range(3) for c in range(3)]
         for br in range(3) for bc in range(3)]
PEERS = [sorted(set(i for u in UNITS if cell in u for i in u) - {cell}) for cell in range(81)]


def count_solutions(grid, limit=2, order=None, out=None):
    """Counts solutions up to limit by backtracking on the cell with fewest candidates; order is
    the digit order to try (for making grids), out receives the first solution found."""
    grid = list(grid)
    found = [0]

    def solve():
        best, best_cands = -1, None
        for cell in range(81):
            if grid[cell]:
                continue
            used = {grid[p] for p in PEERS[cell]}
            cands = [d for d in (order or range(1, 10)) if d not in used]
            if not cands:
                return
            if best_cands is None or len(cands) < len(best_cands):
                best, best_cands = cell, cands
                if len(cands) == 1:
                    break
        if best < 0:
            found[0] += 1
            if out is not None and not out:
                out.extend(grid)
            return
        for d in best_cands:
            grid[best] = d
            solve()
            if found[0] >= limit:
                return
        grid[best] = 0

    solve()
    return found[0]


def full_grid(rng):
    digits = list(range(1, 10))
    rng.shuffle(digits)
    out = []
    count_solutions([0] * 81, 1, digits, out)
    return out


def make_puzzle(rng, target):
    grid = full_grid(rng)
    cells = list(range(81))
    rng.shuffle(cells)
    puzzle = list(grid)
    for cell in cells:
        if sum(1 for v in puzzle if v) <= target:
            break
        keep = puzzle[cell]
        puzzle[cell] = 0
        if count_solutions(puzzle) != 1:
            puzzle[cell] = keep
    return puzzle


def pack(puzzles):
    data = bytes([len(puzzles)])
    for p in puzzles:
        cells = p + [0]
        data += bytes((cells[i] << 4) | cells[i + 1] for i in range(0, 82, 2))
    return data


def unpack(data):
    count = data[0]
    assert len(data) == 1 + 41 * count, "size %d for count %d" % (len(data), count)
    puzzles = []
    for n in range(count):
        chunk = data[1 + 41 * n:1 + 41 * (n + 1)]
        cells = []
        for b in chunk:
            cells += [b >> 4, b & 15]
        assert cells[81] == 0, "unused last nibble is set"
        puzzles.append(cells[:81])
    return puzzles


def valid_givens(p):
    for u in UNITS:
        vals = [p[i] for i in u if p[i]]
        if len(vals) != len(set(vals)):
            return False
    return all(0 <= v <= 9 for v in p)


def check():
    ok = True
    for name, _, _, (low, high) in LEVELS:
        with open(os.path.join(OUT, name + ".bin"), "rb") as f:
            puzzles = unpack(f.read())
        givens = []
        for n, p in enumerate(puzzles):
            g = sum(1 for v in p if v)
            givens.append(g)
            sols = count_solutions(p)
            if not valid_givens(p) or sols != 1 or not low <= g <= high:
                print("%s puzzle %d: bad (givens %d, solutions %d)" % (name, n, g, sols))
                ok = False
        if len(set(map(tuple, puzzles))) != len(puzzles):
            print("%s: repeated puzzle" % name)
            ok = False
        print("%s.bin: %d puzzles, givens %s, each with one solution" % (name, len(puzzles), givens))
    return ok


def main():
    if "--check" not in sys.argv:
        for name, seed, target, _ in LEVELS:
            rng = random.Random(seed)
            puzzles = [make_puzzle(rng, target) for _ in range(PER_FILE)]
            with open(os.path.join(OUT, name + ".bin"), "wb") as f:
                f.write(pack(puzzles))
    sys.exit(0 if check() else 1)


if __name__ == "__main__":
    main()
