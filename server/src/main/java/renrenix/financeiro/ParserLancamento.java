/*
 * Selects a bank-statement parser for raw text and reconciles parsed entries against candidate
 * payments. getParser splits the text into lines and asks each prototype in PARSERS to recognize
 * it, in array order. It returns a clone of the first match holding those lines, or null.
 * Subclasses supply getRecords and may call the protected regex-sequence recognize, which records
 * razaoNaoReconhecido on failure. otimiza works on entities whose transient VendaPagamento list
 * holds their candidates: it repeatedly resolves unclaimed super-perfect and perfect matches, then
 * turns the rest into one row per candidate.
 */
package renrenix.financeiro;

import renrenix.Constantes;
import renrenix.entities.Lancamento;
import renrenix.entities.VendaPagamento;
import renrenix.financeiro.banco.BB_PF_ExtratoCartao;
import renrenix.financeiro.banco.BB_PF_ExtratoCc;
import renrenix.financeiro.banco.BB_PJ_ExtratoCartao;
import renrenix.financeiro.banco.BB_PJ_ExtratoCc;
import renrenix.financeiro.banco.Excel;
import renrenix.financeiro.banco.Folha;
import renrenix.financeiro.banco.Itau_PJ_ExtratoCcCopyPasteSite;
import renrenix.financeiro.banco.Ofx;
import renrenix.financeiro.banco.Santander_PJ_ExtratoCc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;

public abstract class ParserLancamento implements  Cloneable {
   /**
    * Entity key holding each record's position, used by both comparators.
    */
   public   static final	        String ORDEM = "_ordem";
   private static final  String _NUMPERFEITOS = "_numperfeitos";
   private static final  String _NUMSUPERPERFEITOS = "_numsuperperfeitos";

   private final static Logger LOGGER = Constantes.LOGGER;

   
/**
 * Prototypes tried in this order by getParser. Order matters when more than one could recognize
 * the same text.
 */
public static  ParserLancamento[] PARSERS ={ 
		new Excel	(),
 	    new BB_PJ_ExtratoCc(), 
 	    new BB_PJ_ExtratoCartao(), 
 	    new BB_PF_ExtratoCartao(), 
 	    new BB_PF_ExtratoCc(), 
 	    new Folha(),
 	    new Itau_PJ_ExtratoCcCopyPasteSite(), 
 	    new Ofx(), 
 	    new Santander_PJ_ExtratoCc(), 
		};
	protected int emp;
	protected String[] linhas;
	protected String razaoNaoReconhecido;
	/**
	 * Orders by subtraction of ORDEM values, e.g. 3 vs 5 gives -2, so 3 comes first.
	 */
	public Comparator<Entity> comparadorDeOrdem = new Comparator<Entity>() {
		@Override
		public int compare(Entity e1, Entity e2) {
			return e1.getInt(ORDEM)-e2.getInt(ORDEM);
		}
	};

	/**
	 * Sorts by _pag_valor ascending, then ORDEM, then rank.
	 */
	public  Comparator<Entity> comparadorDeValorEOrdem = new Comparator<Entity>() {
		@Override
		public int compare(Entity e1, Entity e2) {
			if(e1.asDouble("_pag_valor")>e2.asDouble("_pag_valor"))return 1;
			if(e1.asDouble("_pag_valor")<e2.asDouble("_pag_valor"))return -1;
			if(e1.getInt(ORDEM)>e2.getInt(ORDEM))return 1;
			if(e1.getInt(ORDEM)<e2.getInt(ORDEM))return -1;
			return e1.getInt("rank")-e2.getInt("rank");
		}
	};
	protected CCPadrao ccPadrao = new CCPadrao();

	public static ParserLancamento getParser(String texto) {
		// Accepts both CRLF and LF line endings. The same array goes to recognize and to the
		// returned instance.
		String[] linhas=texto.split("(\\r\\n|\\n)");
	
		for (ParserLancamento p : PARSERS) {
			if(p.recognize(texto,linhas)) {
				return p.newInstance(linhas);
			}
		}
		return null;
	}

