/*
 * Emulates a handheld console's processor, memory map, timer and display on a MIDP canvas, reading
 * the cartridge image from the /rom.gb resource. run drives it: each frame it calls ciclo until
 * 70224 cycles pass, and ciclo runs paso for one instruction or interrupt, then gives the same
 * cycle count to timer and lcd. These share state through the mem array, whose I/O bytes and
 * interrupt request bits the CPU, timer, lcd and key handlers all read and set. lcd calls linea as
 * each visible line enters mode 0, filling pantalla, which paint scales and hands to the
 * subclass's dibuja.
 */
package Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class CPU extends Canvas {
	/**
	 * Tile cache hits and misses, counted in tile() and printed when the MIDlet exits.
	 */
	public static int acierto=0,fallo=0;
	// machine cycles of each opcode, with conditional branches not taken
	static final String CICLOS="1322112152221121132211213222112123221121222211212322333122221121"
		+"1111112111111121111111211111112111111121111111212222221211111121"
		+"1111112111111121111111211111112111111121111111211111112111111121"
		+"2334342424313624233134242431312433211424414111243321142432411124";
	static final int Z=0x80,N=0x40,H=0x20,C=0x10;
	/**
	 * Cycles per timer step, indexed by the low two bits of mem[0xFF07]; a value of 5 there
	 * selects 16.
	 */
	static final int[] PERIODO={1024,16,64,256};
	/**
	 * pantalla keeps one byte per screen pixel, fondo the raw background colour index of the line
	 * being drawn so sprites can test it, and escala the scaled copy that paint rebuilds when its
	 * size changes.
	 */
	byte[] cartucho,ram,mem=new byte[0x10000],pantalla=new byte[160*144],fondo=new byte[160],escala=new byte[0];
	/**
	 * Decoded 8x8 tiles for the 384 tiles at 0x8000 to 0x97FF, filled lazily by tile() and dropped
	 * by escribe when their bytes change.
	 */
	byte[][] tiles=new byte[384][];
	// B C D E H L F A, as the boot ROM leaves them
	int[] reg={0,0x13,0,0xD8,1,0x4D,0xB0,1};
	/**
	 * tipo is the banking scheme picked from the header (0 for none, else 1, 3 or 5); bancoRom
	 * starts at 1 because lee maps bank 0 directly below 0x4000.
	 */
	int pc=0x100,sp=0xFFFE,tipo,bancoRom=1,bancoRam,ciclosLinea,ciclosDiv,ciclosTimer,teclas=0xFF,fps,cuadros;
	/**
	 * retrasoEi holds off interrupt dispatch for one instruction after the enable opcode; while
	 * halt is set, paso idles at 4 cycles until an interrupt is pending.
	 */
	boolean ime,retrasoEi,halt,ramOn,ajustado,verFps;
	long segundo;

public CPU(){
	try{
		InputStream is=getClass().getResourceAsStream("/rom.gb");
		ByteArrayOutputStream o=new ByteArrayOutputStream();
		byte[] b=new byte[4096];
		for(int n;(n=is.read(b))>0;) o.write(b,0,n);
		cartucho=o.toByteArray();
	}catch(Exception e){System.out.println("error cargando cartucho:"+e);}
	// Header byte 0x149 indexes a RAM size in KB; a value outside 0 to 5 throws here.
	int t=cartucho[0x147]&0xFF,k=new int[]{0,2,8,32,128,64}[cartucho[0x149]];
	// Header byte 0x147: 0, 8 or 9 give 0, 1 to 3 give 1, other values up to 0x18 give 3, higher
	// give 5; for example 0x13 gives 3 and 0x1B gives 5.
	tipo=t==0||t==8||t==9?0:t<4?1:t<0x19?3:5;
	if(k>0) ram=new byte[k*1024];
	mem[0xFF40]=(byte)0x91;mem[0xFF47]=(byte)0xFC;mem[0xFF48]=mem[0xFF49]=(byte)0xFF;
}
static int[] grises(){return new int[]{0xFFE0F8D0,0xFF88C070,0xFF346856,0xFF081820};}
public abstract Object damepaletaBg();
public abstract Object damepaletaObj1();
public abstract Object damepaletaObj2();
abstract void dibuja(Graphics g,byte[] e,int x,int y,int w,int h);

public void verFPS(){verFps=!verFps;}
public void ajustar(){ajustado=!ajustado;repaint();}
public void loadSRAM(){
	if(ram==null) return;
	try{
		RecordStore rs=RecordStore.openRecordStore("gameboysram",true);
		// Record 1 holds the whole RAM; only the overlapping length is copied, so a record of
		// another size cannot overflow.
		if(rs.getNumRecords()>0){byte[] d=rs.getRecord(1);System.arraycopy(d,0,ram,0,Math.min(d.length,ram.length));}
		rs.closeRecordStore();
	}catch(Exception e){System.out.println("error cargando sram:"+e);}
}
public void saveSRAM(){
	if(ram==null) return;
	try{
		RecordStore rs=RecordStore.openRecordStore("gameboysram",true);
		if(rs.getNumRecords()==0) rs.addRecord(ram,0,ram.length); else rs.setRecord(1,ram,0,ram.length);
		rs.closeRecordStore();
	}catch(Exception e){System.out.println("error salvando sram:"+e);}
}

public void run(){
	loadSRAM();
	while(true){
		long t=System.currentTimeMillis();
		// 70224 equals 154 lines of 456 cycles in lcd; the last instruction may overshoot, and the
		// excess is not carried into the next frame.
		for(int c=0;c<70224;) c+=ciclo();
		cuadros++;
		if(t-segundo>=1000){fps=cuadros;cuadros=0;segundo=t;}
		repaint();
		// Sleeps what is left of a 16 ms frame, but at least 1 ms: a 10 ms frame sleeps 6, a 20 ms
		// frame sleeps 1.
		try{Thread.sleep(Math.max(1,16-System.currentTimeMillis()+t));}catch(InterruptedException e){}
	}
}
int ciclo(){int k=paso();timer(k);lcd(k);return k;}
public void paint(Graphics g){
	int w=getWidth(),h=getHeight();
	g.setColor(0);
	g.fillRect(0,0,w,h);
	if(!ajustado){w=160;h=144;}
	if(escala.length!=w*h) escala=new byte[w*h];
	// Nearest-neighbour scaling: output pixel (i,j) takes source column i*160/w and row j*144/h,
	// so at w=320 columns 4 and 5 both read column 2.
	for(int j=0,k=0;j<h;j++) for(int i=0;i<w;i++) escala[k++]=pantalla[j*144/h*160+i*160/w];
	dibuja(g,escala,(getWidth()-w)/2,(getHeight()-h)/2,w,h);
	if(verFps){g.setColor(0xFF0000);g.drawString(fps+" fps",0,0,Graphics.TOP|Graphics.LEFT);}
}
/**
 * teclas is active low, so a press clears its bit; any mapped key also requests interrupt bit 4.
 */
protected void keyPressed(int k){int b=boton(k);teclas&=~b;if(b!=0) mem[0xFF0F]|=0x10;}
protected void keyReleased(int k){teclas|=boton(k);}
/**
 * Bits 0 to 3 are directions and 4 to 7 buttons, the two halves lee reads from teclas; unmapped
 * keys give 0 and change nothing.
 */
int boton(int k){
	switch(getGameAction(k)){
		case RIGHT:return 1;
		case LEFT:return 2;
		case UP:return 4;
		case DOWN:return 8;
		case FIRE:case GAME_A:return 16;
		case GAME_B:return 32;
		case GAME_C:return 64;
		case GAME_D:return 128;
	}
	return 0;
}

int lee(int ad){
	if(ad<0x4000) return cartucho[ad]&0xFF;
	// The modulo wraps bank numbers past the image size; bank 3 at 0x4123 reads offset 0xC123.
	if(ad<0x8000) return cartucho[(bancoRom<<14|ad&0x3FFF)%cartucho.length]&0xFF;
	// 8 KB banks; reads give 0xFF while RAM is absent or disabled.
	if(ad>=0xA000&&ad<0xC000) return ram!=null&&ramOn?ram[(bancoRam<<13|ad&0x1FFF)%ram.length]&0xFF:0xFF;
	if(ad>=0xE000&&ad<0xFE00) ad-=0x2000;
	// Bits 4 and 5 written here choose which half of teclas is ANDed into the low nibble; with bit
	// 4 clear and right held, the low nibble is 0xE.
	if(ad==0xFF00){
		int s=mem[ad],r=15;
		if((s&0x10)==0) r&=teclas;
		if((s&0x20)==0) r&=teclas>>4;
		return 0xC0|s&0x30|r;
	}
	return mem[ad]&0xFF;
}
void escribe(int ad,int v){
	v&=0xFF;
	// Writes into the ROM range never change memory; they set banking state, and scheme 0 ignores
	// them.
	if(ad<0x8000){
		if(tipo==0) return;
		// RAM is enabled only by a low nibble of 0xA. Bank select keeps 5 bits for scheme 1 and 7
		// for scheme 3, turning 0 into 1; scheme 5 takes the low 8 bits at 0x2000-0x2FFF and bit 8
		// from bit 0 at 0x3000-0x3FFF, allowing 0. 0x4000-0x5FFF sets the RAM bank.
		if(ad<0x2000) ramOn=(v&15)==10;
		else if(ad<0x4000) bancoRom=tipo!=5?Math.max(1,v&(tipo==1?0x1F:0x7F)):ad<0x3000?bancoRom&0x100|v:bancoRom&0xFF|(v&1)<<8;
		else if(ad<0x6000) bancoRam=v&15;
		return;
	}
	if(ad>=0xA000&&ad<0xC000){if(ram!=null&&ramOn) ram[(bancoRam<<13|ad&0x1FFF)%ram.length]=(byte)v;return;}
	if(ad>=0xE000&&ad<0xFE00) ad-=0x2000;
	// Only addresses from 0x8000 reach here, so a write into tile data drops the 16-byte tile it
	// falls in.
	if(ad<0x9800) tiles[ad-0x8000>>4]=null;
	if(ad==0xFF04){v=0;ciclosDiv=0;}
	if(ad==0xFF41) v=v&0x78|mem[ad]&7;
	// Copies 160 bytes from v*0x100 into 0xFE00 at once, reading through lee so banking and the
	// mirror apply.
	if(ad==0xFF46) for(int i=0;i<160;i++) mem[0xFE00+i]=(byte)lee(v<<8|i);
	mem[ad]=(byte)v;
}
int n8(){int v=lee(pc);pc=pc+1&0xFFFF;return v;}
int n16(){return n8()|n8()<<8;}
void push(int v){sp=sp-2&0xFFFF;escribe(sp,v);escribe(sp+1&0xFFFF,v>>8);}
int pop(){int v=lee(sp)|lee(sp+1&0xFFFF)<<8;sp=sp+2&0xFFFF;return v;}
/**
 * Pairs 0, 1, 2 are BC, DE, HL from reg's B C D E H L order; 3 is sp.
 */
int par(int p){return p==3?sp:reg[2*p]<<8|reg[2*p+1];}
void ponPar(int p,int v){v&=0xFFFF;if(p==3) sp=v; else {reg[2*p]=v>>8;reg[2*p+1]=v&0xFF;}}
int r8(int i){return i==6?lee(par(2)):reg[i];}
void ponR8(int i,int v){if(i==6) escribe(par(2),v); else reg[i]=v&0xFF;}
void flags(int r,int n,boolean h,boolean c){reg[6]=((r&0xFF)==0?Z:0)|n|(h?H:0)|(c?C:0);}
/**
 * y 0 and 1 test Z, 2 and 3 test C, and odd y wants the flag set: y=0 holds when Z is clear, y=3
 * when C is set.
 */
boolean cc(int y){return ((reg[6]&(y<2?Z:C))!=0)==((y&1)!=0);}

/** Runs one instruction, or dispatches one interrupt, and returns its cycles. */
int paso(){
	// A pending enabled source ends halt even while interrupts are disabled.
	int pend=mem[0xFFFF]&mem[0xFF0F]&0x1F;
	if(pend!=0){
		halt=false;
		if(ime&&!retrasoEi){
			int i=0;
			while((pend>>i&1)==0) i++;
			mem[0xFF0F]&=~(1<<i);
			ime=false;
			push(pc);
			pc=0x40+i*8;
			return 20;
		}
	}
	retrasoEi=false;
	if(halt) return 4;
	// t is the base machine-cycle count, turned into clock cycles by the final multiply.
	int op=n8(),y=op>>3&7,z=op&7,p=y>>1,q=y&1,t=CICLOS.charAt(op)-'0',v,w;
	switch(op>>6){
	case 1:if(op==0x76) halt=true; else ponR8(y,r8(z));break;
	case 2:alu(y,r8(z));break;
	case 0:switch(z){
		case 0:
			// y=1 stores sp, y=2 skips a byte, y=3 jumps relative and y=4 to 7 jump on a
			// condition, one cycle more when taken; the (byte) cast makes 0xFE a step of -2.
			if(y==1){v=n16();escribe(v,sp);escribe(v+1&0xFFFF,sp>>8);}
			else if(y==2) n8();
			else if(y>2){v=(byte)n8();if(y==3||cc(y-4)){pc=pc+v&0xFFFF;if(y>3) t++;}}
			break;
		case 1:
			if(q==0) ponPar(p,n16());
			else {w=par(2);v=par(p);reg[6]=reg[6]&Z|((w&0xFFF)+(v&0xFFF)>0xFFF?H:0)|(w+v>0xFFFF?C:0);ponPar(2,w+v);}
			break;
		case 2:
			// p 0 and 1 address through BC and DE; p 2 and 3 use HL, then increment or decrement
			// it.
			v=par(p<2?p:2);
			if(q==0) escribe(v,reg[7]); else reg[7]=lee(v);
			if(p>1) ponPar(2,p==2?v+1:v-1);
			break;
		case 3:ponPar(p,par(p)+1-2*q);break;
		case 4:v=r8(y)+1&0xFF;reg[6]=reg[6]&C|(v==0?Z:0)|((v&15)==0?H:0);ponR8(y,v);break;
		case 5:v=r8(y)-1&0xFF;reg[6]=reg[6]&C|N|(v==0?Z:0)|((v&15)==15?H:0);ponR8(y,v);break;
		case 6:ponR8(y,n8());break;
		default:
			if(y<4){reg[7]=rot(y,reg[7]);reg[6]&=~Z;}
			else if(y==4) daa();
			else if(y==5){reg[7]^=0xFF;reg[6]|=N|H;}
			else reg[6]=reg[6]&Z|(y==6?C:reg[6]&C^C);
		}
		break;
	default:switch(z){
		case 0:
			if(y<4){if(cc(y)){pc=pop();t+=3;}}
			else if(y==4) escribe(0xFF00|n8(),reg[7]);
			else if(y==6) reg[7]=lee(0xFF00|n8());
			else {v=(byte)n8();w=sp+v&0xFFFF;reg[6]=((sp&15)+(v&15)>15?H:0)|((sp&0xFF)+(v&0xFF)>0xFF?C:0);if(y==5) sp=w; else ponPar(2,w);}
			break;
		case 1:
			// Popping AF zeroes the low four bits of F.
			if(q==0){v=pop();if(p==3){reg[7]=v>>8;reg[6]=v&0xF0;} else ponPar(p,v);}
			else if(p<2){pc=pop();if(p==1) ime=true;}
			else if(p==2) pc=par(2); else sp=par(2);
			break;
		case 2:
			if(y<4){v=n16();if(cc(y)){pc=v;t++;}}
			else {v=q!=0?n16():0xFF00|reg[1];if(y<6) escribe(v,reg[7]); else reg[7]=lee(v);}
			break;
		// cb's count replaces the base count for the prefix opcode.
		case 3:if(y==0) pc=n16(); else if(y==1) t=cb(); else if(y==6) ime=false; else if(y==7){ime=true;retrasoEi=true;}break;
		case 4:v=n16();if(cc(y)){push(pc);pc=v;t+=3;}break;
		case 5:if(q==0) push(p==3?reg[7]<<8|reg[6]:par(p)); else {v=n16();push(pc);pc=v;}break;
		case 6:alu(y,n8());break;
		default:push(pc);pc=y*8;
		}
	}
	return t*4;
}
int cb(){
	int op=n8(),y=op>>3&7,z=op&7,v=r8(z);
	switch(op>>6){
		case 0:ponR8(z,rot(y,v));break;
		// Bit test writes nothing, hence its shorter count.
		case 1:reg[6]=reg[6]&C|H|((v>>y&1)==0?Z:0);return z==6?3:2;
		case 2:ponR8(z,v&~(1<<y));break;
		default:ponR8(z,v|1<<y);
	}
	return z==6?4:2;
}
int rot(int y,int v){
	// co is the bit shifted out: bit 7 going left, bit 0 going right, and 0 for the nibble swap at
	// y=6.
	int c=reg[6]>>4&1,co=y==6?0:(y&1)==0?v>>7:v&1;
	v=y==0?v<<1|co:y==1?v>>1|co<<7:y==2?v<<1|c:y==3?v>>1|c<<7:y==4?v<<1:y==5?v>>1|v&0x80:y==6?v>>4|v<<4:v>>1;
	flags(v,0,false,co!=0);
	return v&0xFF;
}
void alu(int y,int v){
	// y is add, add with carry, subtract, subtract with carry, and, xor, or, compare; only 1 and 3
	// use the carry, and only and sets H.
	int a=reg[7],c=y==1||y==3?reg[6]>>4&1:0,r;
	if(y<2){r=a+v+c;flags(r,0,(a&15)+(v&15)+c>15,r>0xFF);}
	else if(y<4||y==7){r=a-v-c;flags(r,N,(a&15)-(v&15)-c<0,r<0);}
	else {r=y==4?a&v:y==5?a^v:a|v;flags(r,0,y==4,false);}
	if(y!=7) reg[7]=r&0xFF;
}
void daa(){
	int a=reg[7],f=reg[6],k=0;
	// 6 corrects the low digit, 0x60 the high; after 0x09+0x08=0x11 with H set, k=6 gives 0x17.
	if((f&H)!=0||(f&N)==0&&(a&15)>9) k=6;
	if((f&C)!=0||(f&N)==0&&a>0x99) k|=0x60;
	a=(f&N)!=0?a-k:a+k;
	flags(a,f&N,false,k>=0x60);
	reg[7]=a&0xFF;
}
void timer(int t){
	ciclosDiv+=t;
	// One step suffices because a single call never adds more than 36 cycles.
	if(ciclosDiv>=256){ciclosDiv-=256;mem[0xFF04]++;}
	int tac=mem[0xFF07];
	if((tac&4)==0) return;
	// Overflow reloads from mem[0xFF06] and requests bit 2; with period 16 and 40 cycles, it steps
	// twice and keeps 8.
	for(ciclosTimer+=t;ciclosTimer>=PERIODO[tac&3];ciclosTimer-=PERIODO[tac&3])
		if(++mem[0xFF05]==0){mem[0xFF05]=mem[0xFF06];mem[0xFF0F]|=4;}
}
void lcd(int t){
	int ly=mem[0xFF44]&0xFF,stat=mem[0xFF41];
	// With bit 7 of mem[0xFF40] clear, line, count and mode reset and nothing is drawn.
	if((mem[0xFF40]&0x80)==0){ciclosLinea=0;mem[0xFF44]=0;mem[0xFF41]=(byte)(stat&0xFC);return;}
	ciclosLinea+=t;
	if(ciclosLinea>=456){ciclosLinea-=456;ly=(ly+1)%154;mem[0xFF44]=(byte)ly;}
	int modo=ly>=144?1:ciclosLinea<80?2:ciclosLinea<252?3:0;
	if(modo!=(stat&3)){
		// Acting only on a change draws each visible line once and requests bit 0 once per frame.
		if(modo==0) linea(ly);
		if(modo==1) mem[0xFF0F]|=1;
		if(modo<3&&(stat&8<<modo)!=0) mem[0xFF0F]|=2;
	}
	boolean igual=ly==(mem[0xFF45]&0xFF);
	// Fires only when the stored match bit was clear, so once per match, and only with status bit
	// 6 set.
	if(igual&&(stat&4)==0&&(stat&0x40)!=0) mem[0xFF0F]|=2;
	mem[0xFF41]=(byte)(stat&0xF8|(igual?4:0)|modo);
}
byte[] tile(int n){
	byte[] t=tiles[n];
	if(t!=null){acierto++;return t;}
	fallo++;
	t=tiles[n]=new byte[64];
	// Tiles take 16 bytes, two per row; pixel i is row i>>3, bit 7-(i&7), the first byte giving
	// bit 0 of the 0-3 value.
	for(int i=0;i<64;i++){int ad=0x8000+n*16+(i>>3)*2,b=7-(i&7);t[i]=(byte)(mem[ad]>>b&1|(mem[ad+1]>>b&1)<<1);}
	return t;
}
/** Renders line ly: each pixel is its palette (0 background, 1 object1, 2 object2) times 4 plus its entry. */
void linea(int ly){
	int lcdc=mem[0xFF40],base=ly*160,wy=mem[0xFF4A]&0xFF,wx=(mem[0xFF4B]&0xFF)-7,ultimo=-1;
	byte[] t=null;
	for(int x=0;x<160;x++){
		int v=0;
		if((lcdc&1)!=0){
			boolean win=(lcdc&0x20)!=0&&ly>=wy&&x>=wx;
			// Background coordinates add the scroll and wrap at 256; window ones are relative to
			// its corner.
			int px=win?x-wx:x+(mem[0xFF43]&0xFF)&0xFF,py=win?ly-wy:ly+(mem[0xFF42]&0xFF)&0xFF;
			int n=mem[((lcdc&(win?0x40:8))!=0?0x9C00:0x9800)+(py>>3)*32+(px>>3)]&0xFF;
			// With bit 4 clear, indices are signed around 256: 5 becomes 261 and 0x80 becomes 128.
			if((lcdc&0x10)==0) n=256+(byte)n;
			if(n!=ultimo){t=tile(n);ultimo=n;}
			v=t[(py&7)*8+(px&7)];
		}
		fondo[x]=(byte)v;
		// Background uses selector 0, so the stored value is the shade from bits 2v and 2v+1 of
		// mem[0xFF47].
		pantalla[base+x]=(byte)(mem[0xFF47]>>2*v&3);
	}
	if((lcdc&2)==0) return;
	int alto=(lcdc&4)!=0?16:8,k=0;
	int[] sel=new int[10];
	// ten sprites a line, the one with the lower X (then the lower OAM index) in front
	for(int i=0;i<160&&k<10;i+=4){
		int y=ly-(mem[0xFE00+i]&0xFF)+16,j=k;
		if(y<0||y>=alto) continue;
		// Insertion sort by X; only strictly larger X moves aside, so ties keep OAM order.
		for(;j>0&&(mem[0xFE01+sel[j-1]]&0xFF)>(mem[0xFE01+i]&0xFF);j--) sel[j]=sel[j-1];
		sel[j]=i;
		k++;
	}
	// Marks pixels taken by a sprite in front; transparent pixels claim nothing.
	boolean[] hecho=new boolean[160];
	for(int s=0;s<k;s++){
		int o=0xFE00+sel[s],at=mem[o+3],fila=ly-(mem[o]&0xFF)+16,n=mem[o+2]&0xFF;
		if((at&0x40)!=0) fila=alto-1-fila;
		// Tall sprites ignore bit 0 of the index; fila>>3 picks the upper or lower tile.
		if(alto==16) n&=0xFE;
		t=tile(n+(fila>>3));
		for(int i=0;i<8;i++){
			int x=(mem[o+1]&0xFF)-8+i,v=t[(fila&7)*8+((at&0x20)!=0?7-i:i)];
			if(x<0||x>=160||v==0||hecho[x]) continue;
			hecho[x]=true;
			// A pixel stays claimed even when bit 7 hides it behind non-zero background; bit 4
			// chooses selector 8 over 4.
			if((at&0x80)==0||fondo[x]==0) pantalla[base+x]=(byte)(((at&0x10)!=0?8:4)|mem[(at&0x10)!=0?0xFF49:0xFF48]>>2*v&3);
		}
	}
}
}
