/*
 * Runs a counting round: several points circle the screen centre on separate rings, and the player
 * must choose how many there are. setState(STATE_START) builds the points through initLevel,
 * places them once and switches straight to play. Each play update reads a selection, checks it
 * against target, and moves every point by its speed. The result states show the result sprite for
 * about twenty frames, then call applyResult and start a new round or finish, at which point
 * update returns false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* 궤도 레벨. */
public final class OrbitLevel extends GameScene
{
    /* 궤도 포인트들 정보 */
    private Vector points = null;

    /* 깜빡임 카운팅 */
    private int flashTimer = 0;

    /* 뒷배경 이미지 번호 */
    private int currentSprite = 0;

    /* 입자들 */
    private int[] particles = null;

    /**
     * Indexes 0 and 1 are backgrounds and 2 to 12 are the images a point can show; each sprite is
     * set to the frame equal to its own index.
     */
    private Sprite[] sprites;

    public final void load(SpriteBank bank, Layer layerBelow, Layer layerAbove, GameCanvas parent, int w, int h)
    {
        // 부모의 로드를 호출한다
        super.load(bank, layerBelow, layerAbove, parent, w, h);

        setCellSize(20, 20);
        setTiming(675, 2000);

        sprites = new Sprite[13];

        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = bank.createSprite(18, i);
            sprites[i].setFrame(i, true);
        }

