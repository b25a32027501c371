/*
 * EscPos subclass for a printer that cuts with ESC m, uses ESC @ for both init and resetToDefault,
 * and fits 50 characters per line. printImage turns a BufferedImage into bands of 24 dots sent as
 * bit-image commands, with the line spacing set so that the bands touch. main prints a QR code
 * drawn as an image through printQRAsImage and then sends the job to a shared printer.
 */
package telnovo.print;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;

import javax.print.PrintException;

public class Bematech extends EscPos {

	public final byte[] SET_LINE_SPACING_BEMATECH = new byte[] { 0x1B, 0x03 };

	private static byte[] qrCode(String s, char c) {
		
		// QR_Code Add_QRCode_Data
		int tamanho = s.getBytes().length + 3; // tamanho da string + 3 - o resto é control code
		
		int tamI,tamF;
		
		if (tamanho > 255) {
			tamI = (tamanho - 1) % 256 + 1;
			tamF = (tamanho - 1) / 256;
		} else {
			tamI = tamanho;
			tamF = 0;
		}
		// nL - tamI
		// nH - tamF

		byte[] qrCode = new byte[] { 0x1B, (byte) 129, (byte) (tamI - 1), (byte) tamF, 0x04, (byte) c };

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
	public EscPos feedAndCut() {
		return feedAndCut(0);
	}

	@Override
	public EscPos init() {
		printer.write(27);
		printer.write("@"); 
		return this;
	}

	@Override
	public int getCharPerLine() {
		return 50;
	}
	
	@Override
	public EscPos resetToDefault() {
		printer.write(27);
		printer.write("@");
		return this;
	}
	
	public static void main(String[] args) throws PrintException, IOException {
		
		Bematech x = new Bematech();
		x.resetToDefault();	
		
		x.testeQR();
		
 	    
		x.nl();
		x.println("FIM");
		x.feedAndCut();
		x.sendToPrinter("\\\\192.168.15.19\\impcaixa");
		
	}
	
	private void testeQR() throws IOException {
		
		String url = "http://restaurant.example";
		
		println("qr-image-------------");
		center();
		printQRAsImage(url, 200);
		left();
		println("-------------qr-image");
		nl().nl().nl();
	}
	
	@Override
	public void printImage(BufferedImage image) throws IOException {

		BitSet imageBits = getBitsImageData(image);

		// Use 24 dots per line bit graphics
		byte widthLSB = (byte) (image.getWidth() & 0xFF);
		// The width goes as two bytes, low then high: an image 300 dots wide gives 44 and 1.
		byte widthMSB = (byte) ((image.getWidth() >> 8) & 0xFF);

		// 24 dots line spacing while printing the image, 30 dots afterwards
		byte[] selectBitImageModeCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte) 33, widthLSB, widthMSB);
		byte[] setLineSpacing24Dots = buildPOSCommand(SET_LINE_SPACING_BEMATECH, new byte[] { 24 });
		byte[] setLineSpacing30Dots = buildPOSCommand(SET_LINE_SPACING_BEMATECH, new byte[] { 30 });

		printer.write(setLineSpacing24Dots);

		// Print dithered image in chunks of 24 pixels
		int y = 0;

		// y stays a multiple of 24, so each pass covers rows y to y+23; with a height of 50 the
		// passes start at 0, 24 and 48.
		while (y < image.getHeight()) {

			// When done sending data,
			// the printer resumes normal text printing
			printer.write(selectBitImageModeCommand);

			// 24 vertical pixels at a time
			byte[] imageDataLine = new byte[3 * image.getWidth()];
			int i = 0;
			// Each horizontal pixel
			for (int x = 0; x < image.getWidth(); x++) {
				// 24 vertical pixels, 3 bytes of data for each group
				for (int k = 0; k < 3; k++) {
					byte slice = 0;

					for (int b = 0; b < 8; b++) {
						// Because y is a multiple of 24, (y / 8) * 8 equals y, so row is y + 8k +
						// b and the BitSet is read in row-major order at row * width + x.
						int row = (y / 8 + k) * 8 + b;

						int i1 = row * image.getWidth() + x;

						boolean v = false;

						// Indices at or past the BitSet's length print as blank dots.
						if (i1 < imageBits.length())
							v = imageBits.get(i1);

						// The topmost row of each byte lands in its high bit, since b = 0 shifts
						// by 7.
						slice |= (byte) ((v ? 1 : 0) << (7 - b));
					}

					imageDataLine[i + k] = slice;
				}
				i += 3;
			}

			printer.write(imageDataLine);

			y += 24;

			printer.write(PRINT_AND_FEED_PAPER);

		}

		printer.write(setLineSpacing30Dots);
		printer.flush();
	
	}
	
}
