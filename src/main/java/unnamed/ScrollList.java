package unnamed;

/**
 * Wrapped text shown a page at a time, with arrows when more rows lie above or below.
 */
public final class ScrollList {
    int index;
    Object tag;
    private EncodedText scrollBitmap;
    private short[] cells;
    private int scrollOffset;
    private int itemStep;
    private int itemWidth;
    private int itemHeight;
    private Object source;
    
    public ScrollList ( final int index, final Object tag, final EncodedText bitmap, final Object source, final int width, final int height ) {
        this.index = index;
        this.tag = tag;
        itemWidth = width;
        itemHeight = height;
        this.source = source;
        cells = null;
        
        Bootstrap.setData ( this.source );
        cells = Bootstrap.splitString ( bitmap, cells, itemWidth, (short) 0x7c );
        
        scrollBitmap = bitmap;
        
        if ( cells [ 0 ] > 0 )
            itemStep = ( itemHeight - 8 ) / Bootstrap.getFontLineHeight ( );
        else
            itemStep = 0;
        
        scrollOffset = 0;
    }
    
    public final void scrollForward ( ) {
        if ( !canScrollForward ( ) ) return;
        
        scrollOffset += itemStep;
    }
    
    public final void scrollBack ( ) {
        if ( !canScrollBack( ) ) return;
        
        scrollOffset -= itemStep;
        if ( scrollOffset < 0 ) scrollOffset = 0;
    }
    
    public final void drawAt ( int x, int y, final int attributes ) {
        Bootstrap.setData ( source );
          
        int offset = scrollOffset + 1;
        // The last page may hold fewer rows than a full step.
        final int count = Math.min ( itemStep, cells [ 0 ] - scrollOffset );
        int left = 0;
        
        // horizontal centre of the text, used for the scroll arrows
        if ( ( attributes & 1 ) != 0 ) {
            left = x;
        } else if ( ( attributes & 4 ) != 0 || attributes == 0 ) {
            left = x + ( itemWidth >> 1 );
        } else if ( ( attributes & 8 ) != 0 ) {
            left = x - ( itemWidth >> 1 );
        }
         
        if ( canScrollBack( ) )
            Bootstrap.fillTriangle ( left, y, left - 4, y + 4, left + 4, y + 4, 0xff00 );
        
        Bootstrap.renderLines ( scrollBitmap, cells, offset, count, x, y + 4, attributes );
        
        if ( canScrollForward( ) ) {
            // Down arrow just below the page of text, pointing down.
            Bootstrap.fillTriangle ( left, y + 8 + ( itemStep * Bootstrap.getFontLineHeight( ) ), left - 4, y + 4 + ( itemStep * Bootstrap.getFontLineHeight( ) ), left + 4, y + 4 + ( itemStep * Bootstrap.getFontLineHeight( ) ), 0xff00 );
        }
    }
    
    public final boolean canScrollForward ( ) {
        // Moves forward while at least one row lies beyond the current page.
        return scrollOffset < cells [ 0 ] - itemStep;
    }
    
    private boolean canScrollBack ( ) {
        return scrollOffset > 0;
    }
}
