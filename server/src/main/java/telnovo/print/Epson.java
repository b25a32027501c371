package telnovo.print;

import java.io.IOException;

import javax.print.PrintException;

public class Epson extends EscPos {
	
	
	

	@Override
	public EscPos feedAndCut() {		
		return feedAndCut(10);
	}
	
	public static void main(String[] args) throws PrintException, IOException {
		
		EscPos x = new EscPos();
		x.init();
		x.resetToDefault();
		
		x.println("---------++++++++++----------++++++++++---");
		x.println("     0        10        20       30    40");
		x.println("123456789          0123456789          012");
		x.println("         0123456789          0123456789");
		x.right();
		
		x.feedAndCut();
		x.sendToPrinter("Epson");
		
	}
	
	

}
