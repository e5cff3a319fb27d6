/*
 * Starts the emulator from a startup list and routes menu commands. startApp shows
 * opcionesPrincipal, whose choice calls empieza to build one of three CPU variants, attach
 * commands, start it on its own thread, build a colorEditor over its palettes and show the canvas.
 * commandAction then switches between the canvas and the editor and forwards toggles; destroyApp
 * saves cartridge RAM and colours before exiting.
 */
package Utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Main class of the emulator, the MIDlet definition.*/
public class MJavaboy extends MIDlet implements CommandListener {
	/**
	 * Cast to CPU, Canvas or Runnable as each use needs; null until empieza runs.
	 */
	Object cpu;
	/**
	 * Set for option 0, whose palettes are short arrays rather than int arrays.
	 */
	boolean nokia=false;
	static final String EXIT_COMMAND_LABEL = "Exit";
	static final String CAMBIAR = "Fit to screen"; //ajustar
	static final String TRANSPARENCIAS = "Edit colors";
	static final String VOLVER = "Return";
	static final String SAVESTATE = "Save state";
	static final String LOADSTATE = "Load state";
	static final String PALETABG = "BackGround";
	static final String PALETAOBJ1 = "Object1";
	static final String PALETAOBJ2 = "Object2";
	static final String LOADCOLOR = "Load colors";
	static final String SHOWFPS_COMMAND_LABEL= "Show fps";
	Display display;
	Command exitCommand = new Command(EXIT_COMMAND_LABEL, Command.SCREEN, 0);
	Command cambiar = new Command(CAMBIAR, Command.SCREEN, 1);
	Command volver = new Command(VOLVER, Command.SCREEN, 2);
	Command colores = new Command(TRANSPARENCIAS, Command.SCREEN, 2);
	Command Background = new Command(PALETABG, Command.SCREEN, 3);
	Command Object1 = new Command(PALETAOBJ1, Command.SCREEN, 4);
	Command Object2 = new Command(PALETAOBJ2, Command.SCREEN, 5);
	Command loadColors = new Command(LOADCOLOR, Command.SCREEN, 6);
	Command showFPS = new Command(SHOWFPS_COMMAND_LABEL, Command.SCREEN, 7);
colorEditor editor=null;

	/** close the emulator.*/
	protected void destroyApp(boolean unconditional) {
		// nothing to save yet when leaving from the startup menu
		if (cpu != null)
			((CPU)cpu).saveSRAM();
		if (editor != null)
			editor.saveColor();
		// Tile cache hit and miss totals gathered by CPU.tile.
		System.out.println("aciertos:"+CPU.acierto);
		System.out.println("fallos:"+CPU.fallo);
		display.setCurrent(null);
		notifyDestroyed();

	}

	protected void pauseApp() {

	}
	protected void startApp() {
		display = display.getDisplay(this);
		display.setCurrent(new opcionesPrincipal(this));

}
void empieza(int opcion){
	System.out.println("creoChip");
	switch (opcion){
		// Options follow the startup list's order; any other value gets the MIDP1 variant.
		case 0:cpu=new CPUNokia();nokia=true;break;
		case 1:cpu=new CPUMIDP1();break;
		case 2:cpu=new CPUMIDP2();break;
		default:cpu=new CPUMIDP1();break;
		}



   System.out.println("creoChip");
	System.out.println("creoCartucho");
	System.out.println("CreoCPU");
	((Canvas)cpu).addCommand(exitCommand);
	((Canvas)cpu).addCommand(cambiar);
	((Canvas)cpu).addCommand(colores);
	((Canvas)cpu).addCommand(showFPS);
	((Canvas)cpu).setCommandListener(this);
	System.out.println("creoThread");
	Thread pp = new Thread((Runnable) cpu);
	// The new thread was built first and keeps the caller's original priority; only the calling
	// thread drops to the minimum.
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	System.out.println("empiezo");
	pp.start();
	// The palette arrays' element type follows the variant, so the matching editor constructor is
	// chosen.
	if (nokia)
    	editor = new colorEditor(display.numColors(),(short[])((CPU)cpu).damepaletaBg(),(short[])((CPU)cpu).damepaletaObj1(),(short[])((CPU)cpu).damepaletaObj2(),nokia);
	else
    	editor = new colorEditor(display.numColors(),(int[])((CPU)cpu).damepaletaBg(),(int[])((CPU)cpu).damepaletaObj1(),(int[])((CPU)cpu).damepaletaObj2(),nokia);
	editor.addCommand(exitCommand);
	editor.addCommand(volver);
	editor.addCommand(Background);
	editor.addCommand(Object1);
	editor.addCommand(Object2);
	editor.addCommand(loadColors);
	editor.setCommandListener(this);
	// The canvas is shown only after the editor exists, so the colour command always has a screen
	// to open.
	display.setCurrent((Canvas)cpu);
	}

	/** MIDlet command control */
	public void commandAction(Command c, Displayable s) {
		String label = c.getLabel();
		// Labels are compared by identity, which matches because every Command was built from
		// these same constants; each check runs independently.
		if ( label == EXIT_COMMAND_LABEL){
			destroyApp(false);}
		if ( label == CAMBIAR)
		{((CPU)cpu).ajustar();}
		if ( label == SHOWFPS_COMMAND_LABEL)
		{((CPU)cpu).verFPS();}
		if ( label == TRANSPARENCIAS){
				display.setCurrent(editor);
				}
		if ( label == VOLVER)
		{	display.setCurrent((Canvas)cpu);}

		if ( label == PALETABG)
		{	editor.PaletaSeleccionada=0;
		 	editor.repaint();}
		if ( label == PALETAOBJ1)
		{   editor.PaletaSeleccionada=1;
			editor.repaint();}
		if ( label == PALETAOBJ2)
		{	editor.PaletaSeleccionada=2;
			editor.repaint();}
		if ( label == LOADCOLOR)
		{	editor.loadColor();
			editor.repaint();}
	 }

}
