package telnovo.print;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

/**
 * Content Formatting Commands. This is a small tool to control thermal
 * printers, using ESC/POS protocol.
 */
public class EscPos {

    public static final String VERSION = "##version##";
    public static final byte ESC = 27;//"\u001B"
    public static final byte LF = 10;//"\n"
    public static final byte GS = 29;//"\u001D"
    public static final byte TAB = 9;//"\u0009"

    public Boolean debug = false;

    /**
     * Initialization Must be the first command sent to the printer, also used
     * to clear the WM (Working Memory) and return to normal if printer go
     * criptyc
     */
    private final byte[] INITIALIZE_PRINTER = {27, 64};

    /**
     * Print the data in print buffer without carriage return (\r or \n)
     */
    public final byte[] PRINT_AND_FEED_PAPER = {LF};
    /**
     * Using 8 dots single-density and 24 dots double-density bit mode
     */
    public final byte[] SELECT_BIT_IMAGE_MODE = {27, 42};//ESC * m nL nH data
    /**
     * Sets the line spacing to n/216" ]. The factory default setting is 1/6".
     */
    public final byte[] SET_LINE_SPACING = {27, 51}; //ESC 3 n

    int LEN = 42;

    protected MyByteArrayOutputStream printer = new MyByteArrayOutputStream();

    public static class BAR_CODE_TYPE {

        //type
        /**
         * Print BarCode and Text
         */
        public static final int TEXT_ABOVE = 01;
        /**
         * Print BarCode and Text
         */
        public static final int TEXT_BELOW = 02;

        public static final int TEXT_ABOVE_AND_BELOW = 03;
        /**
         * Print Barcode no text
         */

        public static final int TEXT_NO_PRINTED = 00;
        //width
        public static final int W_SMALL = 2;
        public static final int W_MEDIUM = 4;
        public static final int W_LARGE = 6;
        //height
        public static final int H_SMALL = 01;
        public static final int H_MEDIUM = 125;
        public static final int H_LARGE = 255;
        //font
        public static final int FONT_A = 00;
        public static final int FONT_B = 01;
        //more types
        public static final int UPC_A = 65;
        public static final int UPC_E = 66;
        public static final int EAN13 = 67;
        public static final int EAN8 = 68;
        public static final int CODE39 = 69;
        public static final int ITF = 70;
        public static final int CODE93 = 72;
        public static final int CODABAR = 71;
        public static final int CODE128 = 73;
    }

    public static class MyByteArrayOutputStream extends ByteArrayOutputStream {

        String encoding = null;

        public void write(String s) {

            try {
                if (encoding != null) {
                    write(s.getBytes(encoding));
                } else {
                    write(s.getBytes());
                }
            } catch (final IOException ex) {
            }

        }

    }

    public EscPos() {
    }

    public EscPos(byte[] b) {
        this();
        print(b);
    }

    public EscPos init() {
        printer.write(ESC);
        printer.write("@");
        return this;
    }

    public EscPos resetToDefault() {
        setReverse(false);
        setBold(false);
        setUnderline(0);
        left();
        return this;
    }

    public EscPos println(String str) {
        return print(str).nl();
    }

    public EscPos nl() {
        printer.write(LF);
        return this;
    }

    public EscPos print(String str) {
        printer.write(str);
        return this;
    }

    public EscPos print(byte[] b) {
        printer.write(b, 0, b.length);
        return this;
    }

    public void storeString(String str) {
        printer.write(str);
    }

    public void storeChar(int hex) {
        printer.write(hex);
    }

    public void printStorage() {
        printer.write(LF);
    }

    public EscPos feed(int feed) {
        for (int i = 0; i < feed; i++) {
            printer.write(LF);
        }
        return this;
    }

    /**
     * Print the data in print buffer and feed the paper for (x x 0.125 in) or
     * (x x 3.175 mm).
     *
     */
    public void printAndFeed(String str, int feed) {
        printer.write(str);
        printer.write(ESC);
        printer.write("");//n 	[Range] 0 =< n =< 255	//Movement rate = n x 0.125 mm	
        printer.write(feed);
    }

