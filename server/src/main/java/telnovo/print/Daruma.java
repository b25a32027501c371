/*
 * EscPos subclass for a 48-column printer: justification uses ESC j, bold uses ESC E or F, the cut
 * uses ESC m, the beep uses BEL, reverse and emphasis write nothing, and feedAndCut passes 4.
 * printQR sends the text as a native QR code at level M, and main prints three test lines with
 * different alignments.
 */
package telnovo.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.print.PrintException;

public class Daruma extends EscPos {
	
	private static byte[] qrCode(String s, char c) {
		
		// QR_Code Add_QRCode_Data
		int tamanho = s.getBytes().length + 3; // tamanho da string + 3 - o resto é control code
		
		int tamI,tamF;
		
		// The two length bytes hold the data length plus 2: 10 bytes give 13, sent as 12 and 0.
		if (tamanho > 255) {
			tamI = (tamanho - 1) % 256 + 1;
			tamF = (tamanho - 1) / 256;
		} else {
			tamI = tamanho;
			tamF = 0;
		}
		// nL - tamI
		// nH - tamF

		byte[] qrCode = new byte[] { 0x1B, (byte) 0x81, (byte) (tamI - 1), (byte) tamF, 0x04, (byte) c };

		// A zero byte follows the data.
		byte[] fimQRCode = new byte[] { (byte) 0 };

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		try {
			stream.write(qrCode);
			stream.write(s.getBytes());
			stream.write(fimQRCode);
		} catch (IOException e) {
			throw new RuntimeException("Erro ao gerar QRCode");
		}

		return stream.toByteArray();

	}
	
	@Override
	public EscPos cut() {
		printer.write(27);
		printer.write("m");
		return this;
	}
	
	@Override
	public EscPos beep() {
		printer.write(0x07);
		return this;
	}
 
	@Override
	public EscPos feedAndCut() {
		return feedAndCut(4);
	}

	@Override
	public EscPos init() {
		printer.write(27);
		printer.write("@");
		return this;
	}

	@Override
	public EscPos setJustification(int val) {
		printer.write(27);
		printer.write("j");
		printer.write(val);
		return this;
	}

	@Override
	public EscPos setBold(boolean bool) {
		printer.write(27);
		printer.write(bool ? "E" : "F");
		return this;
	}

	@Override
	public EscPos setReverse(boolean bool) {
		return this;
	}

	@Override
	public EscPos setEnphasized(boolean bool) {
		return this;
	}

	@Override
	public int getCharPerLine() {
		return 48;
	}
	
	@Override
	public EscPos printQR(String url, int pixels) throws IOException {
		// The size argument does not reach qrCode, which takes only the text and the level.
		printer.write(qrCode(url, 'M')); // L M Q H	
		return this;
	}
	
	public static void main(String[] args) throws PrintException, IOException {
		
		Daruma x = new Daruma();
		x.resetToDefault();
		
		x.println("1 xxxxxxx");
		x.right().println("2 xxxxxxx");
		x.center().println("3 xxxxxxx");
		
		x.feedAndCut();
		x.beep();
		x.sendToPrinter("Daruma");		
	}

}
