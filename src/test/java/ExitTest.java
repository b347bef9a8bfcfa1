import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Timer;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs in a JVM of its own.
 */
public class ExitTest extends SnakeTestBase
{
    @Test
    public void job12Exit()
    {
        snake.setScreen((byte) 65);
        snake.timer = new Timer();
        select(4);
        assertTrue(snake.exiting);
        assertTimerCancelled();
        assertNotSame(snake, MIDletBridge.getCurrentMIDlet());
    }
}
