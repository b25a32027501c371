/*
 * Turns a sale into the CFe object tree and turns a stored CFe into its cancellation request.
 * getCFe reads the AC signature and CNPJ settings and builds the Ide, Emit and Dest groups. It
 * then sends each live sale item through getDet and each extra charge (tip, couvert, valet)
 * through getDetRepiqueCouvertManobrista, summing the Det2 values they return into totals. It
 * writes the net total onto the NF and builds the payment groups with getMPs. getCFeCanc parses
 * the stored XML back and copies its identification into a CFeCanc.
 */
package renrenix.nfe;

import cfe.schemas.V0008.CFe;
import cfe.schemas.V0008.CFe.InfCFe;
import cfe.schemas.V0008.CFe.InfCFe.Dest;
import cfe.schemas.V0008.CFe.InfCFe.Det;
import cfe.schemas.V0008.CFe.InfCFe.Det.Imposto;
import cfe.schemas.V0008.CFe.InfCFe.Det.Imposto.COFINS;
import cfe.schemas.V0008.CFe.InfCFe.Det.Imposto.ICMS.ICMS00;
import cfe.schemas.V0008.CFe.InfCFe.Det.Imposto.ICMS.ICMS40;
import cfe.schemas.V0008.CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102;
import cfe.schemas.V0008.CFe.InfCFe.Det.Imposto.PIS;
import cfe.schemas.V0008.CFe.InfCFe.Det.Prod;
import cfe.schemas.V0008.CFe.InfCFe.Det.Prod.ObsFiscoDet;
import cfe.schemas.V0008.CFe.InfCFe.Emit;
import cfe.schemas.V0008.CFe.InfCFe.Pgto;
import cfe.schemas.V0008.CFe.InfCFe.Pgto.MP;
import cfe.schemas.V0008.canc.CFeCanc;

