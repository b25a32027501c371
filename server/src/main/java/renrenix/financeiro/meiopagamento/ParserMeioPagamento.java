/*
 * Recognizes a payment-provider statement, turns its lines into records, and reconciles those
 * records against candidate VendaPagamento entries. getParser splits the text into lines, asks
 * each prototype in parsersCartao whether it recognizes the text, and clones the first match with
 * the lines attached; subclasses then build records in getRecords with the static column helpers.
 * otimiza runs four matching passes in a loop, moving pending records into the resolved list,
 * until a whole round resolves nothing. It then expands what remains into one explained row per
 * candidate and sorts both lists. Each pending record keeps its candidate list as a transient
 * keyed by VendaPagamento.class, and every pass reads and shrinks those shared lists.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public abstract class ParserMeioPagamento implements Cloneable {

	/**
	 * Keys under which sumariza stores its counts and the rendered set of perfect candidate ids,
	 * read back by the matching passes.
	 */
	private static final String _NUMPERFEITOS = "_numperfeitos";
	private static final String _NUMSUPERPERFEITOS = "_numsuperperfeitos";
	private static final String _VD_PAG = "_vdPag";
	/**
	 * SimpleDateFormat keeps parse state internally, so these shared formats are used only from
	 * the static synchronized helpers, which serialize on the class lock.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT_DD_MM_YY_traco = new SimpleDateFormat("dd-MM-yy");
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT_DD_MM_YYYY_traco = new SimpleDateFormat("dd-MM-yyyy");
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT_DD_MM_YY_barra = new SimpleDateFormat("dd/MM/yy");
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT_DD_MM_YYYY_barra = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT_DD_MM_YYYY_barra_HH_MM_SS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final Logger LOGGER = Constantes.LOGGER;
	/**
	 * Order matters: getParser picks the first entry whose recognize returns true. These instances
	 * serve only as prototypes that are cloned for each text.
	 */
	public static ParserMeioPagamento[] parsersCartao = {
		new Elavon(), new Cielo(), new RedeCredito(), new RedeDebito(), new Bin(), new Amex(), new Ticket(), new Sodexo(), new Cabal(), new PeixeUrbano(), new Stone(), new GetNet(), new PagSeguro(), new PagSeguroCsv()
	};
	/**
	 * Set only on clones made by newInstance, so it stays null on the prototypes in parsersCartao.
	 */
	protected String[] linhas;
	public Comparator<Entity> comparadorDeOrdem = new Comparator<Entity>() {

		public int compare(Entity e1, Entity e2) {
			return e1.getInt("_ordem") - e2.getInt("_ordem");
		}
	};
	/**
	 * Unconsolidated entries (null pag_hrconsolidado) sort before consolidated ones, then by
	 * ascending _pag_valor, then _ordem, then rank; e.g. two unconsolidated entries worth 10.0 and
	 * 5.0 put the 5.0 first.
	 */
	public Comparator<Entity> comparadorDeValorEOrdem = new Comparator<Entity>() {

		public int compare(Entity e1, Entity e2) {
			if (e1.get("pag_hrconsolidado") != null && e2.get("pag_hrconsolidado") == null) {
				return 1;
			}
			if (e2.get("pag_hrconsolidado") != null && e1.get("pag_hrconsolidado") == null) {
				return -1;
			}
			if (e1.asDouble("_pag_valor") > e2.asDouble("_pag_valor")) {
				return 1;
			}
			if (e1.asDouble("_pag_valor") < e2.asDouble("_pag_valor")) {
				return -1;
			}
			if (e1.getInt("_ordem") > e2.getInt("_ordem")) {
				return 1;
			}
			if (e1.getInt("_ordem") < e2.getInt("_ordem")) {
				return -1;
			}
			return e1.getInt("rank") - e2.getInt("rank");
		};
	};

	public static ParserMeioPagamento getParser(String texto) {
		// Splits on CRLF or LF, so a lone CR is left inside a line.
		String[] linhas = texto.split("(\\r\\n|\\n)");
		for (ParserMeioPagamento p : parsersCartao) {
			if (p.recognize(texto, linhas)) {
				return p.newInstance(linhas);
			}
		}
		// Null means no parser recognized the text.
		return null;
	}

	private ParserMeioPagamento newInstance(String[] linhas) {
		try {
			// Works because the class implements Cloneable; Object.clone copies fields shallowly,
			// and then only the copy gets the lines.
			ParserMeioPagamento result = (ParserMeioPagamento) clone();
			result.setLinhas(linhas);
			return result;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void setLinhas(String[] linhas) {
		this.linhas = linhas;
	}

	/**
	 * Default recognizes nothing; each concrete parser overrides it.
	 */
	public boolean recognize(String texto, String[] linhas) {
		return false;
	}

	private boolean isNecessaryWholeText() {
		return false;
	}

	public String getNome() {
		return getClass().getSimpleName();
	}

	public String[] getLinhas() {
		return linhas;
	}

	public abstract List<Entity> getRecords();

	/**
	 * Keeps the text from the $ onward, so "R$ 12,50" is passed on as "$ 12,50". Any failure to
	 * convert becomes a ToInterfaceException naming the column header, while an index past the
	 * headers is already rejected inside getString.
	 */
	public static double getDouble(int i, String[] campos, String[] headers) {
		String s = getString(i, campos, headers);
		try {
			// Descarta o que vier antes do símbolo $
			if (s.contains("$")) {
				s = s.substring(s.indexOf('$'));
			}
			return Str.strToDouble(s);
		} catch (Exception e) {
			throw new ToInterfaceException("Coluna " + headers[i] + " com valor numérico inválido: " + s);
		}
	}

	/**
	 * The choice depends on trimmed length: "17/1/19" (7 chars) takes the two-digit-year formats,
	 * while "17/1/2019" takes the four-digit ones, and slash is tried before dash in both. An
	 * empty cell gives null.
	 */
	public static synchronized Date getDate(int i, String[] campos, String[] headers) {
		// Pode ser dd/mm/yy[yy] ou dd-mm-yy[yy]
		String s = getString(i, campos, headers);
		if (s.isEmpty()) {
			return null;
		}
		try {
			if (s.trim().length() <= 8) {
				// 17/1/19
				try {
					return SIMPLE_DATE_FORMAT_DD_MM_YY_barra.parse(s);
				} catch (ParseException e) {
					// 17-1-19
					return SIMPLE_DATE_FORMAT_DD_MM_YY_traco.parse(s);
				}
			} else {
				// 17/1/2019
				try {
					return SIMPLE_DATE_FORMAT_DD_MM_YYYY_barra.parse(s);
				} catch (ParseException e) {
					// 17-1-2019
					return SIMPLE_DATE_FORMAT_DD_MM_YYYY_traco.parse(s);
				}
			}
		} catch (ParseException e) {
			throw new ToInterfaceException("Coluna " + headers[i] + " com valor de data inválido: " + s + ".");
		}
	}

	public static Date getDate(int i, String format, String[] campos, String[] headers) {
		String s = getString(i, campos, headers);
		if (s.isEmpty()) {
			return null;
		}
		try {
			return Datetime.strToDateTime(s, format);
		} catch (ParseException e) {
			throw new ToInterfaceException("Coluna " + headers[i] + " com valor de data inválido: " + s + ".");
		}
	}

	public static synchronized Date getDateTimeDDMMYYYY_HHMMSS(int i, String[] campos, String[] headers) {
		String s = getString(i, campos, headers);
		if (s.isEmpty()) {
			return null;
		}
		try {
			return SIMPLE_DATE_FORMAT_DD_MM_YYYY_barra_HH_MM_SS.parse(s);
		} catch (ParseException e) {
			throw new ToInterfaceException("Coluna " + headers[i] + " com valor de data inválido: " + s + ".");
		}
	}

	/**
	 * Joins the date column i and the time column j; a 5-character time such as "14:30" gets ":00"
	 * added, giving "17/01/2019 14:30:00". When the time is empty, only the date text is parsed,
	 * and null is returned only when both cells are blank.
	 */
	public static Date getDateTime2Columns(int i, int j, String[] campos, String[] headers) {
		String s1 = getString(i, campos, headers);
		String s2 = getString(j, campos, headers);
		if ((s1 + s2).trim().isEmpty()) {
			return null;
		}
		String s = (s1 + " " + s2 + (s2.length() == 5 ? ":00" : ""));
		try {
			if (s2.isEmpty()) {
				s = s1;
			}
			return Datetime.toDate_DD_MM_YYYY_HH_MM_SS(s);
		} catch (Exception e) {
			throw new ToInterfaceException("Coluna " + headers[i] + " e " + headers[j] + " com valor de data/hota inválido: " + s + ". Formato é DD/MM/YY HH:MM:SS.");
		}
	}

	/**
	 * An index past the headers means a malformed layout and raises an error with a 1-based column
	 * number; an index past a short row yields "". A leading quote strips through the last quote,
	 * so "\"abc\"" becomes abc.
	 */
	public static String getString(int i, String[] campos, String[] headers) {
		if (i >= headers.length) {
			throw new ToInterfaceException("Coluna " + (i + 1) + " ausente");
		} else if (i >= campos.length) {
			return "";
		} else {
			String result = campos[i];
			if (result.startsWith("\"")) {
				result = result.substring(1, result.lastIndexOf('\"'));
			}
			return result;
		}
	}

	/**
	 * Otimiza os pendentes (resolvendo alguns e jogando-os no resolvidos) e ordena os dois
	 */
	public void otimiza(List<Entity> pendentes, List<Entity> resolvidos) {
		// Each resolution removes that payment from the other records' candidate lists, which can
		// make more records resolvable in the next round; the loop stops after a round in which
		// all four passes return zero.
		int aa;
		while (true) {
			aa = otimizaConsolidados(pendentes, resolvidos);
			LOGGER.debug("otimizaConsolidados: " + aa);
			int superPerfeitos = otimizaSuperPerfeitos(pendentes, resolvidos);
			LOGGER.debug("otimizaSuperPerfeitos: " + superPerfeitos);
			int perfeitos = otimizaPerfeitos(pendentes, resolvidos);
			LOGGER.debug("otimizaPerfeitos: " + perfeitos);
			int paresPerfeitos = otimizaParesPerfeitos(pendentes, resolvidos);
			LOGGER.debug("otimizaParesPerfeitos: " + paresPerfeitos);
			if (aa + superPerfeitos + perfeitos + paresPerfeitos == 0) {
				break;
			}
		}
		// Its return value is unused; what matters is that it replaces the contents of pendentes
		// in place.
		vaiAssimMesmo(pendentes);
		Collections.sort(resolvidos, comparadorDeValorEOrdem);
		Collections.sort(pendentes, comparadorDeValorEOrdem);
	}

	/**
	 * A record with no candidates becomes one row marked "Nenhum pagamento localizado". Otherwise
	 * each candidate becomes a row holding the record's fields overlaid with the candidate's and
	 * an obs listing every mismatch. For example, a record with two candidates, one consolidated
	 * and one with valorok 0, gives two rows.
	 */
	private List<Entity> vaiAssimMesmo(List<Entity> pendentes) {
		List<Entity> result = new ArrayList<>();
		for (Entity x : pendentes) {
			@SuppressWarnings("unchecked")
			List<VendaPagamento> candidatos = (List<VendaPagamento>) x.getTransient(VendaPagamento.class);
			if (candidatos == null || candidatos.size() == 0) {
				Entity y = new Entity();
				y.setAll(x);
				y.set("obs", "Nenhum pagamento localizado");
				result.add(y);
			} else {
				for (VendaPagamento vp : candidatos) {
					Entity y = new Entity();
					y.setAll(x);
					y.setAll(vp);
					String obs = "";
					String delim = "";
					if (vp.getHrConsolidado() != null) {
						obs += delim + "JÁ CONSOLIDADO";
						delim = " | ";
					}
					if (vp.getInt("valorok") == 0) {
						obs += delim + "Valor diferente";
						delim = " | ";
					}
					if (vp.getInt("cartok") == 0) {
						if (!vp.getCartao().isEmpty()) {
							obs += delim + "Cartao diferente";
							delim = " | ";
						}
					}
					if (vp.getInt("horaok") == 0) {
						obs += delim + "Horários diferentes";
					}
					y.set("obs", obs);
					result.add(y);
				}
			}
		}
		// Clearing and refilling the caller's list, rather than returning a new one, lets otimiza
		// sort the same list the caller holds.
		pendentes.clear();
		pendentes.addAll(result);
		return result;
	}

	private void sumariza(List<Entity> pendentes) {
		for (Entity x : pendentes) {
			sumariza(x);
		}
	}

	/**
	 * The candidate list must be non-null. Superperfect candidates are counted only among perfect
	 * ones, and _VD_PAG receives the HashSet's text of "[vd-pag]" ids, e.g. "[[3-7]]", which
	 * getOutroComMesmosCandidatos compares by string equality.
	 */
	public static void sumariza(Entity x) {
		@SuppressWarnings("unchecked")
		List<VendaPagamento> candidatos = (List<VendaPagamento>) x.getTransient(VendaPagamento.class);
		x.set("_numcandidatos", candidatos.size());
		int numSuperPerfeitos = 0;
		int numPerfeitos = 0;
		Set<String> vdPag = new HashSet<>(candidatos.size());
		for (VendaPagamento vp : candidatos) {
			if (vp.getInt("perfeito") >= 1) {
				vdPag.add("[" + vp.getVd() + "-" + vp.getPag() + "]");
				numPerfeitos++;
				if (vp.getInt("superperfeito") >= 1) {
					numSuperPerfeitos++;
				}
			}
		}
		x.set(_VD_PAG, vdPag.toString());
		x.set(_NUMSUPERPERFEITOS, numSuperPerfeitos);
		x.set(_NUMPERFEITOS, numPerfeitos);
	}

	/**
	 * Retorna quantidade removida
	 */
	private int otimizaPerfeitos(List<Entity> pendentes, List<Entity> resolvidos) {
		// Iterates backwards so that remove(i) never shifts a record that has not been visited
		// yet. The counts come from one sumariza call made before the loop.
		int result = 0;
		sumariza(pendentes);
		for (int i = pendentes.size() - 1; i >= 0; i--) {
			Entity x = pendentes.get(i);
			if (x.getInt(_NUMPERFEITOS) >= 1) {
				VendaPagamento vp = ((List<VendaPagamento>) x.getTransient(VendaPagamento.class)).get(0);
				// Só resolve se ele não for perfeito também em outro pendente
				if (ehPerfeitoEmOutro(pendentes, x, vp) == null) {
					String msg = "80% de certeza";
					if (vp.getHrConsolidado() != null) {
						msg = "Já consolidado";
					}
					resolve(x, vp, msg);
					resolvidos.add(x);
					pendentes.remove(i);
					retiraDosOutrosCandidatos(pendentes, vp);
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Resolves a record whose perfect-id set text equals another pending record's, taking its
	 * first candidate if that one is perfect; its partner then loses that payment through
	 * retiraDosOutrosCandidatos.
	 */
	private int otimizaParesPerfeitos(List<Entity> pendentes, List<Entity> resolvidos) {
		int result = 0;
		sumariza(pendentes);
		for (int i = pendentes.size() - 1; i >= 0; i--) {
			Entity x = pendentes.get(i);
			if (x.getInt(_NUMPERFEITOS) >= 1) {
				List<Entity> y = getOutroComMesmosCandidatos(pendentes, x);
				if (y.size() != 0) {
					List<VendaPagamento> candidatos = ((List<VendaPagamento>) x.getTransient(VendaPagamento.class));
					if (candidatos.size() != 0) {
						// Pega o primeiro, pois já está em ordem
						VendaPagamento vp = candidatos.get(0);
						if (vp.getInt("perfeito") >= 1) {
							String msg = "50% de certeza (pares)";
							if (vp.getHrConsolidado() != null) {
								msg = "Já consolidado";
							}
							resolve(x, vp, msg);
							resolvidos.add(x);
							pendentes.remove(i);
							retiraDosOutrosCandidatos(pendentes, vp);
							result++;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * sumariza renders an empty set as "[]", not as an empty string; callers only get here when
	 * _NUMPERFEITOS is at least 1.
	 */
	private List<Entity> getOutroComMesmosCandidatos(List<Entity> pendentes, Entity x) {
		List<Entity> result = new ArrayList<>();
		String vdPag = x.getString(_VD_PAG);
		if (!vdPag.isEmpty()) {
			for (Entity e : pendentes) {
				if (e != x) {
					if (vdPag.equals(e.getString(_VD_PAG))) {
						result.add(e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Retorna quantidade removida
	 */
	private int otimizaSuperPerfeitos(List<Entity> pendentes, List<Entity> resolvidos) {
		// Each record is summarized again before it is tested, because records resolved earlier in
		// this same pass may have removed candidates from it.
		int result = 0;
		sumariza(pendentes);
		for (int i = pendentes.size() - 1; i >= 0; i--) {
			List<VendaPagamento> candidatos;
			Entity x = pendentes.get(i);
			sumariza(x);
			if (x.getInt(_NUMSUPERPERFEITOS) >= 1) {
				candidatos = (List<VendaPagamento>) x.getTransient(VendaPagamento.class);
				if (candidatos.size() == 0) {
					LOGGER.debug(candidatos);
				} else {
					// Pega o primeiro, pois já está em ordem
					VendaPagamento vp = candidatos.get(0);
					// Se tiver cartão, pode ser resolvido
					if (vp.getCartao().isEmpty()) {
						// Sem cartão, só resolve se ele não for superperfeito também em outro pendente
						if (ehSuperPerfeitoEmOutro(pendentes, x, vp)) {
							continue;
						}
					}
					String msg = "99% de certeza";
					if (vp.getHrConsolidado() != null) {
						msg = "Já consolidado";
					}
					resolve(x, vp, msg);
					resolvidos.add(x);
					pendentes.remove(i);
					retiraDosOutrosCandidatos(pendentes, vp);
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Retorna quantidade removida
	 */
	private int otimizaConsolidados(List<Entity> pendentes, List<Entity> resolvidos) {
		// Only a record with exactly one candidate qualifies. That candidate must already be
		// consolidated, have a value equal by == to _pag_valor, match the card through bateCartao,
		// and have the same authorization.
		int result = 0;
		// Resolve os que têm somente um candidato, já consolidado e que bate com o pagamento
		for (int i = pendentes.size() - 1; i >= 0; i--) {
			Entity x = pendentes.get(i);
			@SuppressWarnings("unchecked")
			List<VendaPagamento> candidatos = (List<VendaPagamento>) x.getTransient(VendaPagamento.class);
			if (candidatos.size() == 1) {
				VendaPagamento vp = candidatos.get(0);
				String autorizacao = x.getString("_pag_autorizacao");
				String cartao = x.getString("_pag_cartao");
				if (vp.getHrConsolidado() != null) {
					if (vp.getValor() == x.getDouble("_pag_valor")) {
						if (vp.bateCartao(cartao)) {
							if ((autorizacao.isEmpty() && vp.getAutorizacao().isEmpty()) || vp.getAutorizacao().equals(autorizacao)) {
								// Não precisa verificar os outros, pois há somente um candidato
								String msg = "Já consolidado";
								resolve(x, vp, msg);
								resolvidos.add(x);
								pendentes.remove(i);
								retiraDosOutrosCandidatos(pendentes, vp);
								result++;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Callers remove the record from pendentes before calling retiraDosOutrosCandidatos, because
	 * this nulls the record's candidate list and that loop reads the list of every pending record.
	 */
	private void resolve(Entity x, VendaPagamento vp, String obs) {
		x.setAll(vp);
		x.setTransient(VendaPagamento.class, null);
		x.set("obs", obs);
	}

	/** Retira o pagamento da lista dos candidatos dos outros */
	private void retiraDosOutrosCandidatos(List<Entity> pendentes, VendaPagamento vp) {
		// Matches on both vd and pag, and removes at most one entry per record because of the
		// break.
		for (Entity y : pendentes) {
			@SuppressWarnings("unchecked")
			List<VendaPagamento> candidatos = (List<VendaPagamento>) y.getTransient(VendaPagamento.class);
			for (int i = candidatos.size() - 1; i >= 0; i--) {
				VendaPagamento vp2 = candidatos.get(i);
				if (vp2.getVd() == vp.getVd() && vp2.getPag() == vp.getPag()) {
					candidatos.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * The scan of each other record stops at its first candidate that is not superperfect, so it
	 * relies on candidates being ordered with the superperfect ones first.
	 */
	private boolean ehSuperPerfeitoEmOutro(List<Entity> pendentes, Entity x, VendaPagamento vp) {
		for (Entity y : pendentes) {
			if (x != y) { // Ele mesmo não conta
				@SuppressWarnings("unchecked")
				List<VendaPagamento> candidatos = (List<VendaPagamento>) y.getTransient(VendaPagamento.class);
				for (VendaPagamento vp2 : candidatos) {
					if (vp2.getInt("superperfeito") >= 1) {
						if (vp2.getVd() == vp.getVd() && vp2.getPag() == vp.getPag()) {
							return true;
						}
					} else {
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same early stop as ehSuperPerfeitoEmOutro, but on the perfeito flag; it returns the other
	 * record's matching entry instead of a boolean.
	 */
	private VendaPagamento ehPerfeitoEmOutro(List<Entity> pendentes, Entity x, VendaPagamento vp) {
		for (Entity y : pendentes) {
			if (x != y) { // Ele mesmo não conta
				@SuppressWarnings("unchecked")
				List<VendaPagamento> candidatos = (List<VendaPagamento>) y.getTransient(VendaPagamento.class);
				for (VendaPagamento vp2 : candidatos) {
					if (vp2.getInt("perfeito") >= 1) {
						if (vp2.getVd() == vp.getVd() && vp2.getPag() == vp.getPag()) {
							return vp2;
						}
					} else {
						break;
					}
				}
			}
		}
		return null;
	}
}
