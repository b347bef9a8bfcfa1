/*
 * Runs Snake as a state machine keyed on the byte state: setScreen leaves the old screen, saving
 * options or the game as needed, and builds the next; commandAction turns menu choices, OK and
 * Back into setScreen calls; and tick, driven by a TickTask every 66 ms, advances timed screens
 * and the running SnakeBoard. Negative states, state 68 and board stages of the instructions are
 * drawn on the shared BoardCanvas through render, while other states show lists, forms or a
 * LevelCanvas. Settings and the two best scores persist in the record store OPT.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Snake extends MIDlet implements CommandListener{
		
    /**
     * a pointer to the phones display
     **/
    public Display display;

    /**
     * pointer to the canvas (where all the drawing actually takes place)
     **/
    public BoardCanvas gameCanvas;

    public SnakeBoard game;

    /**
     * what screen is to be drawn at the next paint event
     **/
    public byte state = -1;
    /**
     * Latch for the tick animation on state 68: render sets it to 1 once the last frame is
     * reached, and setScreen resets it to 0.
     */
    public byte tickPhase = 0;
    
    /**
     * Recomputed each time the main menu is built; when true the menu has an extra first item, and
     * commandAction shifts the selected index down by one.
     */
    public boolean hasSavedGame = false;
    
        /**
     * a timer that fires tick events periodically
     **/
    public Timer timer;

    /**
     * a counter that increments with each tick event, goes back to 0 when set screen
     * is called used to time the drawing of some features elsewhere in the program 
     **/
    public int tickCount;

    /**
     * true once the app is exiting.
     **/
    public boolean exiting = false;

    /**
     * the sounds played by the game
     **/
    public Sound[] sounds;

    public boolean newHighScore = false;

    /**
     * back command (to go back to previous screens)
     **/
    public Command backCommand;
    
    /**
     * OK command used on the instruction and level screens
     **/
    public Command okCommand;
    
    // options
    
    public boolean soundOn = true;
    
    public boolean lightsOn = true;
    
    public boolean vibrationOn = true;
    
    public byte level = 0;

    /**
     * the screen currently being displayed, null when the game canvas is shown
     **/
    public Displayable currentScreen;

    /**
     * the strings loaded from the Language resource file at startup
     **/
    public static String[] langStrings = null;

    /**
     * instruction sequence: positive entries are string indices shown as text,
     * the others are stages shown on the board
     **/
    public int[] screenSequence = {20,-1,21,-2,22,-3,23,-4,24};   
    /**
     * Index of the next screenSequence entry; the main menu's instructions item resets it to 0 and
     * each entry shown in state 66 advances it.
     */
    public int sequenceIndex = 0;
    
    /**
     * Set by pauseApp so a tick still under way after the timer is cancelled does nothing.
     */
    public boolean paused = false;
    
    public int highScore = 0, prevScore =  0;

    /**
     * Options load first so the lights setting is known, strings before the commands that use
     * them, images before the canvas paints, and the display and canvas before setScreen, which
     * reads display.getCurrent. The host calls this again on resume after pauseApp, so every step,
     * including a new timer, runs again.
     */
    public final void startApp() throws MIDletStateChangeException
    {
        
        loadOptions();
        
        loadSounds();
        
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/lang"));
            // The lang resource holds 28 strings read in turn with readUTF; menus, titles and
            // instruction texts index into this array.
            langStrings = new String[28];
            for(int i=0;i<langStrings.length;i++)
            {
            	langStrings[i] = in.readUTF();
            }
            in.close();
        }
        catch(Exception e)
        {
        	System.err.println("Error with language strings : "+e.toString());
        }
        backCommand = new Command(langStrings[27],Command.BACK,1);
        okCommand = new Command("OK",Command.OK,1);
        
        BoardCanvas.loadImages(this);

        display = Display.getDisplay(this);

        gameCanvas = new BoardCanvas(this);
        display.setCurrent(gameCanvas);
        
        setScreen((byte)(-127));
                
        SnakeBoard.loadStageData(this);
        
        DeviceControl.setLights(0,lightsOn?100:0);
        
        timer = new Timer();
        // Ticks start at once and repeat every 66 ms, about 15 per second, which sets the timing
        // of every tick count in tick.
        timer.schedule(new TickTask(this),0L,66);
        
        paused = false;
    }

    public final void pauseApp()
    {
    	// Going to the main menu makes setScreen save a running game.
    	if(!paused)
    		setScreen((byte)(65));
    	paused = true;
    	// startApp schedules a new timer when the host resumes the app.
    	timer.cancel();
    }

    public final void destroyApp(boolean unconditional)
    {
    	pauseApp();
        timer.cancel();
    }

    /**
     * switches the current screen to display, does resource disposal from the previous screen as well
     * @param state the state we're switching to
     **/
    public final void setScreen(byte state)
    {
        if (this.state == 67)//we're returning to the main menu, save the options
            saveOptions();

        // Any exit from a running game saves it, except the move to the end-game state (-123).
        if(this.state == -125 && state != -123)
        	game.saveGame();
        
        // States 65 to 73 have bit 0x40 set and the negative states do not, so only menu-type
        // states strip their commands; each removal is guarded because currentScreen is null while
        // the canvas is shown.
        if((this.state&0x40)!=0)
        {
            try{currentScreen.removeCommand(backCommand);}catch(Exception e){}
            try{currentScreen.removeCommand(okCommand);}catch(Exception e){}
        }

        // With the canvas showing, state -1 matches no case in render, so this refresh paints only
        // the white wipe, clearing the old screen before the switch.
        if (display.getCurrent() == gameCanvas)
        {
        	this.state = -1;
            gameCanvas.needsRepaint = true;
            gameCanvas.refresh();
        }

        currentScreen = null;

        tickCount = 0;
        tickPhase = 0;

        this.state = state;

        switch(this.state)
        {
            // Builds the board for the resumed game, which then runs as a normal game in state
            // -125.
            case -121://resume the saved game
            	game = null;
                game = new SnakeBoard(this,false);
                this.state = -125;
                break;
                
            case -122://high score screen
                game = new SnakeBoard(this,true,-5);
                break;
            case -125://start game      
            	game = null;
                game = new SnakeBoard(this,true);
                break;
            case -123://end game
            	// With highScore 500 and prevScore 300, a score of 600 gives 600 and 500 with
            	// newHighScore set; 400 gives prevScore 400; 300 or less changes nothing. The
            	// result is saved at once.
            	if(game.score > highScore)
                {
                	prevScore = highScore;
                	highScore = game.score;
			    	newHighScore = true;
                }
                else if(game.score > prevScore)
                {
                	prevScore = game.score;
                	newHighScore = false;
                }
                else
                	newHighScore = false;
                saveOptions();
                break;
            case 65:  //main menu                                    
                currentScreen = new List(langStrings[25],List.IMPLICIT);                
                try
                {
                	// Opening without create throws when no SNK store exists, so the resume item
                	// is added only when one does.
                	RecordStore test = RecordStore.openRecordStore("SNK",false);
                	test.closeRecordStore();
                	((List)currentScreen).append(langStrings[0],null);
                	hasSavedGame = true;
                }
                catch(Exception e){hasSavedGame = false;}                
				((List)currentScreen).append(langStrings[1],null);
				((List)currentScreen).append(langStrings[2],null);
				((List)currentScreen).append(langStrings[3],null);
				((List)currentScreen).append(langStrings[4],null);
				((List)currentScreen).append(langStrings[5],null);				
                
                break;                
                                
            case 66:
            	game = null;
            	// When the sequence runs out, the nested setScreen(65) builds, shows and sets the
            	// main menu as the state, and this call then adds the same back command and
            	// listener to that menu and shows it again.
            	if(sequenceIndex >= screenSequence.length)
            		setScreen((byte)65);
            	else
            	{
            		// Positive entries are string indices shown as a form with OK; other entries
            		// build a board for that stage, and a key press on the canvas then calls
            		// setScreen(66) for the next entry.
            		if(screenSequence[sequenceIndex] > 0)
            		{
                        currentScreen = new Form(langStrings[4]);                        
                        ((Form)currentScreen).append(langStrings[screenSequence[sequenceIndex]]);
                        currentScreen.addCommand(okCommand);
            		}
            		else
            		{	
                        game = new SnakeBoard(this,true,screenSequence[sequenceIndex]);
            		}
            		sequenceIndex++;
             	}
            	break;
            case 67://settings menu                
            	currentScreen = new List(langStrings[2],List.IMPLICIT);                
				((List)currentScreen).append(langStrings[6],null);
				((List)currentScreen).append(langStrings[7],null);
				((List)currentScreen).append(langStrings[8],null);
				((List)currentScreen).append(langStrings[9],null);
				((List)currentScreen).append(langStrings[10],null);
                break;
            case 69:                
            case 70:
            case 71:
            	// 69 is lights, 70 sound and 71 vibration; each list offers string 12 then string
            	// 11, and commandAction treats index 0 as off.
            	int title = 9;
            	if(this.state == 70)
            		title = 8;
            	if(this.state == 71)
            		title = 10;
            	currentScreen = new List(langStrings[title],List.IMPLICIT);                
                ((List)currentScreen).append(langStrings[12],null);
                ((List)currentScreen).append(langStrings[11],null);
            	break;
            case 72:
            	// The six items map to SnakeBoard.selectedStage values -1 to 4.
            	currentScreen = new List(langStrings[2],List.IMPLICIT);
                ((List)currentScreen).append(langStrings[14],null);
                ((List)currentScreen).append(langStrings[15],null);
                ((List)currentScreen).append(langStrings[16],null);
                ((List)currentScreen).append(langStrings[17],null);
                ((List)currentScreen).append(langStrings[18],null);
                ((List)currentScreen).append(langStrings[19],null);
            	break;
            	
            case 73:
            	currentScreen = new LevelCanvas(this,level);
            	currentScreen.addCommand(okCommand);
            	break;
        }

        if (currentScreen != null)
        {
            currentScreen.addCommand(backCommand);
            currentScreen.setCommandListener(this);
            display.setCurrent(currentScreen);
        }
        else
        {
            gameCanvas.needsRepaint = true;
            gameCanvas.refresh();
            display.setCurrent(gameCanvas);
        }
    }

    /**
     * handler for commands
     * @param c the command to be handled
     * @param s the displayable in which the command was entered
     **/
    public final void commandAction(Command c,Displayable s)
    {
        // Back from the main menu exits, from a settings page (69 to 73) returns to the settings
        // menu, and from anywhere else goes to the main menu.
        if (c==backCommand)
        {
            switch(state)
            {
                case 65:
                    exiting=true;
                    destroyApp(true);
                    notifyDestroyed();
                    break;
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                	setScreen((byte)67);
                	break;
                default:
                    setScreen((byte)65);
                    break;
            }
        }
        
        // OK exists only on the level screen and the instruction form: the first stores the level
        // and returns to settings, the second steps to the next instruction entry.
        if(c==okCommand)
        {
        	if(state == 73)
        	{
        		level = (byte)(((LevelCanvas)s).selectedLevel);
        		setScreen((byte)67);
        	}
        	else
        		setScreen((byte)66);
        }

        if(c==List.SELECT_COMMAND)
        {
        	int index = ((List)s).getSelectedIndex();
        	switch(state)
            {
        	case 65:
        		// With a saved game, item 0 (resume) becomes -1 and item 1 becomes 0 (new game),
        		// so the cases below match the menu without resume.
        		if(hasSavedGame)
        			index--;
        		switch(index)
        		{
        		case -1:
        			setScreen((byte)(-121));
        			break;
        		   case 0:
        		    	setScreen((byte)(-125));
        			break;   	
                case 1:
                    setScreen((byte)67);//, settings
                    break;
                case 2:
                    setScreen((byte)-122);//, high scores
                    break;
                case 3:
                	sequenceIndex = 0;
                    setScreen((byte)66);//, instructions
                    break;
                case 4:
                    exiting=true;
                    destroyApp(true);
                    notifyDestroyed();
                    break;
               } 
        		break;
        	case 67:
        		switch (index)
        		{
        			case 0:
        				setScreen((byte)72);
        				break;
        			case 1:
        				setScreen((byte)73);
        				break;
        			case 2:
        				setScreen((byte)70);//sound
        				break;
        			case 3:
        				setScreen((byte)69);//lights
        				break;
        			case 4:
        				setScreen((byte)71);//vibration
        				break;
        		}
        		break;
        	case 69:
        		if(index==0)
        			lightsOn = false;
        		else 
        			lightsOn = true;
        		DeviceControl.setLights(0,lightsOn?100:0);
        		// Each option change passes through the confirmation screen (68), which returns to
        		// settings after 30 ticks or a key press.
        		setScreen((byte)68);
        		break;
        	case 70:
        		if(index==0)
        			soundOn = false;
        		else
        			soundOn = true;
        		setScreen((byte)68);
        		break;
        	case 71:
        		if(index==0)
        			vibrationOn = false;
        		else
        			vibrationOn = true;
        		setScreen((byte)68);
        		break;
        	case 72:
        		switch(index)
        		{
        		case 0:
        			SnakeBoard.selectedStage = -1;
        			break;
        		case 1:
        			SnakeBoard.selectedStage = 0;
        			break;
        		case 2:
        			SnakeBoard.selectedStage = 1;
        			break;
        		case 3:
        			SnakeBoard.selectedStage = 2;
        			break;
        		case 4:
        			SnakeBoard.selectedStage = 3;
        			break;
        		case 5:
        			SnakeBoard.selectedStage = 4;
        			break;
        		}
        		setScreen((byte)68);
        		break;
        	}
        }
    }

    /**
     * updates state once per tick event, including the storyboard and the dynamics of
     * the game
     **/
    public final void tick()
    {
        // A tick already under way can still run during exit and pause, so these guards stop its updates.
        if(exiting)
            return;

        if(paused)
            return;
                
        // Counts ticks since the last setScreen; at 66 ms each, 80 ticks is about 5.3 s and 30
        // ticks about 2 s.
        tickCount++;

        switch(state)
        {           
            case -127://introduction
            case -123://end game   	
                
            	// The intro and end-game screens go to the main menu after 80 ticks or when
            	// advanceRequested is set; a key on them also switches directly through
            	// BoardCanvas.keyPressed.
            	if(tickCount >= 80 || gameCanvas.advanceRequested)
            		setScreen((byte)65);
                gameCanvas.refresh();
                break;
                
            case -122://high score screen
        	case -125:  //game screen	
        	// Instruction stages run on a board too, so it is stepped and repainted here; while
        	// state 66 shows a form, game is null and nothing runs.
        	case 66:
            	if(game!=null)
            	{
            		game.update();
            		gameCanvas.refresh();
            	}
            	break;
            case 68:
            	if(tickCount >= 30 || gameCanvas.advanceRequested)
            		setScreen((byte)67);
            	gameCanvas.refresh();
            	break;
            }
            // Reached on every tick that passes the guards, so a request never carries into a
            // later screen.
            gameCanvas.advanceRequested = false;
    }

    /**
     * the paint method, draws the current screen and any associated animation
     * there's some screens which use their own canvas with its own dedicated paint method
     * @param g Graphics context of the current device
     **/
    public final void render(Graphics g)
    {
        // Called from BoardCanvas.paint; states with no case here, such as the -1 used during a
        // screen change, draw nothing.
        switch(state) {
            case -127://intro
            {
                g.drawImage(BoardCanvas.snakeImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case -123://game over
                g.setColor(0xbaba75);
                g.fillRect(0, 0, 176, 208);
				// The clip keeps the image out of the bottom 38 pixels, where the score is drawn.
				g.setClip(0,0,176,208-38);
                g.drawImage(BoardCanvas.snakeImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            	g.setColor(0x000000);
            	BoardCanvas.drawNumber(g,58,183,game.score,6);
				g.setClip(0,0,176,208);
            	if(newHighScore)
            	{
            		// Steps 0 to 5, one step per 5 ticks; at 0 only the buttons show, and from 1
            		// to 5 the number strip moves 8 pixels left per step behind an 8-pixel-wide
            		// clip.
            		int cOff1 = ((tickCount / 5) % 6);
					DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            		dg.drawPixels(BoardCanvas.buttonPixels,true,0,19,33,179,19,21,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
               		dg.drawPixels(BoardCanvas.buttonPixels,true,0,19,208 - 84,179,19,21,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
               		if(cOff1 > 0)
               		{
               			g.setClip(39,180,8,18);
               			dg.drawPixels(BoardCanvas.numberPixels,true,0,32,38 - cOff1*8,181,32,18,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
               			g.setClip(130,180,8,18);
               			dg.drawPixels(BoardCanvas.numberPixels,true,0,32,129 - cOff1*8,181,32,18,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
               			g.setClip(0,0,176,208);
               		}
            	}
            	break;            	

            case -122://high score screen
                if (game != null)
                    game.paint(g);
                g.drawImage(BoardCanvas.noOneImage,176-139,69,Graphics.LEFT | Graphics.TOP);
            	g.drawImage(BoardCanvas.noOneImage,176-44,69,Graphics.LEFT | Graphics.TOP);
            	g.drawImage(BoardCanvas.hiScoreImage,176-122,62,Graphics.LEFT | Graphics.TOP);
            	g.drawImage(BoardCanvas.hiScoreImage,54,151,Graphics.LEFT | Graphics.TOP);
            	BoardCanvas.drawNumber(g,60,68,highScore,6);
            	BoardCanvas.drawNumber(g,60,157,prevScore,6);
            	break;
            case -125:  //game screen
            	if(game!=null)
                game.paint(g);
            	break;
            case 66:
            	if(game!=null)
                game.paint(g);
            	break;
            case 68:
            	int cOff;
            	// The tick mark advances through frames 0, 1 and 2, one per 5 ticks, and tickPhase
            	// then holds frame 2 until the next setScreen.
            	if(tickPhase == 0)
            	{
            		cOff = ((tickCount / 5) % 3);
            		if(cOff==2)
            			tickPhase = 1;
            	}
            	else
            		cOff = 2;
            	g.drawString(langStrings[13],20,24,Graphics.LEFT|Graphics.TOP);
            	g.setClip(176-21-20,20, 21,21);
            	// The strip is shifted so frame cOff lands in the 21-pixel clip at x 135: frame 0
            	// draws the strip at 135, frame 2 at 93.
            	g.drawImage(BoardCanvas.tickImage, 176-21*(cOff+1)-20, 20, Graphics.LEFT | Graphics.TOP);
        		g.setClip(0,0,208,176);
            	break;
        	}
    }

    /**
     * loads the sound data from the jar file and initializes it
     **/
    public final void loadSounds()
    {
        try
        {        	
            int length;
            byte[] toneData;
            InputStream in = getClass().getResourceAsStream("/snake.nok");
                        
            sounds = new Sound[2];

            // Each tone record in snake.nok is a two-byte little-endian length followed by that
            // many bytes; a failure stops loading and leaves later sounds unset.
            for (int s = 0; s < sounds.length; s++)
            {
                length = (short) (in.read() | ((in.read() & 0xFF) << 8));
                toneData = new byte[length];
                in.read(toneData);
                sounds[s] = new Sound(toneData,Sound.FORMAT_TONE);
                sounds[s].init(toneData,Sound.FORMAT_TONE);
                sounds[s].setGain(100);
            }
            in.close();
        }
        catch (Exception e)
        {
            System.err.println("could not load sounds :"+e.toString());
        }
    }

    /**
     * plays a sound
     * @param sound the sound we're about to play
     **/
    public final void playSound(int sound)
    {
    	// Nothing plays with sound off; a bad index or an unloaded sound is absorbed by the catch.
    	if(!soundOn)
    		return;
        try
        {
            sounds[sound].play(1);
        }
        catch (Exception e) { }
    }
    
    /**
     * Layout of record 1 in "OPT" (9 bytes): 0 sound, 1 lights, 2 vibration (1 means on), 3-4 high
     * score and 5-6 previous score (little-endian), 7 level, 8 selectedStage.
     */
    private final void loadOptions()
    {
    	try
    	{
    	RecordStore options = RecordStore.openRecordStore("OPT",false);
       	byte[] optData = options.getRecord(1);
       	
       	options.closeRecordStore();
       	options = null;
       	
       	if(optData[0]==1)
       		soundOn = true;
       	else
       		soundOn = false;
       	
       	if(optData[1]==1)
       		lightsOn = true;
       	else
       		lightsOn = false;
       	
       	if(optData[2]==1)
       		vibrationOn = true;
       	else
       		vibrationOn = false;
       	
       	// Little-endian: bytes 0x2C and 0x01 give 44 + 256 = 300.
       	highScore = optData[3]&0xFF;
       	highScore += (optData[4]&0xFF)<<8;
       	
       	prevScore = (optData[5]&0xFF);
       	prevScore += (optData[6]&0xFF)<<8;
       	
       	level = optData[7];
       	SnakeBoard.selectedStage = optData[8];
       	optData = null;
    	}
    	catch(Exception e)
    	{
    		// No store on first run lands here; vibration, scores and selectedStage keep their field
    		// values.
    		soundOn = true;
    		lightsOn = true;
    		level = 0;
    	}
    }
    
    private final void saveOptions()
    {
    	try
    	{	    	
	    	// Deleting and recreating the store leaves exactly one record, so the new record gets
	    	// ID 1, the one loadOptions reads.
	    	try{RecordStore.deleteRecordStore("OPT");}catch(Exception e){}
	     	RecordStore options = RecordStore.openRecordStore("OPT",true);
	    	
	     	byte optData[] = new byte[9];
	     	
	     	if(soundOn)
	     		optData[0] = 1;
	     	else
	     		optData[0] = 0;
	     	if(lightsOn)
	     		optData[1] = 1;
	     	else
	     		optData[1] = 0;
	     	if(vibrationOn)
	     		optData[2] = 1;
	     	else
	     		optData[2] = 0;
	     	
	     	// Scores above 65535 keep only their low 16 bits.
	     	optData[3] = (byte)(highScore&0xFF);
	     	optData[4] = (byte)((highScore>>8)&0xFF);
	     	
	     	optData[5] = (byte)(prevScore&0xFF);
	     	optData[6] = (byte)((prevScore>>8)&0xFF);
	     	
	     	optData[7] = level;
	     	optData[8] = SnakeBoard.selectedStage;
	     	
	     	options.addRecord(optData, 0, optData.length);
	     	
	    	options.closeRecordStore();
	    	options = null;
	    	optData = null;
    	}
    	catch(Exception e)
    	{
    		System.err.println("Error saving options:"+e.toString());
    	}
    }
    
}
