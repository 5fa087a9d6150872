/*
 * Runs a matching round: a reference board with three pieces is shown above three candidate
 * boards, and the player moves a cursor among the candidates and selects the one with the same
 * arrangement. initLevel picks the answer slot, and fillGrid builds grid: row 3 is the reference,
 * the target row starts as an exact copy, and the other two rows are changed by swapping piece
 * families or nudging positions. On some levels every candidate row may then be turned.
 * handleInput checks the selection, and the result states run the same twenty-frame delay before
 * scoring.
 */
import javax.microedition.lcdui.Graphics;

// 퍼즐 레벨
public final class RotatePuzzleLevel extends GameScene
{
    /**
     * Index 0 is the board, 1 the cursor frame, and from 2 on the piece images come in families of
     * 20.
     */
    private Sprite[] sprites;
    /**
     * The candidate under the cursor, from 0 to 2.
     */
    private int cursor;

    // 그룹, 조각, (x, y, 스프라이트 번호)
    private int[][][] grid;

    public final void load(SpriteBank bank, Layer layerBelow, Layer layerAbove, GameCanvas parent, int w, int h)
    {
        super.load(bank, layerBelow, layerAbove, parent, w, h);

        setCellSize(10, 10);
        setTiming(450, 1600);
        // Rows 0 to 2 are candidates and row 3 is the reference; in the candidate rows, entry 0 is
        // the board anchor, and entries 1 to 3 are pieces holding x and y inside the board plus a
        // sprite index.
        grid = new int[4][4][3];
        sprites = new Sprite[4 * 15 + 3];
        sprites[0] = bank.createSprite(35, 0);
        sprites[1] = bank.createSprite(35, 1);
        // The cursor sprite is the only one given a frame here.
        sprites[1].setFrame(1, true);

        for (int i = 2; i < sprites.length; i++)
        {
            Sprite s = bank.createSprite(35, i);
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
                if (20 < frameCount++)
                {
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
                paintAll(dstGr);
                break;

            case STATE_PLAY:
                paintAll(dstGr);
                break;

            case STATE_CORRECT:
            case STATE_WRONG:
                paintAll(dstGr);

                resultSprites[0].tick();
                resultSprites[0].draw(dstGr, width / 2, height / 2);
                break;
        }
    }

    public final void setState(int to)
    {
        switch (to)
        {
            case STATE_START:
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

        state = to;
    }

    private void initLevel(int level)
    {
        // The answer slot is chosen before fillGrid, which reads it.
        target = randomBelow(3);
        cursor = 0;
        fillGrid(level);
    }

    private void paintAll(Graphics dstGr)
    {
        paintGrid(dstGr);
        drawHud(dstGr);
    }

    private void fillGrid(int level)
    {
        int rsh, a, b;

        // 정답 후보의 위치
        grid[target][0][0] = width / 4 + width / 4 * (target % 3);
        grid[target][0][1] = height / 2 + 6;

        for (int i = 1; i < 4; i++)
        {
            // a picks a family and b a sprite index within it past its first entry; for example, a
            // = 1 gives 23 to 41. Each piece's x and y are drawn from 2 up to the board size minus
            // the piece size minus 3, and the reference row gets the same values.
            a = randomBelow(3);
            b = randomBetween(3 + a * 20, 21 + a * 20);
            grid[3][i][2] = grid[target][i][2] = b;
            grid[3][i][0] = grid[target][i][0] = randomBetween(2, widthOf(sprites[0]) - widthOf(sprites[grid[target][i][2]]) - 3);
            grid[3][i][1] = grid[target][i][1] = randomBetween(2, heightOf(sprites[0]) - heightOf(sprites[grid[target][i][2]]) - 3);
        }

        // shiftSteps selects the kind of decoy: 0 swaps piece families, and a positive value moves
        // pieces by that many pixels.
        rsh = LevelData.shiftSteps[level];

        // tn counts the decoy rows filled so far, so the two decoys are built differently; n is a
        // random offset in the shift pattern.
        int tn = 0;
        int n = randomBelow(4);

        for (int i = 0; i < grid.length - 1; i++)
        {
            if (target != i)
            {
                grid[i][0][0] = width / 4 + width / 4 * (i % 3);
                grid[i][0][1] = height / 2 + 6;

                for (int j = 1; j < 4; j++)
                {
                    if (0 == rsh)
                    {
                        // rsh == 0: 조각의 모양을 바꾼다

                        grid[i][j][2] = grid[target][j][2];

                        // (index - 2) / 20 is the family. In the first decoy, families 0 and 2
                        // become 1 and family 1 becomes 2; in the second, 0 becomes 2 and both 1
                        // and 2 become 0. No decoy piece keeps the reference family, and the two
                        // decoys never share one.
                        if (0 == (grid[i][j][2] - 2) / 20)
                        {
                            if (0 == tn)
                            {
                                grid[i][j][2] += 20;
                            }
                            else
                            {
                                grid[i][j][2] += 40;
                            }
                        }
                        else if ((grid[i][j][2] - 2) / 20 == 1)
                        {
                            if (0 == tn)
                            {
                                grid[i][j][2] += 20;
                            }
                            else
                            {
                                grid[i][j][2] -= 20;
                            }
                        }
                        else if ((grid[i][j][2] - 2) / 20 == 2)
                        {
                            if (0 == tn)
                            {
                                grid[i][j][2] -= 20;
                            }
                            else
                            {
                                grid[i][j][2] -= 40;
                            }
                        }

                        grid[i][j][0] = grid[target][j][0];
                        grid[i][j][1] = grid[target][j][1];
                    }
                    else
                    {
                        // rsh > 0: 조각의 위치를 조금씩 옮긴다

                        grid[i][j][2] = grid[target][j][2];
                        grid[i][j][0] = grid[target][j][0];
                        grid[i][j][1] = grid[target][j][1];

                        // wg and hg are the limits that keep this piece 3 pixels inside the
                        // board's far edges.
                        int wg = widthOf(sprites[0]) - widthOf(sprites[grid[i][j][2]]) - 3;
                        int hg = heightOf(sprites[0]) - heightOf(sprites[grid[i][j][2]]) - 3;

                        // When (i + j + n) % 3 is 0, the piece moves right by rsh if it stays
                        // under wg; otherwise it moves left if it stays above 3. Adding 3 leaves
                        // the remainder unchanged, so y follows the same choice. For example, i =
                        // 0, j = 1, n = 2 gives 0, so both x and y grow.
                        if (0 == (i + j + n) % 3)
                        {
                            if (grid[i][j][0] + rsh < wg)
                            {
                                grid[i][j][0] += rsh;
                            }
                        }
                        else if (3 < grid[i][j][0] - rsh)
                        {
                            grid[i][j][0] -= rsh;
                        }

                        if (0 == (i + j + n + 3) % 3)
                        {
                            if (grid[i][j][1] + rsh < hg)
                            {
                                grid[i][j][1] += rsh;
                            }
                        }
                        else if (3 < grid[i][j][1] - rsh)
                        {
                            grid[i][j][1] -= rsh;
                        }
                    }
                }

                tn++;
            }
        }

        // On mirrored levels each candidate row, including the target, gets its own random turn,
        // and kind 3 leaves the row as it is. Row 3 is never turned, so the target may be a turned
        // copy of the reference.
        if (LevelData.mirrored[level])
        {
            for (int i = 0; i < grid.length - 1; i++)
            {
                // 회전 종류 정하기
                int kind = randomBelow(4);

                for (int j = 1; j < 4; j++)
                {
                    // 회전(rotate)

                    int deg;
                    int idx = grid[i][j][2];
                    int wd = widthOf(sprites[0]);
                    int ht = heightOf(sprites[0]);
                    int tmp;

                    switch (kind)
                    {
                        case 0:
                            // A quarter turn: the new x is the board width minus the old y minus
                            // the turned piece's width, and the new y is the old x. For example, a
                            // piece at (5, 10) that is 8 wide after turning, on a board 40 wide,
                            // moves to (22, 5).
                            deg = 90;
                            idx = rotateType(idx, deg);

                            tmp = grid[i][j][0];
                            grid[i][j][0] = wd - grid[i][j][1] - widthOf(sprites[idx]);
                            grid[i][j][1] = tmp;
                            break;

                        case 1:
                            // A half turn mirrors the position on both axes inside the board.
                            deg = 180;
                            idx = rotateType(idx, deg);

                            grid[i][j][0] = wd - widthOf(sprites[idx]) - grid[i][j][0];
                            grid[i][j][1] = ht - heightOf(sprites[idx]) - grid[i][j][1];
                            break;

                        case 2:
                            // A three-quarter turn: x takes the old y, and y is measured back from
                            // the bottom edge by the old x plus the piece height.
                            deg = 270;
                            idx = rotateType(idx, deg);

                            tmp = grid[i][j][0];
                            grid[i][j][0] = grid[i][j][1];
                            grid[i][j][1] = ht - heightOf(sprites[idx]) - tmp;
                            break;
                    }

                    grid[i][j][2] = idx;
                }
            }
        }
    }

    /**
     * Maps a piece sprite to its image after a 90, 180 or 270 degree turn, keeping the family; any
     * other angle gives mul 0. Within a family, offsets 0 and 3 never change, 1 and 2 swap on
     * quarter turns and stay on a half turn, and other offsets rotate inside their block of four.
     * For example, offset 7 turned 90 degrees gives (7 + 1) % 4 + 4 = 4, so sprite 29 becomes 26.
     */
    private int rotateType(int type, int deg)
    {
        // 회전 각도를 0, 1, 2, 3 단계로 바꾼다
        int mul = 0;

        switch (deg)
        {
            case 90:
                mul = 1;
                break;

            case 180:
                mul = 2;
                break;

            case 270:
                mul = 3;
                break;
        }

        int rty = (type - 2) % 20;

        if (0 != rty && 3 != rty)
        {
            if (1 != rty && 2 != rty)
            {
                rty = (rty + mul) % 4 + rty / 4 * 4;
            }
            else if (90 == deg || 270 == deg)
            {
                rty = (1 == rty) ? 2 : 1;
            }
        }

        type = (type - 2) / 20 * 20 + rty + 2;
        return type;
    }

    // 기준 모양과 비교 후보들을 그린다
    private void paintGrid(Graphics dstGr)
    {
        // The reference board is centred horizontally and raised 30 pixels above the centre;
        // pieces are drawn at their offsets from its corner.
        int tx = (width - sprites[0].width()) / 2;
        int ty = (height - sprites[0].height()) / 2 - 30;

        // 기준 바탕
        sprites[0].draw(dstGr, tx, ty);

        // 기준 조각들
        for (int j = 1; j < 4; j++)
        {
            sprites[grid[3][j][2]].draw(dstGr, tx + grid[3][j][0], ty + grid[3][j][1]);
        }

        // 비교 후보들
        for (int i = 0; i < 3; i++)
        {
            // Each candidate board is centred on its anchor x.
            int bx = grid[i][0][0] - sprites[0].width() / 2;
            int by = grid[i][0][1];

            // 가운데 후보는 조금 아래에 그린다
            if (1 == i)
            {
                by += 10;
            }

            sprites[0].draw(dstGr, bx, by);

            for (int j = 1; j < 4; j++)
            {
                sprites[grid[i][j][2]].draw(dstGr, bx + grid[i][j][0], by + grid[i][j][1]);
            }

            // The cursor sprite is drawn over the board it marks and is ticked only while shown.
            if (cursor == i)
            {
                // 커서를 이용한 위치 표시
                sprites[1].tick();
                sprites[1].draw(dstGr, bx, by);
            }
        }
    }

    private void handleInput()
    {
        // 그룹들 사이를 좌우로 이동하는 커서

        if (isPressed(4098)) // 왼쪽
        {
            // Left and right are checked separately, so both can apply in one call, and each wraps
            // over the three candidates.
            cursor--;

            if (cursor < 0)
            {
                cursor = 2;
            }
        }

        if (isPressed(16392)) // 오른쪽
        {
            cursor++;

            if (3 <= cursor)
            {
                cursor = 0;
            }
        }

        // Selecting is judged at once, and the result state then stops input until the next round.
        if (isPressed(8224)) // 선택
        {
            selectedIndex = cursor;

            if (isAtTarget())
            {
                setState(STATE_CORRECT);
            }
            else
            {
                setState(STATE_WRONG);
            }
        }
    }

    private boolean isAtTarget()
    {
        if (target == selectedIndex)
        {
            return true;
        }

        return false;
    }

    public final void destroy()
    {
        grid = null;
        sprites = null;

        // References are dropped first, then the set from bank 35 is released before the general
        // release and the base cleanup.
        Sprite.release(35);
        Sprite.releaseAll();
        super.destroy();
    }

    private static final int STATE_START = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_CORRECT = 3;
    private static final int STATE_WRONG = 4;
    private static final int STATE_FINISHED = 5;
}
