/*
 * Paints the screen bytes with Nokia's DirectGraphics, translating each byte through palettes of
 * 16-bit 4444 ARGB shorts instead of ints. The palette objects handed out are therefore short
 * arrays, which callers must cast.
 */
package Utils;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;

/** Nokia UI mode: 4444 ARGB short palettes drawn with DirectGraphics.drawPixels. */
public class CPUNokia extends CPU implements Runnable {
	short[] bg=grisesNokia(),obj1=grisesNokia(),obj2=grisesNokia(),pix=new short[0];
	/**
	 * Every default shade has alpha nibble F, so all four are opaque.
	 */
	static short[] grisesNokia(){return new short[]{(short)0xFEFD,(short)0xF8C7,(short)0xF365,(short)0xF012};}
	public Object damepaletaBg(){return bg;}
	public Object damepaletaObj1(){return obj1;}
	public Object damepaletaObj2(){return obj2;}
	void dibuja(Graphics g,byte[] e,int x,int y,int w,int h){
		short[][] p={bg,obj1,obj2};
		// The pix buffer is reused between frames and reallocated only when the picture size
		// changes.
		if(pix.length!=e.length) pix=new short[e.length];
		for(int i=0;i<e.length;i++) pix[i]=p[e[i]>>2][e[i]&3];
		// Scan length w means rows in pix follow each other with no gap.
		DirectUtils.getDirectGraphics(g).drawPixels(pix,false,0,w,x,y,w,h,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
}
