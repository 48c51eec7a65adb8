package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text shown a page at a time, with arrows when more rows lie above or below.
 */
public final class ScrollList {
    int index;
    Object tag;
    private EncodedText text;
    private short[] lineTable;
    private int scrollOffset;
    private int pageRows;
    private int itemWidth;
    private int itemHeight;
    private Object font;
    
    public ScrollList ( final int index, final Object tag, final EncodedText text, final Object font, final int width, final int height ) {
        this.index = index;
        this.tag = tag;
        itemWidth = width;
        itemHeight = height;
        this.font = font;
        lineTable = null;
        
        Bootstrap.setData ( this.font );
        lineTable = Bootstrap.splitString ( text, lineTable, itemWidth, (short) 0x7c );
        
        this.text = text;
        
        if ( lineTable [ 0 ] > 0 )
            pageRows = ( itemHeight - 8 ) / Bootstrap.getFontLineHeight ( );
        else
            pageRows = 0;
        
        scrollOffset = 0;
    }
    
    public final void scrollForward ( ) {
        if ( !canScrollForward ( ) ) return;
        
        scrollOffset += pageRows;
    }
    
    public final void scrollBack ( ) {
        if ( !canScrollBack( ) ) return;
        
        scrollOffset -= pageRows;
        if ( scrollOffset < 0 ) scrollOffset = 0;
    }
    
    public final void drawAt ( int x, int y, final int anchor ) {
        Bootstrap.setData ( font );
          
        int offset = scrollOffset + 1;
        // The last page may hold fewer rows than a full step.
        final int count = Math.min ( pageRows, lineTable [ 0 ] - scrollOffset );
        int left = 0;
        
        // horizontal centre of the text, used for the scroll arrows
        if ( ( anchor & Graphics.HCENTER ) != 0 ) {
            left = x;
        } else if ( ( anchor & Graphics.LEFT ) != 0 || anchor == 0 ) {
            left = x + ( itemWidth >> 1 );
        } else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
            left = x - ( itemWidth >> 1 );
        }
         
        if ( canScrollBack( ) )
            Bootstrap.fillTriangle ( left, y, left - 4, y + 4, left + 4, y + 4, 0xff00 );
        
        Bootstrap.renderLines ( text, lineTable, offset, count, x, y + 4, anchor );
        
        if ( canScrollForward( ) ) {
            // Down arrow just below the page of text, pointing down.
            Bootstrap.fillTriangle ( left, y + 8 + ( pageRows * Bootstrap.getFontLineHeight( ) ), left - 4, y + 4 + ( pageRows * Bootstrap.getFontLineHeight( ) ), left + 4, y + 4 + ( pageRows * Bootstrap.getFontLineHeight( ) ), 0xff00 );
        }
    }
    
    public final boolean canScrollForward ( ) {
        // Moves forward while at least one row lies beyond the current page.
        return scrollOffset < lineTable [ 0 ] - pageRows;
    }
    
    private boolean canScrollBack ( ) {
        return scrollOffset > 0;
    }
}
