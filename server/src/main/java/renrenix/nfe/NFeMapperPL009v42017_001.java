/*
 * Builds the JAXB object tree of an NF-e/NFC-e batch (layout 4.00) from a sale (Venda) with its
 * items and payments, the issuing company (NFeEmpresa) and the invoice record (NF). getEnviNFe is
 * the entry point: getNFe builds the emitter, then the identification block, whose check digit
 * needs the emitter, then one Det per billable item plus optional tip, cover-charge and valet
 * lines, and finally the totals, transport and grouped payment blocks. Each line builder returns a
 * Det2 carrying the Det and its computed amounts, which getNFe adds into running totals. The NF
 * argument is written back along the way: access key, total and an accumulated VrST amount.
 * getDest builds the optional recipient beforehand, and its result is passed in.
 */
package renrenix.nfe;

import renrenix.entities.Config;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nfe.NFeConstantes;
import nfe.NFeUtil;
import nfe.schemas.PL_009_V4_2017_001.nfe4.ObjectFactory;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TAmb;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TCodUfIBGE;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TEnderEmi;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TEnviNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TFinNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TMod;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Dest;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.COFINS;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.ICMS;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det.Imposto.PIS;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Pag.DetPag;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Total;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Transp;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TProcEmi;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TUfEmi;
import nfe.schemas.PL_009_V4_2017_001.nfe4.Torig;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

/**
 * Every method is static and the class keeps no state; apart from the NF argument, which getNFe
 * and getDet update, the builders only create new schema objects.
 */
public class NFeMapperPL009v42017_001 {

	/**
	 * Fixed zero amount for every total field that this mapper never computes.
	 */
	private static final String ZERO_000 = "0.00";

	/**
	 * Returns null when cpf is null or has no digits, so the note then goes out without a
	 * recipient. The trimmed value is reduced by Str.onlyDigits; a 14-character result becomes the
	 * CNPJ, an 11-character one the CPF, and any other length raises ToInterfaceException quoting
	 * the cleaned value. xNome and email are trimmed without null checks, so callers must pass
	 * non-null strings whenever cpf has digits.
	 */
	public static Dest getDest(NF n, String cpf, String xNome, String email) {
		if (cpf==null) return null;
		String cpfCnpj = Str.onlyDigits(cpf.trim());
		if (cpfCnpj.isEmpty()) return null;
		xNome=xNome.trim();
		email=email.trim();
		Dest dest = new TNFe.InfNFe.Dest();
		if (cpfCnpj.length() == 14)
			dest.setCNPJ(cpfCnpj);
		else if (cpfCnpj.length() == 11)
			dest.setCPF(cpfCnpj);
		else 
			throw new ToInterfaceException("CPF/CNPJ inválido ["+cpfCnpj+"]");
		
		// When isHomologacao is true the fixed no-fiscal-value text replaces the name regardless
		// of xNome; otherwise an empty name leaves XNome unset.
		if (n.isHomologacao())
			dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		else if (!xNome.isEmpty()) dest.setXNome(xNome);
		
		if (!email.isEmpty())dest.setEmail(email);
		if (n.isNFCe())
			dest.setIndIEDest("9");
		else
			throw new RuntimeException("NF-e nao implementado");
		
		boolean oknotnce = true;
		if (!oknotnce)dest=null;
		return dest;
	}

	/**
	 * Building the NFe first also stores the access key and total on n; the result is wrapped in a
	 * batch whose idLote is the invoice number and that holds exactly this one note.
	 */
	public static TEnviNFe getEnviNFe(NFeEmpresa e, NF n, Venda v, Dest dest, Config couvert) {
		TNFe eNFe = getNFe(e, n, v, dest, couvert);
		TEnviNFe enviNFe = new TEnviNFe();
		enviNFe.setVersao("4.00");
		enviNFe.setIdLote(""+n.getNnf());
		enviNFe.setIndSinc("1");
		enviNFe.getNFe().add(eNFe);
		return enviNFe;
	}

