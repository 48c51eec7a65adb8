package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract shop screen for a 128x160 display that lists products named in the app properties and
 * offers buy and catalog buttons for the selected one.
 */
public abstract class ShopMenu
{  

    public byte flags = 0;
    public MIDlet midlet = null;
    public Object[] resources = null; 
    private boolean showSoftKeys = true; 
    public EncodedText leftSoftKey = null; 
    public EncodedText rightSoftKey = null;

    public boolean active = true;
    public int selectedSlot = 0;
    public int productIndex = 0;
    
    public final static int IMPLMODE_OFF = 0; 
    public final static int IMPLMODE_STATIC = 1; 
    public final static int IMPLMODE_WAP = 2; 
    public final static int IMPLMODE_WAPSTATIC = 3; 
   
    public final static int SELECTION_BUY = 0; 
    public final static int SELECTION_CATALOG = 1; 
    public final static int SELECTION_LOG = 2; 
    
    public String requestUri = null; 
    public int selection = 0; 
    public boolean showBuy = true; 
    private boolean showCatalog = true; 

    public String[] productIds = null; 
    public short[] itemTextIds = null; 
    public short[] buyTextIds = null; 
    public short[] catTextIds = null; 
    public int[] productSlots = null; 
    public String[] buyUris = null; 
    public String[] catUris = null; 
    public int implMode = IMPLMODE_OFF; 
    public int scene = 0;
    private boolean showBanner = false; 
    private short[] buyPrompt = null; 
    private short[] cancelPrompt = null; 
    
    private short itemLayout[] = null;  
    private EncodedText mainText = null;  
    private EncodedText titleText = null;

    private EncodedText buyLabel = null;
    private int barHeight = 0; 
    
    private int buttonWidth = 0; 
    
    private int blinkCount = 6; 
    private int titleY = 0; 
    private int arrowY = 0; 
    private int itemY = 0; 
    private int buyY = 0;
    private int catY = 0; 
    
    private int softOffset = 0;
    public short[ ] textIds = new short[11];
    public EncodedText[ ] texts = new EncodedText[11];
    
    public ShopMenu( )
    { 	
    } 
    
    public final void loadResources( )
    {
    	// Product parsing runs only once; later calls reuse the slots and URIs from the first
    	// parse.
    	if( productSlots == null )
    	{
    		 parseProducts( );
    	}
    	 for ( int i = 0; i < texts.length; i++ )
	         texts[ i ] = Bootstrap.getText( textIds[ i ], null );
    	 
    	 selectedSlot = 0;
    	 active = true;
    	 scene = 0;
    	 // Needs productSlots to have at least one entry, and each URI array to be non-null if WAP
    	 // modes read it.
    	 selectProduct( 0 );
    	 // splitString measures with the current target font, so resources[0] has to be set before
    	 // the two prompt layouts are built.
    	 Bootstrap.setData( resources[ 0 ] );  
         buyPrompt = Bootstrap.splitString( texts[ 0 ], null, 118, (short) 124 ); 
         cancelPrompt = Bootstrap.splitString( texts[ 4 ], null, 118, (short) 124 );
     } 

