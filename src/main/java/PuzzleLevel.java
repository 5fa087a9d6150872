/*
 * Runs a sorting round: four groups of pieces are scattered into top, bottom, left and right
 * regions, and the player must press the direction of each group in the order its piece count was
 * drawn. setState(STATE_START) rebuilds the round through initLevel, update moves to play on the
 * next call, and handleInput passes presses to tryPlace. tryPlace and handleInput share
 * groupIndex, lastGroup and waitTicks. A finished or failed sequence arms a ten-tick delay, and
 * when it runs out the correct or wrong state is chosen; after about twenty frames that state
 * scores the result and starts a new round or ends.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleLevel extends GameScene
{
    /**
     * Indexes 0 to 3 draw the piece groups, and 4 to 7 draw the up, down, left and right markers
     * around the centre.
     */
    private Sprite[] sprites;
    /**
     * For each group and each piece, the x and y of that piece; the group index matches both the
     * region and the direction.
     */
    private int[][][] cells;
    /**
     * Ticks left before a pending result is applied; while it is positive, tryPlace ignores
     * presses.
     */
    private int   waitTicks;
    /**
     * Piece counts in the order they were drawn, before shuffling; tryPlace expects the groups in
     * this order.
     */
    private int[] groupSizes;
    /**
     * Display state of each group: 1 shows it, and 2 plays its finishing frames until the sprite
     * is done.
     */
    private int[] groupStates;
    /**
     * Position in groupSizes of the next group the player must pick.
     */
    private int   groupIndex;
    /**
     * True when the pending wait should end in a correct answer, false for a wrong one.
     */
    private boolean lastGroup;

    public final void load(SpriteBank set, Layer bg, Layer fg,
                           GameCanvas parent, int w, int h)
    {
        super.load(set, bg, fg, parent, w, h);

        setCellSize(15, 15);
        setTiming(950, 2300);

        // 전체 그룹의 개수
        int nGrp = 4;

        // 각 그룹별 총 조각 개수 기억
        groupSizes = new int[nGrp];

        // 각 그룹별 진행 상태
        groupStates = new int[nGrp];

        sprites = new Sprite[8];

        for (int i = 0; i < sprites.length; i++)
        {
            Sprite s = set.createSprite(34, 0);
            sprites[i] = s;
        }

        setState(STATE_START);
    }

    public final boolean update()
    {
        switch (state)
        {
	        case STATE_START:
                setState(STATE_PLAY);
                break;

	        case STATE_PLAY:
                handleInput();
                break;

            case STATE_CORRECT:
            case STATE_WRONG:
                // frameCount is zeroed on entering either result state, so this test first passes
                // on the 22nd call, when it reads 21.
                if (20 < frameCount++)
                {
                    // applyResult runs before isFinished, so the answer just scored counts toward
                    // the finish check.
                    applyResult((STATE_CORRECT == state));

                    if (isFinished())
                    {
                        setState(STATE_FINISHED);
                    }
                    else
                    {
                        setState(STATE_START);
                    }
                }
                break;

            case STATE_FINISHED:
                return false;
        }

        return true;
    }

    public final void paint(Graphics dstGr)
    {
        switch (state)
        {
	        case STATE_START:
                paintCore(dstGr, width / 2, height / 2);
                drawHud(dstGr);
                break;

	        case STATE_PLAY:
                paintCells(dstGr);
                break;

	        case STATE_WRONG:
	        case STATE_CORRECT:
                paintCells(dstGr);

                resultSprites[0].tick();
                resultSprites[0].draw(dstGr, width / 2, height / 2);
                break;

	        case STATE_FINISHED:
                paintCells(dstGr);
                break;
        }
    }

    public final void setState(int next)
    {
        switch (next)
        {
            case STATE_START:
                // Entering start clears the layers and actors and builds a fresh round; update
                // then switches to play on the next call.
                clearLayers();
                initActors();
                initLevel(levelIndex);
                break;

            case STATE_CORRECT:
                frameCount = 0;
                resultSprites[0].setFrame(0, false);
                break;

            case STATE_WRONG:
                frameCount = 0;
                resultSprites[0].setFrame(3, false);
                break;

            case STATE_FINISHED:
                releaseActors();
                break;
        }

        state = next;
    }

    private void initLevel(int level)
    {
        groupIndex = 0;
        lastGroup = false;
        waitTicks = 0;
        // One group per region: 0 top, 1 bottom, 2 left, 3 right, matching the group indexes that
        // handleInput passes for each direction.
        cells = new int[4][][];

        // 전체 그룹의 개수
        int nGrp = 4;

        // 그룹별 총 조각 개수 정하기
        int[] szGrps = new int[nGrp];

        for (int i = 0; i < szGrps.length; i++)
        {
            szGrps[i] = randomBetween(LevelData.groups[level][i][0], LevelData.groups[level][i][1]);
            groupSizes[i] = szGrps[i];
        }

        // Shuffling decides which region gets which count, while groupSizes keeps the unshuffled
        // order the player must follow. For example, sizes 3,5,2,4 shuffled to 4,2,5,3 put five
        // pieces on the left, and the left must be picked second.
        shuffle(szGrps);

        // 그룹별 조각 담기
        for (int i = 0; i < cells.length; i++)
        {
            cells[i] = new int[szGrps[i]][2];
        }

        // Each row is the x, y, width and height of a region: top strip, bottom strip, left column
        // and right column, with 15-pixel margins.
        int[][] regions = {{15, 15, width - 30,         height / 3 - 15},
                           {15, panelHeight / 3 * 2 + 7, width - 30,         height / 3 - 15 - 7},
                           {15, 15, width / 3 - 15,     panelHeight - 30},
                           {width / 3 * 2,      15, width / 3 - 15,     panelHeight - 30}
        };

        // 각 그룹의 조각 위치 정하기
        for (int i = 0; i < cells.length; i++)
        {
            int placed = 0;

            while (placed < cells[i].length)
            {
                // The scatter radius is half the region or 7.5 pixels per piece, whichever is
                // smaller; four pieces in a 210-wide region give min(105, 30) = 30, so x lands
                // within 30 pixels of the region centre.
                int rw = Math.min(regions[i][2] / 2, cells[i].length * 15 / 2);
                int rh = Math.min(regions[i][3] / 2, cells[i].length * 15 / 2);

                int x = regions[i][0] + regions[i][2] / 2 + randomBetween(-rw, rw);
                int y = regions[i][1] + regions[i][3] / 2 + randomBetween(-rh, rh);
                int w = 5;
                int h = 5;

                // A candidate point is kept only if it is more than five pixels from every stored
                // point on at least one axis; otherwise the loop draws again.
                if (false == isOccupied(x, y, w, h))
                {
                    cells[i][placed][0] = x;
                    cells[i][placed][1] = y;
                    placed++;
                }
            }
        }

        // Each group is set to state 1, all group sprites are ticked once, and state 1 is applied
        // again, so each group's state-1 frame is the last one set.
        for (int i = 0; i < 4; i++)
        {
            setSpriteState(i, 1);
            animateGroups();
            setSpriteState(i, 1);
        }

        // The four markers start on their idle frames; handleInput switches a marker to its next
        // frame when its direction is pressed.
        sprites[6].setFrame(4, false);
        sprites[6].reset();

        sprites[4].setFrame(0, false);
        sprites[4].reset();

        sprites[7].setFrame(6, false);
        sprites[7].reset();

        sprites[5].setFrame(2, false);
        sprites[5].reset();
    }

    /**
     * Reports an overlap when the two points lie within w pixels on x and within h pixels on y,
     * checking every slot of every group.
     */
    private boolean isOccupied(int x, int y, int w, int h)
    {
        for (int i = 0; i < cells.length; i++)
        {
            for (int id = 0; id < cells[i].length; id++)
            {
                int bx = cells[i][id][0];
                int by = cells[i][id][1];

                if (x <= bx + w && bx <= x + w &&
                        y <= by + h && by <= y + h)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Groups in state 2 are drawn only until their sprite reports done, so a picked group
     * disappears once its animation ends; the centre markers and HUD are drawn on top.
     */
    private void paintCells(Graphics dstGr)
    {
        for (int i = 0; i < cells.length; i++)
        {
            for (int id=0; id < cells[i].length; id++)
            {
                int x = cells[i][id][0];
                int y = cells[i][id][1];

                switch (groupStates[i])
                {
                    case 0:
                    case 1:
                        sprites[i].draw(dstGr, x, y);
                        break;

                    case 2:
                        if (false == sprites[i].isDone())
                        {
                            sprites[i].draw(dstGr, x, y);
                        }
                        break;
                }
            }
        }

        paintCore(dstGr, width / 2, height / 2);
        drawHud(dstGr);
    }

    // 중심의 상하좌우에 네 방향 표시를 그린다
    private void paintCore(Graphics dst, int cx, int cy)
    {
        // 중심으로부터의 간격
        int r = 8;

        sprites[6].tick();
        sprites[4].tick();
        sprites[7].tick();
        sprites[5].tick();

        // 왼쪽, 위, 오른쪽, 아래
        paintAligned(dst, sprites[6], cx - r, cy,     3);
        paintAligned(dst, sprites[4], cx,     cy - r, 3);
        paintAligned(dst, sprites[7], cx + r, cy,     3);
        paintAligned(dst, sprites[5], cx,     cy + r, 3);
    }

    /**
     * align is a bit set. Bit 4 leaves x unchanged; otherwise bit 1 centres it and bit 8
     * right-aligns it. Bit 64 leaves y unchanged; otherwise bits 16, 32 and 2 move it down a full
     * height, up a full height or up half a height, tested in that order.
     */
    private void paintAligned(Graphics paintTo, Sprite t, int x, int y, int align)
    {
        int dx = x;
        int dy = y;

        if (0 == (align & 4))
        {
            if (0 != (align & 1))
            {
                dx -= t.width() / 2;
            }
            else if (0 != (align & 8))
            {
                dx -= t.width();
            }
        }

        if (0 == (align & 64))
        {
            if (0 != (align & 16))
            {
                dy += t.height();
            }
            else if (0 != (align & 32))
            {
                dy += -t.height();
            }
            else if (0 != (align & 2))
            {
                dy += -t.height() / 2;
            }
        }
        else
        {
            dy = y;
        }

        // 전달 받은 그래픽 객체에 그린다
        t.draw(paintTo, dx, dy);
    }

    private void handleInput()
    {
        // Only one direction is handled per call, checked in the order left, right, up, down; each
        // passes the group index of its region.
        if (isPressed(4098)) // 왼쪽
        {
            tryPlace(2);
            sprites[6].setFrame(5, false);
        }
        else if (isPressed(16392)) // 오른쪽
        {
            tryPlace(3);
            sprites[7].setFrame(7, false);
        }
        else if (isPressed(1028)) // 위
        {
            tryPlace(0);
            sprites[4].setFrame(1, false);
        }
        else if (isPressed(65552)) // 아래
        {
            tryPlace(1);
            sprites[5].setFrame(3, false);
        }

        // Group sprites advance on every play frame, whether or not a key was pressed.
        animateGroups();

        // The countdown armed by tryPlace runs here, and when it reaches zero lastGroup selects
        // the result state.
        if (0 < waitTicks)
        {
            waitTicks--;

            if (0 == waitTicks)
            {
                if (lastGroup)
                {
                    setState(STATE_CORRECT);
                }
                else
                {
                    setState(STATE_WRONG);
                }
            }
        }
    }

    /**
     * A press is right when the chosen group is not yet picked and its piece count equals the size
     * expected at groupIndex, so groups with equal counts can be picked in either order. After the
     * fourth right pick, the wait is armed with lastGroup true; a wrong pick arms it with lastGroup
     * false.
     */
    private void tryPlace(int group)
    {
        if (0 < waitTicks)
        {
            return;
        }

        if (2 != groupStates[group] && cells[group].length == groupSizes[groupIndex])
        {
            groupIndex++;

            if (cells.length <= groupIndex)
            {
                lastGroup = true;
                waitTicks = 10;
            }

            setSpriteState(group, 2);
        }
        else
        {
            lastGroup = false;
            waitTicks = 10;
        }
    }

    /**
     * Stores the group's state; for states 1 and 2 it also sets that group's sprite to its frame
     * from a fixed table, while state 0 only records the value.
     */
    private void setSpriteState(int group, int state)
    {
        groupStates[group] = state;

        switch (state)
        {
            case 0:
                break;

            case 1:
            {
                int[] n = {8, 11, 14, 17};
                sprites[group].setFrame(n[group], false);
            }
            break;

            case 2:
            {
                int[] n = {10, 13, 16, 19};
                sprites[group].setFrame(n[group], false);
            }
            break;
        }
    }

    /**
     * Advances the animation of the first four sprites, one per group; the markers are ticked in
     * paintCore instead.
     */
    private void animateGroups()
    {
        for (int i = 0; i < groupStates.length; i++)
        {
            sprites[i].tick();
        }
    }

    private static final int STATE_START = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_CORRECT = 3;
    private static final int STATE_WRONG = 4;
    private static final int STATE_FINISHED = 5;
}
