/*
 * Shows the startup list; in an implicit list, choosing an item fires the select command here,
 * which passes indices 0 to 2 to empieza and exits on index 3.
 */
package Utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Startup dialog to choose the emulation mode.*/
public class opcionesPrincipal
	extends List
	implements CommandListener
{
	MJavaboy principal;
	int elegido=0;
public opcionesPrincipal (MJavaboy prin)
{
	    super("Choose an option :",List.IMPLICIT,new String[] {
    	        "Nokia",
    	        "MIDP1.0",
    	        "MIDP2.0",
    	        "Exit"
    	    }, null);
	    principal=prin;
	    setCommandListener(this);
	}
public void commandAction(Command paramCommand, Displayable paramDisplayable) {
	int op=getSelectedIndex();
	System.out.println("Seleccionado: "+op);
	if (op!=3) principal.empieza(op); else principal.destroyApp(false);
	}    
	}