    public final void render( Graphics g )
    { 
    	drawBackground( g );     
	       
	    Bootstrap.setGraphics( g );  
	    
	    switch( scene )
	    {
	        case 0: 
	            // blinkCount cycles 6..0 and drives the arrow offset: blinkCount >> 1 moves each
	            // arrow between 0 and 3 pixels.
	            blinkCount--;  
	            if( blinkCount < 0 )
	                blinkCount = 6;  
	            
	            if( showBanner )
	            {
	                g.setColor( 19855 );    
	                Bootstrap.setData( resources[ 4 ] );  
	                g.fillRect( 0, 0, 128, barHeight );  
	                Bootstrap.renderText( texts[ 9 ], 64, 1, Graphics.HCENTER | Graphics.TOP );  
	            } 
	
	            Bootstrap.setData( resources[ 0 ] );  
	            Bootstrap.renderText( titleText, 64, titleY, Graphics.HCENTER | Graphics.TOP );  
	            // itemLayout[0] holds the row count; the row data starts at index 1.
	            Bootstrap.renderLines( mainText, itemLayout, 1, itemLayout[ 0 ], 64, itemY, Graphics.HCENTER | Graphics.TOP );    
	             
	            // left and right arrows when there is more than one product to browse
	            if( productSlots.length > 1 )
	            { 
	                // Left arrow points left: its tip is at x and it widens to 17 pixels tall at x
	                // + 8.
	                int x = 1 + ( blinkCount >> 1 ), i;
	                
	                for( g.setColor( 19855 ), i = 0; i <= 8; i++ )
	                    g.drawLine( x + i, arrowY - i, x + i, arrowY + i );  
	                
	                g.setColor( 7314887 );    
	                g.drawLine( x, arrowY, x + 8, arrowY - 8 );     
	                g.drawLine( x, arrowY, x + 8, arrowY + 8 );     
	                g.drawLine( x + 8, arrowY - 8, x + 8, arrowY + 8 );     
	                
	                // Mirror of the left arrow, anchored at the right edge (127).
	                x = 127 - ( blinkCount >> 1 ); 
	                for( g.setColor( 19855 ), i = 0; i <= 8; i++ )
	                    g.drawLine( x - i, arrowY - i, x - i, arrowY + i );  
	                
	                g.setColor( 7314887 );    
	                g.drawLine( x, arrowY, x - 8, arrowY - 8 );     
	                g.drawLine( x, arrowY, x - 8, arrowY + 8 );     
	                g.drawLine( x - 8, arrowY - 8, x - 8, arrowY + 8 );     
	            } 
	
	            if( showBuy ) 
	                drawButton( g, buyY, buttonWidth, texts[ 10 ], selection == SELECTION_BUY ); 
	             
	            if( showCatalog )
	                drawButton( g, catY, buttonWidth, buyLabel, selection == SELECTION_CATALOG ); 
	
	            break; 
	        case 1: 
	            Bootstrap.setData( resources[ 0 ] );  
	            // Vertically centred in the space above the soft key row: with softOffset 12, y =
	            // (160 - 12) >> 1 = 74.
	            Bootstrap.renderLines( texts[ 4 ], cancelPrompt, 1, cancelPrompt[ 0 ], 64, ( ( 160 - softOffset ) >> 1 ), Graphics.HCENTER | Graphics.VCENTER );  
	            break; 
	            
	        case 2:  
	            Bootstrap.setData( resources[ 0 ] );  
	            Bootstrap.renderLines( texts[ 0 ], buyPrompt, 1, buyPrompt[ 0 ], 64, ( ( 160 - softOffset ) >> 1 ), Graphics.HCENTER | Graphics.VCENTER );  
	            break; 
	    } 
	     
	    if( showSoftKeys )
	    { 
	        Bootstrap.setData( resources[ 3 ] );  
	        if( leftSoftKey != null )
	            Bootstrap.renderText( leftSoftKey, 2, 160 + Bootstrap.getFontAscent( ) - 2, Graphics.LEFT | Graphics.BOTTOM );  
	        
	        if( rightSoftKey != null )
	            Bootstrap.renderText( rightSoftKey, 126, 160 + Bootstrap.getFontAscent( ) - 2, Graphics.RIGHT | Graphics.BOTTOM );  
	    } 
    } 

    public final void addFlags( int flags )
    { 
    	 this.flags |= flags; 
    }
    
    protected void drawBackground( Graphics g )
    {
        g.setClip( 0, 0, 128, 160 );  
        g.setColor( 16777215 );      
        g.fillRect( 0, 0, 128, 160 );  
    }
    
