/*
 * Edits three palettes, one swatch at a time, with bars for the blue, green and red bytes, and
 * saves or loads them in the record store named gameboycolor. Each constructor keeps the arrays it
 * is given, either int colours or a 16-bit packed form that pasaint widens for display. paint and
 * keyPressed both reload rgbColor from the selected entry through colorActual. Keys move between
 * the swatch row and the bars or step a channel by 32, writing the result straight into the
 * caller's arrays. MJavaboy sets PaletaSeleccionada from its commands.
 */
package Utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** MIDlet canvas color adjustment utility for the palettes.*/
public class colorEditor extends  Canvas 
{
    /**
     * Palette shown and edited: 0 background, 1 and 2 objects.
     */
    public int PaletaSeleccionada=0;
	static final int BORDER = 2;
	static final int BOTTOM = Graphics.BOTTOM, RIGHT = Graphics.RIGHT;

	private int width;
	private int height;
	private Font font;
	private int label_w;
	private int label_h;
	/**
	 * Grey level the Graphics reports for the preview colour; only getGrayScale reads it.
	 */
	private int gray;
	private int rgbColor;
	private int radix = 10;
	/**
	 * Channel step per key press; from 0 a channel reaches 255 in eight presses (224+32 clamps to
	 * 255).
	 */
	private int delta = 8*4;
	/**
	 * Selected row: -1 is the swatch row, 0 to 2 the blue, green and red bars.
	 */
	private int ndx = 0;
	private boolean isColor;
	private int numColors;
	/**
	 * Index of the selected swatch within the current palette.
	 */
	private int pndx;
    boolean nokia=false;
	private int paleta[][];
    /**
     * Packed form: bits 0-3, 4-7 and 8-11 hold nibbles that pasaint moves to bits 4-7, 12-15 and
     * 20-23; edits write the top nibble as 0xF.
     */
    private short paletaNokia[][];
	/** Expands a 4-bit-per-channel Nokia color into a 24-bit RGB int.*/
	public int pasaint(short color)
	{
	
	int rojo;
	int verde;
	int azul;
	int resultado;
	rojo=(color & 0x000F) << 4;
	verde=(color & 0x00F0) << 8;
	azul=(color & 0x0F00) << 12;
	resultado=0;
	resultado|=rojo;
	resultado|=verde;
	resultado|=azul;
	// The mask leaves each byte's low nibble zero, so nibble n displays as n*16, 0x8 as 0x80.
	return resultado & ~0xF0F0F;

	}


public colorEditor(int colors,int paletabg[],int paletaobj1[],int paletaobj2[],boolean noki) {
nokia=false;
paleta=new int[3][0];
paleta[0]=paletabg;
paleta[1]=paletaobj1;
paleta[2]=paletaobj2;
	numColors = colors;
	ndx = 0;
	pndx = 0;
	width = getWidth();
	height = getHeight();
	font = Font.getDefaultFont();
	label_h = font.getHeight();
	// Drops to the small system font when a line would take over a sixth of the height.
	if ( label_h > height / 6 ) {
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    label_h = font.getHeight();
	}
	// Label column wide enough for three digits.
	label_w = font.stringWidth("999");
    }
    public colorEditor(int colors,short paletabg[],short paletaobj1[],short paletaobj2[],boolean noki) {
nokia=true;
paletaNokia=new short[3][0];
paletaNokia[0]=paletabg;
paletaNokia[1]=paletaobj1;
paletaNokia[2]=paletaobj2;
	numColors = colors;
	ndx = 0;
	pndx = 0;
	width = getWidth();
	height = getHeight();
	font = Font.getDefaultFont();
	label_h = font.getHeight();
	if ( label_h > height / 6 ) {
	    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    label_h = font.getHeight();
	}
	label_w = font.stringWidth("999");
    }

	private void colorActual() {
	    rgbColor = nokia ? pasaint(paletaNokia[PaletaSeleccionada][pndx]) : paleta[PaletaSeleccionada][pndx];
	}

	public void paint(Graphics g) {
	    colorActual();
	    if (!nokia)
    	    colorPaint(g);
	    else
    	    colorPaintNokia(g);
	}
	
