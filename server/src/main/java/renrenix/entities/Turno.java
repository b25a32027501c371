/*
 * Maps a shift row keyed by emp and trn, holding status, times, cash totals and a text couvert
 * column. Each getCouverts call parses that text into a new Couvert of CouvertPerfil entries. Each
 * entry has an optional one-letter profile, an optional HH:MM window, a value and a payment-form
 * code. getCouvert, getCouvertPerfil and getCouvertPerfis choose entries from it, and
 * getValorCouvert sums value times qtd. setCouvert(String) parses before storing, so malformed
 * text throws ToInterfaceException and nothing is written.
 */
package renrenix.entities;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.json.JsonCodec;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

@PK(columns={"emp","trn"})
public class Turno extends Entity<Turno> {

	public Turno() { }

	public Turno(int ownerEntidadeId) {
		setEmp(ownerEntidadeId);
		clearChanged();
	}

	public Turno(int ownerEntidadeId, int turno) {
		setEmp(ownerEntidadeId).setTrn(turno);
		clearChanged();
	}

	// Copies both key columns from the sale, so the shift matches the one the sale points to.
	public Turno(Venda v) {
		setEmp(v.getEmp()).setTrn(v.getTrn());
		clearChanged();
	}

	public Turno setEmp(int emp) {
		set("emp",emp);
		return this;
	}

	public Turno setTrn(int trn) {
		set0IsNull(F.TRN, trn);
		return this;
	}

	public Turno setDtGerencial(Date dtGerencial) {
		set(F.DT_GERENCIAL,dtGerencial);
		return this;
	}

	public Date getDtGerencial() {
		return getDate(F.DT_GERENCIAL);
	}
	public Date getHrFim() {
		return getDate(F.FIM);
	}
	public int getTrn() {
		return getInt(F.TRN);
	}
	public String getStatus() {
		return getString(F.STATUS);
	}
	// Any status other than ENCERRADO counts as open, PAUSADO included.
	public boolean isAberto() {
		return !getStatus().equals(STATUS.ENCERRADO);
	}
	public int getEmp() {
		return getInt("emp");
	}
	public String getDesc() {
		return getString(F.DESC);
	}
	public double getCaixaInicio() {
		return asDouble(F.CAIXA_INICIO);
	}
	public double getCaixaFim() {
		return asDouble(F.CAIXA_FIM);
	}
	public double getCaixaLancamentosValor() {
		return asDouble(F.CAIXA_LANCAMENTOS_VALOR);
	}
	public Turno setCaixaLancamentosValor(double valor) {
		set(Turno.F.CAIXA_LANCAMENTOS_VALOR, valor);
		return this;
	}
	public Turno setCaixaFim(double valor) {
		set(Turno.F.CAIXA_FIM,valor);
		return this;
	}
	public Turno setCaixaInicio(double valor) {
		set(Turno.F.CAIXA_INICIO,valor);
		return this;
	}
	public double getCaixaPagamentos() {
		return asDouble(F.CAIXA_PAGAMENTOS);
	}
	public Turno setCaixaPagamentos(double pagamentosEmDinheiro) {
		set(Turno.F.CAIXA_PAGAMENTOS, pagamentosEmDinheiro);
		return this;
	}
	public Turno setStatus(String status) {
		set(F.STATUS, status);
		return this;
	}
	public Turno setDesc(String desc) {
		return set(F.DESC, desc);
	}
	public Turno setCouvert(double couvert) {
		return set0IsNull(F.COUVERT, couvert);
	}
	public Turno setManobrista(double manobrista) {
		return set0IsNull(F.MANOBRISTA, manobrista);
	}
	public Turno setPercRepiqueDefault(double percRepiqueDefault) {
		return set0IsNull(F.PERC_REPIQUE_DEFAULT, percRepiqueDefault);
	}
	public Turno setHrInicio(Date hrInicio) {
		return set(F.INICIO, hrInicio);
	}
	public Turno setUsrGerente(int usr) {
		return set0IsNull(F.GERENTE, usr);
	}
	@Deprecated
	public double getCouvert() {
		return asDouble(F.COUVERT);
	}
	public double getManobrista() {
		return asDouble(F.MANOBRISTA);
	}
	public double getPercRepiqueDefault() {
		return asDouble(F.PERC_REPIQUE_DEFAULT);
	}
	public int getUsrGerente() {
		return getInt(F.GERENTE);
	}
	// The text is parsed and stored in its toString form, one entry per line with the letter
	// upper-cased, so what is stored is always in a shape the parser accepts.
	public Turno setCouvert(String couvert) {
		return setEmptyIsNull(F.COUVERT, new Couvert(couvert).toString());
	}