	/**
	 * Gives each recognized text its own instance instead of storing lines on the shared prototype
	 * in PARSERS. Returns null if cloning is refused.
	 */
	private ParserLancamento newInstance(String[] linhas) {
		try {
			ParserLancamento result; 
			result = (ParserLancamento) clone();
			result.setLinhas(linhas);
			return result;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setLinhas(String[] linhas) {
		this.linhas=linhas;
		
	}

	public abstract String getDescricao();
	public abstract List<Lancamento> getRecords() throws Exception;

	/**
	 * Default recognizes nothing, so a subclass that does not override it is never chosen by
	 * getParser.
	 */
	public boolean recognize(String texto, String...linhas) {return false;}
	public String getNome() {return getClass().getSimpleName();}
	public ParserLancamento setEmp(int emp) {this.emp=emp; return this;}
	public String[] getLinhas() {return linhas;}
	
	public  void otimiza(List<Entity> pendentes, List<Entity> resolvidos) {
		// Each pass that returns a nonzero count has removed entries from pendentes. The loop
		// therefore ends once a full round resolves nothing.
		while(true) {
			int superPerfeitos = otimizaSuperPerfeitos(pendentes, resolvidos);
			LOGGER.debug("otimizaSuperPerfeitos: "+superPerfeitos);
			int perfeitos= otimizaPerfeitos(pendentes, resolvidos);
			LOGGER.debug("otimizaPerfeitos: "+perfeitos);
			if(superPerfeitos+perfeitos==0) break; 
		}
		// After this, pendentes no longer holds the original entities but the expanded rows built
		// by vaiAssimMesmo.
		vaiAssimMesmo(pendentes);
		Collections.sort(resolvidos, comparadorDeValorEOrdem);
		Collections.sort(pendentes, comparadorDeValorEOrdem);
		
	}

	/**
	 * An entry without candidates becomes one row marked "Nenhum pagamento localizado". Otherwise
	 * each candidate yields a row combining the entry's fields with the payment's, the payment's
	 * values being set last. Its obs joins each failed check with " | ", e.g. valorok 0 and horaok
	 * 0 give "Valor diferente | Horários diferentes".
	 */
	private  List<Entity> vaiAssimMesmo(List<Entity> pendentes) {
		List<Entity> result= new ArrayList<Entity> ();
		for (Entity x : pendentes) {
			List<VendaPagamento> candidatos = (List) x.getTransient(VendaPagamento.class);
			if(candidatos==null||candidatos.size()==0){
				Entity y = new Entity();
				y.setAll(x);
				y.set("obs", "Nenhum pagamento localizado");
				result.add(y);				
			}else {
				for (VendaPagamento vp : candidatos) {
					Entity y = new Entity();
					y.setAll(x);
					y.setAll(vp);
					String obs="";
					String delim="";
					if(vp.getHrConsolidado()!=null) {
						obs+=delim+"JÁ CONSOLIDADO";
						delim=" | ";
					}
					if(vp.getInt("valorok")==0) {
						obs+=delim+"Valor diferente";
						delim=" | ";						
					}
					if(vp.getInt("cartok")==0 && !vp.getCartao().isEmpty()) {
						obs+=delim+"Cartao diferente";
						delim=" | ";						
					}
					if(vp.getInt("horaok")==0) {
						obs+=delim+"Horários diferentes";
					}
					y.set("obs", obs);
					result.add(y);	
				}
			}
		}
		pendentes.clear();
		pendentes.addAll(result);
		return result;
	}

	private  void sumariza(List<Entity> pendentes) {
		for (Entity x : pendentes) {
			sumariza(x);
		}
	}

	/**
	 * Counts only candidates with perfeito set toward _numperfeitos, and a superperfeito one is
	 * counted only if it is also perfeito. It expects the candidate list to be present.
	 */
	public static void sumariza(Entity x) {
		List<VendaPagamento> candidatos = (List) x.getTransient(VendaPagamento.class);
		x.set("_numcandidatos", candidatos.size());
		int numSuperPerfeitos=0;
		int numPerfeitos=0;
		for (VendaPagamento vp : candidatos) {
			if(vp.getInt("perfeito") >= 1) {
				numPerfeitos++;
				if(vp.getInt("superperfeito") >= 1) {
					numSuperPerfeitos++;
				}
			}
		}
		x.set(_NUMSUPERPERFEITOS,numSuperPerfeitos);
		x.set(_NUMPERFEITOS,numPerfeitos);
	}
	private int otimizaPerfeitos(List<Entity> pendentes, List<Entity> resolvidos) {
		int result=0;
		sumariza(pendentes);
		// Walks backwards so remove(i) does not shift entries not yet visited.
		for (int i = pendentes.size() - 1; i >= 0; i--) {
			Entity x = pendentes.get(i);
			if(x.getInt(_NUMPERFEITOS) >= 1) {
				// Takes the first candidate as the match. It is resolved only if no other pending
				// entry also has that vd/pag among its leading perfect candidates.
				VendaPagamento vp = (VendaPagamento) ((List) x.getTransient(VendaPagamento.class)).get(0);
				if(!ehPerfeitoEmOutro(pendentes, x, vp)) {
					String msg="80% de certeza";
					if(vp.getHrConsolidado()!=null) {
						msg="Já consolidado";
					}
					resolve(x, vp,msg);
					resolvidos.add(x);
					pendentes.remove(i);
					retiraDosOutrosCandidatos(pendentes, vp);
					result++;
				}
			}
		}
		return result;
	}

	private int otimizaSuperPerfeitos(List<Entity> pendentes, List<Entity> resolvidos) {
		int result=0;
		sumariza(pendentes);
		for (int i = pendentes.size() - 1; i >= 0; i--) {
			Entity x = pendentes.get(i);
			
			// Recounted per entry because earlier resolutions in this loop may have removed
			// candidates from it.
			sumariza(x);
			if(x.getInt(_NUMSUPERPERFEITOS) >= 1) {
				VendaPagamento vp = (VendaPagamento) ((List) x.getTransient(VendaPagamento.class)).get(0);
				// A candidate with a card is resolved without checking whether other entries also
				// claim it.
				if(!vp.getCartao().isEmpty()//Cartao não podem ser "perfeito testado" em outros candidatos
						||!ehSuperPerfeitoEmOutro(pendentes, x, vp)) {
					String msg="99% de certeza";
					if(vp.getHrConsolidado()!=null) {
						msg="Já consolidado";
					}
					resolve(x, vp,msg);
					resolvidos.add(x);
					pendentes.remove(i);
					retiraDosOutrosCandidatos(pendentes, vp);
					result++;
				}
			}
		}
		return result;
	}

	private void resolve(Entity x, VendaPagamento vp, String obs) {
		x.setAll(vp);
		// Clearing the candidate list marks the entry as resolved.
		x.setTransient(VendaPagamento.class, null);
		x.set("obs",obs);
	}

	/**
	 * Drops the resolved payment, identified by its vd and pag pair, from every remaining entry's
	 * candidates. At most one copy is dropped per entry.
	 */
	private void retiraDosOutrosCandidatos(List<Entity> pendentes,VendaPagamento vp) {
		for (Entity y : pendentes) {
			List<VendaPagamento> candidatos = (List) y.getTransient(VendaPagamento.class);
			for (int i = candidatos.size() - 1; i >= 0; i--) {
				VendaPagamento vp2 = candidatos.get(i);
				if(vp2.getVd()==vp.getVd() && vp2.getPag()==vp.getPag()) {
					candidatos.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * The inner scan stops at the first candidate that is not superperfeito, so only each entry's
	 * leading run of such candidates is compared.
	 */
	private  boolean ehSuperPerfeitoEmOutro(List<Entity> pendentes, Entity x, VendaPagamento vp) {
		for (Entity y : pendentes) {
			if(x == y) continue;
			List<VendaPagamento> candidatos = (List) y.getTransient(VendaPagamento.class);
			for (VendaPagamento vp2 : candidatos) {
				if(vp2.getInt("superperfeito") >= 1) {
					if(vp2.getVd()==vp.getVd() && vp2.getPag()==vp.getPag()) {
						return true;
					}
				} else {
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Like ehSuperPerfeitoEmOutro, it checks only the leading run of perfeito candidates of each
	 * other entry.
	 */
	private  boolean ehPerfeitoEmOutro(List<Entity> pendentes, Entity x, VendaPagamento vp) {
		for (Entity y : pendentes) {
			if(x == y) continue;
			List<VendaPagamento> candidatos = (List) y.getTransient(VendaPagamento.class);
			for (VendaPagamento vp2 : candidatos) {
				if(vp2.getInt("perfeito") >= 1) {
					if(vp2.getVd()==vp.getVd() && vp2.getPag()==vp.getPag()) {
						return true;
					}
				} else {
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Each regex must match a whole line after the line matched by the previous regex, and lines
	 * in between are skipped. For example, regex {"A.*","B(\\d+)"} with vars {null,{"conta"}} on
	 * lines {"x","A1","B22"} succeeds and puts conta=22 into docVars. Fewer than two lines fail
	 * without setting a reason.
	 */
	protected boolean recognize(String texto,String[] linhas, String[] regex, String[][] vars,
			Hashtable<String, String> docVars) {
		if(linhas.length<2){
			return false;
		}
		int i=0;
		for(int j=0;j<regex.length;j++){	
			boolean achou=false;
			while(i<linhas.length){
				int proximo=i+1;
				String l=linhas[i];
				String r=regex[j]; 
				if(l.matches(r)) {
					achou=true;
					if (vars.length > j && vars[j] != null) {
						String[] variaveis = vars[j];
						Pattern pattern = Pattern.compile(r);
						Matcher matcher = pattern.matcher(l);
						matcher.matches();
							for (int k = 1; k <= variaveis.length; k++) {
								// Names map to capture groups in order, so vars[j] must not list
								// more names than the regex has groups.
								docVars.put(variaveis[k - 1], matcher.group(k));
							}
					}
					i=proximo;
					break;
				} else{
					i=proximo;
				}
			}
			if(!achou){
				razaoNaoReconhecido="Não encontrou linha coincidente com '"+regex[j]+"'";
				return false;
			}
			
		}
		return true;
	}

	public String getRazaoNaoReconhecido() {
		return razaoNaoReconhecido;
	}

}