	private void colorPaintNokia(Graphics g) {
	    try
	    {
	    // Swatch width comes from palette 0's length: 4 entries on a 176-pixel canvas give 44. wt,
	    // the preview and swatch height, is a quarter of the height less three borders.
	    int pt = width/paletaNokia[0].length;
	    int wt = (height-(3*BORDER))/4;
	    int pw = pt * paletaNokia[PaletaSeleccionada].length;
	    int w = pt * paletaNokia[PaletaSeleccionada].length - 1;
	    int h = wt;
	    int x = (width-pw)/2;
	    int y = 0;
	    int x0 = x;
	    int y0 = y+wt+BORDER+BORDER;
	    g.setColor(0xffffff);
	    g.fillRect(0,0,width,height);
	
	    g.setColor(rgbColor);
	    gray = g.getGrayScale();
	    g.fillRect(x,y,w,h);
	    g.setColor( (ndx < 0) ? 0 : 0x808080 );
	    g.drawRect(x,y,w-1,h-1);
	
	    int yoffset = 0;
	    for ( int i = 0; i < paletaNokia[PaletaSeleccionada].length; i++ ) {
		g.setColor(pasaint(paletaNokia[PaletaSeleccionada][i]));
		// The selected swatch is raised 4 pixels and outlined, black while the swatch row is
		// active.
		yoffset = (i == pndx) ? 4 : 0;
		g.fillRect(x0+i*pt, y0-yoffset, pt-1, wt);
		if( i == pndx ) {
		    g.setColor( (ndx < 0) ? 0 : 0x808080 );
		    g.drawRect(x0+i*pt, y0-yoffset-1, pt-2, wt+1);
		}
	    }
	
	    y = y0+wt+BORDER;
	    h = (label_h+BORDER);
	    // Bars start right of the label column, fill the rest of the palette width and stack one
	    // label height plus border apart.
	    w = pw - (label_w + BORDER);
	    x = label_w + BORDER;
	
	    y = y + BORDER;
	    int by = y+h;
	    int gy = by+h;
	    int ww = w;
	    g.setColor(0,0,255);
	    // Fill is proportional: a component of 128 on a 100-pixel bar fills 50.
	    w = ww * getBlueComponent() / 255;
	    g.fillRect(x,y,w,h-2);
	    g.setColor( (ndx == 0) ? 0 : 0xA0FFA0 );
	    g.drawRect(x,y,ww-1,h-2-1);
	
	    w = ww * getGreenComponent() / 255;
	    g.setColor(0,255,0);
	    g.fillRect(x,by,w,h-2);
	    g.setColor( (ndx == 1) ? 0 : 0xA0FFA0 );
	    g.drawRect(x,by,ww-1,h-2-1);
	
	    w = ww * getRedComponent() / 255;
	    g.setColor(255,0,0);
	    g.fillRect(x,gy,w,h-2);
	    g.setColor( (ndx == 2) ? 0 : 0xFFA0A0 );
	    g.drawRect(x,gy,ww-1,h-2-1);
	
	    g.setFont(font);
	    g.setColor(0x000000);
	    // Values sit right-aligned in the label column, bottom-aligned to each bar.
	    g.drawString(format(getBlueComponent()), label_w, h+y, BOTTOM | RIGHT);
	    g.drawString(format(getGreenComponent()), label_w, h+by, BOTTOM | RIGHT);
	    g.drawString(format(getRedComponent()), label_w, h+gy, BOTTOM | RIGHT);
    }catch (Exception e){System.out.println("Excepcion en color editor nokia:"+e);e.printStackTrace();}
}
	/**
	 * Same layout as colorPaintNokia, reading int colours directly.
	 */
	private void colorPaint(Graphics g) {
	    int pt = width/paleta[0].length;
	    int wt = (height-(3*BORDER))/4;
	    int pw = pt * paleta[PaletaSeleccionada].length;
	    int w = pt * paleta[PaletaSeleccionada].length - 1;
	    int h = wt;
	    int x = (width-pw)/2;
	    int y = 0;
	    int x0 = x;
	    int y0 = y+wt+BORDER+BORDER;
	    g.setColor(0xffffff);
	    g.fillRect(0,0,width,height);
	
	    g.setColor(rgbColor);
	    gray = g.getGrayScale();
	    g.fillRect(x,y,w,h);
	    g.setColor( (ndx < 0) ? 0 : 0x808080 );
	    g.drawRect(x,y,w-1,h-1);
	
	    int yoffset = 0;
	    for ( int i = 0; i < paleta[PaletaSeleccionada].length; i++ ) {
		g.setColor(paleta[PaletaSeleccionada][i]);
		yoffset = (i == pndx) ? 4 : 0;
		g.fillRect(x0+i*pt, y0-yoffset, pt-1, wt);
		if( i == pndx ) {
		    g.setColor( (ndx < 0) ? 0 : 0x808080 );
		    g.drawRect(x0+i*pt, y0-yoffset-1, pt-2, wt+1);
		}
	    }
	
	    y = y0+wt+BORDER;
	    h = (label_h+BORDER);
	    w = pw - (label_w + BORDER);
	    x = label_w + BORDER;
	
	    y = y + BORDER;
	    int by = y+h;
	    int gy = by+h;
	    int ww = w;
	    g.setColor(0,0,255);
	    w = ww * getBlueComponent() / 255;
	    g.fillRect(x,y,w,h-2);
	    g.setColor( (ndx == 0) ? 0 : 0xA0FFA0 );
	    g.drawRect(x,y,ww-1,h-2-1);
	
	    w = ww * getGreenComponent() / 255;
	    g.setColor(0,255,0);
	    g.fillRect(x,by,w,h-2);
	    g.setColor( (ndx == 1) ? 0 : 0xA0FFA0 );
	    g.drawRect(x,by,ww-1,h-2-1);
	
	    w = ww * getRedComponent() / 255;
	    g.setColor(255,0,0);
	    g.fillRect(x,gy,w,h-2);
	    g.setColor( (ndx == 2) ? 0 : 0xFFA0A0 );
	    g.drawRect(x,gy,ww-1,h-2-1);
	
	    g.setFont(font);
	    g.setColor(0x000000);
	    g.drawString(format(getBlueComponent()), label_w, h+y, BOTTOM | RIGHT);
	    g.drawString(format(getGreenComponent()), label_w, h+by, BOTTOM | RIGHT);
	    g.drawString(format(getRedComponent()), label_w, h+gy, BOTTOM | RIGHT);
	}

