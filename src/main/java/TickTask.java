import java.util.TimerTask;

/**
 * Runs Snake.tick once per timer period.
 */
public class TickTask extends TimerTask
{

    public Snake snake;

    public TickTask(Snake parent)
    {
        snake = parent;
    }

    /**
     * method called at each tick event. Calls the tick function in the main class
     **/
    public synchronized final void run()
    {
        // Caught here, because an exception escaping a TimerTask stops the Timer for good.
        try {
            snake.tick();
            Thread.yield();
            System.gc();
        } catch (Exception e) {
            System.out.println("error in tick function : " + e.toString());
        }
    }
}