	/**
	 * Locals start at zero and are fed by each line's Det2; the blocks are assembled in a fixed
	 * order because the key and the totals depend on earlier steps.
	 */
	private static TNFe getNFe(NFeEmpresa e, NF n, Venda v, Dest dest, Config couvert) {

		TNFe.InfNFe.Total total;

		TNFe.InfNFe.Transp transp;
		Hashtable<String, DetPag> detPags;
		double totVProd = 0;
		double totVDesc = 0;
		double totVBC = 0;
		double totVICMS = 0;
		double totVPIS = 0;
		double totVCOFINS = 0;
		double totVServ = 0;
		double totVISS = 0;
		int nItem = 0;
		TNFe n2 = new TNFe();
		TNFe.InfNFe n3 = new TNFe.InfNFe();
		// Emit must exist before Ide because getIde computes the key check digit from both, and
		// the full key below comes from the same pair; changing either afterwards would leave the
		// stored key out of step with their contents.
		InfNFe.Emit emit = getEmit(e);
		InfNFe.Ide ide = getIde(e,n, v, emit);
		// getInfCpl must not return null; an empty text omits the InfAdic block.
		String infCpl = e.getInfCpl();
		if (!infCpl.isEmpty()) {
			InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();
			infAdic.setInfCpl(infCpl);
			n3.setInfAdic(infAdic);
		}
		n3.setVersao("4.00");
		n3.setId("NFe" + NFeUtil.getChaveDeAcessoCompleta(ide, emit));
		
		// replaceAll removes every "NFe" occurrence from the id, so n receives the bare access key
		// rather than the prefixed id.
		n.setChaveAcesso(n3.getId().replaceAll("NFe", ""));
		n3.setIde(ide);
		n3.setEmit(emit);
		if (dest != null)
			n3.setDest(dest);
		// Items are read from the sale's transient cache keyed by class, so they must already be
		// loaded there before this call.
		List<VendaItem> itens = (List<VendaItem>) v.getTransient(VendaItem.class);

		// Transferred or cancelled items are skipped before nItem grows, so numbering stays
		// consecutive: with three items where the second is cancelled, the other two become items
		// 1 and 2.
		for (VendaItem vendaItem : itens) {
			if (vendaItem.isTransferidoOuCancelado())continue;
			nItem++;
			try {
				Det2 det2 = getDet(n,nItem, vendaItem, e.isSimples());
				n3.getDet().add(det2.det);
				totVProd += det2.vProd;
				totVDesc += det2.vDesconto;
				totVBC += det2.vBC;
				totVICMS += det2.vICMS;
				totVPIS += det2.vPIS;
				totVCOFINS += det2.vCOFINS;
				totVServ += det2.vServ;
				totVISS += det2.vISS;
			} catch (Exception ee) {
				ee.printStackTrace();
				throw new ToInterfaceException("Item com dados inválidos. Verifique cadastro: "+vendaItem.getDesc(), ee);
			}
		}

		// Tip and extras merge into one line of quantity 1: a tip of 8.00 plus 2.50 extras gives a
		// single 10.50 line. It counts in vProd, not vServ, because getDetRepique sets no service
		// value.
		if (v.getVrRepique() + v.getVrExtras() > 0) {
			nItem++;
			Det2 det2 = getDetRepique(nItem, v.getVrRepique() + v.getVrExtras(), e.isSimples());
			n3.getDet().add(det2.det);
			totVProd += det2.vProd;
			totVBC += det2.vBC;
			totVICMS += det2.vICMS;
			totVPIS += det2.vPIS;
			totVCOFINS += det2.vCOFINS;
			totVServ += det2.vServ;
			totVISS += det2.vISS;
		}

		// The cover charge becomes an ISS service line whose Det2 leaves vProd at 0, so its value
		// reaches the note total only through totVServ.
		if (v.getVrCouvert() > 0) {
			// The description is "Ingresso" when the config value starts with "I" in any case; a
			// null config or any other value gives "Couvert". The unit price is the total over the
			// quantity: 30.00 for 2 gives 15.00 each.
			String desc;
			if (couvert == null)
				desc = "Couvert";
			else if (couvert.getValorString().toUpperCase().startsWith("I"))
				desc = "Ingresso";
			else
				desc = "Couvert";
			nItem++;
			Det2 det2 = getDetCouvert(nItem, desc, v.getQtdCouvert(), v.getVrCouvert() / v.getQtdCouvert(), e.getMun(), e.isSimples());
			n3.getDet().add(det2.det);
			totVProd += det2.vProd;
			totVBC += det2.vBC;
			totVICMS += det2.vICMS;
			totVPIS += det2.vPIS;
			totVCOFINS += det2.vCOFINS;
			totVServ += det2.vServ;
			totVISS += det2.vISS;
		}


		// The valet line uses the same unit-price split and ISS handling as the cover charge, also
		// contributing to totVServ only.
		if (v.getVrManobrista() > 0) {
			nItem++;
			Det2 det2 = getDetManobrista(nItem, v.getQtdManobrista(), v.getVrManobrista() / v.getQtdManobrista(), e.getMun(), e.isSimples());
			n3.getDet().add(det2.det);
			totVProd += det2.vProd;
			totVBC += det2.vBC;
			totVICMS += det2.vICMS;
			totVPIS += det2.vPIS;
			totVCOFINS += det2.vCOFINS;
			totVServ += det2.vServ;
			totVISS += det2.vISS;
		}
		// Serviços (ISS) entram no total da venda
		n.setVrTotal(Util.round2(totVServ + totVProd - totVDesc));
		// getTotal writes vNF with the same formula used for the stored total, so both agree: an
		// item of 10.00 with 1.00 discount plus a 30.00 cover charge gives 39.00.
		total = getTotal(totVProd, totVDesc, totVBC, totVICMS, totVPIS, totVCOFINS, totVServ, totVISS);
		transp = getTransp();
		n3.setTransp(transp);
		double totTotal = totVProd - totVDesc;
		detPags = getDetPagamentos(v, totTotal);
		InfNFe.Pag p = new TNFe.InfNFe.Pag();
		// Hashtable iteration order is unspecified, so the detPag entries need not follow the
		// order of the payments.
		for (DetPag pag : detPags.values()) {
			p.getDetPag().add(pag);
		}
		n3.setPag(p);
		n3.setTotal(total);
		n2.setInfNFe(n3);
		return n2;

	}

	/**
	 * Returns one DetPag per payment-type code (tPag), keyed by that code, after summing all
	 * payments of the same type.
	 */
	private static Hashtable<String, InfNFe.Pag.DetPag> getDetPagamentos(Venda v, double totTotal) {
		DetPag.Card card;
		DetPag detPag3;
		Hashtable<String, DetPag> detPags = new Hashtable<>();
		double soma = 0;
		List<VendaPagamento> xx = (List<VendaPagamento>) v.getTransient(VendaPagamento.class);
		for (VendaPagamento p : xx) {
			// Grouping by code: two "01" payments of 20.00 and 15.50 end up as one entry worth
			// 35.50.
			detPag3 = detPags.get(p.getFpgNFeTPag());
			if (detPag3 == null) {
				detPag3 = new DetPag();
				detPag3.setTPag(p.getFpgNFeTPag());
				detPag3.setVPag(Str.doubleToStr2decimais(p.getValor()));
				// Card data is filled only for codes "03" and "04" and taken from the first
				// payment of that code; the card group is attached only when its CNPJ is
				// non-empty, and an empty integration field falls back to "2".
				if (p.getFpgNFeTPag().equals("03") || p.getFpgNFeTPag().equals("04")) {
					card = new DetPag.Card();
					card.setCAut(p.getAutorizacao());
					card.setCNPJ(p.getString("fpg_nfccnpj"));
					card.setTBand(p.getString("fpg_nfcbandeira"));
					card.setTpIntegra(p.getString("fpg_nfcintegra").isEmpty() ? "2" : p.getString("fpg_nfcintegra"));
					if (!card.getCNPJ().isEmpty()) {
						detPag3.setCard(card);
					}
				}
				detPags.put(p.getFpgNFeTPag(), detPag3);
			} else {
				// The running value round-trips through its two-decimal string, so each addition
				// is rounded to cents as it is stored.
				detPag3.setVPag(Str.doubleToStr2decimais(p.getValor() + Str.strToDouble(detPag3.getVPag())));
			}
			// soma is the raw sum of all payments across every group and feeds only the "99"
			// fallback below.
			soma += p.getValor();
		}
		
		// Havendo forma de pagamento com valor negativo, agrupa tudo em 99=Outros
		Set<Map.Entry<String, DetPag>> pp = detPags.entrySet();
		boolean negativo = false; 
		for (Map.Entry<String, DetPag> p : pp) {
			if (Str.strToDouble(p.getValue().getVPag())< 0){
				negativo = true;
				break;
			}
		}
		// Example: 50.00 under "01" and -5.00 under "02" replace the whole table with a single
		// "99" entry of 45.00.
		if (negativo) {
			DetPag detPag = new DetPag();
			detPag.setTPag("99");
			detPag.setVPag(Str.doubleToStr2decimais(Util.round2(soma)));
			detPags.clear();
			detPags.put("99", detPag);
		}
		return detPags;
	}

