import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one character loaded from a config block. Two coordinate pairs are kept apart:
 * screenX,screenY are moved by step() and used by render() and hitTest(), while posX,posY are
 * used by paint(), attack(), battleHitTest() and particle spawning.
 */
public final class Sprite
{
    int state;
    int posX,posY;
    int screenX,screenY;
    public boolean isSolid;
    int target=-1;
    Image image;
    Image overlay;
    int level;
    long tick;
    int mode;
    boolean visible;
	boolean active;
    int health,maxHealth;
	byte facing;
    String name;
	String scriptFile;
	String imageName;
	int moveX,moveY;
	int width,height;
	int frameIndex,frames,animMode,step,kind=-1;
	int hitX,hitY,hitW,hitH;
	int team,index;
	int attack,defense,money;
	int experience;
	int lastX,lastY;
	int framesSinceRefresh;
	boolean flashing;
	int flashTimer;
		
    public Sprite(String configBlock,int index,int team) 
	{
		this.team=team;
		load(configBlock,index);
	}
	public Sprite(String configBlock,int index) 
	{
		this.team=1;
		load(configBlock,index);
	}
	
	/**
	 * The block comes from the local pack only when that pack holds the key. Otherwise the common
	 * pack must hold it, because getStringAt is called with the lookup result as it is.
	 */
	private void load(String configBlock,int index) 
	{
		// Resolve config text from local pack first, falls back to common pack
		ResourcePack pack = GameScreen.mainPak;
		if(pack == null || pack.findIndex(configBlock) < 0) 
			pack = GameScreen.commonPak;
		
		config = pack.getStringAt(pack.findIndex(configBlock));
		
		this.index=index;
		readInt(config, "PY", 0);
		
		// Read character data fields
		name    = readString(config, "NM", "X");
		level   = readInt(config, "LV", 1);
		experience  = readInt(config, "E", 10);
        money = readInt(config, "MO", 10);
		health  = readInt(config, "HP", 10);
		maxHealth = readInt(config, "XP", 10);
		attack  = readInt(config, "AK", 10);
		defense = readInt(config, "DF", 10);
        
		// Read movement and image fields
		width   = readInt(config, "WI", 24);
		height  = readInt(config, "HE", 24);
		animMode= readInt(config, "XR", 1);
		frames  = readInt(config, "RF", 1);
		step    = readInt(config, "SZ", 4);
		isSolid = readBool(config, "IA", false);
		kind    = readInt(config, "AI", -1);
		
		// Hit-box frame data (comma-separated: x,y,w,h)
		String frameData = readString(config, "FR", "0,0,0,0") + ",";

		// Image and SFX file references
		imageName    = readString(config, "IM", "");
		readString(config, "FI", "");
		scriptFile      = readString(config, "SF", "");
		
		readBool(config, "TP", true);
		
		// Parse hit-box values from frame data
		hitX = GameScreen.parseIntSafe(GameScreen.splitField(frameData, 1, ","));
		hitY = GameScreen.parseIntSafe(GameScreen.splitField(frameData, 2, ","));
		hitW = GameScreen.parseIntSafe(GameScreen.splitField(frameData, 3, ","));
		hitH = GameScreen.parseIntSafe(GameScreen.splitField(frameData, 4, ","));
        
		// Load sprite images (normal + flash variant)
		image = GameScreen.loadCachedImage(pack, imageName);
		// The overlay name replaces the first character of imageName with "/f", so "/hero.png"
		// becomes "/fhero.png". IM must be set, since readString returns null for a missing key
		// with an empty default.
		overlay = GameScreen.loadCachedImage(pack, "/f" + imageName.substring(1, imageName.length()));

		// Release config string to free heap
		config=null;
		// reset() zeroes screenX,screenY and moveX,moveY but leaves posX,posY unchanged.
		reset();
	}
	
	public final void reset()  
	{
        moveY=0;
		moveX=0;
		screenY=0;
        screenX=0;
		facing=1;
        visible=true;
        active=true;
    }
	public final void refresh()  
	{
		framesSinceRefresh=0;
    }
    public final void render(Graphics g,int viewportX,int viewportY)
	{
    	framesSinceRefresh++;
    	// Wrapping keeps tick small enough for the (int) cast in drawFrame.
    	if(tick>99999999)
            tick=0;
		// lastX,lastY hold the viewport offsets passed on the previous call, not the sprite
		// position.
		if(lastX!=screenX||lastY!=screenY)
		tick++;
		// name is never null here because NM defaults to "X". The fixed names choose the facing
		// row passed to drawFrame.
		if(name.compareTo("mark")!=0)
		drawFrame(g,screenX+viewportX,screenY+viewportY,facing);
		if(name.compareTo("mark")==0)
		drawFrame(g,screenX+viewportX,screenY+viewportY+iApp.Screen.animFrame,1);
		if(name.compareTo("sheila")==0)
		drawFrame(g,screenX+viewportX,screenY+viewportY,4);
		lastX=viewportX;
		lastY=viewportY;
    }
	
