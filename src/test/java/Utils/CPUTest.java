/*
 * Runs the core on hand-assembled opcodes placed in work RAM. After a fixed number of ciclo steps
 * it checks registers, flags, interrupt and timer state, bank switching and a rendered scanline.
 */
package Utils;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The core's rules, as small programs run from WRAM. */
public class CPUTest {
	@BeforeClass public static void dispositivo() throws Exception {MJavaboyTest.inicia("memory");}

	/**
	 * Each hex pair becomes one byte from 0xC000 upward and pc starts there, so each ciclo runs
	 * the next instruction.
	 */
	static CPU programa(String hex){
		CPU c=new CPUMIDP2();
		for(int i=0;i<hex.length();i+=2) c.mem[0xC000+i/2]=(byte)Integer.parseInt(hex.substring(i,i+2),16);
		c.pc=0xC000;
		return c;
	}
	static void corre(CPU c,int n){while(n-->0) c.ciclo();}

	@Test public void aritmeticaYFlags(){
		// ADD ADC SUB CP AND, then LD B; RLC B; SRA B; SWAP A; BIT 7,A
		CPU c=programa("3E3AC6C6CE01D603FEFFE60F0680CB00CB28CB37CB7F");
		// These are A and F after ADD, ADC, SUB, CP and AND. For example, 0x3A+0xC6 gives 0x100,
		// so A is 0 and F is 0xB0, with Z, H and C set.
		int[] a={0x00,0x02,0xFF,0xFF,0x0F},f={0xB0,0x00,0x70,0xC0,0x20};
		corre(c,1);
		for(int i=0;i<5;i++){corre(c,1);assertEquals(a[i],c.reg[7]);assertEquals(f[i],c.reg[6]);}
		corre(c,2);
		assertEquals(0x01,c.reg[0]);assertEquals(0x10,c.reg[6]);
		corre(c,1);
		assertEquals(0x00,c.reg[0]);assertEquals(0x90,c.reg[6]);
		corre(c,1);
		assertEquals(0xF0,c.reg[7]);assertEquals(0x00,c.reg[6]);
		corre(c,1);
		assertEquals(0x20,c.reg[6]);
	}

	@Test public void daa(){
		CPU c=programa("3E45C63827D638273E99C60127");
		// n counts the instructions in each step: LD, ADD and DAA, then SUB and DAA, then LD, ADD
		// and DAA. In the first step 0x45+0x38=0x7D, which DAA adjusts to 0x83.
		int[] n={3,2,3},a={0x83,0x45,0x00},f={0x00,0x40,0x90};
		for(int i=0;i<3;i++){corre(c,n[i]);assertEquals(a[i],c.reg[7]);assertEquals(f[i],c.reg[6]);}
	}

	@Test public void interrupcionesYHalt(){
		CPU c=programa("FB7600F37600");
		// IE enables bits 0 and 2. When IF=5 raises both, bit 0 is served first at 0x40 and bit 2
		// stays pending.
		c.mem[0xFFFF]=5;
		corre(c,3);
		assertTrue(c.halt);
		assertEquals(0xC002,c.pc);
		c.mem[0xFF0F]=5;
		corre(c,1);
		assertEquals(0x40,c.pc);
		assertEquals(4,c.mem[0xFF0F]);
		assertEquals(0xC002,c.pop());
		// with interrupts off HALT only wakes up
		c.pc=0xC003;c.mem[0xFF0F]=0;
		corre(c,3);
		assertTrue(c.halt);
		c.mem[0xFF0F]=1;
		corre(c,1);
		assertEquals(0xC006,c.pc);
	}

	@Test public void timerDesborda(){
		// TMA=42, TIMA=FF, TAC=05 (16 cycles), NOPs
		CPU c=programa("3E42E0063EFFE0053E05E007000000");
		// Seven steps run the six setup instructions and one NOP; TIMA overflowing from 0xFF
		// reloads from TMA and sets IF bit 2.
		corre(c,7);
		assertEquals(0x42,c.mem[0xFF05]);
		assertEquals(4,c.mem[0xFF0F]&4);
	}

	@Test public void bancos(){
		// ROM bank 2 and then 0 (read as 1); RAM enabled, written, disabled
		CPU c=programa("3E02EA0020FA0040AFEA0020FA00403E0AEA00003E77EA00A0AFEA0000FA00A0");
		c.cartucho=new byte[0x10000];
		// The first byte of each 16 KiB bank holds its number, so A shows which bank is mapped at
		// 0x4000.
		for(int b=0;b<4;b++) c.cartucho[b*0x4000]=(byte)b;
		corre(c,3);
		assertEquals(2,c.reg[7]);
		corre(c,3);
		assertEquals(1,c.reg[7]);
		corre(c,7);
		assertEquals(0x77,c.ram[0]);
		assertEquals(0xFF,c.reg[7]);
	}

	@Test public void spritesYCacheDeTiles(){
		CPU c=new CPUMIDP2();
		for(int i=0;i<16;i++){c.mem[0x8010+i]=(byte)0xFF;c.mem[0x8020+i]=(byte)(i%2==0?0xFF:0);}
		c.mem[0x9802]=2;
		// OAM: colour 3 on OBP1 at x 4, colour 1 at x 0 (in front), behind a coloured and a clear background
		byte[] oam={16,12,1,0x10, 16,8,2,0, 16,24,1,(byte)0x80, 16,32,1,(byte)0x80};
		System.arraycopy(oam,0,c.mem,0xFE00,oam.length);
		c.mem[0xFF40]=(byte)0x93;
		c.mem[0xFF47]=c.mem[0xFF48]=c.mem[0xFF49]=(byte)0xE4;
		c.linea(0);
		byte[] p=c.pantalla;
		// pantalla holds palette*4+shade, where palette 0 is the background and 1 and 2 are the
		// object palettes. The sprite at x 0 with colour 1 gives 5, and the OBP1 sprite with
		// colour 3 gives 11.
		assertEquals(5,p[6]);
		assertEquals(11,p[10]);
		// A sprite behind the background loses to the background tile's colour 1 at x 16, but
		// shows over the clear tile at x 24.
		assertEquals(1,p[16]);
		assertEquals(7,p[24]);
		int fallos=CPU.fallo;
		// Rewriting tile 2's first row as colour 2 must rebuild that tile exactly once, counted by
		// CPU.fallo.
		c.escribe(0x8020,0);c.escribe(0x8021,0xFF);
		c.linea(0);
		assertEquals(2,c.pantalla[16]);
		assertEquals(fallos+1,CPU.fallo);
	}
}
