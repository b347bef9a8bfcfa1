import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class SnakeBoard
{
  /**
   * Six stages of 21 columns by 18 rows, row-major (index x + y*21). 0 is open ground; any other
   * value is a wall drawn with wallFrames[value-1]. This must be loaded before a board with a
   * stage is built.
   */
  public static byte[][] stageData = null;

  public static void loadStageData(Snake snake)
  {
    try
    {
      InputStream in = snake.getClass().getResourceAsStream("/data");
      DataInputStream din = new DataInputStream(in);
      stageData = new byte[6][];
      for (int i = 0 ; i < stageData.length ; i++)
      {
        stageData[i] = new byte[21*18];
        din.read(stageData[i], 0, 21*18);
      }
      din.close();
    }
    catch (Exception e)
    {
      System.err.println("Error loading gameplay static data : "+e.toString());
    }
  }

  public static byte selectedStage = -1;
// body data: one byte per segment, tail first, head last
// the low nibble is the direction taken to enter the cell (1 up, 2 left, 4 down, 8 right),
// 0x10 marks a joint added by growth, 0x60 holds the bend bits

  public byte[] cells; // body data
  public byte[] stageMap;
  public int length; // current length
  public Snake snake; // calling midlet
  public boolean grow = false; // grow by one segment on the next move
// states
  public int crashTimer; // prolonged snake death timer
  public int stage; // current level
  public boolean dirty = false; // if true, we need to redraw the entire board
  public boolean bonusErase = false;
  public int tick;
  public int moveInterval;
  public int score;
// bonuses
  public int bonusTimer;
  public int bonusX,bonusY;
  public int bonusType;
// food
  public int foodX,foodY;
// setup

  public int pointsPerFood = 1;
// input
  public byte queuedDir;
  public byte dir;
  public byte lastDir;
// repaint area tracking
  public byte drawnDir;
  public int headX,headY, prevHeadX,prevHeadY;
// recall head and neck positions for the partial repaint
  public int headDrawX,headDrawY, neckDrawX,neckDrawY;
// demo mode
  public boolean demo = false;
  public int mode;
  public int demoDelay;
  public int demoIndex;
  public int[] demoTimings = null;
  public int[] demoPositions = null;
  public boolean hintMode = false;
// misc
  public Random random;
  public boolean resumed = false;

  public SnakeBoard(Snake snake, boolean restart)
  {
    this(snake, restart, 1);
  }

  public SnakeBoard(Snake snake, boolean restart, int demo_mode)
  {
    this.snake = snake;
    cells = new byte[512];
// set states
    lastDir = 40;
    drawnDir = lastDir;
    boolean loaded = false;
// demo check
    if (demo_mode < 0)
	demo = true;
    // A restart deletes the saved game; otherwise the game is loaded. resumed is set whether or
    // not the load succeeds, and while it is set update() does nothing.
    if (!demo)
	if (restart)
	    try
	    {
		RecordStore.deleteRecordStore("SNK");
	    }
	    catch (Exception e) {}
	else
	    {
		loaded = loadGame();
		resumed = true;
	    }
    if (!loaded)
    {
      // A load that failed partway may have set these.
      score = 0;
      lastDir = 40;
      length = 6;
      // Positions are in pixels on an 8-pixel grid: 14<<2 is x 56 (cell 7) and 9<<3 is y 72 (cell
      // 9).
      headX = 14<<2;
      headY = 9<<3;
      prevHeadX = headX;
      prevHeadY = headY;
      foodX = 8<<2;
      foodY = 4<<3;
// initial tail shape
      for (int i = 0 ; i < length ; i++)
	cells[i] = lastDir;
// set stage & timings
      stage = selectedStage;
      // The snake moves once every moveInterval updates. Level 8 gives 2 and level 1 gives 9.
      if (demo)
	  moveInterval = 2;
      else
	  moveInterval = 2 + (8-snake.level);
      pointsPerFood = 1 + snake.level;
      bonusTimer = 0;
    }
    random = new Random();
// demo mode overrides
    if (demo)
    {
	stage = -1;
	mode = demo_mode;
	demoTimings = DEMO_TIMINGS[-mode-1];
	demoPositions = DEMO_POSITIONS[-mode-1];
	demoIndex = 0;
	demoDelay = demoTimings[demoIndex];
	foodX = demoPositions[0] << 3;
	foodY = demoPositions[1] << 3;
	switch (demo_mode)
	{
	  case -5 : // bonus demo
			headX = 8<<2;
			headY = 10<<3;
			// Only coordinates of 0 or more are drawn, so -1 hides the food.
			foodX = -1;
			foodY = -1;
			bonusX = demoPositions[0] << 3;
			bonusY = demoPositions[1] << 3;
			bonusTimer = 100;
			bonusType = 1+Math.abs(random.nextInt())%7;
			break;
	  case -4 : // dynamic
			headX = 12<<2;
			headY = 2<<3;
			break;
	  case -3 : // cornered
			headX = 18<<2;
			headY = 7<<3;
			stage = 5;
			length = 10;
			for (int i = 0 ; i < length ; i++)
			    cells[i] = lastDir;
			break;
	  case -2 : // hint
			hintMode = true;
			headX = 12<<2;
			headY = 2<<3;
			break;
	  case -1 : // tutorial
			headX = 12<<2;
			headY = 2<<3;
			break;
	}
    }
// set stage map
    if (stage == -1)
      stageMap = null;
    else
      stageMap = stageData[stage];
// paint correctly on 1st cycle
    dirty = true;
    drawnDir = lastDir;
    prevHeadX = headX;
    prevHeadY = headY;
    drawBackground();
  }
// draw background for the first time
  public final void drawBackground()
  {
// obtain needed graphics objects to draw upon buffer
    Graphics g = BoardCanvas.bufferImage.getGraphics();
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
// <bg>
    for (int bgy = 0 ; bgy < 208 ; bgy += 32)
      for (int bgx = 0 ; bgx < 176 ; bgx += 32)
	  g.drawImage(BoardCanvas.sandImage, bgx, bgy, Graphics.LEFT | Graphics.TOP);
// draw map
    if (stage != -1)
	for (int y = 0 ; y < 18*8 ; y += 8)
	{
	  // i is the row's start in the map. The board area begins at screen (4, 32).
	  int i = (y>>3)*21;
	  for (int x = 0 ; x < 21*8 ; x += 8, i++)
	    if (stageMap[i] != 0)
		dg.drawPixels(BoardCanvas.wallFrames[stageMap[i]-1], true, 0, 8, 4+x, 32+y, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
    // The score panel appears in play and in the dynamic demo (mode -4) only.
    if (!demo || mode==-4)
    g.drawImage(BoardCanvas.scoreImage, 0, 208 - BoardCanvas.scoreImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    g.drawImage(BoardCanvas.bannerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
  }
// PAINT
  public final void paint(Graphics g)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
// always redraw the entire board
	dirty = true;
    if (dirty)
	g.drawImage(BoardCanvas.bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    else
    {
// bonus - check if erasure needed
	if (bonusErase)
	{
	    repaintRegion(g, bonusX+4, bonusY+32, 8, 8);
	    bonusErase = false;
	}
// head/neck - fix possible need for y-wrapping. if painted twice, so be it
	int headErasePosX = headX;
	int headErasePosY = headY;
	switch (lastDir)
	{
	    case 1 : headErasePosY+=8; break;
	    case 2 : headErasePosX+=8; break;
	    case 4 : headErasePosY-=8; break;
	    case 8 : headErasePosX-=8; break;
	}
// fix neck repaint area wrapping
	if (headErasePosY <= 0)
	    headErasePosY += 208 - BoardCanvas.scoreImage.getHeight();
	if (headErasePosY >= 208 - BoardCanvas.scoreImage.getHeight())
	    headErasePosY -= 208 - BoardCanvas.scoreImage.getHeight();
	if (headErasePosX <= 0)
	    headErasePosX += 176;
	if (headErasePosX >= 176)
	    headErasePosX -= 176;
	    repaintRegion(g, headErasePosX-1, headErasePosY-2, 8+1, 8+1);
// fix previous erasal in case of change in direction
	if (drawnDir != lastDir)
	{
	    int neckErasePosX = prevHeadX;
	    int neckErasePosY = prevHeadY;
// fix neck repaint area according to possibly offsets from the previous iteration
	    int neckEraseW = 6;
	    int neckEraseH = 6;
	    switch (drawnDir)
	    {
		case 1 : neckErasePosY-=12; neckEraseW=7; neckEraseH=4; break;
		case 2 : neckErasePosX-=12; neckEraseW=4; neckEraseH=6; break;
		case 4 : neckErasePosY+=16; neckEraseW=7; neckEraseH=4; break;
		case 8 : neckErasePosX+=16; neckEraseW=4; neckEraseH=6; break;
	    }
// fix neck repaint area wrapping
	    if (neckErasePosY <= 0)
		neckErasePosY += 208 - BoardCanvas.scoreImage.getHeight();
	    if (neckErasePosY >= 208 - BoardCanvas.scoreImage.getHeight())
		neckErasePosY -= 208 - BoardCanvas.scoreImage.getHeight();
	    if (neckErasePosX <= 0)
		neckErasePosX += 176;
	    if (neckErasePosX >= 176)
		neckErasePosX -= 176;
        repaintRegion(g, neckErasePosX, neckErasePosY, neckEraseW, neckEraseH);
	    drawnDir = lastDir;
	}
	prevHeadX = headErasePosX;
	prevHeadY = headErasePosY;
// repaint the previous neck + head areas
        repaintRegion(g, headDrawX+4, headDrawY+32, 6, 6);
        repaintRegion(g, neckDrawX+4, neckDrawY+32, 6, 6);
    }
// set direct to draw inside board area
    g.setClip(4, 32, 168, 144);
// draw food
    if (foodX > -1 && foodY > -1)
      dg.drawPixels(BoardCanvas.foodFrames[0], true, 0, 10, foodX+4-1, foodY+32-1, 10, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
// draw bonus (if needed)
    if (bonusTimer > 0)
      dg.drawPixels(BoardCanvas.foodFrames[bonusType], true, 0, 10, bonusX+4-1, bonusY+32-1, 10, 10, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
// draw the snake, blinking while crashed
    int segX = headX;
    int segY = headY;
    // The snake is drawn while crashTimer/4 is even, so during a crash it shows for 4 updates and
    // hides for 4. At 0 it is always drawn.
    if ((crashTimer/4)%2 == 0)
    {
    int frame = 2; // kept across segments when a direction is not recognised
    for (int i = length-1 ; i >= 0 ; i--)
    {
	int offX = 0;
	int offY = 0;
	int size = 8;
	switch (cells[i] & 0xF)
	{
	  case 1 : frame = 2; break;
	  case 2 : frame = 1; break;
	  case 4 : frame = 5; break;
	  case 8 : frame = 0; break;
	}
	// The head looks at the cell ahead in lastDir, wrapped to the 168x144 board. With food or an
	// active bonus there it uses the eating frames 36..41, otherwise 30..35. For vertical moves,
	// bend bits 0x20 choose between the two tiles.
	if (i == length-1)
	{
	  int fx = headX;
	  int fy = headY;
	  switch (lastDir)
	  {
	    case 1 : fy-=8;  break;
	    case 2 : fx-=8;  break;
	    case 4 : fy+=8;  break;
	    case 8 : fx+=8;  break;
	  }
	  if (fy <= 0)
	    fy += 144;
	  if (fy >= 144)
	    fy -= 144;
	  if (fx <= 0)
	    fx += 168;
	  if (fx >= 168)
	    fx -= 168;
	  if (((fx == foodX) && (fy == foodY)) || ((bonusTimer > 0) && (fx == bonusX) && (fy == bonusY)))
	  { // the head faces the food (or bonus), so draw the eating head
	    size = 10;
	    switch (cells[i] &0xF)
	    {
		case 1 : if ((cells[i]&0x60) == 0x20) {frame = 38; offX=-1;  offY=-2;} else {frame = 39; offX=-1;  offY=-2;} break;
		case 2 : frame = 37; offX=-2;  offY=-1; break;
		case 4 : if ((cells[i]&0x60) == 0x20) {frame = 41; offX=-1;  offY=0;} else {frame = 40; offX=-1;  offY=0;} break;
		case 8 : frame = 36; offX=0;  offY=-1; break;
	    }
	}
	else
	{
	    size = 10;
	    switch (cells[i] & 0xF)
	    {
		case 1 : if ((cells[i]&0x60) == 0x20) {frame = 32; offX=-1;  offY=-2;} else {frame = 33; offX=-1;  offY=-2;} break;
		case 2 : frame = 31; offX=-2;  offY=-1; break;
		case 4 : if ((cells[i]&0x60) == 0x20) {frame = 35; offX=-1;  offY=0;} else {frame = 34; offX=-1;  offY=0;} break;
		case 8 : frame = 30; offX=0;  offY=-1; break;
	    }
	}
    }
	// The OR of this cell's direction and the one ahead has two bits only at a turn. Those cases
	// pick corner frames 6..9, and straight segments keep the frame chosen above.
	if (i > 0) // corner sections
	{
	    if (i == 1)
	    {
		neckDrawX = segX;
		neckDrawY = segY;
	    }
	    int d = (cells[i]|cells[i+1])&0xF;
	    int prev = (cells[i+1])&0xF;
	    switch (d)
	    {
		case 1 | 2 : if (prev == 2) {frame = 7;} else {frame = 8;}  break;
		case 2 | 4 : if (prev == 2) {frame = 9;} else {frame = 6;}  break;
		case 1 | 8 : if (prev == 8) {frame = 6;} else {frame = 9;}  break;
		case 4 | 8 : if (prev == 8) {frame = 8;} else {frame = 7;} break;
	    }
	}
	else
	{
	    // The tail cell's position is stored in headDrawX/headDrawY, and the segment at i == 1 is
	    // stored in neckDrawX/neckDrawY.
	    headDrawX = segX;
	    headDrawY = segY;
	    switch (cells[1]&0xF) // the end segment takes its shape from the next segment's direction
	    {
		case 1 : frame = 26; break;
		case 2 : frame = 25; break;
		case 4 : frame = 29; break;
		case 8 : frame = 24; break;
	    }
	}
// apply the 0x10 variant
	if ((cells[i]&0x10) != 0)
	switch (frame)
	{
	  case 0 : frame = 12; break;
	  case 1 : frame = 13; break;
	  case 2 : frame = 14; break;
	  case 5 : frame = 17; break;
	  case 6 : frame = 18; break;
	  case 7 : frame = 19; break;
	  case 8 : frame = 20; break;
	  case 9 : frame = 21; break;
	}
// apply the alternative tile when the bend bits hold 0x40
	if ((cells[i]&0x60) == 0x40)
	switch (frame)
	{
	  case 2 : frame = 3; break;
	  case 5 : frame = 4; break;
	  case 6 : frame = 10; break;
	  case 7 : frame = 11; break;
	  case 14 : frame = 15; break;
	  case 17 : frame = 16; break;
	  case 18 : frame = 22; break;
	  case 19 : frame = 23; break;
	  case 26 : frame = 27; break;
	  case 29 : frame = 28; break;

	}
// draw clipped at the top of the screen
	int drawY = segY+32 + offY;
	if (drawY >= 0)
	{
	    dg.drawPixels(BoardCanvas.tileFrames[frame], true, 0, size, segX+4 + offX, drawY, size, size, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	else
	{
	    // Rows above the screen are skipped by starting one tile row further in per hidden row.
	    // drawY -2 with a 10-wide tile starts at offset 20 and draws 8 rows at y 0.
	    dg.drawPixels(BoardCanvas.tileFrames[frame], true, (-drawY)*size, size, segX+4 + offX, 0, size, size + drawY, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
// step back to the next segment
	  switch (cells[i]&0xF)
	  {
	    case 1 : segY += 8; break;
	    case 2 : segX += 8; break;
	    case 4 : segY -= 8; break;
	    case 8 : segX -= 8; break;
	  }
	  if (segX <= 0)
	    segX += 168;
	  if (segX >= 168)
	    segX -= 168;
	  if (segY <= 0)
	    segY += 144;
	  if (segY >= 144)
	    segY -= 144;
      }
     }
// set full drawing
     g.setClip(0, 0, 176, 208);
// if in hint display, draw marker over it
     if (demo && hintMode)
     {
	int hintX = 31<<2;
	int hintY = 35<<2;
	dg.drawPixels(BoardCanvas.hintPixels, true, 0, 19+33, hintX, hintY, 18+34, 7+61, 0, DirectGraphics.TYPE_USHORT_4444_ARGB); // draw hint
// also draw the current arrow
	if (dir != 0)
	{	
	    // sprite holds a keypad digit (2 up, 4 left, 8 down, 6 right). Minus one, it is a cell in
	    // a 3-column grid with 16x13-pixel steps, so down (8) lands in column 1, row 2, at (143,
	    // 175).
	    int sprite = 0;
	    switch (dir)
	    {
 	      case 1 : sprite = 2; break;
      	      case 2 : sprite = 4; break;
	      case 4 : sprite = 8; break;
	      case 8 : sprite = 6; break;
	    }
	    if (sprite > 0)
	    {
	      if (sprite == 11)
		sprite = 12;
	      if (sprite == 0)
		sprite = 11;
	      sprite--;
	      int xd = (sprite%3);
	      int yd = (sprite/3);
	      g.drawImage(BoardCanvas.kyImage, (hintX+3)+(16*xd), (hintY+9)+(13*yd), Graphics.LEFT | Graphics.TOP);
	    }
	}
     }
//<score>
    if (!demo || mode==-4)
    {
    BoardCanvas.drawNumber(g, 15, 187, score, 6);
    BoardCanvas.drawNumber(g, 99, 187, bonusTimer, 4);
    }
//</score>
    dirty = false;
  }
// repaint a region by clipping to it and redrawing the buffer
  public final void repaintRegion(Graphics g, int x, int y, int w, int h)
  {
	// The rectangle is clamped to the 176x208 screen. clipRect intersects with the current clip,
	// and the clip is left at the board area afterwards.
	if (y < 0)
	{
		h += y;
		y = 0;
	}
	if (x < 0)
		x = 0;
	if (x + w > 176)
		w -= x + w - 176;
	if (y < 0)
		y = 0;
	if (y + h > 208)
		h -= y + h - 208;
        g.clipRect(x, y, w, h);
	g.drawImage(BoardCanvas.bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(4, 32, 168, 144);
  }
// UPDATE
  public final void update()
  {
	if (resumed)
	    return;
	  if (crashTimer > 0)
	  {
	    crashTimer--;
	    if (crashTimer == 0)
	    {
		try
		{
		    RecordStore.deleteRecordStore("SNK");
		}
		catch (Exception e) {}
	      snake.setScreen((byte)-123);
	    }
// force redraw of next queued frame, since when dead, it won't change (and neither can you alter it).
	    dirty = true;
	    return;
	  }
	  // Applied in this order, the checks keep x in 0..160 and y in 0..136. 0 goes to 168 and back
	  // to 0, and -8 becomes 160.
	  if (headX <= 0)
	    headX += 168;
	  if (headX >= 168)
	    headX -= 168;
	  if (headY <= 0)
	    headY += 144;
	  if (headY >= 144)
	    headY -= 144;
// -
	  tick = (tick+1)%moveInterval;
// bonus
	  if (bonusTimer > 0)
	  if ((tick%2) == 0) // slow down the bonus countdown
	  {
	    // The bonus counts down only on even ticks, so a timer of 25..74 lasts about twice that
	    // many updates.
	    bonusTimer--;
	    if (bonusTimer == 0)
	    {
	      bonusErase = true;
	    }
	  }
	  if (tick != 0)
	    return;
// - ok, move now -
	int instruction;
	if (demo)
	{
	    // A delay of zero or less pauses the snake. It counts up by one per move tick without
	    // moving, so -2 holds the snake for three ticks before the next instruction is read.
	    if (demoDelay <= 0)
	    {
		demoDelay++;
		return;
	    }
	    demoDelay--;
	    // After the starting delay the script holds pairs: demoIndex+1 is the instruction and the
	    // value after it is the delay until the next one. A pending key press takes the place of
	    // the scripted instruction and ends the demo.
	    if (demoDelay == 0) // read next instruction or mark end of demo
	    {
		instruction = demoTimings[demoIndex+1];
		demoIndex += 2;
		if (queuedDir != 0)
		    instruction = 16;
		switch (instruction)
		{
		    case 16 :
// end of demo (or key pressed)
			    snake.setScreen((byte)66);
			    return;
		    // Clearing the direction returns before moving. With dir at zero the snake keeps its
		    // last direction and the hint arrow is hidden.
		    case 32 : dir = 0;
			    demoDelay = demoTimings[demoIndex];
			    return;
		    default :
		    		dir = (byte)instruction;
				demoDelay = demoTimings[demoIndex];
				break;
		}
	    }
	}
	else
	if (queuedDir != 0)
	{
	    // The mask only selects the case. 0x20 and 0x40 rotate relative to lastDir, and any other
	    // key is taken as pressed and filtered below.
	    dir = (byte)(queuedDir & ~lastDir);
	    switch (dir)
	    {
		case 0x20 : // rotate clockwise
			switch (lastDir){case 1: dir=8; break; case 2: dir=1; break; case 4: dir=2; break; case 8: dir=4; break; default: break;} break;
		case 0x40 : // rotate counter-clockwise
			switch (lastDir){case 1: dir=2; break; case 2: dir=4; break; case 4: dir=8; break; case 8: dir=1; break; default: break;} break;
		default : dir = queuedDir; break;
	    }
	  queuedDir = 0;
	}
	else
	  dir = lastDir;
// only turns perpendicular to the current direction are taken
	byte turn = (byte)(dir & ~lastDir);
	byte move;
	// Moving vertically keeps only the horizontal bits of the turn, and the reverse when moving
	// horizontally. A reversal or a key along the current axis leaves move at zero, so the snake
	// goes straight on.
	if ((lastDir&(1|4)) != 0)
	  move = (byte)(turn & (2|8));
	else
	  move = (byte)(turn & (1|4));
	if (move == 0)
	  move = lastDir;
// move the head and compute the position after it
	int nextX = headX;
	int nextY = headY;
	switch (move)
	{
	  case 1 : headY -= 8; nextY = headY-8;  break;
	  case 2 : headX -= 8; nextX = headX-8;  break;
	  case 4 : headY += 8; nextY = headY+8;  break;
	  case 8 : headX += 8; nextX = headX+8;  break;
	}
	if (headX <= 0)
	headX += 168;
	if (headX >= 168)
	  headX -= 168;
	if (headY <= 0)
	  headY += 144;
	if (headY >= 144)
	  headY -= 144;
// perform wrap correction for next position in crash test below
	if (nextX <= 0)
	  nextX += 168;
	if (nextX >= 168)
	  nextX -= 168;
	if (nextY <= 0)
	  nextY += 144;
	if (nextY >= 144)
	  nextY -= 144;
// crash test against the body
	int x = headX;
	int y = headY;
	for (int i = length-1 ; i > 0 ; i--)
	{
	  switch (cells[i] & 0xF)
	  {
	    case 1: y += 8; break;
	    case 2: x += 8; break;
	    case 4: y -= 8; break;
	    case 8: x -= 8; break;
	  }
	  if (x <= 0)
	    x += 168;
	  if (x >= 168)
	    x -= 168;
	  if (y <= 0)
	    y += 144;
	  if (y >= 144)
	    y -= 144;
	  // Walking back from the moved head, each body cell except the tail cell 0 is compared with
	  // the cell one step beyond the head.
	  if (x == nextX && y == nextY)
	  {
	    crashTimer = 40;
	    break;
	  }
	}
// stage wall test
	if (crashTimer == 0)
	    if (stage != -1)
	    {
		x = (headX/8)%21;
		y = (headY/8)%18;
		if (stageMap[x+y*21] != 0)
		    crashTimer = 40;
	    }
// if dead, reverse update and don't draw
	if (crashTimer == 40)
	{
	  // A crash undoes the head move and leaves cells unchanged. crashTimer then counts down from
	  // 40 on every update, not only on move ticks.
	  switch (move)
	  {
	    case 1 : headY += 8; break;
	    case 2 : headX += 8; break;
	    case 4 : headY -= 8; break;
	    case 8 : headX -= 8; break;
	  }
	  if (headX <= 0)
	    headX += 168;
	  if (headX >= 168)
	    headX -= 168;
	  if (headY <= 0)
	    headY += 144;
	  if (headY >= 144)
	    headY -= 144;
	  snake.playSound(1);
	  return;
	}
	else
	{
// set the bend bits of the new segment from the previous head segment
	switch (move)
	{
	  // The bend bits record the sense of the last turn. 0x20 follows a clockwise turn (left to
	  // up, up to right) and 0x40 a counter-clockwise one. A straight move copies the previous
	  // head's bits, so a straight run keeps the sense of the turn before it.
	  case 1 : switch (cells[length-1]&0xF) {
				  case 1 : move |= cells[length-1] & 0x60; break;
				  case 2 : move |= 0x20; break;
				  case 8 : move |= 0x40; break;
			      }
				break;
	  case 2 : switch (cells[length-1]&0xF) {
				  case 1 : move |= 0x40; break;
				  case 2 : move |= cells[length-1] & 0x60; break;
				  case 4 : move |= 0x20; break;
			      }
				break;
	  case 4 : switch (cells[length-1]&0xF) {
				  case 2 : move |= 0x40; break;
				  case 4 : move |= cells[length-1] & 0x60; break;
				  case 8 : move |= 0x20; break;
			      }
				break;
	  case 8 : switch (cells[length-1]&0xF) {
				  case 1 : move |= 0x20; break;
				  case 4 : move |= 0x40; break;
				  case 8 : move |= cells[length-1] & 0x60; break;
			      }
				break;
	}
	  // Without growth the new head goes to cells[length] and everything shifts down one, dropping
	  // the tail at cells[0]. With growth the old head is marked 0x10 as a joint and the length
	  // rises by one. cells holds 512 bytes.
	  if (!grow)
	  {
	    cells[length] = move;
	    for (int i = 0 ; i < length ; i++)
	      cells[i] = cells[i+1];
	  }
	  else
	  {
	    cells[length-1] |= 0x10;
	    cells[length] = move;
	    length++;
	    grow = false;
	  }
	  lastDir = (byte)(move&0xF); // bend bits are stripped off
	}
// eat bonus?
	if (bonusTimer > 0)
	if (headX == bonusX && headY == bonusY)
	{
	  snake.playSound(0);
	  if (!demo)
	  score += ((bonusTimer+1)>>4)*pointsPerFood;
	  bonusTimer = 0;
	  grow = true;
	  snake.playSound(0);
	  bonusErase = true; // the eaten bonus must be erased from the screen
	}
// eat food?
	if (headX == foodX && headY == foodY)
	{
	  grow = true;
	  snake.playSound(0);
	  if (!demo)
	  {
	  score += pointsPerFood;
	  int[] positionX = new int[length];
	  int[] positionY = new int[length];
	  x = headX;
	  y = headY;
	  for (int i = length-1 ; i >= 0 ; i--)
	  {
	    positionX[i] = x/8;
	    positionY[i] = y/8;
	    switch (cells[i] & 0xF)
	    {
	      case 1 : y += 8; break;
	      case 2 : x += 8; break;
	      case 4 : y -= 8; break;
	      case 8 : x -= 8; break;
	    }
	    if (x <= 0)
	      x += 168;
	    if (x >= 168)
	      x -= 168;
	    if (y <= 0)
	      y += 144;
	    if (y >= 144)
	      y -= 144;
	  }
	  boolean bonusRequest = false;
// keep picking cells; when a bonus takes the picked cell, pick another one for the food
	  while (true)
	  {
	      int failed = 0;
	      x = Math.abs(random.nextInt())%21;
	      y = Math.abs(random.nextInt())%18;
	      if (x < 2 || y < 2 || x > 19 || y > 16) // leave a border
		  failed = 1;
// same column/row as other food
	      if (x == foodX/8 || y == foodY/8)
		  failed = 1;
// on snake itself
	      for (int i = 0 ; i < length ; i++)
		  if (x == positionX[i] && y == positionY[i])
		      failed = 1;
// on stage itself
	      if (stage != -1)
	      {
		  if (x < 21 && y < 18 && stageMap[x+y*21] != 0)
		      failed = 1;
	      }
	      // A new bonus takes the cell just picked, and the loop runs again to place the food
	      // elsewhere. The column/row test then keeps the food off the bonus's row and column. On
	      // that second pass the request is cleared and the method returns.
	      if (failed != 1)
	      {
		  foodX = x*8;
		  foodY = y*8;
// add a potential bonus
		  if (bonusRequest)
		      bonusRequest = false;
		  else
		    if (bonusTimer <= 0 && (random.nextInt()&0x4) == 0)
		    {
			bonusRequest = true;
			// Bonus types 1..7 index foodFrames after frame 0, which is the food.
			bonusTimer = 25 + Math.abs(random.nextInt())%50;
			bonusType = 1+Math.abs(random.nextInt())%7;
			bonusX = foodX;
			bonusY = foodY;
		    }
		  if (!bonusRequest)
		  {
		      positionX = null;
		      positionY = null;
		      return;
		  }
	      }
	  }
	  }
	  else
	  {
	    score++;
	    // In a demo the score indexes DEMO_POSITIONS triples. A non-zero type in the next triple
	    // places a bonus there and skips one more triple for the food. In the dynamic demo the
	    // first food leads to triple 1 (8, 8, type 1), so the bonus goes to cell (8, 8) and the
	    // food to (15, 9).
	    if (demoPositions[score*3 + 2] != 0)
	    {
		bonusTimer = 100;
		bonusX = demoPositions[score*3 + 0] << 3;
		bonusY = demoPositions[score*3 + 1] << 3;
		bonusType = demoPositions[score*3 + 2];
		if (bonusType == 8)
		    bonusType = 1+Math.abs(random.nextInt())%7;
		score++;
	    }
	    // A -1 cell puts the food at -8, which the wrapped head never reaches and paint never
	    // draws.
	    foodX = demoPositions[score*3 + 0] << 3;
	    foodY = demoPositions[score*3 + 1] << 3;
	  }
	}
  }
// STORE/LOAD
  public final void saveGame()
  {
	// The store is deleted first so the state becomes its only record, which loadGame reads as
	// record 1. The field order must match loadGame, and cells is written as length raw bytes.
	if (demo)
	    return;
    RecordStore r = null;
    try
    {
		    try {
			RecordStore.deleteRecordStore("SNK");
		    } catch (Exception e) {
		    }
		    r = RecordStore.openRecordStore("SNK", true);
	    
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream	dout = new DataOutputStream(bout);
	dout.writeInt(score);
	dout.writeInt(stage);
	dout.writeInt(headX);
	dout.writeInt(headY);
	dout.writeInt(lastDir);
	dout.writeInt(length);
	dout.write(cells, 0, length);
	dout.writeInt(foodX);
	dout.writeInt(foodY);
	dout.writeInt(bonusTimer);
	dout.writeInt(bonusType);
	dout.writeInt(bonusX);
	dout.writeInt(bonusY);
	dout.writeInt(moveInterval);
	dout.writeInt(pointsPerFood);
	dout.close();
	bout.close();
		    byte[] buffer = bout.toByteArray();		    
		    r.addRecord(buffer, 0, buffer.length);
		    
	   r.closeRecordStore();
    }
    catch (Exception e)
    {
      System.err.println("Writing SNK problem : "+e.toString());
      // A store left open could not be deleted by the next save.
      if (r != null)
	  try { r.closeRecordStore(); } catch (Exception e2) {}
    }
  }

  public final boolean loadGame()
  {
    try
    {
		    // Fields are read in saveGame's order. Any failure, including a missing store, returns
		    // false, and the constructor then starts a new game.
		    RecordStore r = RecordStore.openRecordStore("SNK", false);
		    byte[] buffer;
		    try { buffer = r.getRecord(1); } finally { r.closeRecordStore(); }
	   
    ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
    DataInputStream	din = new DataInputStream(bin);
	    	score = din.readInt();
	    	stage = din.readInt();
	    headX = din.readInt();
	    headY = din.readInt();
	    lastDir = (byte)din.readInt();
	    	    length = din.readInt();
	    din.read(cells, 0, length);
	    foodX = din.readInt();
	    foodY = din.readInt();
	    	    bonusTimer = din.readInt();
  	    	    bonusType = din.readInt();
	    bonusX = din.readInt();
	    bonusY = din.readInt();
	    	    moveInterval = din.readInt();
	    	    pointsPerFood = din.readInt();
      din.close();
      bin.close();
			return true;
    }
    catch (Exception e)
    {
      System.err.println("Reading SNK problem : "+e.toString());
    }
	return false;
  }
// ================= demo data
// one script per demo mode (index = -mode-1): a starting delay, then pairs of (instruction, delay)
// an instruction is a direction, 32 to clear the direction, or 16 to end the demo
public static int[][] DEMO_TIMINGS =
	  {
		{9, 4, 3, 2, 5, 4, 3, 8, 12, 16}, // tutorial
		{9, 4, -2, 32, 8, 2, -2, 32, 8, 1, -2, 32, 8, 8, -2, 32, 14, 16}, // hint
		{5, 4, 3, 2, 1, 1, 2, 2, 12, 16}, // cornered
		{10, 4, 4, 2, 6, 4, 3, 8, 14, 16}, // dynamic
		{1000, 16}, // bonus
	  };

// triples of cell x, cell y and bonus type (0 for food, 8 for a random bonus)
public static int[][] DEMO_POSITIONS =
	  {
		{12, 2, 0, 11, 5, 0, 10, 8, 0, -1, -1, 0}, // tutorial
		{5, 5, 0, -1, -1, 0}, // hint
		{-1, -1, 0}, // cornered
		{14, 4, 0, 8, 8, 1, 15, 9, 0, -1, -1, 0}, // dynamic
		{12, 10, 8, -1, -1, 0}, // bonus
	  };
}