import renrenix.cmds.ConfigCmd;
import renrenix.entities.Config;
import renrenix.entities.Config.ADICIONAIS;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.io.StringReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class CFeMapper_0008
{
	/**
	 * Builds one item line and returns it in a Det2 with the amounts getCFe adds up. Any exception
	 * thrown here is caught by getCFe and rethrown naming the item.
	 */
	private static Det2 getDet(NF n, int i, VendaItem vi, boolean isSimples, boolean versao8, double tributosIbpt)
	{
		Produto p = new Produto().setAll(vi);

		Det2 detRes = new Det2();
		CFe.InfCFe.Det det = new CFe.InfCFe.Det();
		detRes.det = det;
		det.setNItem("" + i);
		Prod prod = new CFe.InfCFe.Det.Prod();
		prod.setCProd("" + p.getPrd());
		String ean = p.getNFeEAN();
		if (ean.isEmpty() == false)
			prod.setCEAN(ean);
		String desc = vi.getDesc().trim();
		desc = Str.noStrangeChars(Str.noAccent(desc));
		prod.setXProd(desc);
		String ncm = p.getNFeNCM().trim();
		// The NCM must have exactly 8 digits, except for the literal code "99", which passes
		// unchanged.
		if (ncm.length() != 8)
			if (ncm.equals("99") == false)
				throw new ToInterfaceException("NCM deve conter os 8 dígitos para NFCe. Produto [" + vi.getDesc() + "]");
		prod.setNCM(ncm);
		String unid = vi.getUnid();
		if (unid == null || unid.isEmpty())
			unid = "UN";
		else if (unid.length() > 6)
			if (Str.onlyDigits(unid).isEmpty())
				unid = unid.substring(0, 6);
			else
			{
				unid = unid.replaceAll("\\d", " ");
				unid = unid.substring(0, unid.indexOf(' '));
				if (unid.length() > 6)
					unid = unid.substring(0, 6);
				if (unid.isEmpty())
					unid = vi.getUnid().substring(0, 6);
			}
		prod.setUCom(unid);

		prod.setQCom(Str.doubleToStr4decimais(vi.getQtd()));


		double vUnit = Util.round2(vi.getVrUnitario());
		// The gross value uses the unit price after rounding, so it matches what is printed in
		// vUnCom. Quantity 3 at 2.50 gives 7.50, and a 0.50 discount gives vBC 7.00.
		double vCheio = Util.round2(vi.getQtd() * vUnit);
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		double desconto = Util.round2(vi.getVrDesconto());
		if (desconto != 0)
			prod.setVDesc(Str.doubleToStr2decimais(desconto));

		detRes.vDesconto = desconto;
		detRes.vUnit = vUnit;
		detRes.vCheio = vCheio;
		detRes.qtd = vi.getQtd();
		double vBC = Util.round3(detRes.vCheio - desconto);

		prod.setIndRegra("A");

		String csosn = p.getNFeCSOSN();
		String cfop = "5102";
		// Wrapping the code in pipes makes only whole-code matches count, so "50" or "0" do not
		// match "500" or "10". These tax-substitution codes switch the CFOP to 5405 and carry the
		// CEST: as a tag in version 0.08, otherwise as a detail observation.
		if ("|10|60|500|".indexOf("|" + csosn + "|") != -1)
		{
			cfop = "5405";
			String cest = Str.onlyDigits(p.getNFeCEST());
			if (cest.isEmpty() == false)
			{
				if (versao8)
					prod.setCEST(cest);
				else
				{
					ObsFiscoDet obs = new CFe.InfCFe.Det.Prod.ObsFiscoDet();
					obs.setXCampoDet("Cod. CEST");
					obs.setXTextoDet(cest);
					prod.getObsFiscoDet().add(obs);
				}
			}
		}
		prod.setCFOP(cfop);
		det.setProd(prod);
		Imposto imposto = new CFe.InfCFe.Det.Imposto();

		// The approximate tax is a percentage of vBC. For example, 7.00 at 13.45 gives 0.9415,
		// written as two decimals.
		double tributos = vBC * tributosIbpt / 100;
		imposto.setVItem12741(Str.doubleToStr2decimais(tributos));
		CFe.InfCFe.Det.Imposto.ICMS icms = new CFe.InfCFe.Det.Imposto.ICMS();

		// Under the simplified regime only codes 102 and 500 are accepted. Otherwise only 00
		// (taxed, whose ICMS and base feed the totals) and 40/60 (no ICMS value) are accepted. Any
		// other code throws.
		if (isSimples)
		{
			if (csosn.equals("102") || csosn.equals("500"))
			{
				CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 icms102 = getICMSSN102(p);
				icms.setICMSSN102(icms102);
			}
			else
				throw new RuntimeException("CSOSN não implementado ["
						+ csosn
						+ "/"
						+ (isSimples ? "SIMPLES" : "TRIB.INT")
						+ "] Produto [" + vi.getDesc() + "]");
		}
		else
		{
			if (csosn.equals("00"))
			{
				double vIcms = Util.round2(p.getNFeICMS() * vBC / 100d);
				detRes.vICMS = vIcms;
				detRes.vBC = vBC;

				CFe.InfCFe.Det.Imposto.ICMS.ICMS00 icms00 = getICMS00(p.getNFeOrigem(), p.getNFeICMS(), vBC, vIcms, csosn);
				icms.setICMS00(icms00);
			}
			else if (csosn.equals("60") || csosn.equals("40"))
			{
				CFe.InfCFe.Det.Imposto.ICMS.ICMS40 icms40 = getICMS40(p);
				icms.setICMS40(icms40);
			}
			else
				throw new RuntimeException("CSOSN não implementado ["
						+ csosn
						+ "/"
						+ (isSimples ? "SIMPLES" : "TRIB.INT")
						+ "] Produto [" + vi.getDesc() + "]");
		}

		imposto.setICMS(icms);

		
		
		String cstPisCofins = p.getNFeCSTPisCofins();
		double pPis = p.getNFePIS();
		double pCofins = p.getNFeCOFINS();
		
		// Simplified-regime companies, and products with no CST and zero rates, get zeroed groups
		// under CST 99. An empty CST with a non-zero rate defaults to 01.
		if (isSimples || (cstPisCofins.isEmpty() && pPis + pCofins == 0))
		{
			CFe.InfCFe.Det.Imposto.PIS pis = getPIS_ZERO("99");
			imposto.setPIS(pis);
			
			CFe.InfCFe.Det.Imposto.COFINS cofins = getCOFINS_ZERO("99");
			imposto.setCOFINS(cofins);
		}
		else
		{
			if (cstPisCofins.isEmpty())
				cstPisCofins = "01";

			if (cstPisCofins.equalsIgnoreCase("01") || cstPisCofins.equalsIgnoreCase("02"))
			{
				double vPIS = Util.round2(vBC * pPis / 100d);
				double vCOFINS = Util.round2(vBC * pCofins / 100d);
				detRes.vPIS = vPIS;
				detRes.vCOFINS = vCOFINS;

				CFe.InfCFe.Det.Imposto.PIS pis = getPIS_Aliq(vBC, vPIS, pPis, cstPisCofins);
				imposto.setPIS(pis);
				
				CFe.InfCFe.Det.Imposto.COFINS cofins = getCOFINS_Aliq(vBC, vCOFINS, pCofins, cstPisCofins);
				imposto.setCOFINS(cofins);
			}
			else if (cstPisCofins.compareTo("04") >= 0 && cstPisCofins.compareTo("09") <= 0)
			{
				
				CFe.InfCFe.Det.Imposto.PIS pis = getPIS_NT(cstPisCofins);
				imposto.setPIS(pis);
				
				CFe.InfCFe.Det.Imposto.COFINS cofins = getCOFINS_NT(cstPisCofins);
				imposto.setCOFINS(cofins);
			}
			else if (cstPisCofins.equals("99"))
			{

				CFe.InfCFe.Det.Imposto.PIS pis = getPIS_ZERO(cstPisCofins);
				imposto.setPIS(pis);
				
				CFe.InfCFe.Det.Imposto.COFINS cofins = getCOFINS_ZERO(cstPisCofins);
				imposto.setCOFINS(cofins);
			}
			else
				throw new RuntimeException(
						"CST de Pis/Pasep não implementado [" + cstPisCofins
								+ "/"
								+ (isSimples ? "SIMPLES" : "TRIB.INT")
								+ "] Produto [" + vi.getDesc() + "]");
		}

		det.setImposto(imposto);
		
		
		return detRes;
	}

	
	/**
	 * Percentages are stored divided by 100 with four decimals, so 3.0 becomes 0.0300. The
	 * computed vCOFINS is not written into the group.
	 */
	private static COFINS getCOFINS_Aliq(double vBC, double vCOFINS, double pCOFINS, String cst)
	{
		CFe.InfCFe.Det.Imposto.COFINS cofins = new CFe.InfCFe.Det.Imposto.COFINS();
		
		CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = new CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq();
		cofinsAliq.setCST(cst);
		cofinsAliq.setPCOFINS(Str.doubleToStr4decimais(pCOFINS / 100d));
		cofinsAliq.setVBC(Str.doubleToStr2decimais(vBC));
		cofins.setCOFINSAliq(cofinsAliq);
		
		return cofins;
	}

	/**
	 * Fills the "other" COFINS group with a zero rate and a zero base, added as pCOFINS then vBC.
	 */
	private static COFINS getCOFINS_ZERO(String cst)
	{

		CFe.InfCFe.Det.Imposto.COFINS cofins = new CFe.InfCFe.Det.Imposto.COFINS();
		
		CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr cofinsoutr = new CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr();
		cofinsoutr.setCST(cst);
		
		JAXBElement<String> pCofinsElement = new JAXBElement<String>(new QName("pCOFINS"), String.class, "0.0000");
		cofinsoutr.getQBCProdOrVAliqProd().add(pCofinsElement);
		JAXBElement<String> vBCElement = new JAXBElement<String>(new QName("vBC"), String.class, "0.00");
		cofinsoutr.getQBCProdOrVAliqProd().add(vBCElement);
		
		cofins.setCOFINSOutr(cofinsoutr);
		return cofins;
	}

	private static COFINS getCOFINS_NT(String cst)
	{

		CFe.InfCFe.Det.Imposto.COFINS cofins = new CFe.InfCFe.Det.Imposto.COFINS();
		
		CFe.InfCFe.Det.Imposto.COFINS.COFINSNT cofinsNT = new CFe.InfCFe.Det.Imposto.COFINS.COFINSNT();
		cofinsNT.setCST(cst);
		cofins.setCOFINSNT(cofinsNT);
		return cofins;
	}

	private static CFe.InfCFe.Det.Imposto.PIS getPIS_Aliq(double vBC, double vPIS, double pPIS, String cst)
	{

		CFe.InfCFe.Det.Imposto.PIS pis = new CFe.InfCFe.Det.Imposto.PIS();
		
		CFe.InfCFe.Det.Imposto.PIS.PISAliq pisAliq = new CFe.InfCFe.Det.Imposto.PIS.PISAliq();
		pisAliq.setCST(cst);
		pisAliq.setPPIS(Str.doubleToStr4decimais(pPIS / 100d));
		pisAliq.setVBC(Str.doubleToStr2decimais(vBC));
		pis.setPISAliq(pisAliq);
		
		return pis;
	}

	/**
	 * Same zeroed layout as getCOFINS_ZERO, with the elements pPIS and vBC under the given CST.
	 */
	private static PIS getPIS_ZERO(String cstPisCofins)
	{

		CFe.InfCFe.Det.Imposto.PIS pis = new CFe.InfCFe.Det.Imposto.PIS();
		
		CFe.InfCFe.Det.Imposto.PIS.PISOutr pisoutr = new CFe.InfCFe.Det.Imposto.PIS.PISOutr();
		pisoutr.setCST(cstPisCofins);
		JAXBElement<String> pPisElement = new JAXBElement<String>(new QName("pPIS"), String.class, "0.0000");
		pisoutr.getQBCProdOrVAliqProd().add(pPisElement);
		JAXBElement<String> vBCElement = new JAXBElement<String>(new QName("vBC"), String.class, "0.00");
		pisoutr.getQBCProdOrVAliqProd().add(vBCElement);

		pis.setPISOutr(pisoutr);
		return pis;
	}

	private static CFe.InfCFe.Det.Imposto.PIS getPIS_NT(String cst)
	{
		CFe.InfCFe.Det.Imposto.PIS pis = new CFe.InfCFe.Det.Imposto.PIS();
		CFe.InfCFe.Det.Imposto.PIS.PISNT pisnt = new CFe.InfCFe.Det.Imposto.PIS.PISNT();
		pisnt.setCST(cst);
		pis.setPISNT(pisnt);
		return pis;
	}

	/**
	 * Only origin, CST and the rate formatted with two decimals are written.
	 */
	private static CFe.InfCFe.Det.Imposto.ICMS.ICMS00 getICMS00(String orig, double pIcms, double vBC, double vIcms, String csosn)
	{
		ICMS00 icms00 = new CFe.InfCFe.Det.Imposto.ICMS.ICMS00();
		icms00.setOrig(orig);
		icms00.setCST(csosn);
		icms00.setPICMS(Str.doubleToStr2decimais(pIcms));
		return icms00;
	}

	/**
	 * The product's CSOSN field is written as the CST, so the 40 or 60 chosen in getDet is kept.
	 */
	private static CFe.InfCFe.Det.Imposto.ICMS.ICMS40 getICMS40(Produto p)
	{
		CFe.InfCFe.Det.Imposto.ICMS.ICMS40 icms40 = new CFe.InfCFe.Det.Imposto.ICMS.ICMS40();
		icms40.setOrig(p.getNFeOrigem());
		icms40.setCST(p.getNFeCSOSN());
		return icms40;
	}

	private static CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 getICMSSN102(Produto p)
	{
		ICMSSN102 icms102 = new CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102();
		icms102.setOrig(p.getNFeOrigem());
		icms102.setCSOSN(p.getNFeCSOSN());
		return icms102;
	}
	
	/**
	 * Builds a line for charges that have no product: fixed code, NCM 00000000, unit UN and CFOP
	 * 5102. How it is taxed depends on cfgTributacao.
	 */
	private static Det2 getDetRepiqueCouvertManobrista(int i, String codigo, String desc, ADICIONAIS cfgTributacao, int qtd, double vUnit, double desconto, boolean compoeTotal, boolean simples, double tributosIbpt)
	{
		
		Det2 detRes = new Det2();
		CFe.InfCFe.Det det = new CFe.InfCFe.Det();
		detRes.det = det;
		det.setNItem("" + i);
		Prod prod = new CFe.InfCFe.Det.Prod();
		prod.setCProd(codigo);
		prod.setXProd(desc.trim());
		String ncm = "00000000";
		prod.setNCM(ncm);
		prod.setUCom("UN");
		prod.setQCom(Str.doubleToStr4decimais(qtd));
		prod.setVUnCom(Str.doubleToStr2decimais(vUnit));
		if (desconto != 0)
			prod.setVDesc(Str.doubleToStr2decimais(desconto));
		prod.setIndRegra("A");
		String cfop = "5102";
		prod.setCFOP(cfop);
		det.setProd(prod);
		Imposto imposto = new CFe.InfCFe.Det.Imposto();

		boolean jaFoiPisCofins = false;
		// Exempt lines get CSOSN 400 or CST 40 and no approximate tax value.
		if (cfgTributacao == Config.ADICIONAIS.ITEM_ISENTO)
		{
			CFe.InfCFe.Det.Imposto.ICMS icms = new CFe.InfCFe.Det.Imposto.ICMS();
			if (simples) {
				CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 icms102 = new CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102();
				icms102.setOrig("0");
				icms102.setCSOSN("400");
				icms.setICMSSN102(icms102);
				
			}
			else
			{
				ICMS40 icms40 = new CFe.InfCFe.Det.Imposto.ICMS.ICMS40();
				icms40.setOrig("0");
				icms40.setCST("40");
				icms.setICMS40(icms40);
			}
			imposto.setICMS(icms);
		}
		else if (cfgTributacao == Config.ADICIONAIS.ITEM)
		{
			// Taxable lines outside the simplified regime use fixed rates: 12 for ICMS, 0.65 for
			// PIS and 3.0 for COFINS. With quantity 2 at 10.00, vBC is 20.00, giving ICMS 2.40,
			// PIS 0.13 and COFINS 0.60.
			double vBC = Util.round3(qtd * vUnit - desconto);
			double tributos = vBC * tributosIbpt / 100;
			imposto.setVItem12741(Str.doubleToStr2decimais(tributos));
			CFe.InfCFe.Det.Imposto.ICMS icms = new CFe.InfCFe.Det.Imposto.ICMS();
			if (simples) {
				CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 icms102 = new CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102();
				icms102.setOrig("0");
				icms102.setCSOSN("102");
				icms.setICMSSN102(icms102);
			}
			else {
				double vIcms = Util.round2(12 * vBC / 100d);
				detRes.vICMS = vIcms;
				detRes.vBC = vBC;
				
				CFe.InfCFe.Det.Imposto.ICMS.ICMS00 icms00 = getICMS00("0", 12, vBC, vIcms, "00");
				icms.setICMS00(icms00);
				
				double vPIS = Util.round2(0.65 * vBC / 100d);
				detRes.vPIS = vPIS;
				detRes.vBC = vBC;
				
				CFe.InfCFe.Det.Imposto.PIS pis = getPIS_Aliq(vBC, vPIS, 0.65, "01");
				imposto.setPIS(pis);
				
				double vCOFINS = Util.round2(3.0 * vBC / 100d); 
				detRes.vCOFINS = vCOFINS;
				detRes.vBC = vBC;
				
				CFe.InfCFe.Det.Imposto.COFINS cofins = getCOFINS_Aliq(vBC, vCOFINS, 3.0, "01");
				imposto.setCOFINS(cofins); 
				jaFoiPisCofins = true;

			}
			imposto.setICMS(icms);
		}
		else if (cfgTributacao == ADICIONAIS.ITEM_ISS)
		{
			throw new RuntimeException("NÃO IMPLEMENTADO ISS");
		}
		// Zeroed PIS/COFINS groups are added unless the taxed branch already set the rated ones,
		// so those are never overwritten.
		if (!jaFoiPisCofins) {
			CFe.InfCFe.Det.Imposto.PIS pis = getPIS_ZERO("99");
			imposto.setPIS(pis);
	
			CFe.InfCFe.Det.Imposto.COFINS cofins = getCOFINS_ZERO("99");
			imposto.setCOFINS(cofins); 
		}

		det.setImposto(imposto);
		
		return detRes;
	}


	/**
	 * Groups payments by payment type plus operator and sums the values within a group. For
	 * example, two card payments of 30 and 20 with the same key give one MP of 50.00.
	 */
	private static Hashtable<String, MP> getMPs(Venda v, double totTotal)
	{
		Hashtable<String, MP> detPags = new Hashtable<String, MP>();
		
		
		double soma = 0;
		List<VendaPagamento> list = v.getTransient(VendaPagamento.class);
		
		for (VendaPagamento p : list)
		{
			int operadora = p.getFpgOperadora();
			// Payments with no operator go under 999, written through Str.str0 with width 3 as the
			// card administrator code.
			if (operadora == 0)
				operadora = 999;
			MP m = detPags.get(p.getFpgNFeTPag() + "-" + operadora);
			if (m == null)
			{
				m = new MP();
				m.setCMP(p.getFpgNFeTPag());
				m.setVMP(Str.doubleToStr2decimais(p.getValor()));
				
				m.setCAdmC(Str.str0(operadora, 3));
				
				detPags.put(p.getFpgNFeTPag() + "-" + operadora, m);
			}
			else
				m.setVMP(Str.doubleToStr2decimais(p.getValor() + Str.strToDouble(m.getVMP())));

			soma += p.getValor();
		}
		Set<Map.Entry<String, MP>> pp = detPags.entrySet();
		boolean negativo = false;
		for (Map.Entry<String, MP> p : pp)
			if (Str.strToDouble(p.getValue().getVMP()) < 0)
			{
				negativo = true;
				break;
			}
		// If any group sums to a negative value, all groups are replaced by one code 99 holding
		// the overall sum. For example, type 01 50.00 and type 03 -10.00 become one 99 of 40.00.
		if (negativo)
		{
			MP m = new MP();
			m.setCMP("99");
			m.setVMP(Str.doubleToStr2decimais(Util.round2(soma)));
			detPags.clear();
			detPags.put("99", m);
		}

		return detPags;
	}

	private static CFe.InfCFe.Total getTotal(double totVProd, double totVDesc, double totVBC, double totVICMS, double totVPIS, double totVCOFINS)
	{
		CFe.InfCFe.Total total = new CFe.InfCFe.Total();
		

		return total;
	}
	
	/**
	 * Keeps only the digits of CNPJ and IE and requires the IE to have at least 2 digits. Below
	 * version 0.08, a shorter IE is left-padded with zeros to 12, so "1234567" becomes
	 * "000001234567".
	 */
	private static Emit getEmit(String cnpj, String ie, boolean versao8) {
		Emit emit = new CFe.InfCFe.Emit();
		emit.setCNPJ(Str.onlyDigits(cnpj));
		String s = Str.onlyDigits(ie);
		if (s.length() < 2)
			throw new ToInterfaceException("Inscrição Estadual inválida [" + s + "]");
		emit.setIE(!versao8 && s.length() < 12 ? Str.right("000000000000" + s, 12) : s);
		emit.setIndRatISSQN("N");
		
		return emit;
	}

	
	/**
	 * Returns an empty Dest, not null, when no CPF/CNPJ digits are given. 14 digits fill CNPJ, 11
	 * fill CPF, and any other length throws. The trimmed name is set when it is not blank.
	 */
	public static Dest getDest(String cpf, String xNome)
	{
		boolean tem = false;
		Dest dest = new CFe.InfCFe.Dest();
		if (cpf == null)
			return dest;
		String cpfCnpj = Str.onlyDigits(cpf.trim());
		if (cpfCnpj.isEmpty())
			return dest;
		String s = xNome.trim();
				
		if (cpfCnpj.length() == 14)
		{
			dest.setCNPJ(cpfCnpj);
			tem = true;
		}
		else if (cpfCnpj.length() == 11)
		{		
			dest.setCPF(cpfCnpj);
			tem = true;
		}
		else
			throw new ToInterfaceException("CPF/CNPJ inválido [" + cpfCnpj + "]");
		if (s.isEmpty() == false)
		{
			dest.setXNome(s);
			tem = true;
		}
		if (tem == false)
			return null;
		
	
		return dest;
	}

	/**
	 * Builds the full CFe. In homologation the AC signature, AC CNPJ, emitter CNPJ and IE come
	 * from the homologation settings; otherwise they come from the production settings and the
	 * company record. A missing signature or AC CNPJ throws, naming the setting.
	 */
	public static CFe getCFe(NFeEmpresa e, NF n, Venda v, double tributosIbpt) throws SQLException, ParseException
	{
		Date vigencia0008 = Datetime.toDate_YYYY_MM_DD("2019-01-01"); 
		Venda venda = v;
		
		new Date().after(vigencia0008);
		boolean versao8 = false;
		
		String signAC = n.isHomologacao() ? ConfigCmd.getStringConfig(e.getEmp(), Config.V.FISCAL_MFe_HOMOLOGACAO_SIGN_AC) : ConfigCmd.getStringConfig(e.getEmp(), Config.V.FISCAL_CE_SIGN_AC);
		if(signAC.isEmpty())
			throw new ToInterfaceException("Faltando configuração de variável:" + (n.isHomologacao() ? Config.V.FISCAL_MFe_HOMOLOGACAO_SIGN_AC.desc() : Config.V.FISCAL_CE_SIGN_AC.desc()));

		String cnpjAC = n.isHomologacao() ? ConfigCmd.getStringConfig(e.getEmp(), Config.V.FISCAL_MFe_HOMOLOGACAO_CNPJ_AC) : ConfigCmd.getStringConfig(e.getEmp(), Config.V.FISCAL_CE_CNPJ_AC);
		if(cnpjAC.isEmpty())
			throw new ToInterfaceException("Faltando configuração de variável:" + (n.isHomologacao() ? Config.V.FISCAL_MFe_HOMOLOGACAO_CNPJ_AC.desc() : Config.V.FISCAL_CE_CNPJ_AC.desc()));
		
		CFe cfe = new CFe();
		InfCFe infCFe = new CFe.InfCFe();
		cfe.setInfCFe(infCFe);
		// versao8 picks the schema version for the whole document and is also passed to getEmit
		// and getDet, where it changes IE padding and CEST placement.
		infCFe.setVersaoDadosEnt(versao8 ? "0.08" : "0.07");
		
		CFe.InfCFe.Ide ide = new CFe.InfCFe.Ide();
		ide.setSignAC(signAC);
		ide.setCNPJ(cnpjAC);
		ide.setNumeroCaixa("001");
		infCFe.setIde(ide);
		
		String cnpj = n.isHomologacao() ? ConfigCmd.getStringConfig(e.getEmp(), Config.V.FISCAL_MFe_HOMOLOGACAO_CNPJ) : e.getCNPJ();
		String ie = n.isHomologacao() ? ConfigCmd.getStringConfig(e.getEmp(), Config.V.FISCAL_MFe_HOMOLOGACAO_IE) : e.getIE();
		
		
		Emit emit = getEmit(cnpj, ie, versao8);

		infCFe.setEmit(emit);
		
		Dest dest = getDest(v.getCpf(), v.getNome());
		infCFe.setDest(dest);
		
		
		
		double totVProd = 0d;
		double totVDesc = 0d;
		double totVBC = 0d;
		double totVICMS = 0d;
		double totVPIS = 0d;
		double totVCOFINS = 0d;
		
		int i = 0;
		List<VendaItem> itens = v.getTransient(VendaItem.class);
		// Transferred or cancelled items are skipped before i is incremented, so item numbers stay
		// contiguous from 1.
		for (VendaItem vi : itens)
		{
			if (vi.isTransferidoOuCancelado())
			{
				venda = v;
				continue;
			}
			i++;
			try {
				Det2 detRes = getDet(n, i, vi, e.isSimples(), versao8, tributosIbpt);
				infCFe.getDet().add(detRes.det);
				totVProd += detRes.vCheio;
				totVDesc += detRes.vDesconto;
				totVBC += detRes.vBC;
				totVICMS += detRes.vICMS;
				totVPIS += detRes.vPIS;
				totVCOFINS += detRes.vCOFINS;
				venda = v;
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
				throw new ToInterfaceException("Item com dados inválidos. Verifique cadastro: " + vi.getDesc(), ee);
			}
		}
		// Tip and extras are merged into one exempt line, code 99999, with quantity 1. Gross
		// totals use the sale's own amounts, while base and taxes come from the Det2.
		if (v.getVrRepique() + v.getVrExtras() > 0)
		{
			i++;
			Det2 detRes = getDetRepiqueCouvertManobrista(i, "99999", "GORJETA", Config.ADICIONAIS.ITEM_ISENTO, 1, v.getVrRepique() + v.getVrExtras(), 0, true, e.isSimples(), tributosIbpt);
			infCFe.getDet().add(detRes.det);
			totVProd += v.getVrRepique() + v.getVrExtras();
			totVBC += detRes.vBC;
			totVICMS += detRes.vICMS;
			totVPIS += detRes.vPIS;
			totVCOFINS += detRes.vCOFINS;
				
		}
		if (v.getVrCouvert() > 0) {
			i++;
			// The unit price is the couvert total divided by its quantity, so a total of 30.00 for
			// quantity 3 is written as 3 × 10.00.
			Det2 detRes = getDetRepiqueCouvertManobrista(i, "99998", "COUVERT", Config.ADICIONAIS.ITEM, v.getQtdCouvert(), v.getVrCouvert() / v.getQtdCouvert(), 0, true, e.isSimples(), tributosIbpt);
			infCFe.getDet().add(detRes.det);
			totVProd += v.getVrCouvert();
			totVBC += detRes.vBC;
			totVICMS += detRes.vICMS;
			totVPIS += detRes.vPIS;
			totVCOFINS += detRes.vCOFINS;
				
		}
		if (v.getVrManobrista() > 0) {
			i++;
			Det2 detRes = getDetRepiqueCouvertManobrista(i, "99997", "MANOBRISTA", Config.ADICIONAIS.ITEM, v.getQtdManobrista(), v.getVrManobrista() / v.getQtdManobrista(), 0, true, e.isSimples(), tributosIbpt);
			infCFe.getDet().add(detRes.det);
			totVProd += v.getVrManobrista();
			totVBC += detRes.vBC;
			totVICMS += detRes.vICMS;
			totVPIS += detRes.vPIS;
			totVCOFINS += detRes.vCOFINS;
				
		}
		// The NF total is gross minus item discounts rounded to cents. The extra lines add no
		// discount.
		n.setVrTotal(Util.round2(totVProd - totVDesc));
		CFe.InfCFe.Total total = getTotal(totVProd, totVDesc,
			totVBC, totVICMS, totVPIS, totVCOFINS);
		infCFe.setTotal(total);
		double totTotal = totVProd - totVDesc;
		
		
		Hashtable<String, MP> mps = getMPs(venda, totTotal);
		Pgto pgto = new CFe.InfCFe.Pgto();
		// Hashtable iteration order is unspecified, so the MP groups can appear in any order.
		for (MP mp : mps.values())
			pgto.getMP().add(mp);
		infCFe.setPgto(pgto);
		
	 
	
		return cfe;
	}

	/**
	 * Per-line results: the built Det plus amounts for the totals. vBC and vICMS stay 0 unless an
	 * ICMS00 group was built, and vPIS/vCOFINS stay 0 unless rated groups were built.
	 */
	public static class Det2
	{
		public double qtd;
		public double vCheio;
		public double vDesconto;
		public double vBC;
		public double vICMS;
		public double vUnit;
		public double vCOFINS;
		public double vPIS;
		public Det det;
	}

	/**
	 * Unlike the two-argument overload, returns null when no CPF/CNPJ digits are present and
	 * always returns a Dest otherwise. The same 14/11-digit rule applies.
	 */
	public static CFe.InfCFe.Dest getDest(NF n, String cpf, String xNome, String email)
	{
		
		if (cpf == null)
			return null;
		
		
		String cpfCnpj = Str.onlyDigits(cpf.trim());
		if (cpfCnpj.isEmpty())
			return null;
		String s = xNome.trim();
	
		CFe.InfCFe.Dest dest = new CFe.InfCFe.Dest();
		if (cpfCnpj.length() == 14)
			dest.setCNPJ(cpfCnpj);
		else if (cpfCnpj.length() == 11)
			dest.setCPF(cpfCnpj);
		else
			throw new ToInterfaceException("CPF/CNPJ inválido [" + cpfCnpj + "]");
		if (s.isEmpty() == false)
			dest.setXNome(s);
		return dest;
	}


	/**
	 * Uses the XML held on the NF, or the stored record's XML when that is empty, and unmarshals
	 * it with JAXB.
	 */
	public static CFeCanc getCFeCanc(NF n) throws SQLException
	{
		
		String xml = n.getXml();
		if (xml.isEmpty())
			xml = n.retrieve().getXml();
		StringReader reader = new StringReader(xml);
		CFe cfe = JAXB.unmarshal(reader, CFe.class);
		reader.close();

		CFe.InfCFe infCFeOrig = cfe.getInfCFe();

		// The parsed Id must end with the NF key; otherwise the cancellation would point to a
		// different document.
		if (infCFeOrig.getId().endsWith(n.getChave()) == false)
			throw new RuntimeException("Chave não coincidente [" + infCFeOrig.getId() + "," + n.getChave() + "]");
		
		CFe.InfCFe.Ide ideOrig = infCFeOrig.getIde();
		CFe.InfCFe.Emit emitOrig = infCFeOrig.getEmit(); 
		emitOrig.getEnderEmit();
		infCFeOrig.getDest();
		infCFeOrig.getTotal();
		infCFeOrig.getInfAdic();
		CFeCanc cfeCanc = new CFeCanc();
		cfeCanc.setInfCFe(new CFeCanc.InfCFe());
		// The cancelled key is the NF key prefixed with "CFe". Emit, Dest and Total are created
		// empty, and only CNPJ, signature and register number are copied from the original Ide.
		cfeCanc.getInfCFe().setChCanc("CFe" + n.getChave());
		cfeCanc.getInfCFe().setIde(new CFeCanc.InfCFe.Ide());
		cfeCanc.getInfCFe().setEmit(new CFeCanc.InfCFe.Emit());
		cfeCanc.getInfCFe().setDest(new CFeCanc.InfCFe.Dest());
		cfeCanc.getInfCFe().setTotal(new CFeCanc.InfCFe.Total());
		
		
		cfeCanc.getInfCFe().getIde().setCNPJ(ideOrig.getCNPJ());
		cfeCanc.getInfCFe().getIde().setSignAC(ideOrig.getSignAC());
		cfeCanc.getInfCFe().getIde().setNumeroCaixa(ideOrig.getNumeroCaixa());
		
		return cfeCanc;
	}




}
