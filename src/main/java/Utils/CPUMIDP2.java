/*
 * Paints the screen bytes with one drawRGB call, mapping each byte to palette byte>>2 and shade
 * byte&3.
 */
package Utils;

import javax.microedition.lcdui.Graphics;

/** MIDP 2.0 mode: int palettes drawn with drawRGB. */
public class CPUMIDP2 extends CPU implements Runnable {
	int[] bg=grises(),obj1=grises(),obj2=grises(),rgb=new int[0];
	public Object damepaletaBg(){return bg;}
	public Object damepaletaObj1(){return obj1;}
	public Object damepaletaObj2(){return obj2;}
	void dibuja(Graphics g,byte[] e,int x,int y,int w,int h){
		int[][] p={bg,obj1,obj2};
		// The rgb buffer is kept between frames and reallocated only when the picture size
		// changes.
		if(rgb.length!=e.length) rgb=new int[e.length];
		for(int i=0;i<e.length;i++) rgb[i]=p[e[i]>>2][e[i]&3];
		g.drawRGB(rgb,0,w,x,y,w,h,false);
	}
}
