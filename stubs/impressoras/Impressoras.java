// Stand-in for the printers (devices) that telnovo.print sends its jobs to by name: a javax.print
// lookup service, registered in META-INF/services, whose printers are the files of the folder that
// the setting impressoras.dir names, each under its file's name. A job's bytes go to the end of the
// printer's file.
package impressoras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import guru.GuruDB;

public class Impressoras extends PrintServiceLookup {

	/** The printers take the bytes as they come, as a printer on a raw port does. */
	static final DocFlavor RAW = DocFlavor.INPUT_STREAM.AUTOSENSE;

	/**
	 * The attributes argument is ignored here, so every file's printer comes back for a null or
	 * raw flavor, whereas the javax.print contract returns only services that support the given
	 * attributes.
	 */
	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return flavor == null || RAW.equals(flavor) ? getPrintServices() : new PrintService[0];
	}

	@Override
	public PrintService[] getPrintServices() {
		File[] arquivos = new File(GuruDB.getConfig().getProperty("impressoras.dir")).listFiles(File::isFile);
		PrintService[] impressoras = new PrintService[arquivos == null ? 0 : arquivos.length];
		for (int i = 0; i < impressoras.length; i++)
			impressoras[i] = new Impressora(arquivos[i]);
		return impressoras;
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return null;
	}

	static class Impressora implements PrintService {
		private final File arquivo;

		Impressora(File arquivo) {
			this.arquivo = arquivo;
		}

		@Override
		public String getName() {
			return arquivo.getName();
		}

		@Override
		public DocPrintJob createPrintJob() {
			return new DocPrintJob() {
				// The doc's flavor is never checked against RAW and the request attributes are
				// ignored, unlike a javax.print job, which rejects an unsupported flavor with a
				// PrintException.
				@Override
				public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
					try (InputStream in = doc.getStreamForBytes(); OutputStream out = new FileOutputStream(arquivo, true)) {
						in.transferTo(out);
					} catch (IOException e) {
						throw new PrintException(e);
					}
				}

				@Override
				public PrintService getPrintService() {
					return Impressora.this;
				}

				@Override
				public PrintJobAttributeSet getAttributes() {
					return new HashPrintJobAttributeSet();
				}

				// Listeners are dropped here, so no PrintJobEvent is ever sent, unlike a
				// javax.print job, which reports its events to them.
				@Override
				public void addPrintJobListener(PrintJobListener listener) {
				}

				@Override
				public void removePrintJobListener(PrintJobListener listener) {
				}

				@Override
				public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
				}

				@Override
				public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
				}
			};
		}

		@Override
		public DocFlavor[] getSupportedDocFlavors() {
			return new DocFlavor[] { RAW };
		}

		@Override
		public boolean isDocFlavorSupported(DocFlavor flavor) {
			return RAW.equals(flavor);
		}

		@Override
		public PrintServiceAttributeSet getAttributes() {
			return new HashPrintServiceAttributeSet();
		}

		@Override
		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return null;
		}

		@Override
		public Class<?>[] getSupportedAttributeCategories() {
			return new Class<?>[0];
		}

		@Override
		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return false;
		}

		@Override
		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return null;
		}

		@Override
		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
			return null;
		}

		@Override
		public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
			return false;
		}

		@Override
		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			return null;
		}

		@Override
		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}

		@Override
		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		@Override
		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Impressora && ((Impressora) o).arquivo.equals(arquivo);
		}

		@Override
		public int hashCode() {
			return arquivo.hashCode();
		}
	}
}