	public static class Couvert implements Jsonnable {

		/**
		 * Keeps the order of the text; every lookup below returns the first or last match by this
		 * order.
		 */
		ArrayList<CouvertPerfil> perfis = new ArrayList<Turno.CouvertPerfil>();

		public Couvert(String text) {
			// The class includes '|', so entries may be split by whitespace, newlines or '|';
			// repeated separators give empty tokens, which the next line skips.
			String[] ss = text.split("[\\s|\\n]");
			for (String x : ss) {
				if(x.isEmpty()) continue;
				int fpg = 0;
				// extrai fpg
				if(x.contains("*")) {
					fpg = Str.strToInt(x.substring(x.indexOf('*')+1));
					if(fpg==0) throw new ToInterfaceException("Ingressos devem ter o código da Forma de Pagamento após o '*'");
					x = x.substring(0,x.indexOf('*')).trim();
				}
				// Four shapes are tried in order: letter with window and value, window and value,
				// letter and value, bare value. For example "B(22:00-02:00)$15" gives profile B,
				// h0 22:00, h1 02:00 and value 15; the trailing .* admits decimals such as $99.99.
				if(x.matches("[a-zA-Z]\\(\\d\\d\\:\\d\\d\\-\\d\\d\\:\\d\\d\\)\\$\\d+.*")) {
					perfis.add(new CouvertPerfil(x.substring(0,1),x.substring(x.indexOf('(')+1,x.indexOf('-')),x.substring(x.indexOf('-')+1,x.indexOf(')')),Str.strToDouble(x.substring(x.indexOf('$')+1)),fpg));
				} else if(x.matches("\\(\\d\\d\\:\\d\\d\\-\\d\\d\\:\\d\\d\\)\\$\\d+.*")) {
					perfis.add(new CouvertPerfil(null,x.substring(x.indexOf('(')+1,x.indexOf('-')),x.substring(x.indexOf('-')+1,x.indexOf(')')),Str.strToDouble(x.substring(x.indexOf('$')+1)),fpg));
				} else if(x.matches("[a-zA-Z]\\$\\d+.*")) {
					perfis.add(new CouvertPerfil(x.substring(0,1),null,null,Str.strToDouble(x.substring(x.indexOf('$')+1)),fpg));
				} else if(x.matches("\\$\\d+.*") || x.matches("\\d+.*")) {
					perfis.add(new CouvertPerfil(Str.strToDouble(x),fpg));
				} else {
					// Any token matching no shape rejects the whole text.
					throw new ToInterfaceException("Formato de couvert deve ser A(00:00-00:00)$99.99 ou A$99.99*99 ou (00:00-00:00)$99.99 ou $99.99*99");
				}
			}
		}

		public boolean isEmpty() {
			return perfis.isEmpty();
		}

		@Override
		public String toString() {
			String result = "";
			String delim = "";
			for (CouvertPerfil p : perfis) {
				result += delim + p.toString();
				delim = "\n";
			}
			return result;
		}
		@Override
		public String toJson() {
			String result = "[";
			String delim = "";
			for (CouvertPerfil p : perfis) {
				result += delim + p.toJson();
				delim = ",";
			}
			return result+"]";
		}
		@Override
		public void printJson(PrintWriter writer) {
			writer.write(toJson());
		}

		public CouvertPerfil get(int index) {
			if(perfis.size()>index) return perfis.get(index);
			return null;
		}

		/**
		 * A null key is compared as an empty string, ignoring case.
		 */
		public CouvertPerfil get(String p) {
			if(p==null) p="";
			for(CouvertPerfil cp : perfis) {
				if(p.equalsIgnoreCase(cp.perfil)) return cp;
			}
			return null;
		}

