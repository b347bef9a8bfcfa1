/*
 * Lets the player pick a level from 0 to 8 on nine rising bars, filling every bar up to the
 * selected one; Snake reads selectedLevel when OK is chosen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LevelCanvas extends Canvas {
	
	public int selectedLevel;
	
	public Snake snake;
	
	public LevelCanvas(Snake aParent,int aLevel)
	{
		snake = aParent;
		selectedLevel = aLevel;
		refresh();
	}
	
	
	public final void paint(Graphics g) 
	{
		int width = 72;
		g.setColor(0xffffff);
		g.fillRect(0,0,176,208);
		g.setColor(0x000000);
		int xOff = (176-width)/2-6;
		int yOff = 45;
		g.drawString(Snake.langStrings[7],xOff,yOff,Graphics.LEFT|Graphics.TOP);
		xOff+=5; 
		yOff+=45;
		// Bar i is 3*(i+1) pixels tall and 9 pixels right of the one before, starting at x 51, so
		// bar 8 is 27 pixels tall.
		for(int i=0;i<=8;i++)
		{
			g.drawLine(xOff+1,yOff,xOff+6,yOff);
			g.drawLine(xOff+6,yOff,xOff+6,yOff-(i+1)*3);
			if(i<=selectedLevel)
				g.fillRect(xOff,yOff-(i+1)*3-1,6-1,(i+1)*3);
			xOff+=9;
		}
	}
	
    public final void keyPressed(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
	        case (UP):
	        case (RIGHT):
	        	selectedLevel++;
	        	break;
	        case (DOWN):
	        case (LEFT):
	        	selectedLevel--;
	        	break;
        }
        // Clamping keeps the level in 0 to 8 however often a key repeats.
        if(selectedLevel < 0)
        	selectedLevel = 0;
        if(selectedLevel > 8)
        	selectedLevel = 8;
        refresh();
    }

    public final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }
}
