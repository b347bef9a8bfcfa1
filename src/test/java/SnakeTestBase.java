import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Snake MIDlet headless in this JVM, cancels its timer so the tests tick it, and
 * gives each test clean "OPT" and "SNK" stores.
 */
public abstract class SnakeTestBase
{
    public static Snake snake;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "Snake"});
        for (int i = 0; i < 200 && (snake == null || snake.timer == null); i++)
        {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof Snake)
                snake = (Snake) MIDletBridge.getCurrentMIDlet();
        }
        snake.timer.cancel();
        Thread.sleep(200);
    }

    @Before
    public void cleanStores()
    {
        deleteStore("OPT");
        deleteStore("SNK");
        snake.level = 0;
        snake.soundOn = true;
        SnakeBoard.selectedStage = -1;
    }

    /** Leaves any game first, so that its save is made now and cleaned before the next test. */
    @After
    public void leaveToMenu()
    {
        snake.setScreen((byte) 65);
    }

    public static void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }

    /** Record 1 of the store, or null when the store does not exist. */
    public static byte[] record(String name)
    {
        try
        {
            RecordStore r = RecordStore.openRecordStore(name, false);
            byte[] data = r.getRecord(1);
            r.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Chooses item index of the current list, as Enter on it would. */
    public static void select(int index)
    {
        List list = (List) snake.currentScreen;
        list.setSelectedIndex(index, true);
        snake.commandAction(List.SELECT_COMMAND, list);
    }

    /** Ticks until the game's snake has made one more move. */
    public static void move()
    {
        tick(snake.game.moveInterval);
    }

    public static void tick(int n)
    {
        for (int i = 0; i < n; i++)
            snake.tick();
    }

    public static void assertTimerCancelled()
    {
        try
        {
            snake.timer.schedule(new TickTask(snake), 1000L);
            fail("the timer still runs");
        }
        catch (IllegalStateException e)
        {
        }
    }

    /** Draws the current state as the canvas would, into a fresh 176x208 image. */
    public static Image render()
    {
        Image image = Image.createImage(176, 208);
        snake.render(image.getGraphics());
        return image;
    }

    /** Settings menu, from a fresh main menu without a saved game. */
    public static void openSettings()
    {
        snake.setScreen((byte) 65);
        select(1);
        assertEquals(67, snake.state);
    }
}
