package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A structure on the 4-column cell grid. Negative types act as placeholders: they skip setup,
 * update and draw, and are only counted.
 */
public final class Building extends Hitbox {
	public static final byte TYPE_NONE = -1;
	public static final byte TYPE_HOME = 0;
	public static final byte TYPE_NET = 1;
	private static final byte BUILDING_FADETIME = 2; // 2=2sec
	public byte type = TYPE_NONE;
	private short timer;
	public short health = 1500;
	public short maxHealth = 1500;
	/**
	 * Load cost per building type. Types 0 and 1 cost nothing.
	 */
	private static byte[] loadCosts = new byte[]
	{0,0,8,5,8,10,20};
	/**
	 * Starting and maximum health per building type, indexed by type.
	 */
	private static short[] maxHealths = new short[]
	{
		1000, 300, 350, 400, 300, 500, 800, 0
	};
	public byte state = STATE_FREE;
	public static final byte STATE_FREE = 0;
	public static final byte STATE_LOAD_ABOVE = 1;
	public static final byte STATE_LOAD_UNDER = 2;
	public static final byte STATE_BUILDING = 3;
	static short capacity;
	static short load;
	private short cooldown;
	/**
	 * Shared placeholders with negative types. The constructor only passes them to countTile.
	 */
	static final Building placeholderA = new Building((byte)-3, (byte)1, (byte)1,(byte)1, false);
	static final Building placeholderB = new Building((byte)-2, (byte)1, (byte)1,(byte)1, false);
	static final Building placeholderC = new Building((byte)-1, (byte)1, (byte)1,(byte)1, false);
	static SpriteSheet sprites;
	public static short baseX;
	public static short baseY;
	
	/**
	 * Sets the centre of cell (posX, posY) and writes value along a square that reaches
	 * SPRITESIZE/4 past each edge of the cell. With a sprite size of 16 the square starts 4 pixels
	 * before the cell and is 24 pixels wide.
	 */
	private void placeAt(int posX, int posY ,byte value){
		// centre of the cell
		short left = (short)(Game.originX+posX*Game.SPRITESIZE);
		short top = (short)(Game.originY+posY*Game.SPRITESIZE);
		this.centerX = (short)(left+Game.SPRITESIZE/2);
		this.centerY = (short)(top+Game.SPRITESIZE/2);
		// trace the outline around the cell into the cost map
		int x1 = Game.originX+posX*Game.SPRITESIZE-Game.SPRITESIZE/4;
		int y1 = Game.originY+posY*Game.SPRITESIZE-Game.SPRITESIZE/4;
		int x2 = x1+Game.SPRITESIZE-1+(Game.SPRITESIZE/2);
		int y2 = y1+Game.SPRITESIZE-1+(Game.SPRITESIZE/2);
		Game.traceLine(x1, y1, x1, y2, value, PathFinder.costMap, true);
		Game.traceLine(x1, y1, x2, y1, value, PathFinder.costMap, true);
		Game.traceLine(x1, y2, x2, y2, value, PathFinder.costMap, true);
		Game.traceLine(x2, y1, x2, y2, value, PathFinder.costMap, true);
	}
	
	public Building(byte type, byte collision, byte posX, byte posY, boolean fadeIn) {
		this.collisionType = collision;
		this.type = type;
		if(this.type >= 0){
			this.state = STATE_LOAD_ABOVE;
			// One bit per type, so types must stay below 31.
			Game.builtTypes |= 1<<this.type;
			Game.knownCommands |= 1<<this.type;
			// mark the outline around this location in the cost map
			this.placeAt(posX, posY, (byte)80);
			this.health = Building.maxHealths[this.type];
			this.maxHealth = this.health;
			if(fadeIn){
				this.state = STATE_BUILDING;
				// Countdown in milliseconds: 2 * 1000 = 2000.
				this.timer = (short)(BUILDING_FADETIME*1000);
			} else {
				this.updateLoad();
			}
			// mark surrounding
			Game.fillAround(posX, posY, Building.placeholderC);
		}
		if(type == TYPE_HOME){
			// main base position
			Building.baseX = this.centerX;
			Building.baseY = this.centerY;
			Game.cursorCol = posX;
			Game.cursorRow = posY;
		}
		Game.countTile(this, 1);
	}
	
	private void updateLoad() {
		if (this.type == Building.TYPE_NET){
    		this.state = STATE_LOAD_ABOVE;
    		Building.capacity += 15;
    	} else if(this.type==Building.TYPE_HOME){
    		this.state = STATE_LOAD_ABOVE;
    	}
    	Building.load += loadCosts[this.type];
	}
	
	public static void updateTowerStates(){
    	byte loadState;
    	// Power is short when load exceeds capacity minus strikePowerDrain. Register 26 reports that to
    	// scripts.
    	if(Building.load <= Building.capacity-Game.strikePowerDrain){
    		loadState = STATE_LOAD_ABOVE;
    		ScriptVm.registers[26]=0;
    	} else {
    		loadState = STATE_LOAD_UNDER;
    		ScriptVm.registers[26]=1;
    	}
    	for(int i=0;i<Game.cells.length;i++){
    		if(Game.cells[i].type>=0){
    			// Buildings still under construction keep STATE_BUILDING until their timer runs
    			// out.
    			if(Game.cells[i].state!=STATE_BUILDING){
    				Game.cells[i].state=loadState;
    			}
    		}
    	}
	}
	