    public EscPos inverse(String s) {
        return setReverse(true).print(s).setReverse(false);
    }

    private EscPos underline(String s) {
        return setUnderline(1).print(s).setUnderline(0);
    }

    /**
     * @param val
     */
    public EscPos setUnderline(int val) {
        printer.write(ESC);
        printer.write("-");
        printer.write(val);
        return this;
    }

    public EscPos setBold(boolean bool) {
        printer.write(ESC);
        printer.write("E");
        printer.write(bool ? 1 : 0);
        return this;
    }

    public EscPos underline() {
        setUnderline(1);
        return this;
    }

    public EscPos _underline() {
        setUnderline(0);
        return this;
    }

    /**
     * Turns on/off white/black reverse printing mode for characters.
     *
     */
    public EscPos setReverse(boolean bool) {
        printer.write(GS);
        printer.write("B");
        printer.write(bool ? 1 : 0);
        return this;
    }

    public EscPos setEnphasized(boolean bool) {
        printer.write(GS);
        printer.write("");
        printer.write(bool ? 1 : 0);
        return this;
    }

    public EscPos setJustification(int val) {
        printer.write(ESC);
        printer.write("a");
        printer.write(val);
        return this;
    }

    public EscPos center() {
        return setJustification(1);
    }

    public EscPos left() {
        return setJustification(0);
    }

    public EscPos right() {
        return setJustification(2);
    }

    public EscPos enphasized(String s) {
        return setEnphasized(true).print(s).setEnphasized(false);
    }

    public EscPos bold() {
        return setBold(true);
    }

    public EscPos _bold() {
        return setBold(false);
    }

    public EscPos bold(String s) {
        return bold().print(s)._bold();
    }

    public EscPos expanded() {
        printer.write(GS);
        printer.write(33);
        printer.write(16);
        return this;
    }

    public EscPos _expanded() {
        printer.write(GS);
        printer.write(33);
        printer.write(0);
        return this;
    }

    public EscPos expanded(String s) {
        return expanded().print(s)._expanded();
    }