	/**
	 * Builds the tip line with quantity 1, the fixed code and description "GORJETA", an all-zero
	 * NCM and CFOP 5102.
	 */
	private static Det2 getDetRepique(int nItem, double valor, boolean simples) {
		int qtd = 1;
		String codigo = "REP01";
		String desc = "GORJETA";
		Det2 det2 = new Det2();

		Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem("" + nItem);
		Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		prod.setCProd(codigo);
		prod.setXProd(desc.trim());
		prod.setCEAN("SEM GTIN");
		prod.setCEANTrib("SEM GTIN");
		String ncm = "00000000";
		prod.setNCM(ncm);
		prod.setUCom("UN");
		prod.setQCom("" + qtd);
		prod.setVUnCom(Str.doubleToStr2decimais(valor));
		prod.setVProd(Str.doubleToStr2decimais(qtd*valor));

		prod.setUTrib("UN");
		prod.setQTrib("" + qtd);
		prod.setVUnTrib(Str.doubleToStr2decimais(valor));
		prod.setIndTot("1"); // Somar este item no total da NF? 1=sim, 0=não
		String cfop = "5102";
		prod.setCFOP(cfop);
		prod.setIndTot("1");
		det.setProd(prod);
		Imposto imposto = new Imposto();
		ICMS icms = new ICMS();
		// Only an ICMS group is added, with no PIS or COFINS: ICMSSN102 with CSOSN "400" for
		// Simples companies, ICMS40 with CST "40" otherwise, both with origin "0".
		if (simples) {
			ICMSSN102 icmssn102 = new ICMSSN102();
			icmssn102.setOrig(Torig.fromValue("0"));
			icmssn102.setCSOSN("400");
			icms.setICMSSN102(icmssn102);
		} else {
			ICMS40 icms40 = new ICMS40();
			icms40.setOrig(Torig.fromValue("0"));
			icms40.setCST("40");
			icms.setICMS40(icms40);
		}
		imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
		det.setImposto(imposto);
		// The tax fields of Det2 stay at 0, so the tip adds only to vProd in the totals.
		det2.vUnit = valor;
		det2.vProd = qtd * valor;
		det2.qtd = qtd;
		return det2;

	}

	/**
	 * cProd is the first character of desc followed by "xCVR01", giving "IxCVR01" or "CxCVR01", so
	 * desc must be non-empty. The line carries only an ISSQN group, tied to municipality cMun.
	 */
	private static Det2 getDetCouvert(int nItem, String desc, int qtd, double vUnit, String cMun, boolean simples) {
		Det2 det2 = new Det2();
		Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem("" + nItem);
		Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		prod.setCProd(desc.substring(0,1)+"xCVR01");
		prod.setXProd(desc.trim());
		prod.setCEAN("SEM GTIN");
		prod.setCEANTrib("SEM GTIN");
		String ncm = "00000000";
		prod.setNCM(ncm);
		prod.setUCom("UN");
		prod.setQCom("" + qtd);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		prod.setVProd(Str.doubleToStr2decimais(qtd * vUnit));

		prod.setUTrib("UN");
		prod.setQTrib("" + qtd);
		prod.setVUnTrib(Str.doubleToStr2decimais(vUnit));
		prod.setIndTot("1"); // Somar este item no total da NF? 1=sim, 0=não
		String cfop = "5933";
		prod.setCFOP(cfop); // CFOP de prestação de serviço tributado pelo ISSQN
		prod.setIndTot("1");
		det.setProd(prod);
		Imposto imposto = new Imposto();

		// The ISS rate is fixed at 2 percent of the rounded base: 33.33 gives 2 × 33.33 / 100 =
		// 0.6666, stored as 0.67.
		double vBC = Util.round2(qtd * vUnit);
		double vAliq = 2;
		double vISSQN = Util.round2(vAliq * vBC / 100);
		// vServ and vISS feed ISSQNtot in getTotal; vProd is left at 0 so the value is not counted
		// twice.
		det2.vServ = vBC;
		det2.vISS = vISSQN;

		Imposto.ISSQN iss = new Imposto.ISSQN();
		iss.setVBC(Str.doubleToStr2decimais(vBC));
		iss.setVAliq(Str.doubleToStr2decimais(vAliq));
		iss.setVISSQN(Str.doubleToStr2decimais(vISSQN));
		iss.setCMunFG(cMun);
		iss.setIndISS("1"); // 1=Exigivel
		iss.setIndIncentivo("2");
		iss.setCListServ(NFeConstantes.TAG.ISSQN.CListServ.EXECUCAO_DE_MUSICA_12_06);

		imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(iss));

