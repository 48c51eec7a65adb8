package unnamed;

/**
 * A* search over a 32 by 32 grid in static buffers, so only one search may run at a time.
 */
public final class PathFinder {
	private static short rowShift=5;
	// 33 expansions reach a depth of 33: 34 cells, and the destination is stored twice.
	static byte[] pathX = new byte[35];
	static byte[] pathY = new byte[35];
	private static byte pathLength;	
	/**
	 * Step cost per cell. 0 blocks the cell.
	 */
	public static byte[][] costMap = new byte[32][32];
	//
	private static long[] nodes = new long[32*32];
	private static boolean limitReached = false;
	private static long openMark=1;
	private static long closedMark=2;
	private static short hCost = 0;
	private static short currentIndex = 0;
	private static byte curX = 0;
	private static byte curY = 0;
	private static short neighborIndex = 0;
	private static byte neighborX = 0;
	private static byte neighborY = 0;
	private static short targetIndex = 0;
	private static short newCost = 0;
	private static byte expansions = 0;
	private static boolean targetReached = false;
	public static byte[][] neighborOffsets = new byte[][]{
		{0,-1},{1,0},{0,1},{-1,0},{1,-1},{1,1},{-1,1},{-1,-1}
	};
	//
	static int mapWidth = 0;
	static int mapHeight = 0;
    public static final byte NODE_COLLISION = 0;
    // binary min-heap of node indices, ordered by estimated total cost
    private static short[] heap = new short[100];
    private static byte heapSize = 0;

	public static int findPath(int startX,int startY,int destX,int destY) {
		try {
			targetReached = false;
			limitReached = false;
			expansions=0;
			// A fresh odd open tag and even closed tag per search lets stale nodes read as
			// unvisited without clearing the array. Tags wrap below 51 to fit the 7-bit field; the
			// array is cleared then, so no node keeps a tag from an earlier round.
			openMark+=2;
			closedMark+=2;
			if(openMark>50){
				openMark = 1;
				closedMark = 2;
				for (int i = 0; i < nodes.length; i++)
					nodes[i] = 0;
			}
			heapSize = 0;
        	currentIndex = (short)((startY << rowShift) + startX);        
        	targetIndex = (short)((destY << rowShift) + destX);
        	nodes[currentIndex] = 0; // clear previous
        	// The start node is its own parent, which ends the trace-back loop.
        	nodes[currentIndex] = 2L | (long)startX << 32 | (long)startY << 40 | openMark << 48;
        	heapPush(currentIndex);
        	while (heapSize > 0 && !limitReached) {
        		currentIndex = heapPop();
        		curX = (byte) ((currentIndex) & 31);
        		curY = (byte) ((currentIndex) >> rowShift);
        		if(((nodes[currentIndex] >> 48)&0x7FL)==closedMark){
            		continue;
            	} else if(currentIndex == targetIndex){
            		nodes[currentIndex] &= ~(0xFFL<<48);
            		nodes[currentIndex] |= closedMark<<48;
            		targetReached =true;
            		break;
            	} else if (expansions > 32) {
            		limitReached=true;
            		break;
            	}
            	long cellMark;
            	for (int i=0;i<8;i++) {
            		neighborX = (byte)(curX + neighborOffsets[i][0]);
            		neighborY = (byte) (curY + neighborOffsets[i][1]);
            		neighborIndex = (short) ((neighborY << rowShift) + neighborX);
            		if(neighborX>=mapWidth||neighborY>=mapHeight||neighborX<0||neighborY<0){
            			continue;
            		}
            		if(((nodes[currentIndex] >> 48)&0x7FL)==closedMark){
                		continue;
                	}
            		if(costMap[neighborY][neighborX]==NODE_COLLISION){
            			continue; // no travel there
            		}
            		newCost = (short)((nodes[currentIndex] >> 16&0xFFFFL) + costMap[neighborY][neighborX]);
            		if(((cellMark=(nodes[neighborIndex] >> 48)&0x7FL)==openMark||cellMark==closedMark) && ((nodes[neighborIndex] >> 16&0xFFFFL) <= newCost)){
            			continue; // already reached at no higher cost
            		}
            		// doubled manhattan distance to the target
            		hCost = (short)(2*(Math.abs(neighborX - destX) + Math.abs(neighborY - destY)));
            		nodes[neighborIndex] = 0; // clear previous
            		// parent coordinates, cost so far and cost plus estimate as heap key
            		nodes[neighborIndex] = (long)curX << 32 | (long)curY << 40 | (long)newCost << 16 | newCost + hCost & 0xFFFFL | openMark << 48;
            		heapPush(neighborIndex);
            	}
            	expansions++;
				nodes[currentIndex] &= ~(0xFFL<<48);
				nodes[currentIndex] |= closedMark<<48;
    		}
    		pathLength = 0;
    		byte x = (byte)destX;
    		byte y = (byte)destY;
    		if (!targetReached) {
    			if(heapSize > 0){
    				// target not reached: trace back from the best open node instead
    				currentIndex = heapPop();
        			x = (byte)((currentIndex) & 31);
        			y = (byte)((currentIndex) >> rowShift);
        			new StringBuffer().append("destination nowhere: ").append(x).append("  ").append(y).toString();
    			} else {
    				return 0; // no path
    			}
    		}
    		// The path runs from the destination back to the start. The return value is the number
    		// of entries.
    		pathX[pathLength] = x;
    		pathY[pathLength] = y;
    		pathLength++;
    		long node = nodes[(y << rowShift) + x];
    		byte parentX = (byte) (node >> 32 & 0xFFL);
    		byte parentY = (byte) (node >> 40 & 0xFFL);
			while(x != parentX || y != parentY){
				pathX[pathLength] = x;
				pathY[pathLength] = y;
				pathLength++;
				x = parentX;
				y = parentY;
				// switch to the parent coordinates, repeat
				node = nodes[(y << rowShift) + x];
				parentX = (byte) (node >> 32 & 0xFFL);
				parentY = (byte) (node >> 40 & 0xFFL);
			}
			pathX[pathLength] = x;
			pathY[pathLength] = y;
			return ++pathLength;
		}catch (Exception e) {
			return 0;
		}
	}
	
    /**
     * One-based heap with slot 0 unused. Once 99 entries are held, a push replaces the last slot
     * instead of growing the heap.
     */
    private static void heapPush(short newPosition) {
    	if(heapSize<99){
    		heapSize++;
    	}
    	byte slot = heapSize;
    	while(slot!=1&&((nodes[newPosition]&0xFFFFL)<(nodes[heap[slot>>1]]&0xFFFFL))){
    		heap[slot] = heap[slot>>1];
    		slot>>=1;
    	}
    	heap[slot] = newPosition;
	}
    
    /**
     * Callers must ensure heapSize > 0.
     */
    private static short heapPop() {
    	int parent = 1;
    	short top = heap[1];
    	int last = heap[heapSize];
    	heapSize--;
    	int child;
    	while((child = parent<<1)<=heapSize){
    		if(child<heapSize&&((nodes[heap[child]]&0xFFFFL)>(nodes[heap[child+1]]&0xFFFFL))){
    			child++;
    		}
    		if ((nodes[last]&0xFFFFL)<=(nodes[heap[child]]&0xFFFFL)) {
    			break;
    		}
    		heap[parent] = heap[child];
    		parent = child;
    	}
    	heap[parent] = (short)last;
    	return top;
    }
}
