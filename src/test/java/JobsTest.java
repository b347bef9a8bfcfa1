/*
 * Drives the Snake MIDlet through each player job by calling its list selections, key handlers and
 * tick directly, then checks state codes, board fields, screens and the OPT and SNK record stores.
 * All tests share the one static MIDlet from SnakeTestBase, which clears the stores before each
 * test and leaves to the main menu after it. Name-ascending order runs job01Start first, while the
 * state reached at launch is still current. Time only passes through counted calls to tick or
 * move, so each count here is tied to the MIDlet's tick counter and the board's move interval.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job in jobs.md but Exit (ExitTest), run as a player would through the real
 * MIDlet; the start test must run first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends SnakeTestBase
{
    @Test
    public void job01Start()
    {
        // Still state -127 because the base class cancelled the MIDlet's timer before any tick
        // could run; the checks below show that strings, wall frames, stage data and sounds were
        // loaded by start-up.
        assertEquals(-127, snake.state);
        assertSame(snake.gameCanvas, snake.display.getCurrent());
        assertNotNull(Snake.langStrings[27]);
        assertNotNull(BoardCanvas.wallFrames[14]);
        assertNotNull(SnakeBoard.stageData[5]);
        assertNotNull(snake.sounds[1]);
        render();
        // Tops the ticks up to 79 whatever tickCount already is, so the single tick below is shown
        // to be the one that leaves state -127 for the menu.
        tick(79 - snake.tickCount);
        assertEquals(-127, snake.state);
        snake.tick();
        assertEquals(65, snake.state);
        List menu = (List) snake.currentScreen;
        assertEquals(Snake.langStrings[25], menu.getTitle());
        // Five items with no saved game; job03 shows six once a game is saved, the resume item
        // then coming first.
        assertEquals(5, menu.size());
        assertEquals(Snake.langStrings[1], menu.getString(0));
    }

    @Test
    public void job02NewGame()
    {
        // Best 2 and second 0 set up the end-of-game check: this game scores 3, so it must become
        // the best and push 2 down to second.
        snake.level = 2;
        snake.highScore = 2;
        snake.prevScore = 0;
        snake.setScreen((byte) 65);
        select(0);
        assertEquals(-125, snake.state);
        SnakeBoard b = snake.game;
        assertEquals(6, b.length);
        // A turn up from the start; after one move the head is at cell (7, 8), each cell being 8
        // pixels.
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM2);
        move();
        assertEquals(7 * 8, b.headX);
        assertEquals(8 * 8, b.headY);
        // Food placed at (7, 7), straight ahead, is eaten by the next move, scoring 3 at level 2.
        b.foodX = 7 * 8;
        b.foodY = 7 * 8;
        move();
        assertEquals(3, b.score);
        // The LEFT game action's key code turns the snake as the digit keys do; the body grows
        // from 6 to 7 on this move, one move after eating.
        snake.gameCanvas.keyPressed(snake.gameCanvas.getKeyCode(Canvas.LEFT));
        move();
        assertEquals(7, b.length);
        // Down to (6, 8), then right into (7, 8), a cell the body still holds: the head stays at
        // column 6 and crashTimer is set to 40.
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM8);
        move();
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM6);
        move();
        assertEquals(40, b.crashTimer);
        assertEquals(6 * 8, b.headX);
        // 39 ticks keep the game state; the 40th ends the crash countdown and moves to state -123.
        tick(39);
        assertEquals(-125, snake.state);
        snake.tick();
        assertEquals(-123, snake.state);
        // Ending the game leaves no SNK save and writes the scores to OPT, the best at byte 3 and
        // the second at byte 5.
        assertNull(record("SNK"));
        assertEquals(3, snake.highScore);
        assertEquals(2, snake.prevScore);
        assertTrue(snake.newHighScore);
        byte[] opt = record("OPT");
        assertEquals(3, opt[3]);
        assertEquals(2, opt[5]);
        // Each tick is also rendered as the end screen would be; after 79 ticks it is still shown,
        // and the 80th returns to the menu.
        for (int i = 0; i < 79; i++)
        {
            render();
            snake.tick();
        }
        assertEquals(-123, snake.state);
        snake.tick();
        assertEquals(65, snake.state);
    }

    @Test
    public void job03LeaveAndResume()
    {
        snake.setScreen((byte) 65);
        select(0);
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM2);
        move();
        move();
        snake.game.score = 7;
        int headY = snake.game.headY;
        // Press then release of the right soft key leaves the game, saving it to SNK and returning
        // to the menu.
        snake.gameCanvas.keyPressed(FullCanvas.KEY_SOFTKEY2);
        snake.gameCanvas.keyReleased(FullCanvas.KEY_SOFTKEY2);
        assertEquals(65, snake.state);
        assertNotNull(record("SNK"));
        List menu = (List) snake.currentScreen;
        assertEquals(6, menu.size());
        assertEquals(Snake.langStrings[0], menu.getString(0));
        // Item 0 is now the resume item, which loads the save, so the score and head position come
        // back unchanged.
        select(0);
        assertEquals(-125, snake.state);
        assertEquals(7, snake.game.score);
        assertEquals(headY, snake.game.headY);
        // A resumed snake waits: 30 ticks without a key leave the head where it was, and only
        // after a key does it move up one cell.
        tick(30);
        assertEquals(headY, snake.game.headY);
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM2);
        move();
        assertEquals(headY - 8, snake.game.headY);
        // The release alone also leaves to the menu, with a save present.
        snake.gameCanvas.keyReleased(FullCanvas.KEY_SOFTKEY2);
        assertNotNull(record("SNK"));
        // With the resume item first, item 1 starts a new game, and that removes the SNK save.
        select(1);
        assertNull(record("SNK"));
    }

    @Test
    public void job04TopScores()
    {
        snake.highScore = 50;
        snake.prevScore = 30;
        snake.setScreen((byte) 65);
        select(2);
        // The top-scores screen runs a board in mode -5 whose snake moves by itself, shown by
        // headX growing over 4 ticks.
        assertEquals(-122, snake.state);
        assertEquals(-5, snake.game.mode);
        int headX = snake.game.headX;
        tick(4);
        assertTrue(snake.game.headX > headX);
        int[] pixel = new int[1];
        // The pixel at (61, 70) must be 0x202020 once the alpha byte is masked off.
        render().getRGB(pixel, 0, 1, 61, 70, 1, 1);
        assertEquals(0x202020, pixel[0] & 0xFFFFFF);
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(65, snake.state);
    }

    @Test
    public void job05Instructions()
    {
        snake.setScreen((byte) 65);
        select(3);
        int forms = 0;
        String demos = "";
        SnakeBoard board = null;
        // Stays in state 66 confirming each Form with OK and ticking each demo board; the
        // 5000-step limit makes a sequence that never ends fail instead of hanging.
        for (int i = 0; i < 5000 && snake.state == 66; i++)
        {
            if (snake.currentScreen instanceof Form)
            {
                forms++;
                snake.commandAction(snake.okCommand, snake.currentScreen);
            }
            else
            {
                // A new board object marks the next demo; appending its mode builds the string, so
                // modes -1 then -2 give "-1-2".
                if (snake.game != board)
                    demos += (board = snake.game).mode;
                // No demo may crash.
                assertEquals(0, snake.game.crashTimer);
                render();
                snake.tick();
            }
        }
        assertEquals(65, snake.state);
        assertEquals(5, forms);
        assertEquals("-1-2-3-4", demos);
    }

    @Test
    public void job06Mazes()
    {
        openSettings();
        select(0);
        assertEquals(72, snake.state);
        // The stage list has six items; item 1 picks stage 0.
        assertEquals(6, ((List) snake.currentScreen).size());
        select(1);
        assertEquals(0, SnakeBoard.selectedStage);
        assertEquals(68, snake.state);
        render();
        // The confirmation state 68 lasts 30 ticks, then settings (67) return.
        tick(30);
        assertEquals(67, snake.state);
        snake.commandAction(snake.backCommand, snake.currentScreen);
        select(0);
        assertEquals(0, snake.game.stage);
        // Moves straight on until the crash, at most 30 moves; on stage 0 the head stops at column
        // 19.
        for (int i = 0; i < 30 && snake.game.crashTimer == 0; i++)
            move();
        assertEquals(40, snake.game.crashTimer);
        assertEquals(19 * 8, snake.game.headX);
        tick(40);
        assertEquals(-123, snake.state);
    }

    @Test
    public void job07Level()
    {
        openSettings();
        select(1);
        assertEquals(73, snake.state);
        LevelCanvas levels = (LevelCanvas) snake.currentScreen;
        // From level 0, UP and two RIGHTs raise the level to 3 and LEFT lowers it to 2 before OK
        // confirms it.
        levels.keyPressed(levels.getKeyCode(Canvas.UP));
        levels.keyPressed(levels.getKeyCode(Canvas.RIGHT));
        levels.keyPressed(levels.getKeyCode(Canvas.RIGHT));
        levels.keyPressed(levels.getKeyCode(Canvas.LEFT));
        snake.commandAction(snake.okCommand, levels);
        assertEquals(2, snake.level);
        assertEquals(67, snake.state);
        snake.commandAction(snake.backCommand, snake.currentScreen);
        // Leaving settings writes the level to OPT byte 7; a new game at level 2 moves every 8
        // ticks.
        assertEquals(2, record("OPT")[7]);
        select(0);
        assertEquals(8, snake.game.moveInterval);
    }

    @Test
    public void job08Sounds()
    {
        final int[] played = new int[1];
        // Counts play calls instead of sounding, so the test can tell whether sound reaches the
        // speaker; the real sounds are put back at the end.
        Sound counting = new Sound(new byte[1], Sound.FORMAT_TONE)
        {
            public void play(int loop)
            {
                played[0]++;
            }
        };
        Sound[] sounds = snake.sounds;
        snake.sounds = new Sound[] {counting, counting};
        openSettings();
        select(2);
        assertEquals(70, snake.state);
        select(0);
        assertFalse(snake.soundOn);
        assertEquals(68, snake.state);
        snake.setScreen((byte) 65);
        select(0);
        // Food on the head's own cell is eaten by the next move, scoring 1 at level 0, with no
        // play call while sound is off.
        snake.game.foodX = snake.game.headX;
        snake.game.foodY = snake.game.headY;
        snake.gameCanvas.keyPressed(Canvas.KEY_NUM6);
        move();
        assertEquals(1, snake.game.score);
        assertEquals(0, played[0]);
        // Reopens the sound screen directly; item 1 turns sound back on, and playSound then
        // reaches play once.
        snake.setScreen((byte) 70);
        select(1);
        assertTrue(snake.soundOn);
        snake.playSound(1);
        assertEquals(1, played[0]);
        snake.sounds = sounds;
    }

    @Test
    public void job09Lights()
    {
        openSettings();
        select(3);
        assertEquals(69, snake.state);
        select(0);
        assertFalse(snake.lightsOn);
        // Lights off sets the backlight level to 0, and on sets it to 100.
        assertEquals(0, DeviceControl.lightLevel);
        assertEquals(68, snake.state);
        snake.setScreen((byte) 69);
        select(1);
        assertEquals(100, DeviceControl.lightLevel);
    }

    @Test
    public void job10Vibration()
    {
        openSettings();
        List settings = (List) snake.currentScreen;
        // Vibration is the fifth settings item, its screen titled with the same string as the
        // item.
        assertEquals(5, settings.size());
        assertEquals(Snake.langStrings[10], settings.getString(4));
        select(4);
        assertEquals(71, snake.state);
        assertEquals(Snake.langStrings[10], snake.currentScreen.getTitle());
        select(0);
        assertFalse(snake.vibrationOn);
        assertEquals(68, snake.state);
        tick(30);
        assertEquals(67, snake.state);
        snake.commandAction(snake.backCommand, snake.currentScreen);
        assertEquals(65, snake.state);
        // Vibration off is written to OPT byte 2 once settings are left.
        assertEquals(0, record("OPT")[2]);
    }

    @Test
    public void job11OptionsKept() throws Exception
    {
        snake.soundOn = false;
        snake.lightsOn = true;
        snake.vibrationOn = false;
        snake.highScore = 300;
        snake.prevScore = 200;
        snake.level = 5;
        SnakeBoard.selectedStage = -1;
        openSettings();
        snake.commandAction(snake.backCommand, snake.currentScreen);
        byte[] opt = record("OPT");
        // Trace: sound 0, lights 1, vibration 0, best 300 as 44 + 1*256 in bytes 3 and 4, second
        // 200 in bytes 5 and 6, level 5, then stage -1 read back as 255.
        assertEquals("0 1 0 44 1 200 0 5 255 ", bytes(opt));
        snake.soundOn = true;
        snake.vibrationOn = true;
        snake.highScore = 0;
        snake.prevScore = 0;
        snake.level = 0;
        SnakeBoard.selectedStage = 3;
        // startApp reloads OPT over the changed fields; its new timer is cancelled at once so
        // ticks stay under the test's control.
        snake.startApp();
        snake.timer.cancel();
        assertFalse(snake.soundOn);
        assertFalse(snake.vibrationOn);
        assertEquals(300, snake.highScore);
        assertEquals(200, snake.prevScore);
        assertEquals(5, snake.level);
        assertEquals(-1, SnakeBoard.selectedStage);
    }

    @Test
    public void job13HostPause()
    {
        snake.setScreen((byte) 65);
        select(0);
        // A live Timer lets the test see that pausing cancels it.
        snake.timer = new Timer();
        snake.pauseApp();
        assertEquals(65, snake.state);
        assertNotNull(record("SNK"));
        assertTimerCancelled();
        snake.paused = false;
        select(0);
        // SNK is deleted first so the save found afterwards must have been written by destroyApp.
        deleteStore("SNK");
        snake.timer = new Timer();
        snake.destroyApp(true);
        assertEquals(65, snake.state);
        assertNotNull(record("SNK"));
        assertTimerCancelled();
    }

    /**
     * Each byte as unsigned 0 to 255 followed by a space, so -1 shows as 255; lets a whole OPT
     * record be compared as one string.
     */
    public static String bytes(byte[] data)
    {
        String s = "";
        for (int i = 0; i < data.length; i++)
            s += (data[i] & 0xFF) + " ";
        return s;
    }
}