        // 시작 단계로 설정
        setState(STATE_START);
    }

    public final boolean update()
    {
        switch (state)
        {
            case STATE_PLAY:
                // A negative value means nothing was chosen this frame, so play continues.
                selectedIndex = pickSelection();

                if (0 <= selectedIndex)
                {
                    if (isAtTarget())
                    {
                        setState(STATE_CORRECT);
                    }
                    else
                    {
                        setState(STATE_WRONG);
                    }
                }

                // Points keep moving on every play frame, even in the frame where a state change
                // happened above.
                movePoints();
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
            case STATE_PLAY:
                paintScene(dstGr);
                break;

            case STATE_CORRECT:
            case STATE_WRONG:
                paintScene(dstGr);

                // 정답, 오답에 따라 다르게 표시한다
                resultSprites[0].tick();
                resultSprites[0].draw(dstGr, width / 2, height / 2);

                decayFlash(dstGr);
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
                movePoints();

                // Because the round is already built and the points placed, the stored state
                // becomes play at once and start is never kept.
                to = STATE_PLAY;
                break;

            case STATE_CORRECT:
                frameCount = 0;
                // flashTimer is counted down by decayFlash while the result is shown.
                flashTimer = 4;
                resultSprites[0].setFrame(0, false);
                break;

            case STATE_WRONG:
                frameCount = 0;
                flashTimer = 4;
                resultSprites[0].setFrame(3, false);
                break;

            case STATE_FINISHED:
                releaseActors();
                break;
        }

        state = to;
    }

    public final void destroy()
    {
        particles = null;
        sprites = null;
        points = null;

        // Releases the sprite set used in load, then does the general release and the base
        // cleanup.
        Sprite.release(18);
        Sprite.releaseAll();
        super.destroy();
    }

    private void initLevel(int level)
    {
        points = new Vector();

        // The point count is drawn from the level's range and also becomes target, the answer the
        // player must pick.
        int nPoint = randomBetween(LevelData.orbitCounts[level][0], LevelData.orbitCounts[level][1]);
        final int xwidth = 10;

        // 뒷배경
        currentSprite = randomBetween(0, 1);

        // Nine ring slots are shuffled and the first nPoint are taken, so no two points share a
        // radius; this allows at most nine points.
        int[] indexes = new int[9];

        for (int i = 0; i < indexes.length; i++)
        {
            indexes[i] = i;
        }

        // 자리단위들
        int u = 0;

        // 순서 섞기
        shuffle(indexes);

        // 알맞는 개수
        target = nPoint;

        for (int i = 0; i < nPoint; i++)
        {
            // The ring radius grows by a fixed step per slot; with width 240, (240 - 50) / 2 / 10
            // = 9, so slot 0 gets 24 pixels and slot 8 gets 96.
            int dist = (width - xwidth * 5) / 2 / 10 * (indexes[u] + 1) + 15;
            int speed = randomBetween(LevelData.orbitSpeeds[level][0], LevelData.orbitSpeeds[level][1]);

            // 비추어지는 이미지 선정하기
            int sptId = randomBetween(2, 12);

            // 초기 각도
            int startAngle = randomBetween(0, 360);

            // 포인트 정보 == order, on, speed, angle, dist, x, y, sprite #
            points.addElement(new int[] {indexes[u], 0, speed, startAngle, dist, 0, 0, sptId});
            u++;
        }

        // 입자 배열 준비
        if (null == particles)
        {
            // Allocated once and reused across rounds; the 240 values hold 80 entries.
            particles = new int[240];
        }

        for (int i = 0; i < particles.length; i++)
        {
            // Each entry is a triple: a kind from 0 to 3, then an x and a y on screen. The loop
            // header and the two pre-increments together step i by three.
            particles[i] = randomBetween(0, 3);
            particles[++i] = randomBetween(0, width);
            particles[++i] = randomBetween(0, height);
        }
    }

    private void paintScene(Graphics dstGr)
    {
        int sprSize = sprites[currentSprite].getSize() / 2;

        sprites[currentSprite].tick();
        sprites[currentSprite].draw(dstGr, (width - sprSize * 2) / 2, (height - sprSize * 2) / 2);

        for (int i = 0; i < points.size(); i++)
        {
            int[] point = (int[]) points.elementAt(i);

            // Only points whose second field is 0 are drawn, each centred on its computed x and y.
            if (0 == point[1])
            {
                int sprId = point[7];

                int sptSize = sprites[sprId].getSize() / 2;
                sprites[sprId].draw(dstGr, point[5] - sptSize, point[6] - sptSize);
            }
        }

        drawHud(dstGr);
    }

    // 모든 궤도 포인트를 이동한다
    private void movePoints()
    {
        for (int i = 0; i < points.size(); i++)
        {
            updatePoint((int[]) /*vector element*/points.elementAt(i));
        }
    }

    // 이동한다(특정 지점만)
    private void updatePoint(int[] p)
    {
        // One correction brings the angle back into 0 to 359, which is enough as long as a single
        // step never passes a full turn; for example, angle 5 with speed 12 is stored as -7 and
        // becomes 353 on the next call.
        if (p[3] < 0)
        {
            p[3] = 360 + p[3];
        }
        if (360 <= p[3])
        {
            p[3] -= 360;
        }

        // 삼각 함수표로 위치 결정하기(단계*회전값/1000)
        int dx = TrigTable.cos[p[3]] * p[4] / 1000;
        // The table values are multiplied by the ring radius and divided by 1000, and sin is
        // negated because screen y grows downward.
        int dy = -TrigTable.sin[p[3]] * p[4] / 1000; // 회전 방향 보정

        // 원 중심 위치 결정
        p[5] = dx + width / 2;
        p[6] = dy + height / 2;

        // The position was set from the current angle before this step, so a point is drawn where
        // this call placed it and the new angle takes effect on the next call.
        p[3] -= p[2];
    }

    private void decayFlash(Graphics dstGr)
    {
        // Only counts down; nothing is drawn here.
        if (0 < flashTimer)
        {
            flashTimer--;
        }
    }

    // 정답 조사
    private boolean isAtTarget()
    {
        // The selection is right only when it equals the number of points.
        if (target == selectedIndex)
        {
            return true;
        }

        return false;
    }

    private static final int STATE_START = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_CORRECT = 3;
    private static final int STATE_WRONG = 4;
    private static final int STATE_FINISHED = 5;
}
