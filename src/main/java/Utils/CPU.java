package Utils;

import javax.microedition.lcdui.Canvas;

/**
 * Each mode subclass is also started as a Runnable on its own thread.
 */
public abstract class CPU extends Canvas {
	public static int acierto=0,fallo=0;
public abstract void verFPS();
public abstract void ajustar();
public abstract Object damepaletaBg();
public abstract Object damepaletaObj1();
public abstract Object damepaletaObj2();
public abstract void loadSRAM();
public abstract void saveSRAM();



}