    public final void parseProducts( ) 
    {
        midlet = Bootstrap.midlet;
        String prop;
         
        prop = midlet.getAppProperty("MG_Impl");

        // Only the lowercase "off" is matched here; the other modes are compared
        // case-insensitively.
        if( prop == null || prop.equals( "off" ) )
            implMode = IMPLMODE_OFF;
        else
        {
            if( prop.toLowerCase().equals( "static" ) )
                implMode = IMPLMODE_STATIC;
            else if( prop.toLowerCase().equals( "wap" ) )
                implMode = IMPLMODE_WAP;
            else if( prop.toLowerCase().equals( "wapstatic" ) ) 
                implMode = IMPLMODE_WAPSTATIC;
            else
            {
                // An unknown mode turns the shop off and leaves productSlots null.
                implMode = IMPLMODE_OFF;
                return;
            }

            prop = midlet.getAppProperty("MG_PRODUCTS"); 
             
            // An absent or empty product list also leaves productSlots null.
            if( prop == null || prop.length( ) == 0 )
            {
                implMode = IMPLMODE_OFF;
                return;
            } 

            // count the known products and "LOG" entries in the comma separated list
            int size = 0; 
            // start is the index of the previous comma, or -1 before the first token.
            int comma, start = -1; 
            String token; 
            do
            { 
                if( ( comma = prop.indexOf( ',', start + 1 ) ) == -1 )
                    token = prop.substring( start + 1 ); 
                else
                    token = prop.substring( start + 1, comma ); 

                start = comma; 

                if( token.equals( "LOG" ) )
                    size++;
                else
                {
                    boolean found = false; 
                    int i;
                    // productIds must be set before parsing; entries not in it are not counted.
                    for( i = 0; i < productIds.length; i++ )
                    {
                        if( productIds[ i ].equals( token ) )
                        {
                            found = true;
                            break;
                        } 
                    } 

                    if( found ) 
                        size++;  
                } 
            } while( comma != -1 );

            // With no matching entries the mode is off, but empty arrays are still allocated.
            if( size == 0 )
                implMode = IMPLMODE_OFF;

            // Sized by the first pass, so only known products and LOG entries fit.
            productSlots = new int[ size ];
            buyUris = new String[ size ]; 
            catUris = new String[ size ]; 

            start = -1; 
            for( int i = 0; i < productSlots.length; i++ )
            { 
                if( ( comma = prop.indexOf( ',', start + 1 ) ) == -1 )
                    token = prop.substring( start + 1 ); 
                else
                    token = prop.substring( start + 1, comma ); 

                start = comma;  

                if( !token.equals( "LOG" ) ) 
                {   
                    // -2 marks an unmatched slot while it is being searched; -1 marks a LOG entry.
                    productSlots[ i ] = -2; 
                    buyUris[ i ] = null;  
                    catUris[ i ] = null;  

                    for( int k = 0; k < productIds.length; k++ )
                    { 
                        if( productIds[ k ].equals( token ) )
                        {
                            productSlots[ i ] = k;

                            buyUris[ i ] = midlet.getAppProperty( "MG_BUYURI_" + token ); 
                            catUris[ i ] = midlet.getAppProperty( "MG_CATURI_" + token ); 

                            // A missing property stays null; otherwise the surrounding whitespace
                            // is trimmed.
                            if( buyUris[ i ] != null )
                                buyUris[ i ] = buyUris[ i ].trim( );
                            if( catUris[ i ] != null )
                                catUris[ i ] = catUris[ i ].trim( );

                            break;
                        } 
                    } 

                    // unknown product: reuse this slot for the next entry
                    if( productSlots[ i ] == -2 )
                        i--; 
                } 
                else
                { 
                    productSlots[ i ] = -1; 
                    buyUris[ i ] = null; 
                    catUris[ i ] = midlet.getAppProperty( "MG_CATURI_LOG" ); 

                    if( catUris[ i ] != null )
                        catUris[ i ] = catUris[ i ].trim( );
                } 
            }  
        } 
    }  
   