		/**
		 * Entries without a letter fit any profile. The first fitting entry whose window contains
		 * hora wins; otherwise the last fitting entry is returned whatever its window. With
		 * "A(18:00-22:00)$20 A$10" and hora 23:00, the first entry fails its window and A$10 is
		 * returned, because an entry without a window always matches.
		 */
		public CouvertPerfil getPerfil(String perfil, Date hora) {
			CouvertPerfil perfilEncontrado = null;
			for (CouvertPerfil cp : perfis) {
				if(cp.perfil==null || cp.perfil.isEmpty() || cp.perfil.equalsIgnoreCase(perfil)) {
					perfilEncontrado = cp;
					// se não houver intervalo, ou se estiver dentro do intervalo
					if(cp.matchHora(hora)) return cp;
				}
			}
			return perfilEncontrado;
		}
		/**
		 * Same letter rule as above but ignoring windows, returning the first fitting entry.
		 */
		public CouvertPerfil getPerfil(String perfil) {
			CouvertPerfil perfilEncontrado = null;
			for (CouvertPerfil cp : perfis) {
				if(cp.perfil==null || cp.perfil.isEmpty() || cp.perfil.equalsIgnoreCase(perfil)) {
					return cp;
				}
			}
			return perfilEncontrado;
		}
		/**
		 * Only positive codes are collected, in text order, duplicates kept.
		 */
		public List<Integer> getFpgs() {
			List<Integer> result = new ArrayList<>();
			for (CouvertPerfil cp : perfis) {
				if(cp.fpg>0) result.add(cp.fpg);
			}
			return result;
		}
		/**
		 * An entry with a code but no letter adds null to this list.
		 */
		public List<String> getPerfisComFpgs() {
			List<String> result = new ArrayList<>();
			for (CouvertPerfil cp : perfis) {
				if(cp.fpg>0) result.add(cp.perfil);
			}
			return result;
		}
		public List<String> getPerfisComLetra() {
			List<String> result = new ArrayList<>();
			for (CouvertPerfil cp : perfis) {
				if(cp.perfil!=null && !cp.perfil.trim().isEmpty())  result.add(cp.perfil);
			}
			return result;
		}
		public int size() {
			return perfis.size();
		}
	}
	// d0 and d1 are rebuilt from h0 and h1 by each setHora call, so they reflect the last
	// reference time used.
	public static class CouvertPerfil {
		private Date d0;
		private Date d1;
		private String h0;
		private String h1;
		public String perfil;
		public double valor;
		public int fpg;
		public int qtd; // campo temporario, p/ manutenção de informação
		public CouvertPerfil(double valor, int fpg) {
			this.valor = valor;
			this.fpg = fpg;
		}
		/**
		 * h0 and h1 are emitted as the Dates worked out against the current time, and stay null
		 * for entries without a window.
		 */
		public String toJson() {
			setHora(new Date()); // força compensar possiveis horarios inverdidos da entrada
			return
				"{" +
				"\"perfil\":"+JsonCodec.toJson(perfil)+
				",\"valor\":"+JsonCodec.toJson(valor)+
				",\"h0\":"+JsonCodec.toJson(d0)+
				",\"h1\":"+JsonCodec.toJson(d1)+
				",\"fpg\":"+JsonCodec.toJson(fpg)+
				"}";
		}

		/**
		 * Puts both times on hora's date. If the end falls before the start, the window crosses
		 * midnight. With 22:00-02:00 and hora at 01:00 on day D, d1 (D 02:00) is after hora, so d0
		 * moves to D-1 22:00. With hora at 23:00, d1 moves to D+1 02:00. Taking midnight of d1
		 * minus 10 hours or plus 30 hours lands on the previous or next date, and only that date
		 * is kept.
		 */
		public void setHora(Date hora) {
			if(h1==null || h1.isEmpty()) return;
			if(hora==null) hora=new Date();
			d0 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(Datetime.toStr_YYYY_MM_DD(hora)+" "+h0+":00");
			d1 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(Datetime.toStr_YYYY_MM_DD(hora)+" "+h1+":00");
			// se a hora final for menor que a hora inicial eh porque entra em outro dia
			if(d1.before(d0)) {
				if(d1.after(hora)) {
					d0 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(Datetime.toStr_YYYY_MM_DD(Datetime.sumHours(Datetime.trunc(d1), -10))+" "+h0+":00");
				} else {
					d1 = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(Datetime.toStr_YYYY_MM_DD(Datetime.sumHours(Datetime.trunc(d1),  30))+" "+h1+":00");
				}
			}
		}
		/**
		 * The letter is stripped of accents and upper-cased so that case-insensitive lookups find
		 * it.
		 */
		public CouvertPerfil(String perfil, String h0, String h1, double valor, int fpg) {
			if(perfil!=null) this.perfil = Str.noAccent(perfil).toUpperCase();
			this.h0 = h0;
			this.h1 = h1;
			this.valor = valor;
			this.fpg = fpg;
		}
		@Override
		public String toString() {
			String result = "";
			if(perfil!=null) result = perfil;
			if(h0!=null) result += "("+h0+"-"+h1+")";
			result += "$"+Str.doubleNoDecimalsIf0(valor);
			if(fpg!=0) result += "*"+fpg;
			return result;
		}
		/**
		 * Without a window (d0 null) every time matches; otherwise both bounds are inclusive.
		 */
		public boolean matchHora(Date hrAbertura) {
			setHora(hrAbertura); // compensa possiveis horas invertidas da entrada
			return d0 ==null || !hrAbertura.before(d0) && !hrAbertura.after(d1);
		}

	}

