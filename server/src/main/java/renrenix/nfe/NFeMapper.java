/*
 * Reads a fiscal document XML held in an Arquivo and turns it into supplier, item and installment
 * data. processaArquivo parses the XML, records type, key, supplier, date and value on the
 * Arquivo, then builds items through getNFeItens and getNFeItem, spreads the value of items
 * flagged to be diluted over the other items, and collects installments. Items and installments
 * are left on the Arquivo as transients keyed by class. Each of the three schema generations
 * (nfe2, PL_008i2 nfe3, PL_009 nfe4) has its own branch with the same field mapping. Supplier, CC,
 * company and supplier-product rows may be inserted or updated along the way.
 */
package renrenix.nfe;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.GoogleCmd;
import renrenix.entities.Arquivo;
import renrenix.entities.CC;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.Config;
import renrenix.entities.Fornecedor;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Venda;
import renrenix.entities.VendaPagamento;

import guru.Init;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import nfe.NFeUtil;
import nfe.OutroDocumentoFiscal;
import nfe.schemas.download.TRetDownloadNFe;

import org.apache.log4j.Logger;

import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class NFeMapper {

	private static final String ZERO_000 = "0.00";
	
	private static final Logger LOGGER = Constantes.LOGGER;

	/**
	 * Manual run against the test instance: loads one Arquivo by fixed keys, processes it and
	 * prints the items processaArquivo stored as a transient.
	 */
	public static void main(String[] args) throws Exception {
		Init.init(true, Init.INSTANCIA.TESTE);
		
		Arquivo A = new Arquivo(100, 2681).retrieve();

		NFeMapper.processaArquivo(A);

		List<CompraItem> itens = (List<CompraItem>) A.getTransient(CompraItem.class);
		for(CompraItem c : itens) {
			System.out.println(c);
		}
	}

	/**
	 * Processa o XML do arquivo, associando fornecedor, itens e duplicatas.
	 * @param A arquivo com o XML da nota
	 * @return o documento fiscal lido, ou null se n\u00e3o houver conte\u00fado ou fornecedor
	 * @throws Exception 
	 */
	public static Object processaArquivo(Arquivo A) throws Exception {
		// Company id used for every lookup and insert below, so suppliers and products are always
		// scoped to the Arquivo's company.
		final int emp = A.getEmp();

		String xml = A.getConteudo();

		// Empty or missing content returns null before any field of the Arquivo is touched.
		if (xml==null || xml.isEmpty() ) {
			return null;
		}

		Object nf;
		boolean flagPrdNaoAssociado = false;

		try {
			// A parse failure is reported through GoogleCmd.relataException and then rethrown, so
			// the caller still receives the original exception.
			nf = NFeUtil.xmlToObject(xml);
		} catch(Exception ex) {
			GoogleCmd.relataException(A, "xmlToObject", ex);
			throw ex;
		}

		// The type is recorded before the download-response check, so even error responses keep
		// their type.
		A.setTipo(NFeUtil.getTipo(nf));

		// A download response carries no invoice. Only the first retNFe entry is read: its reason
		// goes to the error field and its key to the key field, and no supplier or items are
		// built.
		if(nf instanceof TRetDownloadNFe) {
			TRetDownloadNFe ret = (TRetDownloadNFe)nf;
			A.setErro(ret.getRetNFe().get(0).getXMotivo());
			A.setChave(ret.getRetNFe().get(0).getChNFe());
			return nf;
		}

		String chNFe = NFeUtil.getChNFe(nf);
		if(chNFe!=null) {
			A.setChave(chNFe);
		}

		// Falls back to the emitter's CPF when no CNPJ is present.
		String cnpjFornecedor = NFeUtil.getCNPJEmitente(nf);
		if(cnpjFornecedor==null) {
			cnpjFornecedor = NFeUtil.getCPFEmitente(nf);
		}

		Fornecedor f = null;
		if(cnpjFornecedor!=null) {
			// Looks the supplier up by CNPJ within the company. If none exists, novoFornecedor may
			// create one, but it can still return null when the emitter lacks a CNPJ or name, in
			// which case frn stays unset.
			f = new Fornecedor(emp).setCNPJ(cnpjFornecedor).retrieve();
			if(f==null) {
				f = novoFornecedor(emp, nf);
			}
			if (f != null) {
				A.setFrn(f.getFrn());
			}
		}

		Date dh = NFeUtil.getDH(nf);
		if(dh!=null) {
			A.setData(dh);
		}

		// Other document types stop here with only key, supplier and date filled. They get no
		// value, items or installments.
		if(!A.getTipo().startsWith("NFe") && !A.getTipo().startsWith("NFCe")) {
			return nf;
		}

		// The company's own record is completed from the recipient block when its name or CEP is
		// blank. This runs before the supplier check, and update is called only when
		// setAllIfAbsent returns true.
		NFeEmpresa e = new NFeEmpresa(emp).retrieve();

		if(e.getRazao().isEmpty() || e.getEndereco("cep").isEmpty()) {
			Json dest =  NFeMapper.getDest(nf);
			if(e.setAllIfAbsent(dest)) {
				e.update();
			}
		}

		// A null return at this point means no supplier could be identified. Type, key and date
		// have already been set.
		if(f==null) {
			return null;
		}

		double vNF = NFeUtil.getVNF(nf);
		A.setValor(vNF);

		// First pass: items whose supplier product is flagged dilui are summed and their
		// descriptions joined. Any other item with prd 0 marks the note as having unlinked
		// products.
		List<CompraItem> itens = NFeMapper.getNFeItens(emp, f.getFrn(), nf);
		double somaDilui = 0;
		String desc = "";
		String delim = "";
		for(CompraItem item : itens) {
			FornecedorProduto fp = (FornecedorProduto) item.getTransient(FornecedorProduto.class);
			if(fp.isDiluiNaCompra()) {
				somaDilui += item.getVrTotal();
				desc += delim + item.getDescFornecedor();
				delim = ",";
			} else {
				if(fp.getPrd()==0) {
					flagPrdNaoAssociado = true;
				}
			}
		}
		// If diluted items make up the whole note (within 0.01), there is nothing to spread them
		// onto, and vNF-somaDilui below would be zero or negative. Example: vNF 100.00 and
		// somaDilui 99.995 gives 99.995 >= 99.99, so the exception is thrown.
		if(somaDilui>0 && somaDilui >= (vNF-0.01)) {
			LOGGER.debug("list: "+itens);
			throw new ToInterfaceException("Somente produtos com dilui\u00e7\u00e3o na NF... Verifique cadastro de produtos:"+desc);
		}
		if(somaDilui>0){
////////// ****** DILUI ALGORITMO**** ////////////////
			double restante = somaDilui;
			for(CompraItem item : itens) {
				FornecedorProduto fp = (FornecedorProduto) item.getTransient(FornecedorProduto.class);
				if(!fp.isDiluiNaCompra()) {
					double valorProporcional = Util.round2(item.getVrTotal()*somaDilui/(vNF-somaDilui));
					// When a share comes within 0.20 of what is left, the item takes the whole
					// remainder, so rounding cannot leave cents unassigned.
					if(valorProporcional>restante-0.20d) {
						valorProporcional = restante;
					}
					item.setVrAdicionais(Util.round2(item.getVrAdicionais()+valorProporcional));
					// The total is rebuilt as unit price times quantity plus additionals,
					// replacing the vProd-based total set in getNFeItem.
					item.setVrTotal(Util.round2(item.getVrUnitarioFrn()*item.getQtdFrn()+item.getVrAdicionais()));
					restante -= valorProporcional;
					// A remainder between 0 and 0.50 goes to the current item and the loop stops,
					// so later items get nothing. Example: vNF 100.30, somaDilui 0.30, items A 50
					// and B 50. A's share is 0.15, leaving 0.15, so A ends with 0.30 and B with 0.
					if(restante>0.00d && restante < 0.50d) {
						item.setVrAdicionais(Util.round2(item.getVrAdicionais()+restante));
						item.setVrTotal(Util.round2(item.getVrUnitarioFrn()*item.getQtdFrn()+item.getVrAdicionais()));
						break;
					}
				}
			}
		}
		// Only ever set to true here. A note with any unlinked non-diluted item leaves the
		// Arquivo's flag as it was.
		if(!flagPrdNaoAssociado) {
			A.setProdutosAssociados(true);
		}
		A.setTransient(CompraItem.class, itens);

		// getNFeDuplicatas throws for document classes outside the three schemas, so it is reached
		// only after the type filter above.
		List<CompraDuplicata> duplicatas = NFeMapper.getNFeDuplicatas(emp, nf);
		Iterator<CompraDuplicata> iterator = duplicatas.iterator();
		if(iterator.hasNext()) {
			//Seta a primeira duplicata vencimento na nota
			CompraDuplicata d = iterator.next();
			A.setDtPagamento(d.getDtVencimento());
		}
		A.setTransient(CompraDuplicata.class, duplicatas);

		return nf;
	}

	/**
	 * Builds a Json with nfe_cnpj, nfe_ie, nfe_razao and nfe_endereco from the recipient block.
	 * The address is one pipe-separated string of key=value pairs. In the v3 and v4 branches, a
	 * missing recipient yields an empty Json and a missing address omits nfe_endereco. Any other
	 * class throws.
	 */
	public static Json getDest(Object nf) {
		Json result = new Json();
		boolean isNfeV2 = nf instanceof nfe.schemas.nfe2.TNFe;
		String vazio = "";
		if(isNfeV2) {
			nfe.schemas.nfe2.TNFe x = (nfe.schemas.nfe2.TNFe)nf;
			nfe.schemas.nfe2.Dest dest = x.getInfNFe().getDest();

			result.set("nfe_cnpj", dest.getCNPJ());
			result.set("nfe_ie", dest.getIE());
			// Null address parts are concatenated as the text "null", except xCpl, which becomes
			// an empty string.
			String end = "xbairro=" + dest.getEnderDest().getXBairro() + "|" +
					"cep=" + dest.getEnderDest().getCEP() +"|" +
					"xcpl=" + (dest.getEnderDest().getXCpl()!=null?dest.getEnderDest().getXCpl():vazio) + "|" +
					"fone=" + dest.getEnderDest().getFone() + "|" +
					"xlgr=" + dest.getEnderDest().getXLgr() + "|" +
					"xmun=" + dest.getEnderDest().getXMun() + "|" +
					"nro="  + dest.getEnderDest().getNro() + "|" +
					"enduf=" + dest.getEnderDest().getUF().toString();

			result.set("nfe_endereco", end);
			result.set("nfe_razao", dest.getXNome());
		} else if(nf instanceof nfe.schemas.PL_008i2.nfe3.TNFe) {
			nfe.schemas.PL_008i2.nfe3.TNFe x = (nfe.schemas.PL_008i2.nfe3.TNFe)nf;
			nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Dest dest = x.getInfNFe().getDest();
			if(dest==null) {
				return result;
			}

			result.set("nfe_cnpj", dest.getCNPJ());
			result.set("nfe_ie", dest.getIE());
			if(dest.getEnderDest()!=null) {
			String end = "xbairro=" + dest.getEnderDest().getXBairro() + "|" +
					"cep=" + dest.getEnderDest().getCEP() +"|" +
					"xcpl=" + (dest.getEnderDest().getXCpl()!=null?dest.getEnderDest().getXCpl():vazio) + "|" +
					"fone=" + dest.getEnderDest().getFone() + "|" +
					"xlgr=" + dest.getEnderDest().getXLgr() + "|" +
					"xmun=" + dest.getEnderDest().getXMun() + "|" +
					"nro="  + dest.getEnderDest().getNro() + "|" +
					"enduf=" + dest.getEnderDest().getUF().toString();

			result.set("nfe_endereco", end);
			}
			result.set("nfe_razao", dest.getXNome());
		} else if(nf instanceof nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe) {
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe x = (nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe)nf;
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Dest dest = x.getInfNFe().getDest();
			if(dest==null) {
				return result;
			}

			result.set("nfe_cnpj", dest.getCNPJ());
			result.set("nfe_ie", dest.getIE());
			if(dest.getEnderDest()!=null) {
			String end = "xbairro=" + dest.getEnderDest().getXBairro() + "|" +
					"cep=" + dest.getEnderDest().getCEP() +"|" +
					"xcpl=" + (dest.getEnderDest().getXCpl()!=null?dest.getEnderDest().getXCpl():vazio) + "|" +
					"fone=" + dest.getEnderDest().getFone() + "|" +
					"xlgr=" + dest.getEnderDest().getXLgr() + "|" +
					"xmun=" + dest.getEnderDest().getXMun() + "|" +
					"nro="  + dest.getEnderDest().getNro() + "|" +
					"enduf=" + dest.getEnderDest().getUF().toString();

			result.set("nfe_endereco", end);
			}
			result.set("nfe_razao", dest.getXNome());
		} else {
			throw new RuntimeException("Versa de NF-e inv\u00e1lida: " + nf.getClass().getName());
		}
		return result;
	}

	/**
	 * Builds and inserts a supplier from the emitter block, using CNPJ or else CPF, name, trade
	 * name and phone. OutroDocumentoFiscal reuses the name as trade name and has no phone. Unknown
	 * types, or a blank id or name, return null with nothing inserted.
	 */
	private static Fornecedor novoFornecedor(int emp, Object nf) throws SQLException {
		String cnpj;
		String razao;
		String fone;
		String fantasia;
		if(nf instanceof nfe.schemas.nfe2.TNFe) {
			nfe.schemas.nfe2.TNFe x = (nfe.schemas.nfe2.TNFe)nf;
			cnpj = x.getInfNFe().getEmit().getCNPJ(); if(cnpj==null) cnpj = x.getInfNFe().getEmit().getCPF();
			razao = x.getInfNFe().getEmit().getXNome();
			fantasia = x.getInfNFe().getEmit().getXFant();
			fone = x.getInfNFe().getEmit().getEnderEmit().getFone();
		} else if(nf instanceof nfe.schemas.PL_008i2.nfe3.TNFe) {
			nfe.schemas.PL_008i2.nfe3.TNFe x = (nfe.schemas.PL_008i2.nfe3.TNFe)nf;
			cnpj = x.getInfNFe().getEmit().getCNPJ(); if(cnpj==null) cnpj = x.getInfNFe().getEmit().getCPF();
			razao = x.getInfNFe().getEmit().getXNome();
			fantasia = x.getInfNFe().getEmit().getXFant();
			fone = x.getInfNFe().getEmit().getEnderEmit().getFone();
		} else if(nf instanceof nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe) {
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe x = (nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe)nf;
			cnpj = x.getInfNFe().getEmit().getCNPJ(); if(cnpj==null) cnpj = x.getInfNFe().getEmit().getCPF();
			razao = x.getInfNFe().getEmit().getXNome();
			fantasia = x.getInfNFe().getEmit().getXFant();
			fone = x.getInfNFe().getEmit().getEnderEmit().getFone();
		} else if(nf instanceof OutroDocumentoFiscal){
			OutroDocumentoFiscal x = (OutroDocumentoFiscal)nf;
			cnpj = x.getCNPJ(); 
			razao = x.getRazao();
			fantasia = razao;
			fone = null;
		} else {
			return null;
		}

		if(cnpj==null || razao==null || cnpj.isEmpty() || razao.isEmpty()) {
			return null;
		}
		
		// A blank trade name falls back to the name, so the alias set below is never empty.
		if(fantasia==null || fantasia.isEmpty()) {
			fantasia = razao;
		}

		Fornecedor f = new Fornecedor(emp).setCNPJ(cnpj).setRazao(razao).setFantasia(fantasia).setAlias(fantasia.isEmpty()?razao:fantasia).setFone(fone);
		// The supplier is inserted before the CC step, so it stays stored even if that step fails.
		f.insert();
		// When the company has CC_PASSIVO_FORNECEDORES configured, a CC is created with code
		// prefix + "." + the first 8 characters of the id, e.g. prefix "2.1" and CNPJ
		// 12345678000190 give "2.1.12345678". It is created only if that code does not exist yet,
		// and CPFs (11 characters) also pass the length test.
		Config cfg = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
		if(cfg!=null) {
			String ccCodigo = cfg.getValorString();
			if(!ccCodigo.trim().isEmpty() && cnpj.length()>8) {
				ccCodigo = ccCodigo + "." + cnpj.substring(0,8);
				CC cc = new CC(emp).setCodigo(ccCodigo);
				if(cc.retrieve()==null) {
					cc.setDesc(razao);
					cc.insert();
				}
			}
		}
		return f;
	}

	/**
	 * One CompraDuplicata per dup in the cobr block, in document order. A note with no cobr or no
	 * dups yields an empty list.
	 */
	private static List<CompraDuplicata> getNFeDuplicatas(int emp, Object nf)
			throws ParseException {
		List<CompraDuplicata> result = new ArrayList<CompraDuplicata>();
		if(nf instanceof nfe.schemas.nfe2.TNFe) {
			nfe.schemas.nfe2.TNFe x = (nfe.schemas.nfe2.TNFe)nf;
			if(x.getInfNFe().getCobr()!=null && x.getInfNFe().getCobr().getDup()!=null) {
				for(nfe.schemas.nfe2.Dup dup : x.getInfNFe().getCobr().getDup()) {
					CompraDuplicata cd = getNFeDuplicata(emp, dup);
					result.add(cd);
				}
			}
		} else if(nf instanceof nfe.schemas.PL_008i2.nfe3.TNFe) {
			nfe.schemas.PL_008i2.nfe3.TNFe x = (nfe.schemas.PL_008i2.nfe3.TNFe)nf;
			if(x.getInfNFe().getCobr()!=null && x.getInfNFe().getCobr().getDup()!=null) {
				for(nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Cobr.Dup dup : x.getInfNFe().getCobr().getDup()) {
					CompraDuplicata cd = getNFeDuplicata(emp, dup);
					result.add(cd);
				}
			}
		} else if(nf instanceof nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe) {
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe x = (nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe)nf;
			if(x.getInfNFe().getCobr()!=null && x.getInfNFe().getCobr().getDup()!=null) {
				for(nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Cobr.Dup dup : x.getInfNFe().getCobr().getDup()) {
					CompraDuplicata cd = getNFeDuplicata(emp, dup);
					result.add(cd);
				}
			}
		} else {
			throw new RuntimeException("Tipo n\u00e3o implementado: " + nf.getClass().getName());
		}
		return result;
	}

	/**
	 * Due date is parsed as YYYY-MM-DD, so a malformed date raises ParseException. Face value is
	 * rounded to 2 decimals. The other two overloads do the same for their schema classes.
	 */
	private static CompraDuplicata getNFeDuplicata(int emp, nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Cobr.Dup dup)
			throws ParseException {
		CompraDuplicata cd = new CompraDuplicata(emp)
				.setDtVencimento(Datetime.toDate_YYYY_MM_DD(dup.getDVenc()))
				.setVrFace(Util.round2(Str.strToDouble(dup.getVDup())));
		return cd;
	}

	private static CompraDuplicata getNFeDuplicata(int emp, nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Cobr.Dup dup)
			throws ParseException {
		CompraDuplicata cd = new CompraDuplicata(emp)
				.setDtVencimento(Datetime.toDate_YYYY_MM_DD(dup.getDVenc()))
				.setVrFace(Util.round2(Str.strToDouble(dup.getVDup())));
		return cd;
	}

	private static CompraDuplicata getNFeDuplicata(int emp, nfe.schemas.nfe2.Dup dup) throws ParseException {
		CompraDuplicata cd = new CompraDuplicata(emp)
				.setDtVencimento(Datetime.toDate_YYYY_MM_DD(dup.getDVenc()))
				.setVrFace(Util.round2(Str.strToDouble(dup.getVDup())));
		return cd;
	}

	/**
	 * One CompraItem per det in document order. Unlike getNFeDuplicatas, an unsupported class
	 * yields an empty list instead of an exception.
	 */
	public static List<CompraItem> getNFeItens(int emp, int frn, Object nf) throws Exception {
		List<CompraItem> result = new ArrayList<CompraItem>();
		if(nf instanceof nfe.schemas.nfe2.TNFe) {
			nfe.schemas.nfe2.TNFe x = (nfe.schemas.nfe2.TNFe)nf;
			for(nfe.schemas.nfe2.Det det : x.getInfNFe().getDet()) {
				CompraItem item = getNFeItem(emp, frn, det);
				result.add(item);
			}
		} else if(nf instanceof nfe.schemas.PL_008i2.nfe3.TNFe) {
			nfe.schemas.PL_008i2.nfe3.TNFe x = (nfe.schemas.PL_008i2.nfe3.TNFe)nf;
			for(nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det det : x.getInfNFe().getDet()) {
				CompraItem item = getNFeItem(emp, frn, det);
				result.add(item);
			}
		} else if(nf instanceof nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe) {
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe x = (nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe)nf;
			for(nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det det : x.getInfNFe().getDet()) {
				CompraItem item = getNFeItem(emp, frn, det);
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Fills a FornecedorProduto from the product data and a CompraItem with the supplier's
	 * quantity and unit price (both rounded to 3 decimals) and a total of vProd plus additionals
	 * (rounded to 2). Only the nfe3 and nfe4 branches carry CEST.
	 */
	private static CompraItem getNFeItem(int emp, int frn, Object det) throws Exception {
		FornecedorProduto fp = new FornecedorProduto(emp, frn);

		CompraItem ci = new CompraItem(emp);
		if(det instanceof nfe.schemas.nfe2.Det) {
			nfe.schemas.nfe2.Det det2 = (nfe.schemas.nfe2.Det)det;
	
			boolean isSubTributaria = NFeUtil.isSubstituicaoTributaria(det2);
	
			String origem = NFeUtil.getOrig(det2);
	
			fp.setFpr(det2.getProd().getCProd())
			.setDesc(det2.getProd().getXProd())
			.setEAN(det2.getProd().getCEAN())
			.setNCM(det2.getProd().getNCM())
			.setUnid(det2.getProd().getUCom())
			.setCSOSN(NFeUtil.getCSOSN(det2))
			.setOrigem(origem)
			.setSubTributaria(isSubTributaria);
	
			// Additional values from NFeUtil are added to vProd in the item total and kept
			// separately in vrAdicionais, which the dilution step in processaArquivo later
			// increases.
			double adicionais = NFeUtil.getValoresAdicionais(det2);
	
			ci.setQtdFrn(Util.round3(Str.strToDouble(det2.getProd().getQCom())))
			.setUnidFrn(det2.getProd().getUCom())
			.setVrAdicionais(adicionais)
			.setVrUnitarioFrn(Util.round3(Str.strToDouble(det2.getProd().getVUnCom())))
			.setVrTotal(Util.round2(Str.strToDouble(det2.getProd().getVProd())+adicionais))
			.setDescFornecedor(det2.getProd().getXProd())
			.setNFCSOSN(NFeUtil.getCSOSN(det2))
			.setNFEAN(det2.getProd().getCEAN())
			.setNFNCM(det2.getProd().getNCM())
			.setNFOrigem(origem)
			.setNFST(isSubTributaria);
		} else if(det instanceof nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det) {
			nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det det3 = (nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det)det;
	
			boolean isSubTributaria = NFeUtil.isSubstituicaoTributaria(det3);
			String origem = NFeUtil.getOrig(det3);
	
			fp.setFpr(det3.getProd().getCProd())
			.setDesc(det3.getProd().getXProd())
			.setEAN(det3.getProd().getCEAN())
			.setNCM(det3.getProd().getNCM())
			.setCEST(det3.getProd().getCEST())
			.setUnid(det3.getProd().getUCom())
			.setCSOSN(NFeUtil.getCSOSN(det3))
			.setOrigem(origem)
			.setSubTributaria(isSubTributaria);
	
			double adicionais = NFeUtil.getValoresAdicionais(det3);
	
			ci.setQtdFrn(Util.round3(Str.strToDouble(det3.getProd().getQCom())))
			.setUnidFrn(det3.getProd().getUCom())
			.setVrAdicionais(adicionais)
			.setVrUnitarioFrn(Util.round3(Str.strToDouble(det3.getProd().getVUnCom())))
			.setVrTotal(Util.round2(Str.strToDouble(det3.getProd().getVProd())+adicionais))
			.setDescFornecedor(det3.getProd().getXProd())
			.setNFCSOSN(NFeUtil.getCSOSN(det3))
			.setNFEAN(det3.getProd().getCEAN())
			.setNFNCM(det3.getProd().getNCM())
			.setNFOrigem(origem)
			.setNFST(isSubTributaria)
			.setNFCEST(det3.getProd().getCEST());
		} else if(det instanceof nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det) {
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det det4 = (nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.InfNFe.Det)det;
	
			boolean isSubTributaria = NFeUtil.isSubstituicaoTributaria(det4);
			String origem = NFeUtil.getOrig(det4);
	
			fp.setFpr(det4.getProd().getCProd())
			.setDesc(det4.getProd().getXProd())
			.setEAN(det4.getProd().getCEAN())
			.setNCM(det4.getProd().getNCM())
			.setCEST(det4.getProd().getCEST())
			.setUnid(det4.getProd().getUCom())
			.setCSOSN(NFeUtil.getCSOSN(det4))
			.setOrigem(origem)
			.setSubTributaria(isSubTributaria);
	
			double adicionais = NFeUtil.getValoresAdicionais(det4);
	
			ci.setQtdFrn(Util.round3(Str.strToDouble(det4.getProd().getQCom())))
			.setUnidFrn(det4.getProd().getUCom())
			.setVrAdicionais(adicionais)
			.setVrUnitarioFrn(Util.round3(Str.strToDouble(det4.getProd().getVUnCom())))
			.setVrTotal(Util.round2(Str.strToDouble(det4.getProd().getVProd())+adicionais))
			.setDescFornecedor(det4.getProd().getXProd())
			.setNFCSOSN(NFeUtil.getCSOSN(det4))
			.setNFEAN(det4.getProd().getCEAN())
			.setNFNCM(det4.getProd().getNCM())
			.setNFOrigem(origem)
			.setNFST(isSubTributaria)
			.setNFCEST(det4.getProd().getCEST());
		} else {
			throw new RuntimeException("Tipo nao implementado: "+det.getClass().getName());
		}
		int prd=0;
		double conversao=0;
		String fpr = fp.getFpr();
		// The supplier product is keyed by company, supplier and the supplier's product code. A
		// new code is inserted with no linked product (prd 0). An existing one is merged through
		// atualiza, and its prd and conversion factor are used.
		FornecedorProduto fpOld = new FornecedorProduto(emp, frn, fpr).retrieve();
		if(fpOld==null) {
			fp.insert();
		} else {
			fp = atualiza(fpOld, fp);
			prd = fpOld.getPrd();
			if(prd>0) {
				conversao = fpOld.getConversao();
				if(conversao==0) {
					System.out.println("Conversao ZERO: "+fp);
				}
			}
		}
		// The merged FornecedorProduto rides along as a transient; processaArquivo reads it to
		// check the dilui flag and prd.
		ci.setFpr(frn, fp.getFpr()).setTransient(fp);
		if(prd>0) {
			ci.setPrd(prd);
			if(conversao>0) {
				// Quantity in the linked product's unit is the supplier quantity times the
				// conversion factor, e.g. 2 boxes times 12 gives 24. With a factor of 0, qtd is
				// left unset.
				ci.setQtd(Util.round3(ci.getQtdFrn()*conversao));
			}
		}
		return ci;
	}

	/**
	 * Returns the stored record untouched when all compared fields match. Otherwise, under DBLock,
	 * it copies from the note only into blank stored fields, except the description, which always
	 * takes the note's text. CSOSN and the ST flag are copied together only when the stored CSOSN
	 * is blank, and the unit is never copied. update runs only if something changed, and the lock
	 * is released in finally even on failure.
	 */
	private static FornecedorProduto atualiza(FornecedorProduto fpBanco, FornecedorProduto fpNota) throws SQLException {
		boolean igual = fpNota.getDesc().equals(fpBanco.getDesc()) &&
				fpNota.getEAN().equals(fpBanco.getEAN()) &&
				fpNota.getNCM().equals(fpBanco.getNCM()) &&
				fpNota.getCEST().equals(fpBanco.getCEST()) &&
				fpNota.getUnid().equals(fpBanco.getUnid()) &&
				fpNota.getCSOSN().equals(fpBanco.getCSOSN()) &&
				fpNota.getOrigem().equals(fpBanco.getOrigem()) &&
				fpNota.isSubstituicaoTributaria() == fpBanco.isSubstituicaoTributaria();
		if(igual) {
			return fpBanco;
		}

		DBLock.lock(fpBanco);
		try{
			if(fpBanco.getEAN().isEmpty()) {
				fpBanco.setEAN(fpNota.getEAN());
			}
			if(fpBanco.getNCM().isEmpty()) {
				fpBanco.setNCM(fpNota.getNCM());
			}
			if(fpBanco.getCEST().isEmpty()) {
				fpBanco.setCEST(fpNota.getCEST());
			}
			if(fpBanco.getCSOSN().isEmpty()) {
				fpBanco.setCSOSN(fpNota.getCSOSN());
				fpBanco.setSubTributaria(fpNota.isSubstituicaoTributaria());
			}
			if(fpBanco.getOrigem().isEmpty()) {
				fpBanco.setOrigem(fpNota.getOrigem());
			}
			if(!fpNota.getDesc().equals(fpBanco.getDesc())) {
				fpBanco.setDesc(fpNota.getDesc());
			}
			if(fpBanco.isChanged()) {
				fpBanco.update();
			}
		}finally {
			DBLock.unlock(fpBanco);
		}
		return fpBanco;
	}

	/**
	 * Groups a sale's payments by NF-e payment code, summing the values of a code into one entry;
	 * for example, two "03" payments of 10 and 15.50 become one entry worth 25.50. A negative or
	 * zero difference leaves the entries as summed.
	 */
	private static Hashtable<String, nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag> getPagamentos(Venda v, double totTotal) {
		Hashtable<String, nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag> pags = new Hashtable<String, nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag>();

		double soma = 0d;
		List<VendaPagamento> list = (List<VendaPagamento>) v.getTransient(VendaPagamento.class);
		for (VendaPagamento p : list) {
			nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag pag = pags.get(p.getFpgNFeTPag());
			if(pag == null) {
				pag = new nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag();
				pag.setTPag(p.getFpgNFeTPag());
				pag.setVPag(Str.doubleToStr2decimais(p.getValor()));
				pags.put(p.getFpgNFeTPag(), pag);
			} else {
				pag.setVPag(Str.doubleToStr2decimais(p.getValor() + Str.strToDouble(pag.getVPag())));
			}

			soma += p.getValor();
		}

		// Overpayment is the sum paid minus the total, rounded to 2 decimals. Example: total 47.30
		// paid with 50 in cash gives 2.70, and the "01" entry becomes 47.30.
		double repique = Util.round2(soma - totTotal);
		if(repique > 0) {//Houve repique: abate-se somente do pagamento em dinheiro (01)
			nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag pagEmDinheiro = pags.get("01");
			if(pagEmDinheiro!=null && Util.round2(Str.strToDouble(pagEmDinheiro.getVPag())) >= repique) {
				double novoValor = Util.round2(Str.strToDouble(pagEmDinheiro.getVPag()) - repique);
				if(novoValor == 0) {//pagamento em dinheiro zerado pelo repique: remove
					pags.remove("01");
				} else {
					pagEmDinheiro.setVPag(Str.doubleToStr2decimais(novoValor));					
				}
			} else {//sem pagamento em dinheiro que cubra o repique, usa outros (99) com o total
				// Example: total 30 paid with 32 by card and no cash entry gives an overpayment of
				// 2. All entries are then replaced by a single "99" entry of 30.
				pags.clear();
				nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag pag = new nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Pag();
				pag.setTPag("99");
				pag.setVPag(Str.doubleToStr2decimais(totTotal));
				pags.put("99", pag);
			}
		}
		return pags;
	}

}