    public final void attack(Sprite target)
	{
		flashing=true;
		flashTimer=0;
		// This is the same as team!=0 || index!=0, so the sprite with index 0 never harms team 0.
		if(target.team!=0 || target.team==0 && index!=0)
		{
		// A hit lands when the posX,posY pairs are under 50 px apart horizontally and under 20 px
		// vertically.
		if(Math.abs(posX-target.posX)<50 && Math.abs(posY-target.posY)<20)
        {
			target.health-=20;
			// With kind 3, a hit does 6 more damage when the attacker stands within 20 by 10 px of
			// any of the three spots.
			if(kind==3 && target.team!=0 && (Math.abs(iApp.Screen.rainX1-posX)<20 && Math.abs(iApp.Screen.rainY1-posY)<10 || 
			Math.abs(iApp.Screen.rainX2-posX)<20 && Math.abs(iApp.Screen.rainY2-posY)<10 ||
			Math.abs(iApp.Screen.rainX3-posX)<20 && Math.abs(iApp.Screen.rainY3-posY)<10))
			{
			target.health-=6;
			}
        }
		// For an index 0 target, the death handling below runs only when the attacker is within 20
		// by 10 px.
		if(target.index == 0)
    	{
      	if(target.health<=0)
		iApp.Screen.onHeroDefeated();
		int nx=Math.abs(posX-target.posX);
		int ny=Math.abs(posY-target.posY);
		if(nx>20|| ny>10)
		return;
    	}
		if(target.health<=0)
		{
        if(target.team==0)
        iApp.Screen.onEnemyDefeated();
		if(target.index == 0)
    	iApp.Screen.onHeroDefeated();
		if(target.team==1 && target.index!=0)
		iApp.Screen.removeSpawn(target.index);
		}
		}
    }
	public final void paint(Graphics g)
	{
		tick++;
		flashTimer++;
		if(flashing)
        {
        g.fillArc(posX+hitX,posY+hitY+2,hitW,hitH-2,0,360);
    	int flashX, flashY;
    	if (overlay != null) 
    	switch (state) 
    	{
        case 2:
        	// The overlay is right-aligned to the sprite: a width of 24 and an overlay of 16 px
        	// give an 8 px shift.
        	flashX = width - overlay.getWidth();
        	flashY = 0;
        	GameScreen.drawImage(g, overlay, posX + flashX, posY + flashY);
		break;
        default:
        GameScreen.drawRotated(g, overlay, posX, posY, 8192);
		break;
        }
    	// attack() resets flashTimer to 0 and it is incremented before this test, so the overlay
    	// shows for two paint calls.
    	if(flashTimer>=2)
    	{
        flashing=false;
        }
        }else{
		drawFrame(g,posX,posY,state);}
		
		if(team == 1) {
			g.setColor(0x00ffff00);
        	// The bar is 20 px at full health and centred on the sprite. A width of 24 starts it
        	// at posX+2, and health 5 of 10 draws 10 px. maxHealth must not be zero.
        	g.fillRect(posX-((20-width)/2),posY-3,health*20/maxHealth,3);
        	g.setColor(0);
        	g.drawRect(posX-((20-width)/2)-1,posY-4,21,4);
        } 
		else if(team == 0) {
            g.setColor(0x00ff0000);
        	g.fillRect(posX-((20-width)/2),posY-3,health*20/maxHealth,3);
        	g.setColor(0);
        	g.drawRect(posX-((20-width)/2)-1,posY-4,21,4);
        }
	}
    private void drawFrame(Graphics g,int x,int y,int facing)
    {// Draw the sprite frame using source-cropped rendering
		// Ground shadow ellipse under character
		g.fillArc(x + hitX, y + hitY + 2, hitW, hitH - 2, 0, 360);
		// Cells are numbered row by row, with one run of frames per facing: facing 3, frames 4 and
		// frameIndex 1 give cell 9. A cell past the end of the sheet clamps to the last one.
		int col = (facing - 1) * frames + frameIndex;
		int columnsPerRow = image.getWidth() / width;
		int maxCells = columnsPerRow * (image.getHeight() / height);
		if(col >= maxCells) col = maxCells - 1;
		
		// Idle animation offset for mode 4
		int verticalOffset = 0;
		// This is a one pixel bob that alternates with tick parity, only for single-frame mode 4
		// sprites on screen state 11.
		if(active && animMode == 4 && frames == 1 && GameScreen.screenState == 11)
			verticalOffset = (int)tick % 2;
		
		GameScreen.drawTile(g, image, x, y - verticalOffset, col, width, height, columnsPerRow);
    }
	
