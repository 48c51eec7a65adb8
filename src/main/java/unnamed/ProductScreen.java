/*
 * Shows a fixed 176x220 product carousel: a binary table from loadData supplies product names and
 * text ids, and the MIDlet properties read by readAppProperties choose which products appear and
 * with which URIs. init must run after loadData and after fonts is set, because it parses the
 * properties once, loads the texts and calls selectProduct(0). selectProduct loads the current
 * product's image and texts and lays the screen out from the bottom up into the position fields.
 * paint only draws from those fields, so every change of product has to go through selectProduct
 * first. Subclasses supply loadImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;


public abstract class ProductScreen {

	/**
	 * All layout, clipping and clearing use this fixed 176x220 area rather than the real canvas
	 * size.
	 */
	private static final int WIDTH=176;
	private static final int HEIGHT=220;
	private static final int LEFT_MARGIN=2;
	private static final int BAR_MARGIN=2;

	/**
	 * Indices into fonts, so fonts needs at least five entries; drawButton compares the two button
	 * fonts by identity.
	 */
	private static final int FONT_PLAIN_MEDIUM=0;
	private static final int FONT_BUTTON_NORMAL=1;
	private static final int FONT_BUTTON_SELECTED=2;
	private static final int FONT_BOLD_LARGE=3;
	private static final int FONT_PLAIN_LARGE=4;

	/**
	 * Indices into texts, whose 11 ids come from the end of the loadData table.
	 */
	private static final int TEXT_OK=0;
	private static final int TEXT_MENU=1;
	private static final int TEXT_TODOWNLOAD=2;
	private static final int TEXT_LINK=3;
	private static final int TEXT_CANCEL=4;
	private static final int TEXT_SELECT=5;
	private static final int TEXT_BACK=6;
	private static final int TEXT_POWEREDBY=9;
	private static final int TEXT_CATEGORY=10;

	/**
	 * Chosen by the MG_Impl property; selectProduct uses the mode to decide which buttons are
	 * shown.
	 */
	private static final int MODE_OFF=0;
	private static final int MODE_STATIC=1;
	private static final int MODE_WAP=2;
	private static final int MODE_WAPSTATIC=3;

	/**
	 * PRODUCTTYPE_LOG marks the "LOG" token in productTypes, and selectProduct tests for its value
	 * -1. PRODUCTTYPE_INVALID only marks a token still unmatched while readAppProperties parses.
	 */
	private static final int PRODUCTTYPE_LOG=-1;
	private static final int PRODUCTTYPE_INVALID=-2;

	public byte flags;
	private boolean showSoftKeys;
	public EncodedText leftSoftKey;
	public EncodedText rightSoftKey;
	public MIDlet midlet;
	public Object[] fonts;
	public boolean open;
	private Image productImage;
	public int slot;
	public int productIndex;
	public String uri;
	private String[] productNames;
	private short[] titleData;
	private short[] buyData;
	private short[] catData;
	/**
	 * One entry per accepted MG_PRODUCTS token, holding an index into productNames or -1 for LOG;
	 * buyUris and catUris use the same indexing.
	 */
	public int[] productTypes;
	public String[] buyUris;
	public String[] catUris;
	public int mode;
	
	/**
	 * selectProduct passes a product name or "LOG"; a null result makes layout and paint use a
	 * text title instead of an image.
	 */
	public abstract Image loadImage(String url);
	
	public ProductScreen(){
		flags=0;
		showSoftKeys = true;
		leftSoftKey =null;
		rightSoftKey=null;
		midlet=null;
		fonts=null;
		open = true;
		productImage= null;
		slot=0;
		productIndex=0;
		uri=null;
		focusButton=0;
		showLeftButton = true;
		showRightButton=true;
		productNames=null;
		titleData=null;
		buyData=null;
		catData=null;
		productTypes=null;
		buyUris=null;
		catUris=null;
		mode=MODE_OFF;
		screenState=SCREEN_PRODUCT;
		showTopBar=false;
		okLines=null;
		cancelLines=null;
		catLines=null;
		catText=null;
		titleText=null;
		buyText=null;
		topBarHeight=0;
		buttonWidth=0;
		// Counts down from 6 to 0 in paint and then wraps; the arrows shift by blinkPhase>>1, from
		// 0 to 3 pixels, so they appear to move.
		blinkPhase=6;
		imageY=0;
		arrowY=0;
		labelY=0;
		leftButtonY=0;
		rightButtonY=0;
		bottomBarHeight=0;
		// Sized to the 11 text ids that loadData reads at the end of its table.
		textIds=new short[11];
		texts = new EncodedText[textIds.length];
	}
	/**
	 * Product types are parsed only on the first call, which relies on loadData having filled
	 * productNames and textIds first. fonts must hold at least five entries before this runs.
	 */
	public final void init()  {
		if(productTypes==null) {
			readAppProperties();
		}
		for ( int i = 0; i < texts.length; i++ )
			texts[i] = PlatformInit.loadText(textIds[i],null);
		slot = 0;
		open = true;
		screenState=SCREEN_PRODUCT;
		// Computes the layout fields that paint reads, so this has to run before the first paint.
		selectProduct(0);
		PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
		// The first element of each wrapped result is passed to paint as the line count.
		okLines=PlatformInit.wrapText( texts[TEXT_OK], null, 166, (short) 124 );
		cancelLines=PlatformInit.wrapText( texts[TEXT_CANCEL], null, 166, (short) 124 );
	}
	
	public final void paint( Graphics g ) {
		clearBackground(g);
		
		PlatformInit.setGraphics(g);
		switch(screenState)
		{
			case SCREEN_PRODUCT:
				// Advances the arrow animation once per product-screen paint.
				blinkPhase--;
				if(blinkPhase<0)
					blinkPhase=6;

				// showTopBar is true only when selectProduct found room above the content.
				if(showTopBar) {
					g.setColor(0x004D8F);
					PlatformInit.setFont(fonts[FONT_PLAIN_LARGE]);
					g.fillRect(0,0,WIDTH,topBarHeight);
					PlatformInit.drawText(texts[TEXT_POWEREDBY],WIDTH>>1,1,Graphics.HCENTER|Graphics.TOP);
				}
				if(productImage != null) {
					g.drawImage(productImage,WIDTH>>1,imageY, Graphics.HCENTER|Graphics.TOP);
					if(productTypes.length>1) {
						// With a 100-pixel image, (176-100)>>2 is 19, so one arrow is at x 15 and
						// the other at 161. The triangle from drawRightArrow has its tip at x and
						// widens to the right, so it sits on the left and points left.
						drawRightArrow(g,((WIDTH-productImage.getWidth())>>2)-4,arrowY);
						drawLeftArrow(g, WIDTH-((WIDTH-productImage.getWidth())>>2)+4, arrowY);
					}
					PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
					PlatformInit.drawWrappedText( catText, catLines, 1, catLines[0], WIDTH >> 1, labelY, Graphics.HCENTER|Graphics.TOP );
				} else {
					PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
					PlatformInit.drawText(titleText,WIDTH>>1,imageY, Graphics.HCENTER|Graphics.TOP);
					PlatformInit.drawWrappedText( catText, catLines, 1, catLines[0], WIDTH >> 1, labelY, Graphics.HCENTER|Graphics.TOP );
					if(productTypes.length>1) {
						drawRightArrow(g, 1, arrowY);
						drawLeftArrow(g, WIDTH-1, arrowY);
					}
				}



				if(showLeftButton) {
					drawButton(g,leftButtonY,buttonWidth,texts[TEXT_CATEGORY],(focusButton==BUTTON_LEFT));
				}
				if(showRightButton) {
					drawButton(g,rightButtonY,buttonWidth,buyText,(focusButton==BUTTON_RIGHT));
				}
				break;
			case SCREEN_OK:
				PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
				// Centres the message vertically in the area above the soft-key bar.
				PlatformInit.drawWrappedText( texts[TEXT_OK], okLines, 1, okLines[0], WIDTH >> 1, (HEIGHT - bottomBarHeight) >> 1, Graphics.HCENTER|Graphics.VCENTER );
				break;
			case SCREEN_CANCEL:
				PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
				PlatformInit.drawWrappedText( texts[TEXT_CANCEL], cancelLines, 1, cancelLines[0], WIDTH >> 1, (HEIGHT - bottomBarHeight) >> 1, Graphics.HCENTER|Graphics.VCENTER );
				break;
		}
		if( showSoftKeys )
		{
			PlatformInit.setFont(fonts[FONT_BOLD_LARGE]);
			if(leftSoftKey!=null)
				PlatformInit.drawText( leftSoftKey, LEFT_MARGIN, (HEIGHT + PlatformInit.getFontOffset()) - BAR_MARGIN, Graphics.LEFT|Graphics.BOTTOM );
			if(rightSoftKey!=null)	
				PlatformInit.drawText(  rightSoftKey, (WIDTH - LEFT_MARGIN), (HEIGHT + PlatformInit.getFontOffset()) - BAR_MARGIN, Graphics.RIGHT|Graphics.BOTTOM );
		}
	}


	private short[] okLines;
	private short[] cancelLines ;
	private short[] catLines;
	
	public final void addFlags(int f)
	{
		flags |= f;
	}

	
	private EncodedText catText;


	private EncodedText titleText;


	private EncodedText buyText;
	private int topBarHeight;
	private int buttonWidth;
	private int blinkPhase ;
	private int imageY;
	private int arrowY;
	private int labelY;
	private int leftButtonY;
	private int rightButtonY;
	private int bottomBarHeight;
	private static final int SCREEN_PRODUCT=0;
	private static final int SCREEN_OK=2;
	private static final int SCREEN_CANCEL=1;
	public int screenState;
	private static final int BUTTON_LEFT=0;
	private static final int BUTTON_RIGHT=1;
	public int focusButton;
	public boolean showLeftButton;
	private boolean showRightButton;
	private boolean showTopBar;
	private short[] textIds;
	public EncodedText[] texts;
	
	// layout: count, names (length-prefixed), title ids, buy ids, category ids, text ids
	public final void loadData(byte[] d)
	{
		// Byte 0 is skipped and the product count comes from byte 1. The count and name lengths
		// are signed bytes, so any value above 127 reads as negative.
		int o=1;
		int s = d[o++];
		productNames = new String[s];
		titleData=new short[s];
		buyData=new short[s];
		catData=new short[s];
		for ( int i = 0; i < s; i++ )
		{
			int size = d[o++];
			// Decodes the name with the platform default charset.
			productNames[i] = new String(d, o, size );
			o += size;
		}
		// The three id tables are stored one after another, each s shorts long; buyOffset and
		// catOffset are the byte offsets of the buy and category tables from the title table. With
		// 3 products, buyOffset=6 and catOffset=12.
		int buyOffset=s<<1;
		int catOffset=s<<2;
		for ( int i = 0; i < s; i++ )
		{
			titleData[i] = PlatformInit.readShort(d,o);
			buyData[i] = PlatformInit.readShort(d,o + buyOffset);
			catData[i] = PlatformInit.readShort(d,o + catOffset);
			o += 2;
		}
		// o has already moved past the title table (2*s bytes), so adding 4*s skips the buy and
		// category tables and lands on the text ids.
		o += catOffset ;
		// Exactly texts.length (11) text ids are read, so the data must hold at least that
		// many after the tables.
		for ( int i = 0; i < texts.length; i++ )
		{
			textIds[i] = PlatformInit.readShort(d,o);
			o+=2;
		}

	}
	protected void clearBackground(Graphics g) {
		// Resets the clip to the whole screen so that the white fill covers everything left by
		// earlier drawing.
		g.setClip(0,0,WIDTH,HEIGHT);
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,WIDTH,HEIGHT);
	}
	
	public final void readAppProperties()
	{
		String p=null;
		midlet = PlatformInit.midlet;
		// An absent value or an exact "off" gives MODE_OFF and skips product parsing. Any other
		// value is matched case-insensitively, so "WAP" gives MODE_WAP, and an unknown word also
		// turns the mode off.
		if(((p=midlet.getAppProperty("MG_Impl"))!=null)&&(p.equals("off")==false))
		{
			if(p.toLowerCase().equals("static"))
			{
				mode=MODE_STATIC;
			}
			else if(p.toLowerCase().equals("wapstatic"))
			{
				mode=MODE_WAPSTATIC;
			}
			else if(p.toLowerCase().equals("wap"))
			{
				mode=MODE_WAP;
			}
			else
			{
				mode=MODE_OFF;
				return;
			}
		}
		else
		{
			mode=MODE_OFF;
			return;
		}

		int commas=-1;
		// Tokens are split on commas and are not trimmed, so "A, B" yields " B", which matches no
		// product name.
		if((p=midlet.getAppProperty("MG_PRODUCTS"))!=null&&p.length()!=0)
		{
			int prevCommas=-1;
			int c=0;
			// first pass: count the known products
			do
			{
				prevCommas=commas;
				commas=p.indexOf(',',prevCommas+1);
				String k=(commas==-1)?p.substring(prevCommas+1):p.substring(prevCommas+1,commas);
				if(k.equals("LOG"))
				{
					c++;
					continue;
				}
				boolean marked=false;
				for(int i=0;i<productNames.length;i++)
				{
					if(productNames[i].equals(k))
					{

						marked=true;
						break;
					}
				}
				if(marked)
				{
					c++;
					continue;
				}
			} while(commas!=-1);
			// With no accepted tokens the mode is turned off, but zero-length arrays are still
			// allocated.
			if(c==0)
			{
				mode=MODE_OFF;
			}
			productTypes=new int[c];
			buyUris=new String[c];
			catUris=new String[c];
			commas=-1;
			// second pass: fill in the product types and their URIs
			for(int i=0;i<productTypes.length;i++)
			{
				prevCommas=commas;
				commas=p.indexOf(',',prevCommas+1);
				String k=(commas==-1)?p.substring(prevCommas+1):p.substring(prevCommas+1,commas);
				if(k.equals("LOG"))
				{
					productTypes[i]=PRODUCTTYPE_LOG;
					buyUris[i]=null;
					catUris[i]=(midlet.getAppProperty("MG_CATURI_"+k));
					if(catUris[i]!=null)
						catUris[i]=catUris[i].trim();
				}
				else
				{
					productTypes[i]=PRODUCTTYPE_INVALID;
					buyUris[i]=null;
					catUris[i]=null;
					for(int ii=0;ii<productNames.length;ii++)
					{
						if(productNames[ii].equals(k))
						{
							productTypes[i]=ii;
							// URIs come from MG_BUYURI_ and MG_CATURI_ plus the token and are
							// trimmed; LOG entries get only a category URI.
							buyUris[i]=(midlet.getAppProperty("MG_BUYURI_"+k));
							catUris[i]=(midlet.getAppProperty("MG_CATURI_"+k));
							if(buyUris[i]!=null)
							buyUris[i]=buyUris[i].trim();
							if(catUris[i]!=null)
							catUris[i]=catUris[i].trim();
							break;
						}
					}
					if(productTypes[i]==PRODUCTTYPE_INVALID)
					{
						i--;
						continue;
					}
				}

			}
		}
		else
		{
			mode=MODE_OFF;
		}
	}
	/**
	 * i is a position in productTypes, and productIndex is the productNames index stored there.
	 */
	public final void selectProduct(int i)
	{
		productIndex=productTypes[i];

		if(productIndex!=-1)
		{
			productImage=loadImage(productNames[productIndex]);
			catText=PlatformInit.loadText(catData[productIndex],null);
			buyText=PlatformInit.loadText(buyData[productIndex],null);
			titleText = PlatformInit.loadText(titleData[productIndex],null);
			// In MODE_OFF no case matches, so the button visibility and focus keep their previous
			// values.
			switch(mode)
			{
				case MODE_STATIC:
					showLeftButton=false;
					showRightButton=true;
					focusButton=1;
				break;
				case MODE_WAP:
					// Left visibility follows buyUris[i] and right visibility follows catUris[i];
					// a focus of 2 means neither button is focused.
					showLeftButton=((buyUris[i]!=null)&&(buyUris[i].compareTo("")!=0));
					showRightButton=((catUris[i]!=null)&&(catUris[i].compareTo("")!=0));
					if(showLeftButton)
					{
						focusButton=0;
					}
					else if(showRightButton)
					{
						focusButton=1;
					}
					else
					{
						focusButton=2;
					}
				break;
				case MODE_WAPSTATIC:
					showRightButton=true;
					showLeftButton=((buyUris[i]!=null)&&(buyUris[i].compareTo("")!=0));
					if(showLeftButton)
					{
						focusButton=0;
					}
					else
					{
						focusButton=1;
					}
				break;
			}
		}
		else
		{
			productImage=loadImage("LOG");
			catText=texts[TEXT_MENU];
			buyText=texts[TEXT_TODOWNLOAD];
			titleText=texts[TEXT_LINK];
			showLeftButton=false;
			// LOG never shows the left button, and the right button is hidden only in MODE_WAP
			// when there is no category URI.
			if(mode==MODE_WAP&&(catUris[i]==null||(catUris[i].compareTo("")==0)))
			{
				showRightButton=false;
				focusButton=2;
			}
			else
			{
				showRightButton=true;
				focusButton=1;
			}
		}

		// With no focusable button there is nothing to select, so the left soft key is cleared.
		if(focusButton!=2)
		{
			leftSoftKey=texts[TEXT_SELECT];
		}
		else
		{
			leftSoftKey=null;
		}
		
		rightSoftKey=texts[TEXT_BACK];
			// The button width starts at 140 and only grows to fit the widest label shown.
			buttonWidth=140;
			{
			// lay out the screen from the bottom up
			int y=HEIGHT;

			bottomBarHeight=0;
			if(showSoftKeys)
			{
				PlatformInit.setFont(fonts[FONT_BOLD_LARGE]);
				bottomBarHeight=PlatformInit.getFontHeight()-PlatformInit.getFontOffset();
				y-=bottomBarHeight;
			}
			y-=BAR_MARGIN;
	
			// Each button reserves 5 pixels plus one line in the font it will be drawn with, which
			// matches the height drawButton uses. The width adds 6 pixels on each side plus one
			// text height for the focus marker.
			if(showRightButton)
			{
				int margin=5;
				y-=margin;
				if(focusButton==1)
					{
					PlatformInit.setFont(fonts[FONT_BUTTON_SELECTED]);
				}
				else
				{
					PlatformInit.setFont(fonts[FONT_BUTTON_NORMAL]);
				}
				y-=PlatformInit.getFontHeight()-PlatformInit.getFontOffset();
				rightButtonY=y;
				int width=PlatformInit.getTextWidth(buyText)+6+(PlatformInit.getFontHeight()-PlatformInit.getFontOffset())+6;
				if(width>buttonWidth)
				{
					buttonWidth=width;
				}

			}

			if(showLeftButton)
			{
				int margin=5;
				y-=margin;
				if(focusButton==0)
				{
					PlatformInit.setFont(fonts[FONT_BUTTON_SELECTED]);
				} 
				else
				{
					PlatformInit.setFont(fonts[FONT_BUTTON_NORMAL]);
				}
				y-=PlatformInit.getFontHeight()-PlatformInit.getFontOffset();
				leftButtonY=y;
				int width=PlatformInit.getTextWidth(texts[TEXT_CATEGORY])+6+(PlatformInit.getFontHeight()-PlatformInit.getFontOffset())+6;
				if(width>buttonWidth)
				{
					buttonWidth=width;
				}
			}
			
			// When both buttons are shown, the left one moves up 2 more pixels so they don't
			// touch.
			if(showRightButton&&showLeftButton)
			{
				y-=2;
				leftButtonY=y;
			}
			
			y-=2;

			{
				if(productImage!=null)
				{
					PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
					catLines=PlatformInit.wrapText(catText,null,WIDTH-2,(short)124);
					// Precedence subtracts the font offset once for the whole label. For 2 lines
					// at height 14 with offset 2, the label takes 26 pixels.
					y-=catLines[0]*PlatformInit.getFontHeight()-PlatformInit.getFontOffset();
					labelY=y;
					y-=productImage.getHeight();
					imageY=y;
					arrowY=imageY+(productImage.getHeight()>>1);
				}
				else
				{
					PlatformInit.setFont(fonts[FONT_PLAIN_MEDIUM]);
					// Without an image the label wraps 5 pixels narrower and reserves full lines,
					// then one more line above it for the title.
					catLines=PlatformInit.wrapText(catText,null,WIDTH-7,(short)124);
					y-=catLines[0]*PlatformInit.getFontHeight();
					labelY=y;
					y-=PlatformInit.getFontHeight();
					imageY=y;
					arrowY=imageY+((PlatformInit.getFontHeight()-PlatformInit.getFontOffset())>>1);
				}
			}
			y--;
			PlatformInit.setFont(fonts[FONT_PLAIN_LARGE]);
			// The bar holds one line of the large font plus 2 pixels, and it is shown only if the
			// space left above the content fits it.
			topBarHeight=PlatformInit.getFontHeight()-PlatformInit.getFontOffset()+1+1;
			if(y>=topBarHeight)
			{

				showTopBar=true;
				y-=topBarHeight;
			}
			else
			{
				showTopBar=false;
			}

			// spread the remaining space between the elements
			if(y>0)
			{
				int topGap=(y*3)/10;
				int labelGap=(y>>2);
				int buttonGap=(y)>>2;
				imageY-=y-topGap;
				arrowY-=y-topGap;
				labelY-=y-topGap-labelGap;
				leftButtonY-=(y-topGap-labelGap-buttonGap);
				rightButtonY-=(y-topGap-labelGap-buttonGap);
			}
		}
	}
	private void drawRightArrow(Graphics g,
			int x,int y) {
			// Draws 9 vertical lines, where column i spans y-i to y+i, to make a filled triangle
			// with its tip at x and a 17-pixel base at x+8, then outlines it in the lighter
			// colour.
			int dx=(blinkPhase>>1);
			x+=dx;
			g.setColor(0x004D8F);
			for(int i=0;i<=8;i++) {
				g.drawLine(x+i,y-i,x+i,y+i);
			}
			g.setColor(0x6F9DC7);
			g.drawLine(x,y,x+8,y-8);
			g.drawLine(x,y,x+8,y+8);
			g.drawLine(x+8,y-8,x+8,y+8);
	}
	private void drawLeftArrow(Graphics g,
			int x,int y) {
			// Mirror image of drawRightArrow: the tip is at x and the base is 8 pixels to the
			// left, and the arrow moves the other way as blinkPhase changes.
			int dx=(blinkPhase>>1);
			x-=dx;

			g.setColor(0x004D8F);
			for(int i=0;i<=8;i++) {
				g.drawLine(x-i,y-i,x-i,y+i);
			}
			g.setColor(0x6F9DC7);
			g.drawLine(x,y,x-8,y-8);
			g.drawLine(x,y,x-8,y+8);
			g.drawLine(x-8,y-8,x-8,y+8);
	}
	private void drawButton(Graphics g,int y,int width,EncodedText text,boolean invert)
	{
		boolean marker=false;
		if(invert)
		{
			PlatformInit.setFont(fonts[FONT_BUTTON_SELECTED]);
			// If the selected and normal fonts are the same object, the font change cannot show
			// focus, so a white marker is drawn instead.
			marker=(fonts[FONT_BUTTON_SELECTED]==fonts[FONT_BUTTON_NORMAL]);
		}
		else
		{
			PlatformInit.setFont(fonts[FONT_BUTTON_NORMAL]);

		}
		// The button is one text line plus 5 pixels tall and centred horizontally.
		int BUTTON_HEIGHT=(3+(PlatformInit.getFontHeight()-PlatformInit.getFontOffset()-1)+3);
		int x=(WIDTH-width)>>1;
		g.setColor(0);
		// The black fill shows only along the right and bottom edges, where the blue fill stops
		// one pixel short; the two light lines give a highlight along the top and left.
		g.fillRect(x,y,width,BUTTON_HEIGHT);
		g.setColor(0x004D8F);
		g.fillRect(x,y,width-1,BUTTON_HEIGHT-1);
		g.setColor(0x6F9DC7);
		g.drawLine(x+1,y+1,
				x+width-2,y+1);
		g.drawLine(x+1,y+1,
				x+1,y+BUTTON_HEIGHT-1-2);
		if(marker) {
			g.setColor(0xffffff); // marks the focused button when both button fonts are the same
			// With a text height of 12, the marker's tip is at x+9 and its half-height is 5;
			// column i at mx-i spans my-i to my+i, so the marker points right.
			int mx=x+((PlatformInit.getFontHeight()-PlatformInit.getFontOffset())>>1)+3;
			int my=y+BUTTON_HEIGHT/2;
			int s=((PlatformInit.getFontHeight()-PlatformInit.getFontOffset())>>1)-1;
			for(int i=0;i<=s;i++) {
				g.drawLine(mx-i,my-i,mx-i,my+i);
			}
		}
				
		PlatformInit.drawText(text,WIDTH>>1, y+2, Graphics.HCENTER|Graphics.TOP );
	}
	

	
	

}
