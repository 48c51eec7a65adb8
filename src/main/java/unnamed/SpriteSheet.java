package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite rectangles, frames built from sprite parts, and animations built from frames, with
 * playback state per animation.
 */
public final class SpriteSheet {
	private int spriteCount;
	private short[] srcX;
	private short[] srcY;
	private short[] widths;
	private short[] heights;
	private int frameCount;
	private byte[] frameParts;
	private short[][] frameData;
	private byte[] hitCounts;
	private short[][] hitData;
	private int animCount;
	public byte[] animKind;
	public byte[] animLength;
	public short[][] animFrames;
	public short[][] bitmaps;
	public short sheetWidth;
	private int bitmapCount;
	public int currentBitmap;
	//
	byte[] animTicks;
	byte[] animFrame;
	boolean[] animDone;
	
	/**
	 * Counts are single bytes and 16-bit values are little-endian. For example, bytes 0x34, 0x12
	 * give 0x1234. Part and hit counts are read as signed bytes, so each must stay at or below
	 * 127.
	 */
	public final void load(byte[] data, int bitmapCount) {
    	int cursor = 4; // skip header
    	// load sprite tiles definitions (x,y,w,h)
    	this.spriteCount = data[cursor++]&0x00FF;
    	this.srcX = new short[this.spriteCount];
    	this.srcY = new short[this.spriteCount];
    	this.widths = new short[this.spriteCount];
    	this.heights = new short[this.spriteCount];
    	for(int i=0;i<this.spriteCount;i++){
    		// Java evaluates operands left to right, so the first cursor++ reads the low byte.
    		this.srcX[i] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); 
    		this.srcY[i] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); 
    		this.widths[i] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); 
    		this.heights[i] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); 
    	}
    	// load frame definitions (tiles)
    	this.frameCount = data[cursor++]&0x00FF;
    	this.frameParts = new byte[this.frameCount];
    	this.frameData = new short[this.frameCount][];
    	this.hitCounts = new byte[this.frameCount];
    	this.hitData = new short[this.frameCount][];
    	for(int i=0;i<this.frameCount;i++){
       		int parts;
       		this.frameParts[i] = (byte)(parts = data[cursor++]);
       		this.frameData[i] = new short[parts*4];
       		for(int k=0;k<parts;k++){
       			this.frameData[i][k*4+0] = (short)(data[cursor++]); // sprite id
       			this.frameData[i][k*4+1] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); // relative x
       			this.frameData[i][k*4+2] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); // relative y
       			this.frameData[i][k*4+3] = (short)(data[cursor++]); // options
       		}
       		int hitcount;
       		this.hitCounts[i] = (byte)(hitcount = data[cursor++]);
       		// hit data is optional for frames
       		this.hitData[i] = new short[hitcount*2];
       		for(int k=0;k<hitcount;k++){
       			this.hitData[i][k*2+0] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); // relative x
       			this.hitData[i][k*2+1] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); // relative y
       		}
    	}
    	this.animCount = data[cursor++]&0x00FF;
    	this.animKind = new byte[this.animCount];
    	this.animLength = new byte[this.animCount];
    	this.animFrames = new short[this.animCount][];
    	for(int i=0;i<this.animCount;i++){
    		int length;
    		this.animKind[i] = data[cursor++]; // 0=loops
    		this.animLength[i] = (byte)(length = data[cursor++]&0x00FF);
    		// Five values per step: frame, x offset, y offset, ticks to show, options.
    		this.animFrames[i] = new short[length*5];
    		for(int j=0;j<length;j++){
    			this.animFrames[i][5*j+0] = (short)data[cursor++] ; // frame
    			this.animFrames[i][5*j+1] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); // relative x
    			this.animFrames[i][5*j+2] = (short)((data[cursor++]&0x00FF)+((data[cursor++]&0x00FF)<<8)); // relative y
    			this.animFrames[i][5*j+3] = (short)data[cursor++]; // time
    			this.animFrames[i][5*j+4] = (short)data[cursor++]; // options
    		}
    	}
    	// Every animation starts at frame 0, tick 0, not done.
    	this.animTicks = new byte[this.animCount];
    	this.animFrame = new byte[this.animCount];
    	this.animDone = new boolean[this.animCount];
    	// bitmap slots are filled in later
    	this.bitmapCount = bitmapCount;
    	this.currentBitmap = 0;
    	// Slots stay null until filled. Until then drawParts draws outlines only.
    	this.bitmaps = new short[this.bitmapCount][];
    }
	
	public final void drawParts(int frame, Graphics g, int x, int y){
		int spriteId,px,py,options;
		short[] parts = this.frameData[frame];
		// Parts are drawn from last to first, so part 0 ends on top.
		for(int k=frameData[frame].length/4-1;k>=0;k--){
			spriteId = parts[k*4];
			px = x+parts[k*4+1];
			py = y+parts[k*4+2];
			options = parts[k*4+3];
			if(this.bitmaps[currentBitmap]==null){
				// no bitmap loaded: draw the sprite bounds
   				g.setColor(0xFF7733);
   				g.drawRect(px, py, widths[spriteId], heights[spriteId]);
			} else {
				Bootstrap.drawPixels(this.bitmaps[currentBitmap], this.sheetWidth, srcX[spriteId], srcY[spriteId], widths[spriteId], heights[spriteId], options, px, py);
			}
		}
	}
	
	public final void drawAnimation(int anim, Graphics g, int x, int y){
		// A finished non-looping animation draws nothing.
		if(this.animDone[anim]){
			return;
		}
		byte frame = this.animFrame[anim];
		drawParts(this.animFrames[anim][frame*5+0],g,x+this.animFrames[anim][frame*5+1],y+this.animFrames[anim][frame*5+2]);
	}
}