    /**
     * The argument is a slot index into productSlots and the URI arrays; the field gets the
     * productIds index, or -1 for LOG.
     */
    public final void selectProduct( int productIndex ) 
    { 
        this.productIndex = productSlots[ productIndex ];
        if( this.productIndex != -1 )
        { 
            mainText = Bootstrap.getText( catTextIds[ this.productIndex ], null ); 
            buyLabel = Bootstrap.getText( buyTextIds[ this.productIndex ], null ); 
            titleText = Bootstrap.getText( itemTextIds[ this.productIndex ], null );

            switch( implMode )
            {
                case IMPLMODE_STATIC: 
                    showBuy = false; 
                    showCatalog = true; 
                    selection = SELECTION_CATALOG; 
                    break;
                    
                case IMPLMODE_WAP: 
                    // A button is shown only when its URI is present and not empty.
                    showBuy = ( buyUris[ productIndex ] != null && buyUris[ productIndex ].compareTo( "" ) != 0 );    
                    showCatalog = ( catUris[ productIndex ] != null && catUris[ productIndex ].compareTo( "" ) != 0 ); 
                    if( showBuy )
                        selection = SELECTION_BUY;
                    else if( showCatalog )
                        selection = SELECTION_CATALOG; 
                    else
                        selection = SELECTION_LOG; 
                    break;
                    
                case IMPLMODE_WAPSTATIC: 
                	 showCatalog = true;     
                    if( buyUris[ productIndex ] != null && buyUris[ productIndex ].compareTo( "" ) != 0 )
                    { 
                        showBuy = true;
                        selection = SELECTION_BUY;
                    } 
                    else
                    { 
                        showBuy = false; 
                        selection = SELECTION_CATALOG; 
                    } 
                    break;
            } 
        } 
        else
        { 
            // LOG entries use the fixed texts 1 to 3 in place of product texts.
            mainText = texts[ 1 ]; 
            buyLabel = texts[ 2 ]; 
            titleText = texts[ 3 ];
            showBuy = false; 
            
            if( implMode == IMPLMODE_WAP && ( catUris[ productIndex ] == null || catUris[ productIndex ].compareTo( "" ) == 0 ) )
            { 
                showCatalog = false;  
                selection = SELECTION_LOG; 
            } 
            else
            {
                showCatalog = true; 
                selection = SELECTION_CATALOG; 
            } 
        } 

        if( selection == SELECTION_LOG )  
            leftSoftKey = null; 
        else
        {
            leftSoftKey = texts[ 5 ]; 
        }
        
        rightSoftKey = texts[ 6 ];
        int y;

        // layout is built from the bottom of the screen upwards
        buttonWidth = 102;
        y = 160;  
        softOffset = 0; 

        if( showSoftKeys )
        {
            Bootstrap.setData( resources[ 3 ] );  
            // softOffset is the soft key font height minus its descent, reused to centre the
            // prompts.
            softOffset = Bootstrap.getFontLineHeight( ) - Bootstrap.getFontAscent( ); 
            y -= softOffset;
        } 

        y -= 2;  

        if( showCatalog )
        { 
            y -= 5;  
            if( selection == SELECTION_CATALOG )
                Bootstrap.setData( resources[ 2 ] ); 
            else
                Bootstrap.setData( resources[ 1 ] );  
                
            y -= ( Bootstrap.getFontLineHeight( ) - Bootstrap.getFontAscent( ) );  

            // Button width is label width plus padding of 6 on each side and one text height for
            // the marker. The catalog button shows buyLabel.
            int width = Bootstrap.renderMeasureText( buyLabel ) + 6 + Bootstrap.getFontLineHeight() - Bootstrap.getFontAscent() + 6;  
            buttonWidth = width > buttonWidth ? width : buttonWidth; 
            catY = y; 
        } 

        if( showBuy )
        { 
            y -= 5;  
            
            if( selection == SELECTION_BUY )
                Bootstrap.setData( resources[ 2 ] );
            else
                Bootstrap.setData( resources[ 1 ] );  
                
            y -= Bootstrap.getFontLineHeight( ) - Bootstrap.getFontAscent( ); 

            int width = Bootstrap.renderMeasureText( texts[ 10 ] ) + 6 + Bootstrap.getFontLineHeight() - Bootstrap.getFontAscent() + 6;  
            buttonWidth = width > buttonWidth ? width : buttonWidth; 
            buyY = y; 
        } 

        // With both buttons, buy sits 2 pixels higher so the buttons do not touch.
        if( showCatalog && showBuy )
        { 
            y -= 2;
            buyY = y; 
        }

        y -= 2;  
        
        Bootstrap.setData( resources[ 0 ] );  
        itemLayout = Bootstrap.splitString( mainText, null, 121, (short) 124 );  
        // Room for every wrapped line of the main text.
        y -= ( itemLayout[ 0 ] * Bootstrap.getFontLineHeight( ) );  
        itemY = y; 
        y -= Bootstrap.getFontLineHeight( );
        titleY = y; 
        // Arrows are centred on the title line.
        arrowY = titleY + ( ( Bootstrap.getFontLineHeight( ) - Bootstrap.getFontAscent( ) ) >> 1 ); 
        y--; 

        Bootstrap.setData( resources[ 4 ] );         
        barHeight = Bootstrap.getFontLineHeight( ) - Bootstrap.getFontAscent( ) + 1 + 1;
        // The banner is drawn only if it fits in the space left above the title.
        if( y >= barHeight )
        {  
            showBanner = true; 
            y -= barHeight; 
        } 
        else
            showBanner = false; 

        // No spare space: positions stay packed at the bottom.
        if( y <= 0 )  
            return; 

        // spread the remaining free space between the title, the item text and the buttons
        int titleGap = ( y * 3 ) / 10;
        int itemGap = y >> 2;
        int buttonGap = y >> 2; 
        titleY -= y - titleGap; 
        arrowY -= y - titleGap; 
        itemY -= y - titleGap - itemGap; 
        buyY -= y - titleGap - itemGap - buttonGap;
        catY -= y - titleGap - itemGap - buttonGap;
        }  
     
