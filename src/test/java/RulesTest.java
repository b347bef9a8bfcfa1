/*
 * Checks single game rules on the shared MIDlet: wrapping at the edges, turning keys, bonus
 * scoring, where food may land, best-score order, saving a long snake, sprite reading, level
 * bounds and where Back and keys lead. board starts a fresh game in state -125 and rewrites its
 * head and body, so each case begins from a known cell and heading, and move then advances exactly
 * one step. Most tests loop over a table of inputs and expected results, rebuilding the board for
 * every case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules that the jobs rest on, through the real MIDlet's boards and screens.
 */
public class RulesTest extends SnakeTestBase
{
    /** A new game whose snake heads in dir from cell (x, y), its body straight behind it. */
    public static SnakeBoard board(int x, int y, int dir)
    {
        // Entering state -125 makes a new game; the head is then placed in 8-pixel cells and every
        // body cell takes the heading, which keeps the body straight behind the head.
        snake.setScreen((byte) -125);
        SnakeBoard b = snake.game;
        b.headX = x * 8;
        b.headY = y * 8;
        b.lastDir = (byte) dir;
        for (int i = 0; i < b.length; i++)
            b.cells[i] = (byte) dir;
        return b;
    }

    @Test
    public void movingWrapsAtEachEdge()
    {
        // start x, y, direction, then the cell reached
        int[][] cases = {{20, 9, 8, 0, 9}, {0, 9, 2, 20, 9}, {7, 0, 1, 7, 17}, {7, 17, 4, 7, 0}};
        // Heading 8 from column 20 wraps to column 0, heading 2 from column 0 to column 20,
        // heading 1 from row 0 to row 17 and heading 4 from row 17 to row 0, so the grid is 21 by
        // 18 cells.
        for (int i = 0; i < cases.length; i++)
        {
            SnakeBoard b = board(cases[i][0], cases[i][1], cases[i][2]);
            move();
            assertEquals(cases[i][3] * 8, b.headX);
            assertEquals(cases[i][4] * 8, b.headY);
        }
    }

    @Test
    public void keysTurnOnlyAcrossTheHeading()
    {
        // key, heading, heading after the move
        int[][] cases = {
            {Canvas.KEY_NUM4, 8, 8}, {Canvas.KEY_NUM6, 8, 8}, {Canvas.KEY_NUM2, 8, 1},
            {Canvas.KEY_POUND, 8, 4}, {Canvas.KEY_POUND, 1, 8}, {Canvas.KEY_STAR, 8, 1}, {Canvas.KEY_STAR, 2, 4},
            {Canvas.KEY_NUM1, 8, 1}, {Canvas.KEY_NUM1, 4, 2}, {Canvas.KEY_NUM9, 2, 4}, {Canvas.KEY_NUM5, 1, 1}};
        // With heading 8, keys 4 and 6 change nothing. POUND turns clockwise (8 to 4, 1 to 8) and
        // STAR anticlockwise (8 to 1, 2 to 4). A diagonal key takes whichever of its two
        // directions crosses the heading: NUM1 gives 1 from 8 but 2 from 4. NUM5 does not turn.
        for (int i = 0; i < cases.length; i++)
        {
            SnakeBoard b = board(10, 9, cases[i][1]);
            snake.gameCanvas.keyPressed(cases[i][0]);
            move();
            assertEquals("case " + i, cases[i][2], b.lastDir);
        }
    }

    @Test
    public void bonusScoresMoreTheSoonerItIsEaten()
    {
        snake.level = 2;
        // bonus timer when placed (it counts down 4 times in the 8 updates of a move), score
        int[][] cases = {{35, 6}, {20, 3}};
        for (int i = 0; i < cases.length; i++)
        {
            // A bonus on the cell straight ahead is eaten by the next move; eating it must clear
            // bonusTimer and set grow, and a bonus placed at 35 scores 6 while one at 20 scores 3.
            SnakeBoard b = board(10, 9, 8);
            b.bonusX = 11 * 8;
            b.bonusY = 9 * 8;
            b.bonusType = 1;
            b.bonusTimer = cases[i][0];
            move();
            assertEquals(cases[i][1], b.score);
            assertEquals(0, b.bonusTimer);
            assertTrue(b.grow);
        }
    }

    @Test
    public void foodNeverLandsOnSnakeBorderOrWall()
    {
        // Stage 2 puts walls into stageMap; 200 rounds give random placement many chances to land
        // on a taken cell.
        SnakeBoard.selectedStage = 2;
        for (int i = 0; i < 200; i++)
        {
            // Body along row 8 from column 1, then down column 10 to the head at (10, 10).
            SnakeBoard b = board(10, 10, 4);
            b.length = 12;
            for (int j = 0; j < b.length; j++)
                b.cells[j] = (byte) (j >= 10 ? 4 : 8);
            // Food just below the head is eaten by the next move, so new food, and perhaps a
            // bonus, must be placed.
            b.foodX = 10 * 8;
            b.foodY = 11 * 8;
            move();
            assertEquals(1, b.score);
            assertFreeCell(b, b.foodX / 8, b.foodY / 8);
            if (b.bonusTimer > 0)
                assertFreeCell(b, b.bonusX / 8, b.bonusY / 8);
        }
    }

    public static void assertFreeCell(SnakeBoard b, int x, int y)
    {
        // A free cell lies within columns 2 to 19 and rows 2 to 16, holds 0 in stageMap with its
        // 21 cells per row, and is off the body laid out above.
        assertTrue(x + "," + y, x >= 2 && y >= 2 && x <= 19 && y <= 16);
        assertEquals(0, b.stageMap[x + y * 21]);
        assertFalse(x + "," + y, (y == 8 && x <= 10) || (x == 10 && y >= 8 && y <= 11));
    }