    /**
     * Transform Buffered Image to a set Java Bit Set Coding technique
     */
    protected BitSet getBitsImageData(BufferedImage image) {
        final int threshold = 127; // middle range of color intensity (0-255)
        int index = 0;
        int dimenssions = image.getWidth() * image.getHeight();
        BitSet imageBitsData = new BitSet(dimenssions);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int color = image.getRGB(x, y);
                int red = (0xff0000 & color) >> 16;
                int green = (0xff00 & color) >> 8;
                int blue = color & 0xff;
                int luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                imageBitsData.set(index, luminance < threshold);
                index++;
            }
        }
        return imageBitsData;
    }

    /**
     * Concatenates a command with its arguments.
     */
    protected byte[] buildPOSCommand(byte[] command, byte... args) {
        byte[] posCommand = new byte[command.length + args.length];
        System.arraycopy(command, 0, posCommand, 0, command.length);
        System.arraycopy(args, 0, posCommand, command.length, args.length);
        return posCommand;
    }

    /**
     * Print an image on a printer Coding technique
     */
    public void printImage(BufferedImage image) throws IOException {
        BitSet imageBits = getBitsImageData(image);
        byte widthLSB = (byte) (image.getWidth() & 0xff);
        byte widthMSB = (byte) ((image.getWidth() >> 8) & 0xff);
        // mode 33: 24-dot double-density
        byte[] selectBitImageModeCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte) 33, widthLSB, widthMSB);

        byte[] setLineSpacing24Dots = buildPOSCommand(setLineSpacingForImage(), (byte) 24);
        byte[] setLineSpacing30Dots = buildPOSCommand(setLineSpacingForImage(), (byte) 30);
        printer.write(setLineSpacing24Dots);

        for (int offset = 0; offset < image.getHeight(); offset += 24) {
            printer.write(selectBitImageModeCommand);
            int imageDataLineIndex = 0;
            byte[] imageDataLine = new byte[(int) image.getWidth() * 3];

            for (int x = 0; x < image.getWidth(); ++x) {
                for (int k = 0; k < 3; ++k) {
                    byte slice = 0;
                    for (int b = 0; b < 8; ++b) {
                        int y = (((offset / 8) + k) * 8) + b;
                        int i = (y * image.getWidth()) + x;
                        boolean v = false;
                        if (i < imageBits.length()) {
                            v = imageBits.get(i);
                        }
                        slice |= (byte) ((v ? 1 : 0) << (7 - b));
                    }
                    imageDataLine[imageDataLineIndex + k] = slice;
                }
                imageDataLineIndex += 3;
            }

            printer.write(imageDataLine);
            printer.write(PRINT_AND_FEED_PAPER);
        }

        printer.write(setLineSpacing30Dots);
        printer.flush();
    }

    public byte[] setLineSpacingForImage() {
        return SET_LINE_SPACING;
    }

    public void printBarcode(String code, int type, int h, int w, int font, int pos) {
        //pos = text position: above, below etc
        //font = fontA, fontB
        printer.write(GS);
        printer.write("");
        printer.write(pos);
        printer.write(GS);
        printer.write("");
        printer.write(font);
        printer.write(GS);
        printer.write("");
        printer.write(h);
        printer.write(GS);
        printer.write("");
        printer.write(w);
        printer.write(GS);
        printer.write("");
        printer.write(type);
        printer.write(code.length());
        printer.write(code);
        printer.write(0x00);
    }

    /**
     * Prints a two-dimensional code symbol.
     *
     */
    public void printPSDCode(String code,
            int type,
            int h,
            int w,
            int cols,
            int rows,
            int error) {

        //store symbol data
        printer.write(GS);
        printer.write("");
        printer.write(code.length() + 3);
        printer.write(0);
        printer.write(48);
        printer.write(80);
        printer.write(48);
        printer.write(code);

        //set number of columns
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(48);
        printer.write(65);
        printer.write(cols);

        //set number of rows
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(48); //48
        printer.write(66);
        printer.write(rows);

        //set module width
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(48); //48
        printer.write(67);
        printer.write(w);

        //set row height
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(48); //48
        printer.write(68);
        printer.write(h);

        //set error correction level
        printer.write(GS);
        printer.write("");
        printer.write(4);
        printer.write(0);
        printer.write(48); //48
        printer.write(69);
        printer.write(48); //48
        printer.write(error);
        //set options
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(48); //48
        printer.write(70);
        printer.write(type);

        //print the stored symbol
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(48); //48
        printer.write(81);
        printer.write(48); //48

    }

    public void storeCustomChar(int[] columnArray, int mode) {
        printer.write(ESC);
        printer.write("*");
        printer.write(mode);
        printer.write(mode == 0 || mode == 1 ? columnArray.length : columnArray.length / 3);
        printer.write(0);
        for (int i = 0; i < columnArray.length; i++) {
            printer.write(columnArray[i]);
        }
    }

    public void setLineSpacing(int spacing) {
        printer.write(ESC);
        printer.write("3");
        printer.write(spacing);
    }

    public EscPos cut() {
        printer.write(ESC);
        printer.write("i");
        return this;
    }

    public EscPos portuguese() {
        printer.encoding = "";
        printer.write(ESC);
        printer.write("");
        printer.write(0x03);
        return this;
    }

    public EscPos feedAndCut(int feed) {
        return feed(feed).cut();
    }

    public EscPos beep() {
        // beeper command and its parameters
        printer.write(ESC);
        printer.write("");
        printer.write(0x03);
        printer.write(0x00);
        printer.write(0x61);
        printer.write(0x04);
        printer.write(0x0A);
        return this;
    }

    /**
     * Sets the printer margin.
     */
    public EscPos margin(int mL) {

        printer.write(GS);
        printer.write("");
        printer.write(mL);
        printer.write(0);

        return this;
    }

    public EscPos printQREpson(String qrdata) throws IOException {

        byte[] qrbytes = qrdata.getBytes();
        int store_len = qrbytes.length + 3;
        byte store_pL = (byte) (store_len % 256);
        byte store_pH = (byte) (store_len / 256);

        //Store the data in the QR code symbol storage area
        byte[] storeQR = {0x1d, 0x28, 0x6b, store_pL, store_pH, 0x31, 0x50, 0x30};

        printer.flush();
        printer.write(new byte[]{});
        printer.write(new byte[]{});
        printer.write(new byte[]{});
        printer.write(storeQR);
        printer.write(qrbytes);
        printer.write(new byte[]{});
        printer.flush();

        return this;
    }

    public byte[] getBytes() {
        return printer.toByteArray();
    }

    public void printQRDaruma(String str,
            int errCorrect,
            int moduleSize) {

        //store QR code data
        printer.write(GS);
        printer.write("");
        printer.write(str.length() + 3);
        printer.write(0);
        printer.write(49);
        printer.write(80);
        printer.write(48);
        printer.write(str);

        //set qrcode error correction level
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(49);
        printer.write(69);
        printer.write(errCorrect);

        //set qrcode print size
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(49);
        printer.write(67);
        printer.write(moduleSize);

        //send qrcode print
        printer.write(GS);
        printer.write("");
        printer.write(3);
        printer.write(0);
        printer.write(49);
        printer.write(81);
        printer.write(48);

        nl();

    }

    public static void main(String[] args) throws PrintException, IOException, WriterException {

        EscPos x = new EscPos();

        x.init();
        x.resetToDefault();
        x.println("---------------------------------");
        x.expanded("017");
        x.center();
        x.printBarCodeAsImage("", 500, 70, BarcodeFormat.CODE_128);
        x.nl();
        x.center().expanded("017").nl();
        x.left();
        x.println("---------------------------------");
        x.feedAndCut();
        System.out.println("Impresso BitMap");
        x.sendToPrinter("\\\\192.168.0.53\\Feasso");
    }

    /**
     * Envia JOB de impressão para uma impressora compartilhada
     */
    public void sendToPrinter(String printerName) throws PrintException {

        PrintService printService = getPrinter(printerName);
        if (printService == null) {
            String msg = "Impressora não encontrada: " + printerName + "\n\n";
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
            for (PrintService p : printServices) {
                msg += "\n" + p.getName();
            }
            throw new ToInterfaceException(msg);
        }

        DocFlavor docFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        HashDocAttributeSet hashDocAttributeSet = new HashDocAttributeSet();
        InputStream stream = new ByteArrayInputStream(getBytes());
        Doc doc = new SimpleDoc(stream, docFlavor, hashDocAttributeSet);
        PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
        DocPrintJob docPrintJob = printService.createPrintJob();
        docPrintJob.print(doc, printRequestAttributeSet);

    }

    public static PrintService getPrinter(String name) {
        DocFlavor docFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, null);
        for (PrintService p : printServices) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public static String[] getAvailablePrinters() {
        DocFlavor docFlavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, null);
        String[] result = new String[printServices.length];
        int c = 0;
        for (PrintService p : printServices) {
            result[c++] = p.getName();
        }
        return result;
    }

    public void printQRNFCe(String url) throws IOException {
        printQR(url, 300);
    }

    public EscPos printQR(String url, int pixels) throws IOException {
        return printQRAsImage(url, pixels);
    }

    public EscPos printQRAsImage(String url, int pixels) throws IOException {
        ByteArrayOutputStream out = QRCode.from(url).to(ImageType.PNG).withSize(pixels, pixels).stream();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        printImage(img);
        out.close();
        return this;
    }

    public EscPos printBarCodeAsImage(String s, int w, int h, BarcodeFormat barcodeFormat) throws IOException, WriterException {
        BitMatrix bitMatrix = new MultiFormatWriter().encode(s, barcodeFormat, w, h);
        BufferedImage img = MatrixToImageWriter.toBufferedImage(bitMatrix);
        printImage(img);
        return this;
    }

    public EscPos feedAndCut() {
        return feedAndCut(7);
    }

    /**
     * @return base length of text in characters.
     */
    public int getCharPerLine() {
        return LEN;
    }

    /**
     * @param currency
     * @param valor
     */
    public EscPos money(String currency, double valor) {
        return print(Str.money(currency, valor));
    }

    /**
     * @param len base length of text in characters.
     */
    public void setCharPerLine(int len) {
        LEN = len;
    }
}
