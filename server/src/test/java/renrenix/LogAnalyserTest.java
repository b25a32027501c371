/*
 * Writes a small Tomcat log, runs LogAnalyser on it and compares the two files it writes beside
 * the log. Every file is deleted afterwards.
 */
package renrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogAnalyserTest {

	@Test
	public void tomcatLogAtTheReadPathGivesTheRequestsWithinTheWindow() throws Exception {
		// on Linux the tool's Windows path is a file name in the working directory
		File log = new File("c:\\_\\catalina.out"), tab = new File(log + ".tab.txt"), txt = new File(log + ".txt");
		String inicio = "2019-07-01 10:00:00 DEBUG [getVendas-12-e179-v361] RestServlet - 3/5/20 . . . . . . . . . . . POST https://app.renrenix.com/rest/renrenix.cmds.vd.VendasCmd/getVendas?emp=179\n";
		String fim = "2019-07-01 10:00:03 DEBUG [getVendas-12-e179-v361] RestServlet - 2/5/20----------------------------- fim:   !!!!! 3012 ms  POST\n";
		// The June startup line lies outside the window, so only the two request lines must reach
		// the .txt file.
		Files.writeString(log.toPath(), "2019-06-01 09:00:00 INFO [main] Catalina - Server startup\n" + inicio + fim);
		try {
			LogAnalyser.main(new String[0]);
			assertEquals(inicio + fim, Files.readString(txt.toPath()));
			String linha = Files.readAllLines(tab.toPath()).get(2);
			// The third line of the .tab file starts with fields taken from the two lines: 179,
			// 361, 12 and getVendas from the thread name, 10:00:03 and 3012 from the end line, and
			// 3, 5 and 20 from the start line's 3/5/20.
			assertTrue(linha, linha.startsWith("3\t179\t361\tgetVendas-12-e179-v361\t\tgetVendas\t12\t1000\t10:00:03\tNAO\t3012\t3\t5\t20\t"));
		} finally {
			log.delete();
			tab.delete();
			txt.delete();
		}
	}
}