    @Test
    public void bestScoreMovesDownToSecond()
    {
        // score, then best and second
        int[][] cases = {{60, 60, 50}, {40, 50, 40}, {20, 50, 30}};
        // Best 50 and second 30: a score of 60 becomes best and 50 drops to second; 40 replaces
        // only the second; 20 changes neither. newHighScore is set only in the first case.
        for (int i = 0; i < cases.length; i++)
        {
            snake.highScore = 50;
            snake.prevScore = 30;
            board(10, 9, 8).score = cases[i][0];
            snake.setScreen((byte) -123);
            assertEquals(cases[i][1], snake.highScore);
            assertEquals(cases[i][2], snake.prevScore);
            assertEquals(i == 0, snake.newHighScore);
        }
    }

    @Test
    public void longGameSurvivesSaveAndResume()
    {
        // Level 3 when the board is made gives moveInterval 7 and pointsPerFood 4; level is then
        // set to 0 so the loaded values must come from the save, not from the current level.
        snake.level = 3;
        SnakeBoard b = board(10, 9, 8);
        // A 130-cell body, a last cell holding 0x48 and a score of 1234, above one byte, test that
        // the save keeps a long game whole.
        b.length = 130;
        b.cells[129] = 0x48;
        b.score = 1234;
        b.bonusTimer = 20;
        snake.level = 0;
        // Leaving the game for the menu saves it, and state -121 loads the save into a new board.
        snake.setScreen((byte) 65);
        snake.setScreen((byte) -121);
        SnakeBoard loaded = snake.game;
        assertNotSame(b, loaded);
        assertEquals(130, loaded.length);
        assertEquals(0x48, loaded.cells[129]);
        assertEquals(1234, loaded.score);
        assertEquals(20, loaded.bonusTimer);
        assertEquals(10 * 8, loaded.headX);
        assertEquals(7, loaded.moveInterval);
        assertEquals(4, loaded.pointsPerFood);
    }

    @Test
    public void readSpriteReusesOnlyAFittingBuffer() throws Exception
    {
        // 2x1 sprite, palette 0x1234 and 0xFF0F (read as 0x0FFF), pixels 1 then 0
        byte[] data = {0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 2, 0, 0x12, 0x34, (byte) 0xFF, 0x0F, 1, 0};
        int[] props = new int[2];
        short[] buffer = new short[2];
        // A buffer that holds exactly the sprite's 2 pixels is reused; index 1 maps to 0x0FFF and
        // index 0 to 0x1234, and props receive width 2 and height 1.
        short[] pixels = BoardCanvas.readSprite(new DataInputStream(new ByteArrayInputStream(data)), props, buffer);
        assertSame(buffer, pixels);
        assertEquals(0x0FFF, pixels[0]);
        assertEquals(0x1234, pixels[1]);
        assertEquals(2, props[0]);
        assertEquals(1, props[1]);
        short[] small = new short[1];
        // A buffer too small is not reused; a new array of 2 comes back instead.
        assertEquals(2, BoardCanvas.readSprite(new DataInputStream(new ByteArrayInputStream(data)), props, small).length);
        int[] kept = {7, 7};
        // With the last byte cut off, the two-argument form returns null and leaves props as they
        // were.
        assertNull(BoardCanvas.readSprite(new DataInputStream(new ByteArrayInputStream(data, 0, 21)), kept));
        assertEquals(7, kept[0]);
        assertEquals(7, kept[1]);
    }

    @Test
    public void levelStaysWithinZeroToEight()
    {
        openSettings();
        select(1);
        LevelCanvas levels = (LevelCanvas) snake.currentScreen;
        // DOWN at level 0 stays at 0, and ten UP repeats stop at 8.
        levels.keyPressed(levels.getKeyCode(Canvas.DOWN));
        assertEquals(0, levels.selectedLevel);
        for (int i = 0; i < 10; i++)
            levels.keyRepeated(levels.getKeyCode(Canvas.UP));
        assertEquals(8, levels.selectedLevel);
    }

    @Test
    public void backAndKeysReturnToTheRightScreen()
    {
        // Back from each of states 69 to 73 leads to settings, 67.
        for (int state = 69; state <= 73; state++)
        {
            snake.setScreen((byte) state);
            snake.commandAction(snake.backCommand, snake.currentScreen);
            assertEquals(67, snake.state);
        }
        // sequenceIndex is set to 0 so both visits to state 66 begin from the same point.
        snake.sequenceIndex = 0;
        snake.setScreen((byte) 66);
        // OK is the right soft key, whose release then reaches the demo's canvas.
        snake.commandAction(snake.okCommand, snake.currentScreen);
        snake.gameCanvas.keyReleased(FullCanvas.KEY_SOFTKEY2);
        assertEquals(66, snake.state);
        snake.sequenceIndex = 0;
        snake.setScreen((byte) 66);
        // Back during the instructions returns to the menu.
        snake.commandAction(snake.backCommand, snake.currentScreen);
        assertEquals(65, snake.state);
        snake.setScreen((byte) -127);
        // Any key in state -127 goes straight to the menu.
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(65, snake.state);
        // A key during the confirmation goes back to settings, whose leaving saves the choice.
        openSettings();
        select(2);
        select(0);
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM0);
        snake.tick();
        assertEquals(67, snake.state);
        snake.commandAction(snake.backCommand, snake.currentScreen);
        assertEquals(0, record("OPT")[0]);
    }
}
