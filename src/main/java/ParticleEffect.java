/*
 * Runs a short-lived visual effect attached to a Sprite. The constructor copies the owner's mode,
 * picks an image row from the static cache and spawns particles; after that, update() advances
 * them once per call and render() draws the live ones. Mode -1 gives thirty falling red sparks
 * drawn as rectangles. Modes 0 and 1 give one or two image particles that travel in one of sixteen
 * directions taken from the owner's state. When update() finds every particle dead, it sets
 * finished and drops the frames, and from then on render() draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEffect
{
    /**
     * Image rows indexed by mode; the static block makes two rows, so only modes 0 and 1 can reach
     * frames here.
     */
    public static Image[][] cache;
    GameScreen helper;
    Particle[] particles;
    /**
     * Direction code 1 to 16, copied from owner.state at spawn; it sets both the velocity in
     * createParticle() and the quarter of frames that render() uses.
     */
    byte style;
    boolean finished;
    Sprite owner;
    Image[] frames;
    static int[] positionsA;
    static int[] positionsB;
    /**
     * Counts update() calls; render() resets it to 0 once it reaches frames.length and uses its
     * parity to alternate between two images.
     */
    int frame;
    int mode;

	static
	{
		cache=new Image[2][1];
		positionsA=new int[2];
        positionsA[0]=5;
        positionsA[1]=26;
        positionsB=new int[2];
        positionsB[0]=15;
        positionsB[1]=26;
	}
	
	  
    public ParticleEffect(byte type,Sprite host, GameScreen gScr,int x,int y)
    {
        owner = host;
        helper = gScr;
        finished = false;
        // mode decides everything later: -1 gives sparks and 0 or 1 gives image particles, while
        // other negative values get no frames and draw nothing.
        mode = owner.mode;
        if(mode >= 0 && frames == null)
            frames = ParticleEffect.cache[mode];
        spawn(x,y);
    }
    /**
     * Directions 1 to 4 move 8 px along one axis, 5 to 8 move 5 px on both axes, and 9 to 16 move
     * 3 and 7 px; any other value leaves the particle still. The start is relative to the owner,
     * so with posX 40 and x -12 the particle begins at 28.
     */
    private Particle createParticle(int dir,int x,int y)
	{
        int dX=0;
        int dY=0;
        Particle p = new Particle();
        switch (dir)
        {
            case 1: dX = 0;     dY = 8;      break;
            case 2: dX = -8;    dY = 0;      break;
            case 3: dX = 0;     dY = -8;     break;
            case 4: dX = 8;     dY = 0;      break;
            case 5: dX = -5;    dY = -5;     break;
            case 6: dX = 5;     dY = -5;     break;
            case 7: dX = -5;    dY = 5;      break;
            case 8: dX = 5;     dY = 5;      break;
            case 9: dX = -3;    dY = 7;      break;
            case 10:dX = -7;    dY = -3;     break;
            case 11:dX = 3;     dY = -7;     break;
            case 12:dX = 7;     dY = 3;      break;
            case 13:dX = -7;    dY = 3;      break;
            case 14:dX = -3;    dY = -7;     break;
            case 15:dX = 7;     dY = -3;     break;
            case 16:dX = 3;     dY = 7;      break;
            default: break;
        }
        int startX = owner.posX + x;
        int startY = owner.posY + y;
        p.x = startX;
        p.y = startY;
        p.dx = dX;
        p.dy = dY;
        p.accel = 0;
        // Twenty updates of life, so a particle moving 8 px per update covers 160 px before it
        // dies.
        p.life = 20;
        p.size = 0;
        return p;
    }
    private void spawn(int x,int y)
    {
        style = (byte)owner.state;
        if(mode == -1)
        {
        //sparks
        particles = new Particle[30];
        for (int i = 0; i < particles.length; i++)
            {
            particles[i] = new Particle();
            // nextInt() % 5 lies in -4..4, so each spark starts within 4 px of the given point,
            // which is used as is, without the owner offset that createParticle() adds.
            particles[i].x  = GameScreen.rng.nextInt() % 5 + x;
            particles[i].y  = GameScreen.rng.nextInt() % 5 + y;
            // Velocities are stored at 200 times their pixel value: nextInt() % 10 lies in -9..9,
            // so dx ranges from -1799 to 1801, and a draw of 3 gives 601, which update() turns
            // into 601 / 200 = 3 px.
            particles[i].dx = GameScreen.rng.nextInt() % 10 * 200 + 1;
            particles[i].dy = GameScreen.rng.nextInt() % 10 * 200 + 1;
            // Each update adds 10000 divided by a random 1..19 to dy, so the downward pull grows
            // the speed by about 2 to 50 px per update in these scaled units.
            particles[i].accel = 10000;
            particles[i].life = 6;
            particles[i].size = Math.abs(GameScreen.rng.nextInt()) % 2 + 1;
            }
        return;
        }
        switch(mode)
        {
            // Mode 0 spawns one particle 10 px below the owner; mode 1 spawns two, offset
            // diagonally on opposite sides of it.
            case 0: particles = new Particle[1]; particles[0] = createParticle(style, 0, 10); break;
            case 1: particles = new Particle[2]; particles[0] = createParticle(style, -12, 12); particles[1] = createParticle(style, 12, -12); break;
            default: break;
        }
    }
    public final void update()
    {
        if (!finished)
        {
            // dead counts particles whose life was already used up when this pass reached them, so
            // one that drops to 0 now is only counted on the next call.
            int dead = 0;
            frame += 1;
            if (particles != null && particles.length > 0)
            {
                for (int i = 0; i < particles.length; i++)
                {
                    if (particles[i] != null)
                    {
                        if (particles[i].life > 0)
                        {
                        if(mode == -1)
                        {
                            //sparks
                            particles[i].x += particles[i].dx / 200;
                            particles[i].y += particles[i].dy / 200;
                            int wait = Math.abs(GameScreen.rng.nextInt()) + 1;
                            wait %= 20;
                            if (wait == 0) wait = 1;
                            particles[i].dy += particles[i].accel / wait;
                            // continue skips the mode switch below, so sparks get only this
                            // movement.
                            particles[i].life -= 1; continue;
                        }
                            switch(mode)
                            {
                                case 0: case 1:
                                // With style 3 in modes 0 and 1, a particle ends at its first
                                // update without moving.
                                if(style == 3)
                                    particles[i].life = 0;
                                else
                                {
                                    particles[i].x += particles[i].dx;
                                    particles[i].y += particles[i].dy;
                                    particles[i].life -= 1;
                                }
                                break;
                                default:
                                particles[i].x += particles[i].dx;
                                particles[i].y += particles[i].dy;
                                particles[i].life -= 1;
                                break;
                            }
                        }
                        else dead += 1;
                    }
                }
                // finished is set only when every slot was counted dead; frames is dropped so its
                // images can be collected, and render() stops once finished is set.
                if (dead >= particles.length)
                {
                    finished = true;
                    frames = null;
                    System.gc();
                }
            }
        }
    }
    public final void render(Graphics g,int x,int y)
    {
        // Each live particle is drawn shifted by x,y, the offset passed in by the caller.
        if (particles == null || finished == true) return;
        try
        {
            for (int i = 0; i < particles.length; i++)
            {
                if (particles[i] != null && particles[i].life > 0)
                {
                   if(mode == -1)
                   {
                       // Sparks are plain red squares, 1 or 2 px on a side.
                       g.setColor(0xFF0000);
                       g.fillRect(particles[i].x + x, particles[i].y + y, particles[i].size, particles[i].size);
                       continue;
                   }
                   if(mode < 0)
                   continue;
                   // image frames
                    int angle = 0;
                    int offset = 0;
                    // The sixteen styles map onto four angles, each picking one quarter of frames;
                    // styles 3, 6, 11, 15 and unknown styles use the first quarter.
                    switch (style)
                    {
                        case 1:     angle = 180;     break;
                        case 2:     angle = 90;      break;
                        case 3:     angle = 0;       break;
                        case 4:     angle = 270;     break;
                        case 5:     angle = 90;      break;
                        case 6:     angle = 0;       break;
                        case 7:     angle = 180;     break;
                        case 8:     angle = 270;     break;
                        case 9:     angle = 180;     break;
                        case 10:    angle = 90;      break;
                        case 11:    angle = 0;       break;
                        case 12:    angle = 270;     break;
                        case 13:    angle = 180;     break;
                        case 14:    angle = 90;      break;
                        case 15:    angle = 0;       break;
                        case 16:    angle = 270;     break;
                        default: break;
                    }
                    switch(mode)
                    {
                        case 0:
                        {
                        // Wrapping here changes the shared frame counter, so the animation
                        // restarts once frame reaches frames.length.
                        if (frame >= frames.length)
                        frame = 0;
                        offset = frame % 2;
                        break;
                        }
                        case 1:
                        {
                        if (frame >= frames.length)
                        frame = 0;
                        offset = frame % 2;
                        break;
                        }
                        default: break;
                    }
                    // Example: with 8 images, style 1 gives angle 180, so offset is frame % 2 plus
                    // 4, choosing image 4 or 5.
                    switch (angle)
                    {
                        case 90:    offset += (frames.length / 4);     break;
                        case 180:   offset += (frames.length / 4) * 2; break;
                        case 270:   offset += (frames.length / 4) * 3; break;
                        default: break;
                    }
                    GameScreen.drawImage(g,frames[offset], particles[i].x + x, particles[i].y + y);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as an index past frames, is printed and ends drawing for this
            // call without reaching the caller.
            e.printStackTrace();
        }
    }
}