	public int getColor() {
	    return rgbColor;
	}

	public int getRedComponent() {
	    return (rgbColor >> 16) & 0xff;
	}

	public int getGreenComponent() {
	    return (rgbColor >> 8) & 0xff;
	}

	public int getBlueComponent() {
	    return rgbColor & 0xff;
	}

	public int getGrayScale() {
	    return gray;
	}

	private String format(int i) {
	    // Two-digit padding applies only to radixes other than 10.
	    String s = Integer.toString(i, radix);
	    if ( (radix != 10) && (s.length()<2) )
		s = "0"+s;
	    return s;
	}

	protected void keyPressed(int key) {
	    int sign = 0;

	    int code = getGameAction(key);

	    // Up and down change the row, left and right give the step sign; other keys return without
	    // a repaint.
	    switch ( code ) {
		case Canvas.UP: ndx--;
				break;
		case Canvas.DOWN: ndx++;
				break;
		case Canvas.LEFT: sign--;
				break;
		case Canvas.RIGHT: sign++;
				break;
		default: return;
	    }
	    // Reloads from the palette so every edit starts from the stored entry.
	    colorActual();

	if (!nokia){
	    // Pressing up on the swatch row stays there; down past the red bar stays on it.
	    if ( ndx < -1 ) ndx = -1;
	    if ( ndx > 2 ) ndx = 2;
	    if ( ndx >= 0 ) {
		// ndx*8 is the channel shift (0 blue, 8 green, 16 red); the byte is stepped, clamped to
		// 0-255 and spliced back.
		int ic = (rgbColor >> (ndx*8)) & 0xFF;

		ic = ic + sign * delta;
		if ( ic < 0 ) ic=0;
		if ( ic > 255 ) ic=255;

		int t = 0xff << (ndx*8);
		t = ~t;
		rgbColor = rgbColor & t;
		rgbColor = rgbColor | (ic << (ndx*8));
		paleta[PaletaSeleccionada][pndx]=rgbColor;
	    }
	    else {
		// On the swatch row, left and right move the selection, clamped to the palette's ends.
		pndx = pndx + sign;
		if ( pndx < 0 ) pndx = 0;
		if ( pndx >= paleta[PaletaSeleccionada].length ) pndx = paleta[PaletaSeleccionada].length-1;
		rgbColor = paleta[PaletaSeleccionada][pndx];
	    }
	}
	else{
	    if ( ndx < -1 ) ndx = -1;
	    if ( ndx > 2 ) ndx = 2;
	    if ( ndx >= 0 ) {
		int ic = (rgbColor >> (ndx*8)) & 0xFF;

		ic = ic + sign * delta;
		if ( ic < 0 ) ic=0;
		if ( ic > 255 ) ic=255;

		int t = 0xff << (ndx*8);
		t = ~t;
		rgbColor = rgbColor & t;
		rgbColor = rgbColor | (ic << (ndx*8));
		// Only each byte's top nibble is kept, so nibble 4 edited up becomes 0x40+32=0x60 and is
		// stored as 6: each press moves it by 2.
		paletaNokia[PaletaSeleccionada][pndx]=(short)(0xF000 |((rgbColor & 0xF00000)>>12) | ((rgbColor & 0x00F000)>>8) | ((rgbColor & 0x0000F0)>>4));
	    }
	    else {
		pndx = pndx + sign;
		if ( pndx < 0 ) pndx = 0;
		if ( pndx >= paletaNokia[PaletaSeleccionada].length ) pndx = paletaNokia[PaletaSeleccionada].length-1;
		rgbColor = pasaint(paletaNokia[PaletaSeleccionada][pndx]);

	    }
	
	}
	    
	    
	    repaint();
	}
    public void saveColor()
    {
   	    // Each palette becomes a 16-byte record, four bytes per entry, for its first four entries;
   	    // records 1 to 3 hold palettes 0 to 2.
   	    byte data[][]=new byte[3][16];
    	if (nokia){
        	for(int i=0;i<3;i++){
                for (int j=0;j<4;j++){
                    // Packed form: one nibble per byte, most significant first.
                    data[i][j*4]=(byte)((paletaNokia[i][j] & 0xF000)>>12);
                    data[i][j*4+1]=(byte)((paletaNokia[i][j] & 0xF00)>>8);
                    data[i][j*4+2]=(byte)((paletaNokia[i][j] & 0xF0)>>4);
                    data[i][j*4+3]=(byte)((paletaNokia[i][j] & 0xF));
                }
        	}
    	}else{
        	for(int i=0;i<3;i++){
                for (int j=0;j<4;j++){
                    // Int form: four bytes from the top byte down.
                    data[i][j*4]=(byte)((paleta[i][j] & 0xFF000000)>>24);
                    data[i][j*4+1]=(byte)((paleta[i][j] & 0xFF0000)>>16);
                    data[i][j*4+2]=(byte)((paleta[i][j] & 0xFF00)>>8);
                    data[i][j*4+3]=(byte)((paleta[i][j] & 0xFF));
                }
        	}
    	}
    	
			    
			    RecordStore rs = null;

			    try
			    {
			        rs = RecordStore.openRecordStore("gameboycolor", true);
			        
			        for (int i=1;i<4;i++){
			        	rs.setRecord(i,data[i-1],0,data[i-1].length);
			        }
			        
			        rs.closeRecordStore();
			        System.out.println("color salvado :)");
			        
			    }
			    catch(Exception e)
			    {
				  // When the first attempt fails, the store is closed and reopened, empty records are
				  // added until ids 1 to 3 exist, and then they are set again.
				  try{if(rs!=null)rs.closeRecordStore();}catch(Exception g){}
				  try{
			      System.out.println("error salvando sram:"+e);
				  System.out.println("llego1");
				  rs = RecordStore.openRecordStore("gameboycolor",true);
			        System.out.println("llego2");
			        while (rs.getNextRecordID() < 4) rs.addRecord(new byte[0], 0, 0);
			        System.out.println("llego3");
			        for (int i=1;i<4;i++){
			            rs.setRecord(i,data[i-1],0,data[i-1].length);
			            }
			        
			        rs.closeRecordStore();
			        System.out.println("color salvado :)");
				  }catch (Exception f)
				  {
					  System.out.println("error salvando sram 2:"+f);
					  try{if(rs!=null)rs.closeRecordStore();}catch(Exception g){}
				  }
				}
			    
	    	
    }
    public void loadColor()
    {
   	    byte data[][]=new byte[3][16];
			    
			    RecordStore rs = null;
			    
			    try
			    {
			        // On a first load this creates an empty store. getRecord then fails, the error is
			        // printed and the store closed.
			        rs = RecordStore.openRecordStore("gameboycolor", true);
			        
				        // Entries fill in order, so a short record throws partway, leaving earlier
				        // entries already updated.
				        for (int i=0;i<3;i++)
				        {data[i]= rs.getRecord(1+i);}
				        
						if (!nokia){
				        	for(int i=0;i<3;i++){
				                for (int j=0;j<4;j++){
				                    // The stored top byte is ignored and alpha forced to 0xFF.
				                    paleta[i][j]=0xFF000000 | ((data[i][j*4+1]<<16) & 0xFF0000) | ((data[i][j*4+2]<<8) & 0xFF00) | (data[i][j*4+3] & 0xFF);
				                }
				        	}
				    	}else{
				        	for(int i=0;i<3;i++){
				                for (int j=0;j<4;j++){
				                    // Rebuilds the short from its four saved nibbles.
				                    paletaNokia[i][j]=(short)((data[i][j*4]<<12)|(data[i][j*4+1]<<8)|(data[i][j*4+2]<<4)|(data[i][j*4+3]));
				                }
				        	}
				    	}

			        rs.closeRecordStore();
			    }
			    catch(Exception e)
			    {
			    System.out.println("error cargando colores:"+e);
			    try{if(rs!=null)rs.closeRecordStore();}catch(Exception g){}
				}
			    
	    	
    }

}
