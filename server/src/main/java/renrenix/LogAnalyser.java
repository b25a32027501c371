/*
 * Reads a server log from a fixed path, groups its timestamped lines by the bracketed thread id,
 * and reports each thread's span, duration, pool counters and flags. main does everything in one
 * pass. Lines between INICIO and FIM update a ThreadDoSistema that is kept in activeThreads until
 * an end marker moves it to finishedThreads. Every line from the first in-range one onward is
 * copied to a .txt file, and also to a .tab.txt file together with its thread's fields. Afterwards
 * main prints tab-separated rows for finished and still-open threads to standard output, then a
 * count of open threads for each second.
 */
package renrenix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class LogAnalyser {
	/**
	 * These bounds are compared as strings against the whole log line. Because lines start with
	 * yyyy-MM-dd HH:mm:ss, string order follows time order. A line that begins with exactly FIM is
	 * longer than FIM and so compares greater, which leaves that second out, while INICIO's own
	 * second is kept.
	 */
	private static final String INICIO = "2019-06-19 22:00:00";
	private static final String FIM = "2019-08-23 08:59:00";

	private static final String ARQUIVO_CATALINA_OUT = "c:\\_\\catalina.out";

	/**
	 * An entry is keyed by the bracketed id and lives here from its first in-range line until an
	 * end marker moves it into finishedThreads, which keeps the order in which the ends are seen.
	 * Both collections are static, so they keep their contents between calls to main in one JVM.
	 */
	static Hashtable<String, ThreadDoSistema> activeThreads = new Hashtable<String, ThreadDoSistema>();
	static ArrayList<ThreadDoSistema> finishedThreads = new ArrayList<>();
	/**
	 * Holds the data gathered for one log thread id. t0 is the HH:mm:ss of its first line, t1 that
	 * of its latest line, and n the number of lines counted by setT1. The 0 pool fields come from
	 * the first line and the 1 fields from end or integration lines.
	 */
	public static class ThreadDoSistema {
		private String t0, t1;
		private String metodo = "";
		private String count = "";
		private String emp = "";
		private String vd = "";
		private String id;

		private int n;

		private boolean exception, toInterfaceException;
		private int ms;
		private int threadsConcorrentes0, conexoesUtilizadas0,tamanhoPool0, threadsConcorrentes1, conexoesUtilizadas1,tamanhoPool1;
		private String slowQuery = "";
		private String classe = "";
		public String atencao = "";
		public String integracao= "";

		public ThreadDoSistema setId(String s) {
			this.id = s;
			// Splits at the first hyphen: "emite-12-e345" gives metodo "emite" and count
			// "12-e345", which is then trimmed at "-e" to "12". An id without a hyphen leaves both
			// fields empty.
			if (s.contains("-")) {
				this.metodo = s.substring(0, s.indexOf('-'));
				this.count = s.substring(s.indexOf('-') + 1);
				if (count.contains("-e")) count= count.substring(0, count.indexOf("-e"));
			}
			return this;
		}

		public ThreadDoSistema setT0(String d) {
			this.t0 = d;
			return this;
		}

		public ThreadDoSistema setT1(String d) {
			this.t1 = d;
			this.n++;
			return this;
		}

		public ThreadDoSistema setEmp(String emp) {
			// Assigns only while Str.strToInt of the held value is 0. Once a value that converts
			// to nonzero is held, later calls from the URL or id branches do not replace it; setVd
			// works the same way.
			if (emp!=null)
				if (Str.strToInt(this.emp)==0)
					this.emp=emp;
			return this;
		}

		public ThreadDoSistema setVd(String vd) {
			if (vd!=null) {
				if (Str.strToInt(this.vd)==0)
					this.vd=vd;
			}
			else
				System.out.println(vd);
			return this;
		}

		public ThreadDoSistema setToInterfaceException() {
			this.toInterfaceException = true;
			return this;
		}

		public ThreadDoSistema setException() {
			this.exception = true;
			return this;
		}

		public String demoraNormal() {
			// Wrapping metodo in pipes makes this an exact token match against the list, so "Cron"
			// matches but "CronX" does not. A SIM result exempts the thread from the M flag in
			// main.
			if ("|Cron|impressoraLocal|download|impressoraProducao|getImport|renrenix.nfe.importacao.Fazenda|".contains("|"+this.metodo+"|")) return "SIM";
			if (this.metodo.startsWith("backup")) return "MEDIO";
			if ("|emite|localhost|".contains("|"+this.metodo+"|")) return "POUCO";
			return "NAO";
		}

		public void setMS(int ms) {
			this.ms=ms;
		}

		public void setTamanhoPool0(int t, int c, int tp) {
			this.threadsConcorrentes0 = t;
			this.conexoesUtilizadas0 = c;
			this.tamanhoPool0 = tp;
		}

		public void setTamanhoPool1(int t, int c, int tp) {
			this.threadsConcorrentes1 = t;
			this.conexoesUtilizadas1 = c;
			this.tamanhoPool1 = tp;
		}

		public void setSlowQuery(String seg) {
			this.slowQuery = seg;
		}
		public void setClasse(String classe) {
			this.classe=classe;
		}
		public void setIntegracao(String i) {
			this.integracao=i;
		}
	}

	public static void main(String[] args) throws Exception{
		File logFile=new File(ARQUIVO_CATALINA_OUT);
		File tabFile =new File(ARQUIVO_CATALINA_OUT+".tab.txt");
		File txtFile =new File(ARQUIVO_CATALINA_OUT+".txt");
		BufferedWriter writerLog = new BufferedWriter(new FileWriter(tabFile));
		BufferedWriter writerTxt = new BufferedWriter(new FileWriter(txtFile));
		BufferedReader breader=new BufferedReader(new FileReader(logFile));
		String s;
		String ss="";
		String inicio = INICIO;
		String fim = FIM;
		boolean flagComecou=false;
		ThreadDoSistema threadDaLinha=null;
		try {

		writerLog.write("#	Emp	Vd	ID	Classe	Metodo	NumeroDaThread	HHMM	T1	DemoraNormalmente	Milisegundos	ThreadsConcorrentes0	tConexoesEmUso0	PoolSize0	SlowQuery	Int	Atencao	S\n");
		int linha=0;
		while ((s=breader.readLine()) !=null) {
			ss=s;
			linha++;
			// Only lines that start with a full timestamp and hold a bracketed id are analysed.
			// Other lines, such as stack trace lines, still reach the output below once
			// flagComecou is set, tagged with the last analysed thread.
			if (s.matches("\\d\\d\\d\\d\\-\\d\\d\\-\\d\\d \\d\\d:\\d\\d\\:\\d\\d.*\\[.*\\].*")) {
				// Characters 11 to 18 are the HH:mm:ss part of the timestamp.
				String h = s.substring(11,19);
				if (s.compareTo(inicio) <0 || s.compareTo(fim)>0) continue;
				// Stops reading altogether, rather than skipping the line, once more than 5000
				// threads are open at the same time.
				if (activeThreads.size()>5000)
					break;
				flagComecou=true;
				//-------------------------------
				// identifica a thread
				String id = s.substring(s.indexOf('[') + 1);
				id = id.substring(0,id.indexOf(']'));

				//-------------------------------
				// registra o start da thread
				threadDaLinha = activeThreads.get(id);
				if (threadDaLinha==null) {
					threadDaLinha = new ThreadDoSistema();
					threadDaLinha.setId(id).setT0(h);
					activeThreads.put(id, threadDaLinha);
					// Keeps the last path and dot segment ending in Facade, so
					// "renrenix.com/M/VendaFacade/x" gives "VendaFacade". The Cmd branch does the
					// same for rest URLs.
					if (s.matches(".*contahub.com\\/.*M\\/.*Facade\\/.*")) {
						String classe=s.substring(s.indexOf("renrenix.com")+"renrenix.com".length());
						classe=classe.substring(0,classe.indexOf("Facade")+"Facade".length());
						if (classe.contains("/")) classe=classe.substring(classe.lastIndexOf('/')+1);
						if (classe.contains(".")) classe=classe.substring(classe.lastIndexOf('.')+1);
						threadDaLinha.setClasse(classe);
					} else if (s.matches(".*contahub.com\\/.*rest\\/.*Cmd\\/.*")) {
						String classe=s.substring(s.indexOf("renrenix.com")+"renrenix.com".length());
						classe=classe.substring(0,classe.indexOf("Cmd")+"Cmd".length());
						if (classe.contains("/")) classe=classe.substring(classe.lastIndexOf('/')+1);
						if (classe.contains(".")) classe=classe.substring(classe.lastIndexOf('.')+1);
						threadDaLinha.setClasse(classe);
					}
					// Reads the pool counters at the thread's start. A line ending "... - 3/10/50
					// . . . . x" yields the token before ". . . .", giving t=3, c=10 and tp=50.
					if (s.matches(".*\\-\\s\\d+\\/\\d+\\/\\d+\\s\\.\\s\\..*")) {
						String numeros = s.substring(0,s.indexOf(". . . .")).trim();
						numeros = numeros.substring(numeros.lastIndexOf(" ")+1);
						int t = Str.strToInt(numeros.substring(0,numeros.indexOf('/')));
						numeros = numeros.substring(numeros.indexOf("/")+1);
						int c = Str.strToInt(numeros.substring(0,numeros.indexOf('/')));
						int tp = Str.strToInt(numeros.substring(numeros.indexOf("/")+1));
						threadDaLinha.setTamanhoPool0(t,c,tp);
					}

					// identifica a empresa e o vd, dependendo do metodo
	 				if (s.contains("emp=")) {
						// The emp= value runs up to the next & or space. An -e segment in the id
						// is read the same way, cut at -, space or _. The vd= and -v branches
						// below mirror this.
						String emp=s.substring(s.indexOf("emp=")+"emp=".length());
						if (emp.contains("&")) emp = emp.substring(0,emp.indexOf("&"));
						if (emp.contains(" ")) emp = emp.substring(0, emp.indexOf(" "));
						threadDaLinha.setEmp(emp);
	 				}
	 				if (id.contains("-e")) {
	 					String emp = id.substring(id.indexOf("-e")+"-e".length());
						if (emp.contains("-")) emp = emp.substring(0,emp.indexOf('-'));
						if (emp.contains(" ")) emp = emp.substring(0, emp.indexOf(' '));
						if (emp.contains("_")) emp = emp.substring(0, emp.indexOf('_'));
						threadDaLinha.setEmp(emp);
	 				}
	 				if (s.contains("vd=")) {
						String vd=s.substring(s.indexOf("vd=")+"vd=".length());
						if (vd.contains("&")) vd = vd.substring(0,vd.indexOf("&"));
						if (vd.contains(" ")) vd = vd.substring(0, vd.indexOf(" "));
						threadDaLinha.setVd(vd);
	 				}
	 				if (id.contains("-v")) {
	 					String vd = id.substring(id.indexOf("-v")+"-v".length());
						if (vd.contains("-")) vd = vd.substring(0,vd.indexOf('-'));
						if (vd.contains(" ")) vd = vd.substring(0, vd.indexOf(' '));
						if (vd.contains("_")) vd = vd.substring(0, vd.indexOf('_'));
						threadDaLinha.setVd(vd);
	 				}
				}

				// Runs for every analysed line, new thread or not, so t1 ends as the time of the
				// thread's last line and n as its line count.
				threadDaLinha.setT1(h);

				//-------------------------------
				// mede o tempo de duração do processo
				if (s.contains("-------------- fim:")
						|| s.contains("-----fim:")
						|| s.matches(".*backupNFCeAssincrono-.*GoogleCmd.*Finalizando.*")
						|| s.matches(".*backupVdAssincrono-.*GoogleCmd.*Finalizando.*")
						|| s.matches(".*processaTransacoesAssincrono-.*CieloCmd.*Finalizando.*")
				) {
					// Because the id is removed here, a later line with the same id starts a new
					// ThreadDoSistema.
					finishedThreads.add(threadDaLinha);
					activeThreads.remove(id);
					if (s.matches(".*fim:.*\\d+\\sms.*")) {
						// Skips "fim: " (five characters) and keeps the text up to " ms"; "fim:
						// 1234 ms" gives 1234 after Str.onlyDigits.
						String ms = s.substring(s.indexOf("fim:")+5);
						threadDaLinha.setMS(Str.strToInt(Str.onlyDigits(ms.substring(0,ms.indexOf(" ms")))));
					}
					// Uses the same t/c/tp parsing as the start line, but here the token ends
					// before a run of eight hyphens. This fills the 1 fields used for the
					// ~Threads, ~Conn and ~Pool differences.
					if (s.matches(".*\\-\\s\\d+\\/\\d+\\/\\d+\\-\\-\\-\\-.*")) {
						String numeros = s.substring(0,s.indexOf("--------")).trim();
						numeros = numeros.substring(numeros.lastIndexOf(" ")+1);
						int t = Str.strToInt(numeros.substring(0,numeros.indexOf('/')));
						numeros = numeros.substring(numeros.indexOf("/")+1);
						int c = Str.strToInt(numeros.substring(0,numeros.indexOf('/')));
						int tp = Str.strToInt(numeros.substring(numeros.indexOf("/")+1));
						threadDaLinha.setTamanhoPool1(t,c,tp);
					}
				}
				if (s.contains("Integracao") || s.contains("PagSeguro") || s.contains("Cielo") || s.contains("IFood") || s.contains("Uber") || s.contains("Rappi")) {
					// The name is set only while integracao is empty or "I". Among names on the
					// line, Rappi wins over Uber, IFood, Cielo and PagSeguro in that order, and a
					// line with only "Integracao" writes an empty name.
					if (threadDaLinha.integracao.equals("I") || threadDaLinha.integracao.isEmpty()) {
						String integracao = "";
						if (s.contains("Rappi")) integracao = "Rappi";
						else if (s.contains("Uber")) integracao = "Uber";
						else if (s.contains("IFood")) integracao = "IFood";
						else if (s.contains("Cielo")) integracao = "Cielo";
						else if (s.contains("PagSeguro")) integracao = "PagSeguro";
						threadDaLinha.setIntegracao(integracao);
					}
					if (s.matches(".*\\-\\s\\d+\\/\\d+\\/\\d+\\-\\-\\-\\-.*")) {
						String numeros = s.substring(0,s.indexOf("--------")).trim();
						numeros = numeros.substring(numeros.lastIndexOf(" ")+1);
						int t = Str.strToInt(numeros.substring(0,numeros.indexOf('/')));
						numeros = numeros.substring(numeros.indexOf("/")+1);
						int c = Str.strToInt(numeros.substring(0,numeros.indexOf('/')));
						int tp = Str.strToInt(numeros.substring(numeros.indexOf("/")+1));
						threadDaLinha.setTamanhoPool1(t,c,tp);
					}
				}

				if (s.contains("Too slow query:")) {
					String seg = s.substring(s.indexOf("Too slow query:")+"Too slow query:".length());
					// Keeps the text up to the first 's': "Too slow query: 12.5s" stores " 12.5".
					// A non-empty value later adds Q to atencao.
					seg = seg.substring(0,seg.indexOf("s"));
					threadDaLinha.setSlowQuery(seg);
				}

				// ToInterfaceException is tested first because it also contains "Exception", so
				// each line sets at most one of the two flags.
				if (s.contains("ToInterfaceException")) {
					threadDaLinha.setToInterfaceException();
				} else if (s.contains("Exception")) {
					threadDaLinha.setException();
				}
			}
			if (flagComecou) {
				ThreadDoSistema t=threadDaLinha;
				// The HHMM column is the first five characters of t1 passed through Str.onlyDigits
				// and Str.strToInt. atencao is still empty here because it is computed only after
				// reading ends.
				writerLog.write(""+linha+"	"+t.emp+"	"+t.vd+"	"+t.id+"	"+t.classe+"	"+t.metodo+"	"+t.count+"	"+Str.strToInt(Str.onlyDigits(Str.left(t.t1,5)))+"	"+t.t1+"	"+t.demoraNormal()+"	"+t.ms+"	"+t.threadsConcorrentes0+"	"+t.conexoesUtilizadas0+"	"+t.tamanhoPool0+"	"+t.slowQuery+"	"+t.integracao+"	"+t.atencao + "	" + s + "\n");
				writerTxt.write(""+s+"\n");
			}
		}
		} finally {
			// Closing in finally keeps both outputs written up to the point where reading stopped,
			// including after the break or an exception.
			writerLog.flush();writerLog.close();
			writerTxt.flush();writerTxt.close();
			breader.close();
		}
		// Also guards finishedThreads.get(0) below; the message carries the last line read.
		if (finishedThreads.size()==0)
			throw new Exception("vazio: "+ss);

		//------------------------------------
		// cruza os log - termina termina
		System.out.println("#	Terminou	Emp	Vd	ID	Classe	Metodo	NumeroDaThread	HHMM	T0	T1	SEG	NumLinhas	TeveException	TeveToInterfExc	DemoraNormalmente	Milisegundos	ThreadsConcorrentes0	ThreadsConcorrentes1	~Threads	tConexoesEmUso0	ConexoesEmUso1	~Conn	PoolSize0	PoolSize1	~Pool	SlowQuery	Atencao");
		ThreadDoSistema primeiro = finishedThreads.get(0);
		ThreadDoSistema ultimo = finishedThreads.get(finishedThreads.size()-1);
		// Only the time of day is kept, so every time is placed on the same fixed date. t is the
		// first finished thread's start, t1 is the last finished thread's last line, and the array
		// gets ten spare slots beyond their span.
		Date t = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2018-08-01 "+primeiro.t0);
		Date t1 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2018-08-01 "+ultimo.t1);
		long numeroDeSegundos = Datetime.dateDiffInSeconds(t,t1);
		int aCadaSegundo[] = new int[(int)numeroDeSegundos+10];
		int i=1;
		for (ThreadDoSistema t2 : finishedThreads) {
			Date d0 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2018-08-01 "+t2.t0);
			Date d1 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2018-08-01 "+t2.t1);
			int i0 = (int) Datetime.dateDiffInSeconds(d0,t);
			int i1 = (int) Datetime.dateDiffInSeconds(d1,t);
			// Counts the thread once for each second from its start to its last line. An index
			// past the end of the array prints an OPS row and abandons the rest of that thread's
			// span.
			for (int x=i0;x<=i1;x++) {
				if (x<aCadaSegundo.length)
					aCadaSegundo[x]++;
				else {
					System.out.println((i++) + "	OPS	"+x);
					break;
				}
			}
			// At most one of M, C or T is set, checked in that order. For example, ms=6000 with
			// metodo "emite" (POUCO) gives M, and a slow query then appends Q, giving "MQ".
			if (t2.ms>5000 && !t2.demoraNormal().equals("SIM"))
				t2.atencao="M";
			else if ((t2.conexoesUtilizadas1-t2.conexoesUtilizadas0)>20)
				t2.atencao="C";
			else if ((t2.threadsConcorrentes1-t2.threadsConcorrentes0)>20)
				t2.atencao="T";
			if (!t2.slowQuery.isEmpty())
				t2.atencao+="Q";
			System.out.println((i++) + "	SIM	"+t2.emp+"	"+t2.vd+"	"+t2.id+"	"+t2.classe+"	"+t2.metodo + "	"+t2.count+"	"+Str.strToInt(Str.onlyDigits(Str.left(t2.t0,5)))+"	"+t2.t0+"	"+t2.t1+"	"+Datetime.dateDiffInSeconds(d1,d0)+"	"+t2.n+"	"+t2.exception+"	"+t2.toInterfaceException+"	"+t2.demoraNormal()+"	"+t2.ms+"	"+t2.threadsConcorrentes0+"	"+t2.threadsConcorrentes1+"	"+(t2.threadsConcorrentes1-t2.threadsConcorrentes0)+"	"+t2.conexoesUtilizadas0+"	"+t2.conexoesUtilizadas1+"	"+(t2.conexoesUtilizadas1-t2.conexoesUtilizadas0)+"	"+t2.tamanhoPool0+"	"+t2.tamanhoPool1+"	"+(t2.tamanhoPool1-t2.tamanhoPool0)+"	"+t2.slowQuery+"	"+t2.atencao);
		}

		// cruza os log - estava executando
		i=1;
		// Threads with no end marker are reported as NAO and are added to the per-second counts as
		// well. Their atencao is never computed and stays empty.
		for (Map.Entry<String, ThreadDoSistema> e : activeThreads.entrySet()) {
			ThreadDoSistema t2 = e.getValue();
			Date d0 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2018-08-01 "+t2.t0);
			Date d1 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2018-08-01 "+t2.t1);
			int i0 = (int) Datetime.dateDiffInSeconds(d0,t);
			int i1 = (int) Datetime.dateDiffInSeconds(d1,t);
			for (int x=i0;x<=i1;x++) {
				if (x<aCadaSegundo.length)
					aCadaSegundo[x]++;
				else {
					System.out.println((i++)+"	OPS	"+x);
					break;
				}
			}
			System.out.println(i++ + "	NAO	"+t2.emp+"	"+t2.vd+"	"+t2.id+"	"+t2.classe+"	"+t2.metodo + "	"+t2.count+"	"+Str.strToInt(Str.onlyDigits(Str.left(t2.t0,5)))+"	"+t2.t0+"	"+t2.t1+"	"+Datetime.dateDiffInSeconds(d1,d0)+"	"+t2.n+"	"+t2.exception+"	"+t2.toInterfaceException+"	"+t2.demoraNormal()+"	"+t2.ms+"	"+t2.threadsConcorrentes0+"	"+t2.threadsConcorrentes1+"	"+(t2.threadsConcorrentes1-t2.threadsConcorrentes0)+"	"+t2.conexoesUtilizadas0+"	"+t2.conexoesUtilizadas1+"	"+(t2.conexoesUtilizadas1-t2.conexoesUtilizadas0)+"	"+t2.tamanhoPool0+"	"+t2.tamanhoPool1+"	"+(t2.tamanhoPool1-t2.tamanhoPool0) + "	"+t2.slowQuery+"	"+t2.atencao);
		}

		//------------------------------------
		// quantidade de threads a cada segundo
		System.out.println();
		System.out.println();
		System.out.println("#	HHMMSS	Threads");
		// i0 is the difference of t with itself. The loop walks the same span as the array,
		// advancing t by one second per row so that the HHMMSS column follows x.
		int i0 = (int) Datetime.dateDiffInSeconds(t,t);
		int i1 = (int) Datetime.dateDiffInSeconds(t1,t);
		for (int x=i0;x<=i1;x++) {
			System.out.println(x+"	"+Datetime.toStr_HH_MM_SS(t)+"	" + aCadaSegundo[x]);
			t = Datetime.sumSeconds(t, 1);
		}
	}

}