		det.setImposto(imposto);
		return det2;
	}

	/**
	 * Same construction as the cover-charge line, but with the fixed code "MAN01", the description
	 * "Manobrista" and the parking service-list item. For example, 4 × 12.50 gives a base of 50.00
	 * and ISS of 1.00.
	 */
	private static Det2 getDetManobrista(int nItem, int qtd, double vUnit, String cMun, boolean simples) {
		Det2 det2 = new Det2();
		Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem("" + nItem);
		Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		String desc = "Manobrista";
		String codigo = "MAN01";
		prod.setCProd(codigo);
		prod.setXProd(desc.trim());
		prod.setCEAN("SEM GTIN");
		prod.setCEANTrib("SEM GTIN");
		String ncm = "00000000";
		prod.setNCM(ncm);
		prod.setUCom("UN");
		prod.setQCom("" + qtd);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		prod.setVProd(Str.doubleToStr2decimais(qtd * vUnit));

		prod.setUTrib("UN");
		prod.setQTrib("" + qtd);
		prod.setVUnTrib(Str.doubleToStr2decimais(vUnit));
		prod.setIndTot("1"); // Somar este item no total da NF? 1=sim, 0=não
		String cfop = "5933";
		prod.setCFOP(cfop); // CFOP de prestação de serviço tributado pelo ISSQN
		prod.setIndTot("1");
		det.setProd(prod);
		Imposto imposto = new Imposto();

		double vBC = Util.round2(qtd * vUnit);
		double vAliq = 2;
		double vISSQN = Util.round2(vAliq * vBC / 100);
		det2.vServ = vBC;
		det2.vISS = vISSQN;

		Imposto.ISSQN iss = new Imposto.ISSQN();
		iss.setVBC(Str.doubleToStr2decimais(vBC));
		iss.setVAliq(Str.doubleToStr2decimais(vAliq));
		iss.setVISSQN(Str.doubleToStr2decimais(vISSQN));
		iss.setCMunFG(cMun);
		iss.setIndISS("1"); // 1=Exigivel
		iss.setIndIncentivo("2");
		iss.setCListServ(NFeConstantes.TAG.ISSQN.CListServ.ESTACIONAMENTO_11_01);
		imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(iss));

		det.setImposto(imposto);
		return det2;

	}

	@Deprecated
	private static Det2 getDetRepiqueCouvertManobrista(int i, String codigo, String desc, Config.ADICIONAIS cfgTributacao, int qtd, double vUnit, double desconto, boolean compoeTotal, boolean simples) {
		Det2 det2 = new Det2();
		Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem("" + i);
		Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		prod.setCProd(codigo);
		prod.setXProd(desc.trim());
		prod.setCEAN("SEM GTIN");
		prod.setCEANTrib("SEM GTIN");
		String ncm = "00000000";
		prod.setNCM(ncm);
		prod.setUCom("UN");
		prod.setQCom("" + qtd);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		prod.setVProd(Str.doubleToStr2decimais(qtd * vUnit));
		if (desconto != 0)
			prod.setVDesc(Str.doubleToStr2decimais(desconto));
		prod.setUTrib("UN");
		prod.setQTrib("" + qtd);
		prod.setVUnTrib(Str.doubleToStr2decimais(vUnit));

		String cfop = "5102";
		prod.setCFOP(cfop);
		if (compoeTotal)
			prod.setIndTot("1"); // Somar este item no total da NF? 1=sim, 0=não
		else
			prod.setIndTot("0");
		det.setProd(prod);
		Imposto imposto = new Imposto();

		boolean jaFoiPisCofins = false;
		if (cfgTributacao == Config.ADICIONAIS.ITEM_ISENTO) {
			ICMS icms = new ICMS();
			if (simples) {
				ICMSSN102 icmssn102 = new ICMSSN102();
				icmssn102.setOrig(Torig.fromValue("0"));
				icmssn102.setCSOSN("400");
				icms.setICMSSN102(icmssn102);
			} else {
				ICMS40 icms40 = new ICMS40();
				icms40.setOrig(Torig.fromValue("0"));
				icms40.setCST("40");
				icms.setICMS40(icms40);
			}
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));

		} else if (cfgTributacao == Config.ADICIONAIS.ITEM) {
			ICMS icms = new ICMS();
			if (simples) {
				ICMSSN102 icmssn102 = new ICMSSN102();
				icmssn102.setOrig(Torig.fromValue("0"));
				icmssn102.setCSOSN("102");
				icms.setICMSSN102(icmssn102);
			} else {
				double vBC = Util.round3(qtd * vUnit - desconto);
				double pICMS = 12;
				double vICMS = Util.round2(pICMS * vBC / 100);
				det2.vICMS = vICMS;
				det2.vBC = vBC;
				ICMS00 icms00 = new ICMS00();
				icms00.setOrig(Torig.fromValue("0"));
				icms00.setCST("00");
				icms00.setModBC("3");
				icms00.setVBC(Str.doubleToStr2decimais(vBC));
				icms00.setPICMS(Str.doubleToStr2decimais(pICMS));
				icms00.setVICMS(Str.doubleToStr2decimais(vICMS));
				icms.setICMS00(icms00);

				double pPIS = 0.65;
				double vPIS = Util.round2(pPIS * vBC / 100);
				det2.vPIS = vPIS;
				det2.vBC = vBC;
				Imposto.PIS pis2 = getPIS_Aliq(vBC, vPIS, pPIS, "01");

				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis2));

				double pCOFINS = 3;
				double vCOFINS = Util.round2(pCOFINS * vBC / 100);
				det2.vCOFINS = vCOFINS;
				det2.vBC = vBC;
				Imposto.COFINS cofins2 = getCOFINS_Aliq(vBC, vCOFINS, pCOFINS, "01");

				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins2));
				jaFoiPisCofins = true;
			}
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
		} else if (cfgTributacao == Config.ADICIONAIS.ITEM_ISS) {
			Imposto.ISSQN issqn = new Imposto.ISSQN();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(issqn));
			throw new RuntimeException("NÃO IMPLEMENTADO ISS");
		}

		if (!jaFoiPisCofins) {
			PIS pis = getPIS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
			COFINS cofins = getCOFINS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
		}

		det.setImposto(imposto);
		return det2;

	}

	/**
	 * Wraps amounts the caller already computed into COFINSAliq, each formatted with two decimals;
	 * nothing is recalculated here.
	 */
	private static COFINS getCOFINS_Aliq(double vBC, double vCOFINS, double pCOFINS, String cst) {
		Imposto.COFINS cofins2 = new Imposto.COFINS();
		Imposto.COFINS.COFINSAliq cofinsAliq = new Imposto.COFINS.COFINSAliq();
		cofinsAliq.setCST(cst);
		cofinsAliq.setPCOFINS(Str.doubleToStr2decimais(pCOFINS));
		cofinsAliq.setVBC(Str.doubleToStr2decimais(vBC));
		cofinsAliq.setVCOFINS(Str.doubleToStr2decimais(vCOFINS));
		cofins2.setCOFINSAliq(cofinsAliq);
		return cofins2;
	}

	/**
	 * COFINSOutr with CST "99" and zero base, rate and value, used for Simples companies, items
	 * with no PIS/COFINS data and CST "99".
	 */
	private static COFINS getCOFINS_ZERO() {
		Imposto.COFINS cofins2 = new Imposto.COFINS();
		Imposto.COFINS.COFINSOutr cofinsoutr = new Imposto.COFINS.COFINSOutr();
		cofinsoutr.setCST("99");
		cofinsoutr.setVBC("0.00");
		cofinsoutr.setPCOFINS("0.00");
		cofinsoutr.setVCOFINS("0.00");
		cofins2.setCOFINSOutr(cofinsoutr);
		return cofins2;
	}

	/**
	 * PIS counterpart of getCOFINS_Aliq; getDet passes CST "01" or "02" together with its own
	 * computed base and value.
	 */
	public static PIS getPIS_Aliq(double vBC, double vPIS, double pPIS, String cst) {
		PIS pis = new PIS(); // Se nao for aliquota (01,02) tem que
								// criar
								// <PISNT>,<PISOutr>,...
		Imposto.PIS.PISAliq pisAliq = new Imposto.PIS.PISAliq();
		pisAliq.setCST(cst);
		pisAliq.setPPIS(Str.doubleToStr2decimais(pPIS));
		pisAliq.setVBC(Str.doubleToStr2decimais(vBC));
		pisAliq.setVPIS(Str.doubleToStr2decimais(vPIS));
		pis.setPISAliq(pisAliq);
		return pis;
	}

	/**
	 * PISOutr with CST "99" and all amounts "0.00", always paired with getCOFINS_ZERO by the
	 * callers.
	 */
	private static PIS getPIS_ZERO() {
		PIS pis = new PIS();
		Imposto.PIS.PISOutr pisoutr = new Imposto.PIS.PISOutr();
		pisoutr.setCST("99");
		pisoutr.setVBC("0.00");
		pisoutr.setPPIS("0.00");
		pisoutr.setVPIS("0.00");
		pis.setPISOutr(pisoutr);
		return pis;
	}

	/**
	 * PISNT group carrying only the CST, used by getDet for CSTs "04" through "09".
	 */
	private static PIS getPIS_NT(String cst) {
		PIS pis = new PIS();
		Imposto.PIS.PISNT pisnt = new Imposto.PIS.PISNT();
		pisnt.setCST(cst);
		pis.setPISNT(pisnt);
		return pis;
	}

	/**
	 * COFINSNT group carrying only the CST, paired with getPIS_NT for the same code.
	 */
	private static COFINS getCOFINS_NT(String cst) {
		Imposto.COFINS cofins2 = new Imposto.COFINS();
		Imposto.COFINS.COFINSNT cofinsoutr = new Imposto.COFINS.COFINSNT();
		cofinsoutr.setCST(cst);
		cofins2.setCOFINSNT(cofinsoutr);
		return cofins2;
	}

	/**
	 * Builds one product line from a sale item and fills Det2 with quantity, unit price, gross
	 * value, discount and, depending on the tax codes, ICMS, PIS and COFINS amounts. It can add to
	 * n's VrST and throws for unsupported CSOSN/CST codes or an invalid NCM.
	 */
	public static Det2 getDet(NF n,int nItem, VendaItem vendaItem, boolean isSimples) {
		
		// The Produto is filled from the item via setAll; its NFe getters supply EAN, NCM,
		// CSOSN/CST, rates and origin.
		Produto p = new Produto().setAll(vendaItem);
		Det2 det2 = new Det2();
		Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem("" + nItem);
		Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		prod.setCProd("" + p.getPrd()); // cProd
		
		String ean=p.getNFeEAN();
		// An empty EAN becomes "SEM GTIN" for both cEAN and cEANTrib.
		if (ean.isEmpty())ean="SEM GTIN";
		prod.setCEAN(ean);
		
		// Em homologação o primeiro item leva o texto de nota sem valor fiscal
		if (nItem == 1 && n.isHomologacao())
			prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		else {
			String desc = vendaItem.getDesc().trim();
			// Accents are removed first, then Str.noStrangeChars filters what remains.
			desc = Str.noStrangeChars(Str.noAccent(desc));
			prod.setXProd(desc);
		}
		
		String ncm = p.getNFeNCM().trim();
		// For NFC-e the trimmed NCM must have exactly 8 characters, with "00" as the only accepted
		// exception; this exception reaches the caller wrapped by getNFe.
		if (n.isNFCe() && (ncm.length()!=8)  && !ncm.equals("00")) 
			throw new ToInterfaceException("NCM deve conter os 8 dígitos para NFCe. Produto ["+vendaItem.getDesc()+"]");
		prod.setNCM(ncm);
		String unid = vendaItem.getUnid();
		// Units up to 6 characters pass unchanged. Longer ones without digits are cut to 6.
		// Otherwise digits become spaces and the text is cut at the first space, so "CAIXA12UN"
		// gives "CAIXA". For "12CAIXAS" the cut is empty, so the first 6 characters "12CAIX" of
		// the original are used.
		if ((unid== null) || (unid.isEmpty()))
			unid = "UN";
		else if (unid.length()>6){
			if (Str.onlyDigits(unid).isEmpty())
				unid = unid.substring(0,6);
			else { 
				unid = unid.replaceAll("\\d", " ");
				unid = unid.substring(0, unid.indexOf(' '));
				if (unid.length()>6) unid = unid.substring(0, 6);
				if (unid.isEmpty()) unid = vendaItem.getUnid().substring(0,6);
			}
		}
		prod.setUCom(unid); // Mesma que UTrib
		// The quantity is written rounded to 3 decimals.
		String q = ""+Util.round3(vendaItem.getQtd());
		prod.setQCom(q);
		
		// Unit price and gross value are rounded to cents separately: 0.333 kg at 29.90 gives
		// round2(9.9567) = 9.96.
		double vUnit = Util.round2(vendaItem.getVrUnitario());
		double vCheio = Util.round2(vendaItem.getQtd() * vUnit);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		prod.setVProd(Str.doubleToStr2decimais(vCheio));
		
		// The rounded discount is always recorded in Det2 for the totals, but vDesc is written
		// only when it is non-zero.
		double desconto = Util.round2(vendaItem.getVrDesconto());
		if (desconto != 0)
			prod.setVDesc(Str.doubleToStr2decimais(desconto));
		det2.vDesconto = desconto;
		det2.vUnit =vUnit;
		det2.vProd = vCheio;
		det2.qtd = vendaItem.getQtd();
		// The tax base is the gross value minus the discount, rounded to 3 decimals: 9.96 - 1.00
		// gives 8.96.
		double vBC = Util.round3(det2.vProd - desconto);

		prod.setUTrib(unid);
		q = ""+Util.round3(vendaItem.getQtd());
		prod.setQTrib(q); 
		prod.setCEANTrib(ean);
		prod.setVUnTrib(Str.doubleToStr2decimais(vUnit));
		prod.setIndTot("1"); // Somar este item no total da NF? 1=sim, 0=não
		// xPed and nItemPed link the line back to the sale number and the item's sequence in it.
		prod.setXPed("" + vendaItem.getVd());
		prod.setNItemPed("" + vendaItem.getItm());
		
		//Atribui CSOSN [102/500] ou CST [00/40/60]
		String csosn = p.getNFeCSOSN();
		String cfop = "5102";
		// The pipe delimiters make the match exact, so "10", "60" and "500" select CFOP 5405 while
		// "0" or "50" do not. Only the digits of the CEST are kept, and it is set only when
		// non-empty.
		if ("|10|60|500|".indexOf("|"+csosn+"|")!=-1){
			cfop = "5405";
			String cest = Str.onlyDigits(p.getNFeCEST());
			if (!cest.isEmpty())prod.setCEST(cest);
		}
		prod.setCFOP(cfop);
		det.setProd(prod);
		Imposto imposto = new Imposto();
		ICMS icms = new ICMS();
		// Simples companies accept only CSOSN "102" or "500"; otherwise the same field is read as
		// a CST and only "00", "60" and "40" are accepted. Any other value throws with the code,
		// regime and product.
		if (isSimples) {
			if (csosn.equals("102")) {
				ICMSSN102 icmssn102 = getICMSSN102(p);
				icms.setICMSSN102(icmssn102);
			}else if (csosn.equals("500")) {
				ICMSSN500 icmssn500 = getICMSSN500(p);
				icms.setICMSSN500(icmssn500);
				// VrST accumulates on n across lines: a "500" item of 10.00 with 1.00 discount and
				// another of 5.00 add 14.00 to whatever n already holds.
				n.setVrST(Util.round2(n.getVrST()+vCheio-desconto));
			} else {
				throw new RuntimeException("CSOSN não implementado [" + csosn+"/"+(isSimples ? "SIMPLES" : "TRIB.INT")+ "] Produto ["+vendaItem.getDesc()+"]");
			}
		} else {
			//csosn deve estar como CST
			if (csosn.equals("00")) {
				// ICMS uses the product rate on the discounted base: 18 percent of 8.96 is 1.6128,
				// stored as 1.61.
				double vICMS = Util.round2(p.getNFeICMS() * vBC / 100);
				det2.vICMS = vICMS;
				det2.vBC = vBC;
				ICMS00 icms00 = getICMS00(p.getNFeOrigem(), p.getNFeICMS(), vBC, vICMS);
				icms.setICMS00(icms00);
			} else if (csosn.equals("60")) {
				ICMS60 icms60 = getICMS60(p);
				icms.setICMS60(icms60);
				n.setVrST(Util.round2(n.getVrST()+vCheio-desconto));
			} else if (csosn.equals("40")) {
				ICMS40 icms40 = getICMS40(p);
				icms.setICMS40(icms40);
			} else {
				throw new RuntimeException("CSOSN não implementado [" + csosn+"/"+(isSimples ? "SIMPLES" : "TRIB.INT")+ "] Produto ["+vendaItem.getDesc()+"]");
			}
		}
		imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));

		// Zero PIS/COFINS groups are written for Simples companies, and for products with an empty
		// CST whose two rates add up to zero.
		String cstPisCofins = p.getNFeCSTPisCofins();
		double pPis= p.getNFePIS();
		double pCofins = p.getNFeCOFINS();
		if (isSimples || (cstPisCofins.isEmpty() && (pPis+pCofins)==0)) {
			PIS pis = getPIS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
			COFINS cofins = getCOFINS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
		} else {
			
			// An empty CST reaches here only when a rate is non-zero and then defaults to "01".
			// CSTs "01" and "02" compute values from vBC: a base of 100.00 at 1.65 and 7.6 gives
			// PIS 1.65 and COFINS 7.60.
			if (cstPisCofins.isEmpty()) cstPisCofins = "01";
			if (cstPisCofins.equalsIgnoreCase("01") || cstPisCofins.equalsIgnoreCase("02")) { //PIS e COFINS por aliquota 
				double vPIS= Util.round2(vBC*pPis/100);
				double vCOFINS = Util.round2(vBC*pCofins/100);
				det2.vPIS = vPIS; 
				det2.vCOFINS = vCOFINS;
				PIS pis2 = getPIS_Aliq(vBC,vPIS,pPis,cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis2));
				COFINS cofins2 = getCOFINS_Aliq(vBC,vCOFINS,pCofins,cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins2));
				
			} else if (cstPisCofins.compareTo("04")>=0 && cstPisCofins.compareTo("09")<=0) {
				PIS pis2 = getPIS_NT(cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis2));
				COFINS cofins2 = getCOFINS_NT(cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins2));
		       
			} else if (cstPisCofins.equals("99")) {
				PIS pis = getPIS_ZERO();
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
				COFINS cofins = getCOFINS_ZERO();
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
			} else {				
				throw new RuntimeException("CST de Pis/Pasep não implementado [" + cstPisCofins+"/"+(isSimples ? "SIMPLES" : "TRIB.INT")+ "] Produto ["+vendaItem.getDesc()+"]");
			}
			
		}
		
		if (!n.isNFCe()) throw new RuntimeException("NFe não implementada");
		det.setImposto(imposto);
		return det2;
	}

	/**
	 * ICMS40 carries only the product origin and CST "40", with no amounts, so the line adds
	 * nothing to vBC or vICMS.
	 */
	private static ICMS40 getICMS40(Produto p) {
		ICMS40 icms40 = new ICMS40();
		icms40.setOrig(Torig.fromValue(p.getNFeOrigem()));
		icms40.setCST("40");
		return icms40;
	}

	/**
	 * CSOSN "102" group with the product origin and no amounts.
	 */
	public static ICMSSN102 getICMSSN102(Produto p) {
		ICMSSN102 icmssn102 = new ICMSSN102();
		icmssn102.setOrig(Torig.fromValue(p.getNFeOrigem()));
		icmssn102.setCSOSN("102");
		return icmssn102;
	}
	
	/**
	 * CSOSN "500" group with the product origin only; getDet records the line value in n's VrST
	 * instead.
	 */
	public static ICMSSN500 getICMSSN500(Produto p) {
		ICMSSN500 icmssn500 = new ICMSSN500();
		icmssn500.setOrig(Torig.fromValue(p.getNFeOrigem()));
		icmssn500.setCSOSN("500");
		return icmssn500;
	}

	/**
	 * ICMS00 with a fixed modBC of "3", carrying the base, rate and value computed by the caller,
	 * each formatted with two decimals.
	 */
	public static ICMS00 getICMS00(String orig, double pIcms, double vBC, double vIcms) {
		ICMS00 icms00 = new ICMS00();
		icms00.setOrig(Torig.fromValue(orig));
		icms00.setCST("00");
		icms00.setModBC("3");
		icms00.setVBC(Str.doubleToStr2decimais(vBC));
		icms00.setPICMS(Str.doubleToStr2decimais(pIcms));
		icms00.setVICMS(Str.doubleToStr2decimais(vIcms));
		return icms00;
	}
	
	/**
	 * CST "60" group with the product origin only; as with "500", getDet adds the line value to
	 * n's VrST.
	 */
	public static ICMS60 getICMS60(Produto p) {
		ICMS60 icms60 = new ICMS60();
		icms60.setOrig(Torig.fromValue(p.getNFeOrigem()));
		icms60.setCST("60");
		return icms60;
	}

	/**
	 * Formats the accumulated totals into ICMSTot, with every field this mapper never computes set
	 * to ZERO_000. vNF adds services to products and subtracts discounts.
	 */
	private static TNFe.InfNFe.Total getTotal(double totVProd, double totVDesc, double totVBC, double totVICMS, double totVPIS, double totVCOFINS, double totVServ, double totVISS) {
		TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();
		Total.ICMSTot totMs = new Total.ICMSTot();
		totMs.setVBC(Str.doubleToStr2decimais(totVBC));
		totMs.setVICMS(Str.doubleToStr2decimais(totVICMS));
		totMs.setVICMSDeson(ZERO_000); // Zero fixo
		totMs.setVBCST(ZERO_000); // Zero fixo
		totMs.setVST(ZERO_000); // Zero fixo
		totMs.setVProd(Str.doubleToStr2decimais(totVProd));
		totMs.setVFrete(ZERO_000); // Zero fixo
		totMs.setVSeg(ZERO_000); // Zero fixo
		totMs.setVDesc(Str.doubleToStr2decimais(totVDesc));
		totMs.setVII(ZERO_000); // Zero fixo
		totMs.setVIPI(ZERO_000); // Zero fixo
		totMs.setVPIS(Str.doubleToStr2decimais(totVPIS));
		totMs.setVCOFINS(Str.doubleToStr2decimais(totVCOFINS));
		totMs.setVOutro(ZERO_000); // Zero fixo
		totMs.setVNF(Str.doubleToStr2decimais(totVServ + totVProd - totVDesc)); // Inclui os serviços (ISS)
		totMs.setVFCP(ZERO_000); // Zero fixo
		totMs.setVFCPST(ZERO_000); // Zero fixo
		totMs.setVFCPSTRet(ZERO_000); // Zero fixo
		totMs.setVIPIDevol(ZERO_000); // Zero fixo
		total.setICMSTot(totMs);
		
		// ISSQNtot is added only when there are service lines; its base equals the service value
		// because ISS is charged on the full amount. For example, a 30.00 cover charge plus 50.00
		// valet gives vServ and vBC of 80.00, and dCompet is today's date.
		if (totVServ>0){
			Total.ISSQNtot totIss = new Total.ISSQNtot();
			totIss.setVServ(Str.doubleToStr2decimais(totVServ));
			totIss.setVBC(Str.doubleToStr2decimais(totVServ));
			totIss.setVISS(Str.doubleToStr2decimais(totVISS));
			totIss.setDCompet(Datetime.todayYYYY_MM_DD());
			total.setISSQNtot(totIss); 
		}
		
		return total;
	}

	/**
	 * A single fixed transport block, since these sales carry no freight.
	 */
	private static TNFe.InfNFe.Transp getTransp() {
		Transp transp = new Transp();
		transp.setModFrete("9"); // 9=Sem frete
		return transp;
	}
	
	/**
	 * Copies the company's identity and address into Emit. The street number is mandatory, and
	 * "SN" is the accepted value when there is none. CEP and phone keep only their digits, and IM
	 * is written only when non-empty.
	 */
	private static InfNFe.Emit getEmit(NFeEmpresa nfeEmpresa) {
		InfNFe.Emit emit = new TNFe.InfNFe.Emit();
		emit.setCNPJ(nfeEmpresa.getCNPJ());
		emit.setXNome(nfeEmpresa.getRazao());
		emit.setXFant(nfeEmpresa.getFantasia());

		TEnderEmi enderEmit = new TEnderEmi();
		enderEmit.setXLgr(nfeEmpresa.getEndereco("xlgr"));
		String nro = nfeEmpresa.getEndereco("nro").trim();
		if (nro.isEmpty()) throw new ToInterfaceException("Endereço do emitente sem número. Utilize SN para sem número.");
		enderEmit.setNro(nro);
		enderEmit.setXBairro(nfeEmpresa.getEndereco("xbairro"));
		enderEmit.setCMun(nfeEmpresa.getMunicipio());
		enderEmit.setXMun(nfeEmpresa.getEndereco("xmun"));
		String uf = nfeEmpresa.getEndereco("enduf");
		// Enum.valueOf needs the exact constant name, so a lower-case or padded UF fails with
		// IllegalArgumentException.
		enderEmit.setUF(TUfEmi.valueOf(uf));
		enderEmit.setCEP(Str.onlyDigits(nfeEmpresa.getEndereco("cep")));
		enderEmit.setCPais("1058");
		enderEmit.setXPais("Brasil");
		enderEmit.setFone(Str.onlyDigits(nfeEmpresa.getEndereco("fone")));
		emit.setEnderEmit(enderEmit);

		emit.setIE(nfeEmpresa.getIE());
		if (!nfeEmpresa.getIM().isEmpty())
			emit.setIM(nfeEmpresa.getIM());
		emit.setCRT(nfeEmpresa.getCRT());
		return emit;

	}

	/**
	 * Fills the identification block; its cNF, model, series, number and emission type, with the
	 * emitter, feed the access key computed here and in getNFe.
	 */
	private static InfNFe.Ide getIde(NFeEmpresa e, NF n, Venda v, InfNFe.Emit emit) {
		InfNFe.Ide ide = new TNFe.InfNFe.Ide();
		ide.setCUF(TCodUfIBGE.fromValue("" + e.getUf()));
		ide.setCNF(Str.str0(v.getVd()+"11",8)); // Código numérico: número da venda + "11", com 8 dígitos
		ide.setNatOp("Venda de Mercadoria");
		// Both the model and the print type are chosen by isNFCe, and dhSaiEnt is written only for
		// the non-NFC-e model.
		ide.setMod(TMod.fromValue(n.isNFCe() ? "65" : "55"));
		ide.setSerie("" + n.getSerie());
		ide.setNNF("" + n.getNnf());
		ide.setDhEmi(Datetime.utcString(n.getHrEnvio()));
		if (!n.isNFCe())ide.setDhSaiEnt(Datetime.utcString(n.getHrEnvio()));
		ide.setTpNF("1"); // 1=Saída
		ide.setIdDest("1"); // 1=Op. interna
		ide.setCMunFG(e.getMunicipio());
		ide.setTpImp(n.isNFCe() ? "4" : "1");
		ide.setTpEmis(n.getTpEmis());
		// Offline contingency requires both a justification and a contingency time from the
		// company, which are copied into xJust and dhCont.
		if (n.isContingenciaOffLine()) {
			if (e.getJustContingencia().isEmpty() || e.getHrContingencia() == null)
				throw new ToInterfaceException("Faltando justificativa ou data/hora de contingência");
			ide.setXJust(e.getJustContingencia());
			ide.setDhCont(Datetime.utcString(e.getHrContingencia()));
		}
		// The check digit is computed from ide and emit as filled at this point, so any field set
		// above that feeds the key must not change afterwards.
		ide.setCDV("" + NFeUtil.getDVModulo11(NFeUtil.getChaveDeAcessoSemDigito(ide, emit)));
		ide.setTpAmb(TAmb.fromValue(n.isHomologacao() ? "2" : "1")); // 1=Produção,2=Homologação
		ide.setFinNFe(TFinNFe.fromValue("1")); // 1=NF-e normal, 2=Complementar,3=de ajuste,4=devolução
		if (n.isNFCe())
			ide.setIndFinal("1"); // 1=consumidor final, 0=normal
		else
			ide.setIndFinal("0"); // 1=consumidor final, 0=normal
		ide.setIndPres("1"); // 1=Presencial
		ide.setProcEmi(TProcEmi.fromValue("0")); // Aplicativo do contribuinte
													// = 0
		ide.setVerProc("4.00");
		return ide;
	}
	/**
	 * Result of one line builder: the finished Det plus the numbers getNFe adds to its totals.
	 * Fields a builder does not set stay at 0, so that line contributes nothing to the matching
	 * total.
	 */
	public static class Det2 {
		public double qtd;
		public double vUnit;
		public Det det;
		public double vProd;
		public double vDesconto;
		public double vICMS;
		public double vBC;
		public double vPIS;
		public double vCOFINS;
		public double vServ;
		public double vISS;
	}

}