	/**
	 * Removes the building at index = row * 4 + column. For example, 6 is row 1, column 2. Load,
	 * capacity and tile count are reversed.
	 */
	public final void remove(int index) {
		int posY = index/4;
		int posX = index%4;
		// clear the outline around this location in the cost map
		this.placeAt(posX, posY, (byte)1);
		// A building still fading in has added no load or capacity yet.
		if(this.state!=STATE_BUILDING){
			Building.load -= Building.loadCosts[this.type];
			if (this.type == Building.TYPE_NET){
				Building.capacity -= 15;
			}
		}
		Game.countTile(this, -1);
		if(Game.mode==2){
			Game.addEffect(centerX, centerY, 0xFFFF00);
		}
		// re-mark the outlines of the neighbouring buildings
		for(int i=0;i<PathFinder.neighborOffsets.length;i++){
			int testY = posY+PathFinder.neighborOffsets[i][1];
			int testX = posX+PathFinder.neighborOffsets[i][0];
			int neighbor = testX+(testY<<2);
			if(testX<0||testX>=4||testY<0||testY>=4||Game.cells[neighbor].type<0){
				continue;
			}
			Game.cells[neighbor].placeAt(testX, testY, (byte)80);
		}
	}
	
	public final void update(long now, int delta) {
		if(this.type<0){
			return;
		}
		// animation
		if(this.state==STATE_BUILDING){
			// advance fadein animation
			this.timer -= delta;
			if(this.timer<=0){
				// LOAD_UNDER is overwritten by updateLoad and then by the shared state from
				// updateTowerStates.
				this.state = STATE_LOAD_UNDER;
				this.updateLoad();
				updateTowerStates();
			}
			// step the construction animation by one tick
			SpriteSheet sheet = Building.sprites;
			// Slot 7 of the shared sheet is the construction animation. Every building under
			// construction advances the same counters.
			if(!sheet.animDone[7]){
				byte frame = sheet.animFrame[7];
				sheet.animTicks[7]++;
				// Offset 3 of each 5-value animation entry is the frame duration in ticks.
				if(sheet.animTicks[7]>sheet.animFrames[7][frame*5+3]){
					sheet.animTicks[7] = 0;
					if(sheet.animFrame[7]==sheet.animLength[7]-1){
						if(sheet.animKind[7]==0){ // loop
							sheet.animFrame[7] = 0;
							sheet.animTicks[7] = 0;
							sheet.animDone[7] = false;
						} else {
							sheet.animDone[7] = true;
						}
					} else {
						sheet.animFrame[7]++;
					}
				}
			}
		}
		boolean fired = false;
		// type 3 towers shoot at nearby units
		if(this.type==3&&this.state==STATE_LOAD_ABOVE){
			Squad group = null;
			Unit[] units = null;
			for(int z = 2;z<5;z++){
				if((group=Game.squads[z])!=null){
					units = group.units;
					byte count = group.count;
					for(int u = 0;u<count;u++){
						int dx = units[u].centerX-this.centerX;
						int dy = units[u].centerY-this.centerY;
						int dist = dx*dx+dy*dy;
						// attack range of 50 pixels
						if(dist<=2500&&!fired&&this.cooldown<=0){
							fired = true;
							// strike
							Missile.spawn((byte)1, (byte)(12-units[u].armor), now, this, units[u], (byte)0);
							this.cooldown = 500;
						}
					}
				}
			}
		}
		// Counts down to 0 or just below while idle. Firing only needs cooldown <= 0.
		if(cooldown>0) cooldown-=delta;
	}
	
	public final void draw(Graphics c) {
		if(this.type<0){
			return;
		}
		int x = this.centerX-Game.viewX;
		int y = this.centerY-Game.viewY;
		if(this.state!=STATE_BUILDING){
			sprites.drawAnimation(this.type, c, x, y);
		} else {
			sprites.drawAnimation(7, c, x, y);
		}
		// The bar is hidden at full health and for health 10000, which takeDamage treats as
		// invulnerable. The width scales with health: at half health and size 16, it is 7 pixels.
		if(this.health!=this.maxHealth&&this.health!=10000){
			c.setColor(0x0000FF);
			c.fillRect(x-Game.SPRITESIZE/2, y-Game.SPRITESIZE/2, Game.SPRITESIZE, Game.SPRITESIZE/5);
			c.setColor(0xFFFFFF);
			c.fillRect(x-Game.SPRITESIZE/2+1, y-Game.SPRITESIZE/2+1, (Game.SPRITESIZE-2)*this.health/this.maxHealth, 2);
		}
	}
	
	public final void takeDamage(int amount) {
		// structures have same effect as demons getting hit (health-loss, etc)
		if(this.health==10000){
    		return;
    	}
		this.health -= amount;
		// Register 22 flags damage taken. Register 21 drops when the home is hit and is restored
		// by repair.
		ScriptVm.registers[22]=1;
		if(this.type==TYPE_HOME){
			ScriptVm.registers[21]=0;
		}
	}
	
	public final void repair() {
		this.health = this.maxHealth;
		if(this.type==TYPE_HOME){
			ScriptVm.registers[21]=1;
		}
	}
	
	public final short getHitX() {
		return this.centerX;
	}

	public final  short getHitY() {
		return this.centerY;
	}

	public final  short getLaunchX() {
		return this.centerX;
	}

	public final short getLaunchY() {
		return (short)(this.centerY-Game.SPRITESIZE/2);
	}

	public final void disable() {
		this.disposed = true;
	}
}