	/**
	 * Bounds are checked before step is added, so moveX,moveY can pass a bound by up to step-1:
	 * with moveBottom 10 and step 4, 8 becomes 12.
	 */
	public final void move(int direction,int moveLeft,int moveTop,int moveRight,int moveBottom)
	{
		switch(direction)
		{
			case 1:
			if(moveY>moveTop)
			{
				moveY-=step;
				step(direction);
			}
			break;
			case 2:
			if(moveX<moveRight)
			{
				moveX+=step;
				step(direction);
			}
			break;
			case 3:
			if(moveY<moveBottom)
			{
				moveY+=step;
				step(direction);
			}
			break;
			case 4:
			if(moveX>moveLeft)
			{
				moveX-=step;
				step(direction);
			}
			break;
		}
	}
	/**
	 * The frame advances only on even tick values and wraps at frames. As in move(), 1 and 3 change
	 * screenY, while 2 and 4 change screenX.
	 */
	public final void step(int direction)
	{
	if(tick%2==0)
		frameIndex++;
	if(frameIndex>=frames)
		frameIndex=0;
	switch(direction)
    {
        case 1:
        screenY-=step;
        return;
        case 2:
        screenX+=step;
        return;
        case 3:
        screenY+=step;
        return;
        case 4:
        screenX-=step;
        return;
    }
	}
    /**
     * Edges are inclusive, and an invisible sprite never hits.
     */
    public final boolean hitTest(int x,int y)
    {
		if(visible)
        if(x>=screenX+hitX&&y>=screenY+hitY&&x<=screenX+hitX+hitW&&y<=screenY+hitY+hitH)
			return true;
		return false;
    }
	public final boolean battleHitTest(int x,int y)
    {
		if(visible)
        if(x>=posX&&y>=posY&&x<=posX+width&&y<=posY+height)
			return true;
		return false;
    }
    /**
     * Values outside 1 to 4 leave facing unchanged.
     */
    public final void setFacing(int dir)
    {
        switch(dir)
        {
        case 1:
        this.facing=1;
        return;
			
        case 2:
        this.facing=2;
        return;
			
        case 3:
        this.facing=3;
        return;
			
        case 4:
        this.facing=4;
		break;
        }
	   	
    }
    // Faces the opposite of the given direction
    public final void turn(int dir)
    {
        switch(dir)
        {
        case 1:
        this.facing=3;
        return;
			
        case 2:
        this.facing=4;
        return;
			
        case 3:
        this.facing=1;
        return;
			
        case 4:
        this.facing=2;
		break;
        }
    }

    // Local config text reference (used during load only)
    private String config;

    // Reads the value after the '=' following key, up to a line break
    private static String readValue(String text, String key)
    {
        int eq = 0;
        // The key must start a line and be followed by '=', so "E" does not match inside "HE=".
        int pos = ("\n" + text.replace('\r', '\n')).indexOf("\n" + key + "=");
        if (pos < 0) return null;
        // Find '=' after key
        for (int i = pos; i < text.length(); i++)
            if (text.charAt(i) == '=') { eq = i + 1; break; }
        if (eq == 0) return null;
        // Find end of value (line break or end of string)
        int end = text.length();
        for (int i = eq; i < text.length(); i++)
            if (text.charAt(i) == '\r') { end = i; break; }
        return new String(text.substring(eq, end));
    }

    private static int readInt(String text, String key, int def)
    {
        int result = def;
        String raw = readValue(text, key);
        if (raw != null && raw.trim().compareTo("") != 0)
            result = GameScreen.parseIntSafe(raw);
        return result;
    }

    private static String readString(String text, String key, String def)
    {
        String raw = readValue(text, key);
        // This returns null only when the key is absent and the default is blank. Otherwise it
        // returns the value or the default, trimmed.
        if (raw == null && def.trim().length() <= 0) return null;
        return (raw != null ? raw : def).trim();
    }

    private static boolean readBool(String text, String key, boolean def)
    {
        boolean result = def;
        String raw = readValue(text, key);
        // A case-insensitive TRUE or FALSE sets the result; other values keep the default.
        if (raw != null && raw.trim().toUpperCase().compareTo("TRUE") == 0) result = true;
        if (raw != null && raw.trim().toUpperCase().compareTo("FALSE") == 0) result = false;
        return result;
    }

}