    private void drawButton( Graphics g, int y, int buttonWidth, EncodedText label, boolean selected )
    { 
    	boolean showMarker = false;
    	if( selected )
    	{
    		Bootstrap.setData( resources [ 2 ] );
    		// When the selected and normal fonts are the same object, selection is shown by a
    		// marker instead of a font change.
    		showMarker = resources [ 2 ] == resources [ 1 ];
    	}
    	else
    		Bootstrap.setData( resources [ 1 ] );
    	
    	// Text height plus 3 pixels of padding and 2 for the shadow and bevel.
    	int buttonHeight = ( Bootstrap.getFontLineHeight() - Bootstrap.getFontAscent() ) + 3 + 2;
    	int buttonX = ( 128 - buttonWidth ) >> 1;
    	
    	g.setColor( 0 ); 
        // Black shadow one pixel right and below, then the face on top.
        g.fillRect( buttonX, y, buttonWidth, buttonHeight );  
         
        g.setColor( 19855 ); 
        g.fillRect( buttonX, y, buttonWidth - 1, buttonHeight - 1 );  
         
        g.setColor( 7314887 ); 
        g.drawLine( buttonX + 1, y + 1, buttonX + buttonWidth - 2, y + 1 );  
        g.drawLine( buttonX + 1, y + 1, buttonX + 1, y + buttonHeight - 3 );  
         
        // selection marker when the selected and normal fonts are the same
        if( showMarker )
        {
        	 g.setColor( 16777215 ); 
        	 int size = ( ( Bootstrap.getFontLineHeight() - Bootstrap.getFontAscent() ) >> 1 );
        	 int cX = buttonX + ( size ) + 3; 
        	 int cY = ( ( buttonHeight ) >> 1 ) + y; 
        	 size--;
        	 int i;
        	 for ( i = 0 ; i <= size; i++ )
           		  g.drawLine ( cX - i, cY - i, cX - i, cY + i ); 
        }
        
        Bootstrap.renderText( label, 64, y + 2, Graphics.HCENTER | Graphics.TOP );
    } 

}
