/*
 * Turns a sale and its issuing company into the PL_008i2 NFC-e send-batch object. getEnviNFe wraps
 * the single TNFe that getNFe builds. getNFe takes the emitter from getEmit and the identification
 * from getIde, derives the access key, then adds one det per live sale item through getDet, plus
 * synthetic lines for tip and extras, couvert and valet, each through
 * getDetRepiqueCouvertManobrista. The per-line amounts returned in Det2 are summed into ICMSTot.
 * The NF entity passed in is changed along the way: access key, total and ST value are written
 * back to it.
 */
package renrenix.nfe;

import renrenix.entities.Config;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import guru.beans.NF;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nfe.NFeUtil;
import nfe.schemas.PL_008i2.nfe3.ObjectFactory;
import nfe.schemas.PL_008i2.nfe3.TAmb;
import nfe.schemas.PL_008i2.nfe3.TCodUfIBGE;
import nfe.schemas.PL_008i2.nfe3.TEnderEmi;
import nfe.schemas.PL_008i2.nfe3.TEnviNFe;
import nfe.schemas.PL_008i2.nfe3.TFinNFe;
import nfe.schemas.PL_008i2.nfe3.TMod;
import nfe.schemas.PL_008i2.nfe3.TNFe;
import nfe.schemas.PL_008i2.nfe3.TProcEmi;
import nfe.schemas.PL_008i2.nfe3.TUfEmi;
import nfe.schemas.PL_008i2.nfe3.Torig;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class NFeMapperPL008i2
{
	/**
	 * Written into every ICMSTot field that this mapper never computes.
	 */
	private static final String ZERO_000 = "0.00";

	/**
	 * Copies the bean's values into a renrenix NF entity and delegates, so both overloads apply
	 * the same rules.
	 */
	public static TNFe.InfNFe.Dest getDest(NF nf, String cpf, String xNome, String email)
	{
		renrenix.entities.NF n = new renrenix.entities.NF().setAll(nf.values);
		return getDest(n, cpf, xNome, email);
	}

	/**
	 * Returns null when cpf is null or has no digits. Otherwise cpf must reduce to 11 or 14 digits
	 * or a ToInterfaceException is thrown. xNome and email are trimmed without null checks, so
	 * callers must pass non-null strings.
	 */
	public static TNFe.InfNFe.Dest getDest(renrenix.entities.NF n, String cpf, String xNome, String email)
	{
		if(cpf==null)
			return null;

		String cpfCnpj = Str.onlyDigits(cpf.trim());
		if(cpfCnpj.isEmpty())
			return null;

		String nomeDest = xNome.trim();
		String emailDest = email.trim();

		TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();

		// The digit count alone picks the group: 14 goes to CNPJ and 11 goes to CPF, so
		// "123.456.789-09" becomes CPF 12345678909.
		if(cpfCnpj.length() == 14)
			dest.setCNPJ(cpfCnpj); //cnpj
		else if(cpfCnpj.length() == 11)
			dest.setCPF(cpfCnpj); //cpf
		else
			throw new ToInterfaceException("CPF/CNPJ inválido ["+cpfCnpj+"]"); //invalido

		// In homologation the fixed test text replaces any given name. Otherwise xNome is left
		// unset when the name is blank.
		if(n.isHomologacao())
			dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		else if(!nomeDest.isEmpty())
			dest.setXNome(nomeDest);

		if(!emailDest.isEmpty())
			dest.setEmail(emailDest);

		// The recipient is fully built before this check, but only the NFC-e model gets past it.
		if(!n.isNFCe()) //nfe diferenciada
			throw new RuntimeException("NF-e nao implementado");

		dest.setIndIEDest("9");

		return dest.getIndIEDest().isEmpty() ? null : dest;
	}

	/**
	 * Batch version 3.10, one NFe per batch, and the note number reused as idLote. indSinc "1"
	 * asks for synchronous processing.
	 */
	public static TEnviNFe getEnviNFe(NFeEmpresa e, renrenix.entities.NF n, Venda v, TNFe.InfNFe.Dest dest, Config repique, Config couvert, Config manobrista)
	{
		TNFe nFe = getNFe(e, n, v, dest, repique, couvert, manobrista);

		TEnviNFe enviNFe = new TEnviNFe();
		enviNFe.setVersao("3.10");
		enviNFe.setIdLote(""+n.getNnf());
		enviNFe.setIndSinc("1");
		enviNFe.getNFe().add(nFe);

		return enviNFe;
	}

	private static TNFe getNFe(NFeEmpresa e, renrenix.entities.NF n, Venda v, TNFe.InfNFe.Dest dest, Config repique, Config couvert, Config manobrista)
	{
		TNFe nFe = new TNFe();
		TNFe.InfNFe infNFe = new TNFe.InfNFe();

		// getEmit runs first because getIde needs emit to compute the access-key check digit.
		TNFe.InfNFe.Emit emit = getEmit(e);
		TNFe.InfNFe.Ide ide = getIde(e, n, v, emit);

		String infCpl = e.getInfCpl();
		if(!infCpl.isEmpty())
		{
			TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();
			infAdic.setInfCpl(infCpl);
			infNFe.setInfAdic(infAdic);
		}

		infNFe.setVersao("3.10");
		// The Id is "NFe" plus the full key from ide and emit, so ide must already hold its cDV,
		// which getIde sets.
		infNFe.setId("NFe"+NFeUtil.getChaveDeAcessoCompleta(ide, emit));

		// Stores the bare key on the NF entity by removing the "NFe" prefix from the Id.
		n.setChaveAcesso(infNFe.getId().replaceAll("NFe",""));

		infNFe.setIde(ide);
		infNFe.setEmit(emit);

		if(dest!=null)
			infNFe.setDest(dest);

		// Items come from the transient cache of the sale. The cast is unchecked, so a list of
		// another type fails only when the loop reads an element.
		@SuppressWarnings("unchecked")
		List<VendaItem> itens = (List<VendaItem>)v.getTransient(VendaItem.class);

		double totVProd    = 0;
		double totVDesc    = 0;
		double totVBC      = 0;
		double totVICMS    = 0;
		double totVPIS     = 0;
		double totVCOFINS  = 0;

		// nItem counts only emitted lines, so numbering stays contiguous. If the first item is
		// cancelled, the next one becomes item 1 and gets the homologation description in getDet.
		int nItem = 0;
		for(VendaItem vendaItem : itens)
		{
			if(vendaItem.isTransferidoOuCancelado())
				continue;

			nItem++;
			try
			{
				Det2 det2 = getDet(n, nItem, vendaItem, e.isSimples());
				infNFe.getDet().add(det2.det);

				totVProd += det2.vCheio;
				totVDesc += det2.vDesconto;
				totVBC += det2.vBC;
				totVICMS += det2.vICMS;
				totVPIS += det2.vPIS;
				totVCOFINS += det2.vCOFINS;

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ToInterfaceException("Item com dados inválidos. Verifique cadastro: "+vendaItem.getDesc(), ex);
			}
		}

		// Tip and extras are merged into one exempt line, code 99999, with quantity 1. No discount
		// is passed, so totVDesc is untouched, and totVProd gets the raw sum rather than the
		// formatted vProd.
		if(v.getVrRepique() + v.getVrExtras() > 0)
		{
			nItem++;
			Det2 det2 = getDetRepiqueCouvertManobrista(nItem, "99999", "GORJETA", Config.ADICIONAIS.ITEM_ISENTO, 1, v.getVrRepique() + v.getVrExtras(), 0, true, e.isSimples());
			infNFe.getDet().add(det2.det);
			totVProd += v.getVrRepique() + v.getVrExtras();
			totVBC += det2.vBC;
			totVICMS += det2.vICMS;
			totVPIS += det2.vPIS;
			totVCOFINS += det2.vCOFINS;
		}

		if(v.getVrCouvert() > 0)
		{
			nItem++;
			// The unit price is total divided by quantity. For example, a couvert of 30.00 for 2
			// gives a unit of 15.00, and vProd 2 × 15.00 = 30.00. Under the regular regime the
			// line is taxed as ITEM at the fixed rates.
			Det2 det2 = getDetRepiqueCouvertManobrista(nItem, "99998", "COUVERT", Config.ADICIONAIS.ITEM, v.getQtdCouvert(), v.getVrCouvert()/v.getQtdCouvert(), 0, true, e.isSimples());
			infNFe.getDet().add(det2.det);
			totVProd += v.getVrCouvert();
			totVBC += det2.vBC;
			totVICMS += det2.vICMS;
			totVPIS += det2.vPIS;
			totVCOFINS += det2.vCOFINS;
		}

		if(v.getVrManobrista() > 0)
		{
			nItem++;
			// Same shape as the couvert line, with code 99997 and valet quantity and value.
			Det2 det2 = getDetRepiqueCouvertManobrista(nItem, "99997", "MANOBRISTA", Config.ADICIONAIS.ITEM, v.getQtdManobrista(), v.getVrManobrista()/v.getQtdManobrista(), 0, true, e.isSimples());
			infNFe.getDet().add(det2.det);
			totVProd += v.getVrManobrista();
			totVBC += det2.vBC;
			totVICMS += det2.vICMS;
			totVPIS += det2.vPIS;
			totVCOFINS += det2.vCOFINS;
		}

		// The entity total is net of discounts and rounded to cents, e.g. products 57.50 minus
		// discounts 0.50 gives 57.00.
		n.setVrTotal(Util.round2(totVProd-totVDesc));
		TNFe.InfNFe.Total total = getTotal(totVProd, totVDesc, totVBC, totVICMS, totVPIS, totVCOFINS);
		TNFe.InfNFe.Transp transp = NFeMapperPL008i2.getTransp();
		infNFe.setTransp(transp);

		double totTotal = totVProd-totVDesc;
		Hashtable<String, TNFe.InfNFe.Pag> pags = getPagamentos(v, totTotal);

		// A Hashtable gives no fixed iteration order, so the order of pag entries in the XML is
		// not guaranteed.
		for(TNFe.InfNFe.Pag p : pags.values())
			infNFe.getPag().add(p);

		infNFe.setTotal(total);
		nFe.setInfNFe(infNFe);
		return nFe;
	}

	/**
	 * Groups payments by their NFe tPag code and adds up values per code. For example, two cash
	 * payments of 50 and 30 give one pag of 80.00. An empty payment list gives an empty table.
	 * totTotal is not read here.
	 */
	private static Hashtable<String, TNFe.InfNFe.Pag> getPagamentos(Venda v, double totTotal)
	{
		Hashtable<String, TNFe.InfNFe.Pag> pags = new Hashtable<>();
		double soma = 0;
		@SuppressWarnings("unchecked")
		List<VendaPagamento> list = (List<VendaPagamento>)v.getTransient(VendaPagamento.class);
		for(VendaPagamento p : list)
		{
			TNFe.InfNFe.Pag pag = pags.get(p.getFpgNFeTPag());
			if(pag == null)
			{
				pag = new TNFe.InfNFe.Pag();
				pag.setTPag(p.getFpgNFeTPag());
				pag.setVPag(Str.doubleToStr2decimais(p.getValor()));
				pags.put(p.getFpgNFeTPag(), pag);
			}
			else
			{
				// The running sum is reparsed from the formatted string, so it is rounded to two
				// decimals at each step.
				pag.setVPag(Str.doubleToStr2decimais(p.getValor()+Str.strToDouble(pag.getVPag())));
			}

			soma+=p.getValor();
		}

		//verifica se tem troco
		Set<Map.Entry<String, TNFe.InfNFe.Pag>> entries = pags.entrySet();
		boolean negativo = false;
		for(Map.Entry<String, TNFe.InfNFe.Pag> entry : entries)
		{
			if(Str.strToDouble(entry.getValue().getVPag())<0)
			{
				negativo = true;
				break;
			}
		}

		if(negativo)
		{
			TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
			pag.setTPag("99"); //outros
			pag.setVPag(Str.doubleToStr2decimais(Util.round2(soma)));
			pags.clear();
			pags.put("99", pag);
		}

		return pags;
	}

	/**
	 * Builds a synthetic line with fixed code, NCM 00000000, unit UN and CFOP 5102. Only the tax
	 * fields of Det2 are filled, so callers add the line value to totVProd themselves.
	 */
	private static Det2 getDetRepiqueCouvertManobrista(int i, String codigo, String desc, Config.ADICIONAIS cfgTributacao, int qtd, double vUnit, double desconto, boolean compoeTotal, boolean simples)
	{
		Det2 det2 = new Det2();
		TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem(""+i);

		TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		prod.setCProd(codigo);
		prod.setXProd(desc.trim());
		prod.setCEAN("");
		prod.setCEANTrib("");

		String ncm = "00000000";
		prod.setNCM(ncm);

		prod.setUCom("UN");
		prod.setQCom(""+qtd);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		// vProd is quantity times unit price, e.g. 2 × 15.00 = 30.00. It is not rounded before
		// formatting.
		prod.setVProd(Str.doubleToStr2decimais(qtd*vUnit));

		if(desconto!=0)
			prod.setVDesc(Str.doubleToStr2decimais(desconto));

		prod.setUTrib("UN");
		prod.setQTrib(""+qtd);
		prod.setVUnTrib(Str.doubleToStr2decimais(vUnit));

		prod.setIndTot("1");

		String cfop = "5102";
		prod.setCFOP(cfop);

		// indTot 1 makes the line count toward the note total. Every caller in getNFe passes true.
		if(compoeTotal)
			prod.setIndTot("1");
		else
			prod.setIndTot("0");

		det.setProd(prod);

		TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();

		boolean jaFoiPisCofins = false;


		// Exempt lines carry no base or ICMS value. Under Simples, CSOSN 400 is written inside the
		// ICMSSN102 group; under the regular regime, ICMS40 with CST 40 is used. Either way, zero
		// PIS/COFINS groups are added below.
		if(cfgTributacao == Config.ADICIONAIS.ITEM_ISENTO)
		{
			TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
			if(simples)
			{
				TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
				icms102.setOrig(Torig.fromValue("0"));
				icms102.setCSOSN("400");
				icms.setICMSSN102(icms102);
			}
			else
			{
				TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
				icms40.setOrig(Torig.fromValue("0"));
				icms40.setCST("40");
				icms.setICMS40(icms40);
			}
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
		}
		else if(cfgTributacao == Config.ADICIONAIS.ITEM)
		{
			// Base is quantity × unit − discount, rounded to 3 decimals. Under the regular regime
			// a base of 100.00 gives ICMS 12.00 at 12%, PIS 0.65 at 0.65% and COFINS 3.00 at 3%.
			// Under Simples only CSOSN 102 is written and every Det2 tax field stays 0.
			double vBC = Util.round3((qtd*vUnit)-desconto);

			TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
			if(simples)
			{
				TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
				icms102.setOrig(Torig.fromValue("0"));
				icms102.setCSOSN("102");
				icms.setICMSSN102(icms102);
			}
			else
			{
				double pIcms = 12.; //fixo
				double vIcms = Util.round2(pIcms * vBC / 100.);
				det2.vICMS = vIcms;det2.vBC = vBC;
				TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = getICMS00("0", pIcms, vBC, vIcms);
				icms.setICMS00(icms00);
			}
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));

			if(!simples)
			{
				double pPis = 0.65; //fixo
				double vPis  = Util.round2(pPis * vBC / 100.);
				det2.vPIS = vPis;det2.vBC = vBC;
				TNFe.InfNFe.Det.Imposto.PIS pis = getPIS_Aliq(vBC, vPis, pPis, "01"); //fixo
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));

				double pCofins = 3.00; //fixo
				double vCofins = Util.round2(pCofins * vBC / 100.);
				det2.vCOFINS = vCofins;det2.vBC = vBC;
				TNFe.InfNFe.Det.Imposto.COFINS cofins = getCOFINS_Aliq(vBC, vCofins, pCofins, "01"); //fixo
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));

				// Set only when rate-based PIS and COFINS groups were added, so the zero groups
				// below are skipped for that line.
				jaFoiPisCofins = true;
			}
		}
		else if(cfgTributacao == Config.ADICIONAIS.ITEM_ISS)
		{
			TNFe.InfNFe.Det.Imposto.ISSQN iss = new TNFe.InfNFe.Det.Imposto.ISSQN();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(iss));

			throw new RuntimeException("NÃO IMPLEMENTADO ISS");
		}

		// Every line without rate-based PIS/COFINS still gets both groups, as CST 99 with zero
		// values.
		if(!jaFoiPisCofins)
		{
			//zero
			TNFe.InfNFe.Det.Imposto.PIS pis = getPIS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));

			TNFe.InfNFe.Det.Imposto.COFINS cofins = getCOFINS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
		}


		det.setImposto(imposto);

		return det2;
	}

	/**
	 * All amounts are formatted to two decimals here, including a base that was rounded to three.
	 */
	private static TNFe.InfNFe.Det.Imposto.COFINS getCOFINS_Aliq(double vBC, double vCOFINS, double pCOFINS, String cst)
	{
		TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
		cofinsAliq.setCST(cst);
		cofinsAliq.setPCOFINS(Str.doubleToStr2decimais(pCOFINS));
		cofinsAliq.setVBC(Str.doubleToStr2decimais(vBC));
		cofinsAliq.setVCOFINS(Str.doubleToStr2decimais(vCOFINS));
		cofins.setCOFINSAliq(cofinsAliq);
		return cofins;
	}

	public static TNFe.InfNFe.Det.Imposto.PIS getPIS_Aliq(double vBC, double vPIS, double pPIS, String cst)
	{
		TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
		TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
		pisAliq.setCST(cst);
		pisAliq.setPPIS(Str.doubleToStr2decimais(pPIS));
		pisAliq.setVBC(Str.doubleToStr2decimais(vBC));
		pisAliq.setVPIS(Str.doubleToStr2decimais(vPIS));
		pis.setPISAliq(pisAliq);
		return pis;
	}

	/**
	 * CST 99 with base, rate and value all "0.00". Used for exempt lines, Simples lines and
	 * products whose CST is 99.
	 */
	private static TNFe.InfNFe.Det.Imposto.COFINS getCOFINS_ZERO()
	{
		TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsoutr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
		cofinsoutr.setCST("99");
		cofinsoutr.setVBC("0.00");
		cofinsoutr.setPCOFINS("0.00");
		cofinsoutr.setVCOFINS("0.00");
		cofins.setCOFINSOutr(cofinsoutr);
		return cofins;
	}

	private static TNFe.InfNFe.Det.Imposto.PIS getPIS_ZERO()
	{
		TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
		TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisoutr = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
		pisoutr.setCST("99");
		pisoutr.setVBC("0.00");
		pisoutr.setPPIS("0.00");
		pisoutr.setVPIS("0.00");
		pis.setPISOutr(pisoutr);
		return pis;
	}

	/**
	 * Non-taxed groups carry only the CST, which getDet takes from the 04 to 09 range.
	 */
	private static TNFe.InfNFe.Det.Imposto.PIS getPIS_NT(String cst)
	{
		TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
		TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
		pisnt.setCST(cst);
		pis.setPISNT(pisnt);
		return pis;
	}

	private static TNFe.InfNFe.Det.Imposto.COFINS getCOFINS_NT(String cst)
	{
		TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsoutr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
		cofinsoutr.setCST(cst);
		cofins.setCOFINSNT(cofinsoutr);
		return cofins;
	}

	/**
	 * Pairs a det element with the numbers getNFe sums into ICMSTot. Fields a tax branch does not
	 * compute stay 0, so vBC only grows through the ICMS branches that set it.
	 */
	public static class Det2
	{
		public TNFe.InfNFe.Det det;
		public double qtd;
		public double vUnit;
		public double vCheio;
		public double vDesconto;
		public double vICMS;
		public double vBC;
		public double vPIS;
		public double vCOFINS;
	}

	/**
	 * Maps one sale item to a det, copying the item into a Produto for its fiscal fields. The
	 * CSOSN field together with isSimples selects the ICMS group, and the product CST and rates
	 * select PIS/COFINS. Items under CSOSN 500 or CST 60 also add their net value to the ST total
	 * of the NF.
	 */
	public static Det2 getDet(renrenix.entities.NF n, int i, VendaItem vendaItem, boolean isSimples)
	{
		Produto p = new Produto().setAll(vendaItem);

		Det2 det2 = new Det2();
		TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
		det2.det = det;
		det.setNItem(""+i);

		TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
		prod.setCProd(""+p.getPrd());
		prod.setCEAN(p.getNFeEAN());
		// Only the line numbered 1 gets the homologation text; other lines keep their cleaned
		// description.
		if(i==1 && n.isHomologacao())
			prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		else
		{
			String desc = vendaItem.getDesc().trim();
			desc = Str.noStrangeChars(Str.noAccent(desc));
			prod.setXProd(desc);
		}
		String ncm = p.getNFeNCM().trim();
		// For NFC-e the NCM must have 8 characters, except that the literal "00" is also accepted.
		if(n.isNFCe() && ncm.length() != 8 && !ncm.equals("00"))
		{
			throw new ToInterfaceException("NCM deve conter os 8 dígitos para NFCe. Produto ["+vendaItem.getDesc()+"]");
		}
		prod.setNCM(ncm);

		// unidade limitada a 6 caracteres, sem digitos
		String unid = vendaItem.getUnid();
		// A missing unit becomes "UN". Units up to 6 characters pass unchanged.
		if(unid == null || unid.isEmpty())
			unid = "UN";
		else if(unid.length() > 6)
		{
			// Without digits the unit is cut to 6 characters, e.g. "UNIDADE" becomes "UNIDAD".
			if(Str.onlyDigits(unid).isEmpty())
				unid = unid.substring(0, 6);
			else
			{
				// Digits become spaces and the text up to the first space is kept, e.g. "CX12UNID"
				// becomes "CX". A leading digit leaves nothing: "12CAIXAS" gives "", then falls
				// back to the first 6 characters of the original, "12CAIX".
				unid = unid.replaceAll("\\d", " ");
				unid = unid.substring(0, unid.indexOf(' '));
				if(unid.length() > 6)
					unid = unid.substring(0, 6);
				if(unid.isEmpty())
					unid = vendaItem.getUnid().substring(0, 6);
			}
		}
		prod.setUCom(unid);

		// Double-to-string conversion, so quantity 2 is written as "2.0" and 1.5 as "1.5".
		String q = ""+Util.round3(vendaItem.getQtd());
		prod.setQCom(q);

		double vUnit = Util.round2(vendaItem.getVrUnitario());
		// The line value uses the raw quantity times the rounded unit price. For example, quantity
		// 3 at 2.499 gives a unit of 2.50 and vCheio 7.50.
		double vCheio = Util.round2(vendaItem.getQtd() * vUnit);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		prod.setVProd(Str.doubleToStr2decimais(vCheio));

		double desconto = Util.round2(vendaItem.getVrDesconto());
		if(desconto != 0)
			prod.setVDesc(Str.doubleToStr2decimais(desconto));

		det2.vDesconto = desconto;
		det2.vUnit = vUnit;
		det2.vCheio = vCheio;
		det2.qtd = vendaItem.getQtd();

		// Base is the line value minus discount to 3 decimals, e.g. 7.50 − 0.50 = 7.00.
		double vBC = Util.round3(det2.vCheio - desconto);

		prod.setUTrib(unid);
		String q1 = ""+Util.round3(vendaItem.getQtd());
		prod.setQTrib(q1);
		prod.setCEANTrib(p.getNFeEAN());
		prod.setVUnTrib(Str.doubleToStr2decimais(vUnit));
		prod.setIndTot("1");

		// The sale id and the item number are used as order reference and order item.
		prod.setXPed(""+vendaItem.getVd());
		prod.setNItemPed(""+vendaItem.getItm());

		// This one field holds Simples CSOSN codes and regular CST codes alike; isSimples decides
		// how it is read below.
		String csosn = p.getNFeCSOSN();

		String cfop;

		// The pipes make this an exact-code test: "60" matches, while "0" does not match inside
		// "|10|". A match sets CFOP 5405 and, if present, the digits of the CEST.
		if("|10|60|500|".indexOf("|"+csosn+"|")!=-1)
		{
			//cfop especial para produtos com SUBSTITUICAO TRIBUTARIA
			cfop = "5405";

			String cest = Str.onlyDigits(p.getNFeCEST());
			if(!cest.isEmpty())
				prod.setCEST(cest);
		}
		else
			cfop = "5102"; //padrao

		prod.setCFOP(cfop);
		det.setProd(prod);

		TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();

		//ICMS
		TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();

		if(isSimples)
		{
			if(csosn.equals("102"))
			{
				//102 Tributada pelo Simples sem permissão de credito
				TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms102 = getICMSSN102(p);
				icms.setICMSSN102(icms102);
			}
			else
			if(csosn.equals("500"))
			{
				//500 ICMS cobrado anteriormente por substituição tributária (substituído) ou por antecipação
				TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms500 = getICMSSN500(p);
				icms.setICMSSN500(icms500);
				// Adds the net line value to the ST total of the NF, e.g. 7.50 − 0.50 adds 7.00.
				n.setVrST(Util.round2(n.getVrST()+vCheio-desconto));
			}
			else
			{
				// Under Simples only CSOSN 102 and 500 are accepted; any other code stops the
				// note.
				throw new RuntimeException("CSOSN não implementado [" + csosn + "/"+(isSimples?"SIMPLES":"TRIB.INT")+"] Produto [" + vendaItem.getDesc() + "]");
			}
		}
		else
		{
			if(csosn.equals("00"))
			{
				//00 Tributada integralmente
				double pIcms = p.getNFeICMS();
				// The product rate is applied to the base, e.g. 18% of 7.00 gives 1.26. This is
				// the only branch of getDet that adds to the base and ICMS totals.
				double vIcms = Util.round2(pIcms * vBC / 100.);
				det2.vICMS = vIcms;det2.vBC = vBC;

				TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = getICMS00(p.getNFeOrigem(), pIcms, vBC, vIcms);
				icms.setICMS00(icms00);
			}
			else
			if(csosn.equals("60"))
			{
				// CST 60 mirrors CSOSN 500 and also feeds the ST total of the NF.
				TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = getICMS60(p);
				icms.setICMS60(icms60);
				n.setVrST(Util.round2(n.getVrST()+vCheio-desconto));
			}
			else
			if(csosn.equals("40"))
			{
				TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = getICMS40(p);
				icms.setICMS40(icms40);
			}
			else
			{
				throw new RuntimeException("CSOSN não implementado [" + csosn + "/"+(isSimples?"SIMPLES":"TRIB.INT")+"] Produto [" + vendaItem.getDesc() + "]");
			}
		}
		imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));

		String cstPisCofins = p.getNFeCSTPisCofins();
		double pPis = p.getNFePIS();
		double pCofins = p.getNFeCOFINS();
		// Rate-based PIS/COFINS only applies under the regular regime, and only when a CST is set
		// or the rates are non-zero. An empty CST with rates set defaults to 01.
		if(!isSimples && (!cstPisCofins.isEmpty() || pPis+pCofins!=0))
		{
			if(cstPisCofins.isEmpty())
				cstPisCofins = "01";

			if(cstPisCofins.equalsIgnoreCase("01") || cstPisCofins.equalsIgnoreCase("02"))
			{
				// Uses the same base as ICMS, e.g. a base of 100.00 at 1.65% and 7.6% gives 1.65
				// and 7.60. The base is not added to det2.vBC here.
				double vPis = Util.round2(vBC * pPis/100.);
				double vCofins = Util.round2(vBC * pCofins/100.);
				det2.vPIS = vPis;
				det2.vCOFINS = vCofins;
				TNFe.InfNFe.Det.Imposto.PIS pis = getPIS_Aliq(vBC, vPis, pPis, cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));

				TNFe.InfNFe.Det.Imposto.COFINS cofins = getCOFINS_Aliq(vBC, vCofins, pCofins, cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
			}
			else
			if(cstPisCofins.compareTo("04")>=0 && cstPisCofins.compareTo("09")<=0)
			{
				// Não Tributário - 04 a 09
				TNFe.InfNFe.Det.Imposto.PIS pis = getPIS_NT(cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));

				TNFe.InfNFe.Det.Imposto.COFINS cofins = getCOFINS_NT(cstPisCofins);
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
			}
			else
			if(cstPisCofins.equals("99"))
			{
				// outros - 99
				TNFe.InfNFe.Det.Imposto.PIS pis = getPIS_ZERO();
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));

				TNFe.InfNFe.Det.Imposto.COFINS cofins = getCOFINS_ZERO();
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
			}
			else
				throw new RuntimeException("CST de Pis/Pasep não implementado [" + cstPisCofins + "/"+(isSimples?"SIMPLES":"TRIB.INT")+"] Produto [" + vendaItem.getDesc() + "]");
		}
		else
		{
			//zero
			TNFe.InfNFe.Det.Imposto.PIS pis = getPIS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));

			TNFe.InfNFe.Det.Imposto.COFINS cofins = getCOFINS_ZERO();
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
		}

		// The NFC-e model passes; for any other model the fully built line is discarded by this
		// exception.
		if(n.isNFCe())
		{
		}
		else
			throw new RuntimeException("NFe não implementada");

		det.setImposto(imposto);

		return det2;
	}


	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 getICMS40(Produto p)
	{
		//isenção comum
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
		// Origin comes from the product, and an origin that is not a Torig value makes fromValue
		// throw.
		icms40.setOrig(Torig.fromValue(p.getNFeOrigem()));
		icms40.setCST("40");
		return icms40;
	}

	public static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 getICMSSN102(Produto p)
	{
        TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
        icms102.setOrig(Torig.fromValue(p.getNFeOrigem()));
        icms102.setCSOSN("102");
		return icms102;
	}

	public static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 getICMSSN500(Produto p)
	{
        TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms500 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();
        icms500.setOrig(Torig.fromValue(p.getNFeOrigem()));
        icms500.setCSOSN("500");
		return icms500;
	}

	/**
	 * Writes base, rate and value formatted to two decimals, with modBC fixed at "3".
	 */
	public static TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 getICMS00(String orig, double pIcms, double vBC, double vIcms)
	{
		//tributado totalmente
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();
		icms00.setOrig(Torig.fromValue(orig));
		icms00.setCST("00");
		icms00.setModBC("3");
		icms00.setVBC(Str.doubleToStr2decimais(vBC));
		icms00.setPICMS(Str.doubleToStr2decimais(pIcms));
		icms00.setVICMS(Str.doubleToStr2decimais(vIcms));
		return icms00;
	}

	public static TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 getICMS60(Produto p)
	{
		//substuicao tributária (repasse)
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
		icms60.setOrig(Torig.fromValue(p.getNFeOrigem()));
		icms60.setCST("60");
		return icms60;
	}

	/**
	 * vNF is products minus discounts, e.g. 57.50 − 0.50 = 57.00. ST and the other fields not
	 * computed here stay at zero, even though getDet accumulates an ST value on the NF.
	 */
	private static TNFe.InfNFe.Total getTotal(double totVProd, double totVDesc, double totVBC, double totVICMS, double totVPIS, double totVCOFINS)
	{
		TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();
		TNFe.InfNFe.Total.ICMSTot icmstot = new TNFe.InfNFe.Total.ICMSTot();
		icmstot.setVBC(Str.doubleToStr2decimais(totVBC));
		icmstot.setVICMS(Str.doubleToStr2decimais(totVICMS));
		icmstot.setVICMSDeson(ZERO_000);
		icmstot.setVBCST(ZERO_000);
		icmstot.setVST(ZERO_000);
		icmstot.setVProd(Str.doubleToStr2decimais(totVProd));
		icmstot.setVFrete(ZERO_000);
		icmstot.setVSeg(ZERO_000);
		icmstot.setVDesc(Str.doubleToStr2decimais(totVDesc));
		icmstot.setVII(ZERO_000);
		//Produtos e servicos isentos de IPI
		icmstot.setVIPI(ZERO_000);

		icmstot.setVPIS(Str.doubleToStr2decimais(totVPIS));
		icmstot.setVCOFINS(Str.doubleToStr2decimais(totVCOFINS));

		icmstot.setVOutro(ZERO_000);

		icmstot.setVNF(Str.doubleToStr2decimais(totVProd-totVDesc));
		total.setICMSTot(icmstot);
		return total;
	}

	private static TNFe.InfNFe.Transp getTransp()
	{
		TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
		transp.setModFrete("9"); // 9 = sem ocorrência de transporte
		return transp;
	}

	/**
	 * Address parts are read by key from the company. An empty number is rejected, and the error
	 * message says to use SN.
	 */
	private static TNFe.InfNFe.Emit getEmit(NFeEmpresa nfeEmpresa)
	{
		TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
		emit.setCNPJ(nfeEmpresa.getCNPJ());
		emit.setXNome(nfeEmpresa.getRazao());
		emit.setXFant(nfeEmpresa.getFantasia());

		TEnderEmi enderEmit = new TEnderEmi();
		enderEmit.setXLgr(nfeEmpresa.getEndereco("xlgr"));

		String nro = nfeEmpresa.getEndereco("nro").trim();
		if(nro.isEmpty())
			throw new ToInterfaceException("Endereço do emitente sem número. Utilize SN para sem número.");
		enderEmit.setNro(nro);

		enderEmit.setXBairro(nfeEmpresa.getEndereco("xbairro"));

		//codigo municipio
		enderEmit.setCMun(nfeEmpresa.getMunicipio());
		enderEmit.setXMun(nfeEmpresa.getEndereco("xmun"));

		String uf = nfeEmpresa.getEndereco("enduf");

		// Enum.valueOf needs the exact constant name, so a UF in lower case or with spaces throws
		// IllegalArgumentException.
		enderEmit.setUF(TUfEmi.valueOf(uf)); //codigo da enum

		enderEmit.setCEP(nfeEmpresa.getEndereco("cep"));
		enderEmit.setCPais("1058");
		enderEmit.setXPais("Brasil");

		enderEmit.setFone(nfeEmpresa.getEndereco("fone"));
		emit.setEnderEmit(enderEmit);

		emit.setIE(nfeEmpresa.getIE());
		emit.setCRT(nfeEmpresa.getCRT());

		return emit;
	}

	/**
	 * Fills the identification block. cDV is computed from the fields set above it and emit, so
	 * any field the key reads must be set before that line.
	 */
	private static TNFe.InfNFe.Ide getIde(NFeEmpresa e, renrenix.entities.NF n, Venda v, TNFe.InfNFe.Emit emit)
	{
		TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
		ide.setCUF(TCodUfIBGE.fromValue(""+e.getUf()));

		// cNF is the sale id with "11" appended, passed through Str.str0 with width 8.
		String cnf = Str.str0(v.getVd()+"11",8);

		ide.setCNF(cnf);

		ide.setNatOp("Venda de Mercadoria");

		ide.setIndPag("0"); //a vista

		// Model 65 for NFC-e, 55 otherwise. The same flag chooses tpImp and indFinal, and whether
		// dhSaiEnt is set.
		ide.setMod(TMod.fromValue(n.isNFCe() ? "65" : "55"));

		ide.setSerie(""+n.getSerie());
		ide.setNNF(""+n.getNnf());

		ide.setDhEmi(Datetime.utcString(n.getHrEnvio()));
		if(!n.isNFCe())
			ide.setDhSaiEnt(Datetime.utcString(n.getHrEnvio()));

		ide.setTpNF("1");

		ide.setIdDest("1"); //1-Interna; 2-Interestadual; 3-Exterior

		//codigo municipio
		ide.setCMunFG(e.getMunicipio());

		ide.setTpImp(n.isNFCe() ? "4" : "1"); //1 = DANFE normal; = 4 DANFE NFC-e;

		ide.setTpEmis("1");
		// The check digit is the mod-11 digit over the key without digit, built from this ide and
		// emit. getNFe then uses it inside the full key.
		ide.setCDV(""+NFeUtil.getDVModulo11(NFeUtil.getChaveDeAcessoSemDigito(ide, emit)));
		// tpAmb 2 marks homologation and 1 production, matching the test texts written in getDest
		// and getDet.
		ide.setTpAmb(TAmb.fromValue(n.isHomologacao()?"2":"1"));
		ide.setFinNFe(TFinNFe.fromValue("1"));

		if(n.isNFCe())
			ide.setIndFinal("1");//consumidor final
		else
			ide.setIndFinal("0");

		ide.setIndPres("1"); //operacao presencial
		ide.setProcEmi(TProcEmi.fromValue("0")); //aplicativo do contribuinte
		ide.setVerProc("3.10");
		return ide;
	}


}
