/*
 * Paints the emulator's screen bytes with MIDP 1.0 calls only. Each byte's value shifted right by
 * two picks the background palette or one of two object palettes, and its low two bits pick one of
 * four int shades.
 */
package Utils;

import javax.microedition.lcdui.Graphics;

/** MIDP 1.0 mode: int palettes drawn as runs of fillRect. */
public class CPUMIDP1 extends CPU implements Runnable {
	int[] bg=grises(),obj1=grises(),obj2=grises();
	public Object damepaletaBg(){return bg;}
	public Object damepaletaObj1(){return obj1;}
	public Object damepaletaObj2(){return obj2;}
	void dibuja(Graphics g,byte[] e,int x,int y,int w,int h){
		int[][] p={bg,obj1,obj2};
		for(int j=0;j<h;j++) for(int i=0,k=j*w;i<w;){
			int v=e[k+i],n=i;
			while(i<w&&e[k+i]==v) i++;
			g.setColor(p[v>>2][v&3]);
			g.fillRect(x+n,y+j,i-n,1);
		}
	}
}
