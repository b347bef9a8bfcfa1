/*
 * Paints the game's screens on the full display and turns key presses into either a queued
 * direction for the running game or a screen change. loadImages runs once at startup and fills the
 * static image and sprite fields that Snake.render and drawNumber read, using readSprite to decode
 * each palette-indexed sprite into 16-bit pixels. paint wipes the screen when needsRepaint is set,
 * then hands drawing to Snake.render, and refresh waits for that paint to finish.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardCanvas extends FullCanvas {

    public Snake snake;    
    
    public static Image
            snakeImage = null,
            tickImage = null;
    
    public static short[][]
   			foodFrames = null,
   			tileFrames = null;
    public static short[]
    		buttonPixels = null,
    		numberPixels = null;
    
    public static short[][]
    		wallFrames = null;

    public static Image
    		bannerImage = null,
    		scoreImage = null,    		
    		noOneImage = null,
    		hiScoreImage = null,
    		timeImage = null;
    
    public static short[] 
    		hintPixels = null;
    
    public static Image
    		kyImage = null,
    		sandImage = null;
    		    		
    public boolean needsRepaint = false;
    /**
     * Set only by a key press on the confirmation screen (state 68); Snake.tick reads it to cut
     * the wait short and clears it at the end of each tick.
     */
    public boolean advanceRequested = false;

    public static Image bufferImage = null;

    public static void loadImages(Snake aParent)
    {
        try
        {
            bufferImage = Image.createImage(176, 208);

            sandImage = Image.createImage("/32 sand tile.png");
            
            snakeImage = Image.createImage("/snake2.png");
            
            timeImage = Image.createImage("/time.png");
            
            tickImage = Image.createImage("/tick.png");
            
            scoreImage = Image.createImage("/score.png");
            
            kyImage = Image.createImage("/ky.png");
            
            noOneImage = Image.createImage("/noOne.png");
            
            hiScoreImage = Image.createImage("/hiScore.png");
            
            bannerImage = Image.createImage("/snake banner.png");
            
            int[] props = new int[2]; //w,h
            // The sprite file is read strictly in order: 42 tile frames, 8 food and bonus frames,
            // button, number, hint, then 15 wall frames. The reads must match the file.
            InputStream in = aParent.getClass().getResourceAsStream("/imageNAlpha.bin");
            DataInputStream din = new DataInputStream(in);            
            tileFrames = new short[42][];
            for(int i=0;i<tileFrames.length;i++)
            {
            tileFrames[i] = readSprite(din,props);	
            }
            foodFrames = new short[8][];
            	for(int i=0;i<foodFrames.length;i++)
            		foodFrames[i] = readSprite(din,props);	            	            	
            buttonPixels = readSprite(din,props);
            numberPixels = readSprite(din,props);
            hintPixels = readSprite(din,props);
        	wallFrames = new short[15][];
        		for(int i=0;i<wallFrames.length;i++)
        			wallFrames[i] = readSprite(din,props);
        	din.close();
            }
            catch (Exception e)
            {
                // A failed read stops loading here, so every field after the failing one stays
                // null.
                System.err.println("error loading canvas static data");
            }
    }

    public BoardCanvas(Snake aParent)
    {
        snake = aParent;
    }

    public final void paint(Graphics g)
    {
        try
        {
        // Set by setScreen so leftovers from the old screen are wiped once, not on every frame.
        if (needsRepaint)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            needsRepaint = false;
        }

        // The MIDlet chooses what to draw from its state; an exception there is printed and the
        // frame stays as drawn so far.
        snake.render(g);
        }
        catch (Exception e)
        {
            System.err.println("error in canvas paint method : " + e.toString());
        }

    }

    public static final short[] readSprite(DataInputStream inputFile, int[] props)
    {
        return readSprite(inputFile,props,null);
    }
    
    /**
     * Reads one sprite record: a skipped 6-byte header, width and height as ints, a palette size
     * byte (0 to 255), one skipped byte, that many 16-bit colours, then width times height
     * one-byte palette indices. It writes width and height into props and returns the pixels as
     * palette colours, which Snake.render draws as 4444 ARGB. A read error or an index past the
     * palette prints the error and returns null with props untouched.
     */
    public static short[] readSprite(DataInputStream	inputFile, int[]      props,short[] result)
    {
            int w = 0,h = 0,numColors = 0,i = 0;

            try
            {
                inputFile.skipBytes(6);
                w = inputFile.readInt();
                h = inputFile.readInt();

                numColors = inputFile.readByte() & 0xFF;
                inputFile.skipBytes(1);
                short[] colors = new short[numColors];

                for (i = 0; i < numColors; i++) {
                    colors[i] = inputFile.readShort();
                    // The short is sign-extended before the compare, so this matches a stored
                    // 0xFF0F, which is replaced by 0xFFF.
                    if (colors[i] == 0xFFFFFF0F) {
                        colors[i] = 0xFFF;
                    }
                }

                // A caller's buffer is reused only if it holds exactly w*h pixels: a 10 by 10
                // sprite keeps a 100-entry array but drops a 64-entry one and allocates anew.
                if(result != null && result.length != (w*h))
                	result = null;
                
                if(result == null)
                	result = new short[w*h];
                
                // One index byte is read per pixel, which leaves the stream at the start of the
                // next sprite.
                for (i = 0; i < result.length; i++)
                    result[i] = colors[inputFile.readByte() & 0xFF];
                props[0] = w;
                props[1] = h;
                 return result;
            }
            catch (Exception e)
            {
                System.err.println("Unable to read rawpixels "+e.toString());
                e.printStackTrace();
            }

            return null;
    }

    /**
     * Draws score right-aligned in a field of digits 10-pixel cells, last digit first, by clipping
     * to one cell and shifting timeImage, a strip of glyphs 9 pixels apart, so the wanted glyph
     * falls in it. For 42 in 3 digits at x 60: digit 2 uses cell 80 with the strip at 62, digit 4
     * cell 70 with the strip at 34, and the leading 0 cell 60 with the strip at 60. Digits beyond
     * the field are not drawn.
     */
    public static void drawNumber(Graphics g,int x,int y, int score,int digits)
    {
        int currentDigit;
    	// A negative value is drawn by its magnitude, with one extra cell added to the field.
    	if(score < 0)
    	{
    		score = -score;
    		digits++;
    	}
        for (int i=0;i<digits;i++)
        {
            	currentDigit = score % 10;
                g.setClip(x+10*(digits-(i+1)),y,10,14);
                g.drawImage(timeImage,x+10*(digits-(i+1))-currentDigit*9,y,Graphics.LEFT|Graphics.TOP);
                score /= 10;                
        }
        g.setClip(0,0,176,208);
    }

    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * During a game (state -125) the key becomes a bit mask in game.queuedDir: 1 up, 2 left, 4
     * down, 8 right; corner keys combine two bits (key 1 gives 3), # gives 32 and * gives 64. Keys
     * 5 and 0, and other keys with no game action, store 0. Each press replaces the queued value.
     */
    public final void keyPressed(int keyCode)
    {
        if (snake.state == -125)
        {
            int dir = 0;
            switch (keyCode)
            {
                case KEY_NUM1:
                    dir |= 1 | 2;
                    break;
                case KEY_NUM3:
                    dir |= 1 | 8;
                    break;
                case KEY_NUM7:
                    dir |= 2 | 4;
                    break;
                case KEY_NUM9:
                    dir |= 4 | 8;
                    break;
                case KEY_NUM2:
                    dir |= 1;
                    break;
                case KEY_NUM4:
                    dir |= 2;
                    break;
                case KEY_NUM8:
                    dir |= 4;
                    break;
                case KEY_NUM6:
                    dir |= 8;
                    break;
                case KEY_POUND:
                    dir |= 16 * 2;
                    break;
                case KEY_STAR:
                    dir |= 16 * 4;
                    break;
                case KEY_NUM5:
                case KEY_NUM0:
                	break;
                default:
                	switch(getGameAction(keyCode))
                	{
	                	case UP:
	                		dir |= 1;
	                		break;
	                	case LEFT:
	                		dir |= 2;
	                		break;
	                	case DOWN:
	                		dir |= 4;
	                		break;
	                	case RIGHT:
	                		dir |= 8;
	                		break;
                	}
                	break;
            }
            snake.game.resumed = false;
            snake.game.queuedDir = (byte)dir;
        }
        else
        {
        // Outside a game any key advances the instructions, ends the confirmation on the next
        // tick, or else goes to the main menu.
        if(snake.state == 66)
        	snake.setScreen((byte)(66));
        else if(snake.state == 68)
        	advanceRequested = true;
        else
        	snake.setScreen((byte)65);
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Only in a game, which setScreen then saves; elsewhere the press has already acted, and
        // the release of a soft key command chosen on another screen must not leave the next one.
        if (keyCode == KEY_SOFTKEY2 && snake.state == -125)
        {
            snake.setScreen((byte)65);
        }
    }
}
