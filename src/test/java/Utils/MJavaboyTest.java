/*
 * Drives the whole MIDlet under MicroEmulator's headless runner. Each test starts it, picks a
 * rendering mode from the first list, then fires keys and commands and paints the CPU canvas into
 * an offscreen image. It checks the pixels, palette editing, saved colours and saved cartridge
 * RAM. List entries 0, 1 and 2 give the Nokia, MIDP 1 and MIDP 2 canvases.
 */
package Utils;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MJavaboyTest {
	/**
	 * Remembers the current MIDlet so an earlier run is not taken for the new one. It then polls
	 * every 10 ms, up to 500 times, for a MIDlet showing a screen, and fails otherwise.
	 */
	static MJavaboy inicia(String rms) throws Exception {
		Object antes=org.microemu.MIDletBridge.getCurrentMIDlet();
		org.microemu.app.Headless.main(new String[]{"--rms",rms,"--appclassloader","system","Utils.MJavaboy"});
		for(int i=0;i<500;i++){
			MJavaboy m=(MJavaboy)org.microemu.MIDletBridge.getCurrentMIDlet();
			if(m!=null&&m!=antes&&Display.getDisplay(m).getCurrent()!=null) return m;
			Thread.sleep(10);
		}
		throw new AssertionError("no arranca");
	}
	static MJavaboy modo(int op,String rms) throws Exception {
		MJavaboy m=inicia(rms);
		List l=(List)Display.getDisplay(m).getCurrent();
		// Selects entry op and fires SELECT_COMMAND as the list itself would; the 300 ms pause
		// lets the chosen mode start.
		l.setSelectedIndex(op,true);
		((opcionesPrincipal)l).commandAction(List.SELECT_COMMAND,l);
		Thread.sleep(300);
		return m;
	}
	static int[] pinta(CPU c){
		Image im=Image.createImage(176,176);
		c.paint(im.getGraphics());
		int[] px=new int[176*176];
		im.getRGB(px,0,176,0,0,176,176);
		return px;
	}
	// pixel (x,y) of the unscaled picture, centred in 176x176
	static int px(int[] p,int x,int y){return p[(y+16)*176+x+8];}

	@Test public void listaYSalir() throws Exception {
		MJavaboy m=inicia("memory");
		List l=(List)Display.getDisplay(m).getCurrent();
		assertEquals("Exit",l.getString(3));
		l.setSelectedIndex(3,true);
		((opcionesPrincipal)l).commandAction(List.SELECT_COMMAND,l);
		assertNull(m.cpu);
		assertNotSame(m,org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test public void cadaModoPintaElCartucho() throws Exception {
		Class[] clases={CPUNokia.class,CPUMIDP1.class,CPUMIDP2.class};
		for(int op=0;op<3;op++){
			MJavaboy m=modo(op,"memory");
			assertSame(clases[op],m.cpu.getClass());
			assertSame(m.cpu,Display.getDisplay(m).getCurrent());
			int[] p=pinta((CPU)m.cpu);
			// The four stripes sampled on row 100 must all differ from each other.
			int[] franjas={px(p,10,100),px(p,40,100),px(p,72,100),px(p,104,100)};
			for(int i=0;i<4;i++) for(int j=0;j<i;j++) assertTrue(franjas[i]!=franjas[j]);
			assertTrue(px(p,81,83)!=px(p,81,100));
			// The corner outside the centred picture is opaque black.
			assertEquals(0xFF000000,p[0]);
			m.commandAction(m.cambiar,(Canvas)m.cpu);
			m.commandAction(m.showFPS,(Canvas)m.cpu);
			p=pinta((CPU)m.cpu);
			// After cambiar and showFPS, the bottom-left pixel matches the first stripe. A
			// strongly red pixel, with red above 0xC0 and blue below 0x40, must also appear in the
			// top 12 rows.
			assertEquals(franjas[0],p[175*176]);
			boolean rojo=false;
			for(int i=0;i<176*12;i++) rojo|=(p[i]&0xFF0000)>0xC00000&&(p[i]&0xFF)<0x40;
			assertTrue(rojo);
		}
	}

	@Test public void teclasMuevenSprites() throws Exception {
		MJavaboy m=modo(2,"memory");
		CPU c=(CPU)m.cpu;
		int x0=c.mem[0xFE01],x1=c.mem[0xFE05];
		c.keyPressed(c.getKeyCode(Canvas.RIGHT));
		c.keyPressed(c.getKeyCode(Canvas.GAME_B));
		Thread.sleep(300);
		c.keyReleased(c.getKeyCode(Canvas.RIGHT));
		c.keyReleased(c.getKeyCode(Canvas.GAME_B));
		// Holding RIGHT and B for 300 ms moves the first sprite right and the second left. After
		// both keys are released, teclas is back to 0xFF.
		assertTrue(c.mem[0xFE01]>x0&&c.mem[0xFE05]<x1);
		assertEquals(0xFF,c.teclas);
	}

	@Test public void editorCambiaElDibujo() throws Exception {
		MJavaboy m=modo(0,"memory");
		CPUNokia c=(CPUNokia)m.cpu;
		int antes=px(pinta(c),10,100);
		m.commandAction(m.colores,c);
		Thread.sleep(100);
		assertSame(m.editor,Display.getDisplay(m).getCurrent());
		int izq=m.editor.getKeyCode(Canvas.LEFT);
		m.editor.keyPressed(izq);
		// LEFT in the editor changes the first background shade from 0xFEFD to 0xFEFB. After
		// Object1 the same key edits obj1 instead.
		assertEquals((short)0xFEFB,c.bg[0]);
		m.commandAction(m.Object1,m.editor);
		m.editor.keyPressed(izq);
		assertEquals((short)0xFEFB,c.obj1[0]);
		m.commandAction(m.volver,m.editor);
		assertTrue(px(pinta(c),10,100)!=antes);
	}

	@Test public void coloresGuardadosYCargados() throws Exception {
		// Covers the short[] Nokia palette and the int[] MIDP 2 palette. exitCommand must store
		// the colours so that loadColors restores them after they are zeroed.
		for(int op=0;op<3;op+=2){
			MJavaboy m=modo(op,"memory");
			Object obj2=((CPU)m.cpu).damepaletaObj2();
			if(op==0) ((short[])obj2)[3]=(short)0xF123; else ((int[])obj2)[3]=0xFF123456;
			m.commandAction(m.exitCommand,m.editor);
			if(op==0) ((short[])obj2)[3]=0; else ((int[])obj2)[3]=0;
			m.commandAction(m.loadColors,m.editor);
			assertEquals(op==0?(short)0xF123:0xFF123456,op==0?((short[])obj2)[3]:((int[])obj2)[3]);
		}
	}

	@Test public void sramEntreArranques() throws Exception {
		MJavaboy m=inicia("file");
		// Clears saved cartridge RAM in file-backed storage, so the first boot reads 1 and the
		// boot after exitCommand reads 2.
		try{RecordStore.deleteRecordStore("gameboysram");}catch(Exception e){}
		m=modo(2,"file");
		assertEquals(1,((CPU)m.cpu).ram[0]);
		m.commandAction(m.exitCommand,(Canvas)m.cpu);
		m=modo(2,"file");
		assertEquals(2,((CPU)m.cpu).ram[0]);
	}
}