	public static class STATUS {
		public static final String ENCERRADO = "X";
		public static final String INICIADO = "A";
		public static final String PAUSADO = "P";
	}
	public static class F {
		public static final String TRN = "trn";
		public static final String DESC = "trn_desc";
		public static final String DT_GERENCIAL = "trn_dtgerencial";
		public static final String INICIO = "trn_hrinicio";
		public static final String FIM = "trn_hrfim";
		public static final String FECHAMENTO = "trn_hrfechamento";
		public static final String COUVERT = "trn_couvert";
		public static final String MANOBRISTA = "trn_manobrista";
		public static final String PERC_REPIQUE_DEFAULT = "trn_percrepiquedefault";
		public static final String STATUS = "trn_status";

		public static final String CAIXA_INICIO = "trn_caixainicio";
		public static final String CAIXA_FIM = "trn_caixafim";
		public static final String CAIXA_LANCAMENTOS_VALOR = "trn_caixalancamentosvalor";
		public static final String CAIXA_PAGAMENTOS = "trn_caixapagamentos";
		public static final String GERENTE = "usr_gerente";
		public static final String TODOS_OS_CAMPOS = "Emp,Usr_Gerente,Trn   ,Trn_Desc ,Trn_DtGerencial   ,Trn_HrInicio   ,Trn_HrFim   ,Trn_HrFechamento  ,Trn_Couvert ,Trn_Manobrista ,Trn_PercRepiqueDefault  ,Trn_RepiqueCalculado ,Trn_Status  ,Trn_CaixaInicio   ,Trn_CaixaLancamentos ,Trn_CaixaLancamentosValor  ,Trn_CaixaPagamentos  ,Trn_CaixaFim   ,Trn_Obs" ;
	}

	// Returns 0 when the column parses to no entries or no entry fits.
	public double getCouvert(String perfil, Date hrAbertura) {
		Couvert cc = getCouverts();
		if(cc.isEmpty()) return 0;
		CouvertPerfil cp = cc.getPerfil(perfil,hrAbertura);
		if(cp==null) return 0;
		return cp.valor;
	}

	public CouvertPerfil getCouvertPerfil(String perfil, Date hrAbertura) {
		Couvert cc = getCouverts();
		if(cc.isEmpty()) return null;
		CouvertPerfil cp = cc.getPerfil(perfil,hrAbertura);
		return cp;
	}

	/**
	 * Obtem os perfis do couvert considerando que serão vendidos n eperfis
	 * @param perfis String contendo 'letras' dos perfis VIPs, ie., "AABCB" significa que no balanço haverá A,A,B,C,B
	 * @param n qtd de perfis p/ fazer o balanço
	 * @return retorna a lista de perfis para os N perfis
	 */
	public List<CouvertPerfil> getCouvertPerfis(String perfis, int n) {
		// The couvert text is parsed again here, so qtd values set below live only on this call's
		// instances.
		Couvert cc = getCouverts();
		if(cc.isEmpty()) return null;

		// caso especial: só existe um perfil (não vip) então, ignora...
		if(perfis.isEmpty() && cc.size()==1 && (cc.get(0).perfil==null || cc.get(0).perfil.isEmpty())) {
			// The single unlabelled entry carries all n as its qtd, so getValorCouvert gives value
			// times n.
			cc.get(0).qtd=n;
			return cc.perfis;
		}

		// otimiza a expressão de perfis
		String s = Venda.optimizaPerfil(perfis);
		if(s==null) s = "";
		else if(s.length()<n) {
			s+=Str.repl(s.substring(s.length()-1), n);
			s = Str.left(s, n);
		}
		//lista os perfis
		List<CouvertPerfil> result = new ArrayList<Turno.CouvertPerfil>();
		for(int i=0;i<s.length();i++) {
			String p = s.substring(i,i+1);
			// Lookup ignores time windows; a letter with no matching entry and no unlabelled entry
			// is dropped.
			CouvertPerfil cp = cc.getPerfil(p);
			if(cp!=null) {
				// A repeated letter adds the same instance again, each time with qtd 1, so every
				// position counts once in the sum.
				cp.qtd= 1;
				result.add(cp);
			}
		}
		return result;
	}
	public Couvert getCouverts() {
		return new Couvert(getString(F.COUVERT));
	}
	// For example, text "15", an empty profile string and qtd 4 take the special case above: 15 ×
	// 4 = 60, rounded to two decimals. Returns 0 when there is no couvert.
	public double getValorCouvert(String perfil,int qtd) {
		double result =0;
		List<CouvertPerfil> cps = getCouvertPerfis(perfil,qtd);
		if(cps==null) return 0;
		for (CouvertPerfil cp : cps) result += cp.valor * cp.qtd;  //multiplica pela qtd!
		return Util.round2(result);
	}

}
