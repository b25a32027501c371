/*
 * Handles product-catalog requests for one company (emp): grid listings per tab, single-field and
 * whole-record edits, technical sheets (ProdutoItem rows linking a product to its components) with
 * their derived cost, product merging, and a two-step spreadsheet import. Writes that touch
 * several rows open DB.startTransaction and close with DB.commitTransactionIfStartedInThisMethod,
 * and successful changes are then recorded through LogCmd.log. Sheet traversal is shared:
 * carregaItensESubItens walks down to components and carregaSuperItens walks up to the products
 * that use a component, and both stop with an error past depth 10 or on a cycle. uploadTxt only
 * previews a file, while uploadTxtFinal repeats its checks and writes under a company lock.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.entities.CC;
import renrenix.entities.CompraItem;
import renrenix.entities.Documento;
import renrenix.entities.Empresa;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Local;
import renrenix.entities.Log;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoCotacao;
import renrenix.entities.ProdutoIO;
import renrenix.entities.ProdutoItem;
import renrenix.entities.ProdutoRequisicao;
import renrenix.entities.Usuario;
import renrenix.entities.VendaItem;
import renrenix.migracao.produto.Excel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class ProdutoCmd extends RenreNixCmd{

	//--------------------------------------------------------------------
	
	private static final Logger LOGGER = Constantes.LOGGER;

	/**
	 * Listing filter codes passed in the grp parameter of getProdutos. They are zero or negative
	 * so they stay apart from real group ids; getWhere maps the codes it handles to SQL conditions
	 * and treats any other value as a group id.
	 */
	public static class FILTRO{
		/**
		 * Zero adds no condition, so every product of the company is listed, active or not.
		 */
		public static final int PRODUTOS_TODOS              		=     0;
		/**
		 * Matches active products that are not flagged as produced and have no FornecedorProduto
		 * row, that is, no supplier linked.
		 */
		public static final int PRODUTOS_NAO_ASSOCIADOS     		=    -1;
		public static final int SERVICOS     						=    -5;
		public static final int PRODUTOS_IGNORADOS          		=    -6;
		/**
		 * ifnull in getWhere makes a product with no prd_ativo value count as inactive here.
		 */
		public static final int PRODUTOS_INATIVOS          			=    -7;
		/**
		 * Matches products with at least one supplier link whose Fornecedor row has
		 * frn_inativo='S'.
		 */
		public static final int FORNECEDORES_INATIVOS          		=    -8;
		/**
		 * Matches products whose Grp column is null.
		 */
		public static final int PRODUTOS_SEM_GRUPO          		=    -9;
		public static final int PRODUTOS_FABRICADOS         		=   -10;
		public static final int PRODUTOS_NAO_FABRICADOS     		=   -11;
		public static final int PRODUTOS_PARA_VENDA_ATIVOS  		=   -12;
		public static final int PRODUTOS_PARA_VENDA         		=   -13;
		/**
		 * A product has a sheet when at least one ProdutoItem names it as the parent.
		 */
		public static final int PRODUTOS_COM_FICHA          		=   -14;
		/**
		 * Only products flagged prd_produzido='S' can match, so an unflagged product with no items
		 * is never listed here.
		 */
		public static final int PRODUTOS_SEM_FICHA          		=   -15;
		/**
		 * Produces the same condition as PRODUTOS_INSUMOS: the product appears as a component in
		 * some sheet.
		 */
		public static final int PRODUTOS_EM_FICHA          			=   -16;
		public static final int PRODUTOS_TOP20          			=   -17;
		public static final int PRODUTOS_SUGESTOES          		=   -18;

		/**
		 * The purchase and sale counters are stored columns (prd_compra7, prd_compra30,
		 * prd_venda7, prd_venda30); these filters only test them for values above zero.
		 */
		public static final int PRODUTOS_COM_COMPRA7        		=   -19;
		public static final int PRODUTOS_COM_COMPRA30        		=   -20;
		public static final int PRODUTOS_COM_VENDA1         		=   -21;
		public static final int PRODUTOS_COM_VENDA7         		=   -22;
		public static final int PRODUTOS_COM_VENDA30        		=   -23;
		/**
		 * ifnull treats a missing prd_venda30 as 0, so active sellable products with no recorded
		 * value also match.
		 */
		public static final int PRODUTOS_ATIVOS_SEM_VENDA30			=   -24;
		public static final int PRODUTOS_DISPONIVEIS				=   -25;
		public static final int PRODUTOS_INDISPONIVEIS				=   -26;
		public static final int PRODUTOS_DISPONIVEIS_ONLINE			=   -27;
		public static final int PRODUTOS_INSUMOS        			=   -28;
		public static final int PRODUTOS_ATIVOS 					=   -29;
		/**
		 * A requisition counts only while its cmp column is null.
		 */
		public static final int PRODUTOS_COM_REQUISICAO         	=   -30;
		/**
		 * Compares prd_estoqueminimo against prd_estoque; see the worked example in getWhere.
		 */
		public static final int PRODUTOS_COM_ESTOQUE_BAIXO         	=   -31;
	}
	
	/**
	 * Request parameter and record key names shared with the client. The underscore names are
	 * request parameters or extra values carried on a record, such as the grid row index echoed by
	 * setValor, while the capitalised names identify screen tabs.
	 */
	public static class P{
		public static final String TAB = "_tab";
		
		//Produto
		public static final String BASICO = "Basico";
		public static final String VENDA = "Venda";
		public static final String ONLINE = "Online";
		public static final String COMPRA = "Compra";
		public static final String IFOOD = "iFood";
		public static final String ESTOQUE = "Estoque";
		public static final String CONTAGEM = "Contagem";
		public static final String FINANCEIRO = "Financeiro";
		public static final String FISCAL = "Fiscal";		
		/**
		 * Also the record key for the row flag set by uploadTxt and the column alias computed by
		 * getProdutosDadosInconsistencias.
		 */
		public static final String INCONSISTENCIAS = "Inconsistencias";
		
		//Produção
		public static final String PRODUCAO = "Producao";
		
		public static final String MES= "_mes";
		public static final String TEXTO= "_txt";
		/**
		 * Echoed back by setValor so the client can put the refreshed record in the same grid row.
		 */
		public static final String ROWINDEX="_rowindex";
		/**
		 * Per-row status text in uploadTxt, such as 'Novo' or 'Produto já existente.', extended
		 * with ' / Novo grupo' or ' / Novo Local'.
		 */
		public static final String OBS="Obs";
		/**
		 * Carries the list of removed-column messages in the uploadTxt response.
		 */
		public static final String MSGS="_msgs";
		/**
		 * setValor and setProdutoItemValor receive the column name in COLUNA and the raw text in
		 * VALOR; the text is trimmed and normalised before it is written.
		 */
		public static final String COLUNA = "_coluna";
		public static final String VALOR = "_valor";
		public static final String ANTERIOR = "_anterior";
		
		
	}

	//--------------------------------------------------------------------

	/** Retorna os grupos e produtos para vendas
	 * @throws Exception */
	@Cmd.Action public Jsonnable getPrdGrpParaVenda(@Cmd.Param(name="emp")   int emp) throws Exception
	{
		//Grupos não vazios
		
		RecordList<GrupoProduto> grps=new GrupoProduto().retrieveListParameters(
			 "select g.grp, g.grp_desc, g.grp_order"
			+" from GrupoProduto g"
			+" where g.emp=?"
			+"   and exists("
			+"         select * from Produto p where p.emp=g.emp and p.grp=g.grp"
			+" and p.prd_venda='S'"
			+"        and p.prd_ativo='S'"
			+"        and p.prd_precovenda is not null"
			+"       ) order by g.grp_desc"
			,emp);

		
		// Uses the same three conditions as the group subquery above: flagged for sale, active and
		// priced. Products with null prd_order sort after any set order through the 999999
		// substitute, and ties go to the higher prd_venda7 first.
		RecordList<Produto> prds=new Produto().retrieveListParameters(
			 "select p.prd, p.prd_desc, p.prd_produzido, p.prd_unid, p.prd_venda7, p.prd_precovenda, p.prd_precodelivery, p.prd_estoque, p.prd_tipo, p.prd_codigo, p.prd_order, p.prd_qtddouble, p.prd_horariogarcom, p.prd_horariocliente, p.prd_nfeean, p.prd_opcoes, p.prd_balanca, p.grp, p.loc"
			+" from Produto p"
			+" where p.emp=?"
			+"   and p.prd_venda='S'"
			+"   and p.prd_ativo='S'"
			+"   and p.prd_precovenda is not null"
			+" order by ifnull(p.prd_order,999999), p.prd_venda7 desc"
			,emp);
		

		// Loads only option items (non-empty pit_opcao) of those same products, joining p1.* so
		// each item carries its component's columns, ordered by parent, option and component
		// description.
		RecordList<ProdutoItem> prdItens=new ProdutoItem().retrieveListParameters(
			 "select pi.*, p1.*"
			+" from Produto p0"
			+"   join ProdutoItem pi on pi.emp=p0.emp and pi.prd=p0.prd"
			+"   join Produto p1 on p1.emp=pi.emp and p1.prd=pi.prd_componente"
			+" where p0.emp=?"
			+"   and p0.prd_venda='S'"
			+"   and p0.prd_ativo='S'"
			+"   and p0.prd_precovenda is not null"
			+"   and ifnull(pi.pit_opcao,'')<>''"
			+" order by pi.prd, pi.pit_opcao, p1.prd_desc, pi.pit"
			,emp);

		// Each item is attached to its parent found by a linear scan of prds; an item whose parent
		// is not in the list is dropped. The isEmpty test repeats the SQL filter on the Java side.
		for(ProdutoItem pi: prdItens){
			if( pi.getOpcao().isEmpty()) continue;
			Produto p=getProduto(prds,pi.getPrd());
			if(p != null) p.setItemOpcional(pi);
		}
		
		// Both lists go out as transient JSON entries keyed by entity class.
		Json result=new Json<>();
		result.setTransient(Produto.class,prds.getJson())
			  .setTransient(GrupoProduto.class,grps.getJson())
			  ;		
		return result;
	}

	/**
	 * Linear search by id that returns the first match or null, so the loop in getPrdGrpParaVenda
	 * costs items times products in the worst case.
	 */
	public static Produto getProduto( RecordList<Produto> prds, int prd){
		for( Produto p: prds ) if( p.getPrd() == prd ) return p;
		return null;
	}
		
	//--------------------------------------------------------------------

	/** Une dois produtos */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"}) 
	public Produto fundirProduto(@Cmd.Param(name="emp")   int emp,
			                     @Cmd.Param(name="prd0")  int prd0,
						    	 @Cmd.Param(name="prd1")  int prd1,
						    	 @Cmd.Param(name="usr", autofill=true)int usr
	) throws Exception
	{
		// Both products must exist before anything changes; p0 is the product being absorbed and
		// p1 the one that receives its references.
		Produto p0=_getProdutoExistente(emp,prd0);
		Produto p1=_getProdutoExistente(emp,prd1);
		// Every reference move and the rename below share one transaction.
		DB.startTransaction();
		try{
			// Requisitions move to p1; if that update throws, p0's requisitions are deleted
			// instead and the merge goes on. Quotations below follow the same rule.
			String sql="update ProdutoRequisicao set Prd="+prd1+" where emp="+p0.getEmp()+" and prd="+prd0;
			p0.execUpdate(sql);
		}catch(Exception e){
			String sql="delete from ProdutoRequisicao where emp="+p0.getEmp()+" and prd="+prd0;
			p0.execUpdate(sql); 
		}try{
			String sql="update ProdutoCotacao set Prd="+prd1+" where emp="+p0.getEmp()+" and prd="+prd0;
			p0.execUpdate(sql);
		}catch(Exception e){
			String sql="delete from ProdutoCotacao where emp="+p0.getEmp()+" and prd="+prd0;
			p0.execUpdate(sql); 
		}
		// These references are always moved, never deleted: p0 as a component inside other sheets,
		// supplier links, purchase items, sale items and stock movements. Sheet rows where p0 is
		// the parent are not touched.
		String sqls[]=new String[]{
				"update ProdutoItem set prd_componente="+prd1+" where emp="+p0.getEmp()+" and prd_componente="+prd0,
				"update FornecedorProduto set Prd="+prd1+" where emp="+p0.getEmp()+" and prd="+prd0,
				"update CompraItem set Prd="+prd1+" where emp="+p0.getEmp()+" and prd="+prd0,
				"update VendaItem set Prd="+prd1+" where emp="+p0.getEmp()+" and prd="+prd0,
				"update ProdutoIO set Prd="+prd1+" where emp="+p0.getEmp()+" and prd="+prd0
		};
		for( String sql : sqls){
			p0.execUpdate(sql);
		}
		//Descrição vai como parâmetro para aceitar aspas
		p0.execUpdate("update Produto set Prd_Desc=?,Prd_Ativo='N' where emp=? and prd=?",
				p0.getDesc()+" (Fundido ao prd #"+prd1+")", p0.getEmp(), prd0);
		// p0 is not deleted: it stays inactive with its description suffixed. Example: merging
		// product 15 into 8 renames 15 to '<description> (Fundido ao prd #8)'.
		DB.commitTransactionIfStartedInThisMethod();
		// The logs are written after the commit and cross-linked: the entry on p1 names the
		// origin, and the entry on p0 names the destination.
		LogCmd.log( usr, "Fusão", "Origem:"+p0.getDesc(), p1);
		LogCmd.log( usr, "Fusão", "Destino:"+p1.getDesc(), p0);
		// The returned p0 is the copy read before the SQL rename, so it still shows the old
		// description and active flag.
		return p0;
	}
	
	//--------------------------------------------------------------------

	/** Seta um valor */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"})
	public static Produto setValor(
			  @Cmd.Param(name="emp")				int emp
			, @Cmd.Param(name="prd")			   	int prd
			, @Cmd.Param(name=P.COLUNA)			String coluna
			, @Cmd.Param(name=P.VALOR)			String valor
			, @Cmd.Param(name=P.ANTERIOR)		String anterior
			, @Cmd.Param(name=P.ROWINDEX, defaultValue="0")	int rowIndex
			, @Cmd.Param(name="usr", autofill=true)	int usr
	)
	throws SQLException
		, InstantiationException
		, IllegalAccessException
		, ClassNotFoundException
	{
		// Edits one column of one product from a grid cell; the column name comes from the
		// request, is normalised by the lists below and reaches the database through p.set and
		// update.
		Produto p=_getProdutoExistente(emp, prd);
		String valor1=valor.trim();
		
		// Fiscal code columns keep only digits, so '2106.90.90' becomes '21069090' before the
		// empty check.
		if("|prd_nfecest|prd_nfencm||prd_nfecsosn||prd_nfeorigem|".indexOf("|"+coluna+"|")!=-1) valor1=Str.onlyDigits(valor1);
		
		// Blank input means null, except for prd_desc, which must always have a value.
		if(valor1.isEmpty()){
			if( "|prd_desc|".indexOf("|"+coluna+"|")!=-1 )
				throw new ToInterfaceException("Coluna não admite valor nulo");
			valor1=null;
		}

		// like with no wildcards added rejects another product of the same company whose
		// description equals the new one; any % or _ typed by the user act as wildcards.
		if( coluna.equals("prd_desc")){
			Produto p2=p.retrieveOne("select * from Produto where emp=? and prd<>? and prd_desc like ?"
					,emp,prd,valor1);
			if( p2 != null )throw new ToInterfaceException("Há um outro produto com essa descrição ["+p2.getPrd()+"]");
		}
		
		//Formata valores Numéricos
		Object v=valor1;
		// Numeric columns: null stays null, and any other text must parse through Str.strToDouble
		// or the edit fails with the bad text echoed back.
		if( "|prd_precovenda|prd_precodelivery|prd_precocusto|prd_markup|prd_percrepique|prd_estoque|prd_order|prd_ultimocustounitario|prd_nfeicms|prd_nfepis|prd_nfecofins|prd_estoqueminimo|prd_estoqueotimo|prd_disponibilidadeturno|".indexOf("|"+coluna+"|")!=-1 ){
			if(valor1 == null || valor1.isEmpty()){
				v=null;
			}else{
				try{
					v=Str.strToDouble(valor1);
				}catch(Exception e){
					throw new ToInterfaceException("Valor numérico errado: ["+valor1+"]");
				}
			}
		}

		//Formata valores Sim/Nao
		if( "|prd_ativo|prd_venda|prd_expira|prd_insumo|prd_produzido|prd_qtddouble|prd_semcustoestoque|prd_naoimprimeproducao|prd_naoimprimeficha|prd_agrupaimpressao|prd_naodesmembra|prd_balanca|prd_cardapioonline|prd_controlaestoque|prd_delivery|prd_entregaimediata|prd_disponivelonline|prd_validaestoquevenda|prd_contagemehperda|".indexOf("|"+coluna+"|")!=-1 ){
			// Flag columns: blank becomes 'N'.
			if(valor1 == null || valor1.isEmpty()){
				v="N";
			}else{
				// The value is searched as a substring of each pipe-separated list, so '1', 'Sim'
				// and 'true' give 'S' and '0', 'Não' and 'false' give 'N'; text found in neither
				// list is rejected.
				if(   "|S|s|T|t|1|Sim|true|TRUE|".contains(valor1)){
					v="S";
				}else if( "|N|n|F|f|0|Nao|Não|false|FALSE|".contains(valor1)){
					v="N";
				}else{
					throw new ToInterfaceException("Valores admitidos são S/N");
				}
			}
		}
		
		//Seta o valor para efetivar o teste dos Getters.
		//Não atualiza ainda no banco de dados
		p.set(coluna,v);
		
		//Tenta atualizar
		if( p.update() > 0){
			// Logs only when update reports changed rows, with the normalised value, for example
			// 'prd_ativo=S'.
			LogCmd.log( usr, "Mudou Valor", coluna+"="+v, p);
		}
	
		//Retorna o produto que foi atualizado
		String sql="SELECT p.*" 
			+"       , l.loc_desc" 
			+"       , g.Grp,g.Grp_Order,g.Grp_Desc,g.Grp_Observacoes" 
			+" FROM Produto p " 
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc" 
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp=? and prd=?";
		// Re-reads the product with location and group columns so the grid row shows refreshed
		// joined values, not only the edited column.
		p=p.retrieveOne(sql,emp,prd);
		p.set(P.ROWINDEX, rowIndex); //devolve o numero de linha do grid
		return p;
	}

	//--------------------------------------------------------------------

	/** Seta um valor */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"})
	public ProdutoItem setProdutoItemValor(
			   @Cmd.Param(name="emp")				int emp
			 , @Cmd.Param(name="prd")			   	int prd0
			 , @Cmd.Param(name="pit")			   	int pit
			 , @Cmd.Param(name="prd_componente")			   	int prd1
			 , @Cmd.Param(name=P.COLUNA)			String coluna
			 , @Cmd.Param(name=P.VALOR)			String valor
			 , @Cmd.Param(name=P.ANTERIOR)		String anterior
			 , @Cmd.Param(name=P.ROWINDEX, defaultValue="0")	int rowIndex
			 , @Cmd.Param(name="usr", autofill=true)	int usr
	)
	throws SQLException
		, InstantiationException
		, IllegalAccessException
		, ClassNotFoundException
	{
		// Both the sheet owner and the component must exist; the component is used only for its
		// description in the log.
		Produto p0=_getProdutoExistente(emp, prd0);
		Produto p1=_getProdutoExistente(emp, prd1);

		// The item is found by its full key (emp, prd, pit); prd_componente from the request takes
		// no part in the lookup.
		ProdutoItem  pi=new ProdutoItem(emp,prd0,pit).retrieve();
		if(pi==null) throw new ToInterfaceException("Item inexistente");
		
		String valor1=valor.trim();
		if(valor1.isEmpty()){
			valor1=null;
		}
		
		Object v=valor1;
		// pit_qtd is the only numeric column here: blank clears it and unparseable text is
		// rejected.
		if( "|pit_qtd|".indexOf("|"+coluna+"|")!=-1 ){
			if(valor1 == null || valor1.isEmpty()){
				v=null;
			}else{
				try{
					v=Str.strToDouble(valor1);
				}catch(Exception e){
					throw new ToInterfaceException("Valor numérico errado: ["+valor1+"]");
				}
			}
		}
			
		//Formata valores Sim/Nao
		if( "|pit_gastoautomatico|pit_lancaautomatico|pit_transformacao|".indexOf("|"+coluna+"|")!=-1 ){
			// Item flags follow the setValor rule: blank is 'N', the listed true and false forms
			// map to S or N, and anything else fails.
			if(valor1 == null || valor1.isEmpty()){
				v="N";
			}else{
				if(   "|S|s|T|t|1|Sim|true|TRUE|".contains(valor1)){
					v="S";
				}else if( "|N|n|F|f|0|Nao|Não|false|FALSE|".contains(valor1)){
					v="N";
				}else{
					throw new ToInterfaceException("Valores admitidos são S/N");
				}
			}
		}
				
		// Any other column name is written as the trimmed text or null.
		pi.set(coluna,v);
		if( pi.update() > 0){
			// The log entry names the column, the new value and the component, attached to the
			// owner product and the item.
			LogCmd.log( usr, "Mudou Item", coluna+"="+v+" - "+p1.getDesc(), p0,pi);
		}	
		return pi;
	}

	


	//--------------------------------------------------------------------


	/** Inclui uma foto de Produção ao produto */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro","producao","gerencia.turno"})
	public Documento saveFotoProducao(@Cmd.Param(name="emp")   int emp,
			               			  @Cmd.Param(name="prd")  int prd,
			               			  @Cmd.Param(name="doc_bytes64")  String docBytes,
			    			    	  @Cmd.Param(name="usr", autofill=true)   int usr
	) throws SQLException
		   , InstantiationException
		   , IllegalAccessException
		   , ClassNotFoundException
	{
		String s=docBytes.replace(' ','+');   //Restaura os '+' do base64 que chegaram como ' '
		Produto p=_getProdutoExistente(emp, prd);

		//Recupera o documento antigo
		Documento dAnt=p.getFotoProducaoDocumento();
		
		// The new document insert, the product update and the removal of the old document share
		// one transaction.
		DB.startTransaction();

		Documento d=null;
		// Payloads of 10 characters or fewer clear the photo: the product gets 0, no document is
		// created, and the method returns null.
		if( s.length() > 10 ){
			//Salva o doc novo
			d=new Documento(emp).setHora( new Date() )
						      .setUsr(getUsr())
						      .setBytes(s);

			//salva foto
			d.insert();
			
			//Seta produto
			p.setFotoProducao(d.getDoc());
			
		}else{
			//Seta o codigo da foto
			p.setFotoProducao(0);
		}
		
		// Written before the old document is removed, so the product already points at the new
		// document or at 0.
		p.update();
		
		if( dAnt != null ){
			// Every product of the company still pointing at the old document is unlinked before
			// that document is deleted, not only this one.
			p.execUpdate("update Produto set doc_fotoproducao=null where emp=? and doc_fotoproducao=?",
					dAnt.getEmp(),
					dAnt.getDoc()
			);
			dAnt.delete();
		}

		DB.commitTransactionIfStartedInThisMethod();

		LogCmd.log( usr, "Foto Producao", null, p);

		// Returns the new document, or null when the photo was cleared.
		return d;
	}

	//--------------------------------------------------------------------


	/** Altera um produto */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"})
	public Produto setProduto(Map<String,String> dados) throws Exception
	{
		// emp comes from getEmp(), not from the posted map, so the product is looked up within
		// that company.
		int emp = getEmp();
		Usuario u=_getUsuarioLogado();
		
		//Valores novos e antigos
		Produto p1=new Produto(emp).setAll(dados);
		// p1 holds the posted values and p0 the stored record; only fields copied below reach the
		// database, so a posted column absent from the chain keeps its stored value.
		Produto p0=_getProdutoExistente(emp, p1.getPrd());
		
		p0.setDesc(p1.getDesc())
		  .setDescCompleta(p1.getDescCompleta())
		  .setVoz(p1.getVoz())
		  .setOpcoes(p1.getOpcoes())
		  .setDescDelivery(p1.getDescDelivery())
		  .setDescCompra(p1.getDescCompra())
		  .setDescProducao(p1.getDescProducao())
		  .setObsCompra(p1.getObsCompra())
		  .setGrupoCompra(p1.getGrupoCompra())
		  .setUnid(p1.getUnid())
		  .setQtdDouble(p1.isQtdDouble())
		  .setPrecoCusto(p1.getPrecoCusto())
		  .setAtivo(p1.isAtivo())
		  .setVenda(p1.isVenda())
		  .setProduzido(p1.isProduzido())
		  .setSemRepique(p1.isSemRepique())
		  .setDelivery(p1.isDelivery())
		  .setOnline(p1.isOnline())
		  .setCardapio(p1.isCardapio())
		  .setBalanca(p1.isBalanca())
		  .setNaoImprimeEmProducao(p1.isNaoImprimeEmProducao())
		  .setNaoImprimeFicha(p1.isNaoImprimeFicha())
		  .setNaoDesmembra(p1.isNaoDesmembra())
		  .setAgrupaImpressao(p1.isAgrupaImpressao())
		  .setEntregaImediata(p1.isEntregaImediata())
		  .setControlaEstoque(p1.isControlaEstoque())
		  .setValidaEstoqueNaVenda(p1.isValidaEstoqueNaVenda())
		  .setSemCustoEstoque(p1.isSemCustoEstoque())
		  .setContagemEhPerda(p1.isContagemPerda())
		  .setDispTurno(p1.getDisponibilidadeTurno())
		  .setMinutosAlerta(p1.getMinutosAlerta())
		  .setTipo(p1.getTipo())
		  .setCodigo(p1.getCodigo())
		  .setMarkup(p1.getMarkup())
		  .setHorarioDesconto(p1.getHorarioDesconto())
		  .setHorarioCliente(p1.getHorarioCliente())
		  .setHorarioGarcom(p1.getHorarioGarcom())
		  .setImg(p1.getImg())
		  .setGrp(p1.getGrp())
		  .setLoc(p1.getLoc())
		  .setNFeNCM(p1.getNFeNCM())
		  .setNFeCEST(p1.getNFeCEST())
		  .setNFeEAN(p1.getNFeEAN())
		  .setNFeCSOSN(p1.getNFeCSOSN())
		  .setNFeICMS(p1.getNFeICMS())
		  .setNFeOrigem(p1.getNFeOrigem())
		  ;
		
		//Numericos agora podem ser nulos
		if(p1.getString("prd_estoqueminimo").isEmpty()) p0.setNull("prd_estoqueminimo");
		else									    p0.setEstoqueMinimo(p1.getEstoqueMinimo());
		
		// The raw text is tested rather than the typed getter, so a blank field stores NULL while
		// any typed value, 0 included, is stored as given.
		if(p1.getString("prd_estoqueotimo").isEmpty()) p0.setNull("prd_estoqueotimo");
		else									   p0.setEstoqueOtimo(p1.getEstoqueOtimo());
		
		if(p1.getString("prd_precovenda").isEmpty()) p0.setNull("prd_precovenda");
		else									     p0.setPrecoVenda(p1.getPrecoVenda());
		
		if(p1.getString("prd_precodelivery").isEmpty()) p0.setNull("prd_precodelivery");
		else										    p0.setPrecoDelivery(p1.getPrecoDelivery());

		//Chaves estrangeiras de Centros de Custo
		String ccCompra=p1.getString("cc_compra"); 
		// Each cost-center field takes one of three forms: blank clears it to 0, text that
		// Str.strToInt turns into a positive number is the CC key, and any other text is looked up
		// as a CC code of the company, failing when none matches. Example: '7' stores key 7.
		if(ccCompra.isEmpty()) p0.setCCCompra(0);
		else if(Str.strToInt(ccCompra)>0) p0.setCCCompra(Str.strToInt(ccCompra)); //chave estrangeira
		else{
			CC c = new CC(emp).setCodigo(ccCompra).retrieve();
			if( c != null ) p0.setCCCompra(c.getCC()); //Código de centro de custo
			else throw new ToInterfaceException("Centro de custo inexistente ["+ccCompra+"]"); 
		}
		
		String ccVenda=p1.getString("cc_venda");
		// Same three-way rule as cc_compra.
		if(ccVenda.isEmpty()) p0.setCCVenda(0);
		else if(Str.strToInt(ccVenda)>0)p0.setCCVenda(Str.strToInt(ccVenda)); //chave estrangeira
		else{
			CC c = new CC(emp).setCodigo(ccVenda).retrieve();
			if( c != null ) p0.setCCVenda(c.getCC()); //Código de centro de custo
			else throw new ToInterfaceException("Centro de custo inexistente ["+ccVenda+"]"); 
		}

		String ccGasto=p1.getString("cc_gasto");
		// Same three-way rule as cc_compra.
		if(ccGasto.isEmpty()) p0.setCCGasto(0);
		else if(Str.strToInt(ccGasto)>0)p0.setCCGasto(Str.strToInt(ccGasto)); //chave estrangeira
		else{
			CC c = new CC(emp).setCodigo(ccGasto).retrieve();
			if( c != null ) p0.setCCGasto(c.getCC()); //Código de centro de custo
			else throw new ToInterfaceException("Centro de custo inexistente ["+ccGasto+"]"); 
		}
		
		//Altera produto e log
		String logTxt=_getLogAlteracao(p0);
		// The log text is built before update, while p0 still holds the pending changes; the entry
		// is written only when update reports changed rows.
		if( p0.update() > 0 ) LogCmd.log( u, logTxt, "Alteracao Cadastro",p0);
		LOGGER.debug(p1);
		LOGGER.debug(p0);
		// Returns a fresh read so the caller sees stored values rather than the edited object.
		return _getProdutoExistente(emp,p0.getPrd());
	}

	//--------------------------------------------------------------------
	
	/** Altera os dados de reposição de um produto */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"})
	public Produto setProdutoReposicao(Map<String,String> dados) throws Exception
	{
		int emp = getEmp();
		Usuario u=_getUsuarioLogado();
		
		//Valores novos e antigos
		Produto p1=new Produto(emp).setAll(dados);
		// Same flow as setProduto, limited to purchasing and stock fields; descriptions, fiscal
		// data, cost centers and the remaining flags keep their stored values.
		Produto p0=_getProdutoExistente(emp, p1.getPrd());
		
		p0.setDescCompra(p1.getDescCompra())
		  .setObsCompra(p1.getObsCompra())
		  .setGrupoCompra(p1.getGrupoCompra())
		  .setUnid(p1.getUnid())
		  .setQtdDouble(p1.isQtdDouble())
		  .setPrecoCusto(p1.getPrecoCusto())
		  .setAtivo(p1.isAtivo())
		  .setProduzido(p1.isProduzido())
		  .setControlaEstoque(p1.isControlaEstoque())
		  .setDispTurno(p1.getDisponibilidadeTurno())
		  ;
		
		//Numericos agora podem ser nulos
		if(p1.getString("prd_estoqueminimo").isEmpty()) p0.setNull("prd_estoqueminimo");
		else									    p0.setEstoqueMinimo(p1.getEstoqueMinimo());
		
		// Blank minimum, optimum and prices become NULL, as in setProduto.
		if(p1.getString("prd_estoqueotimo").isEmpty()) p0.setNull("prd_estoqueotimo");
		else									   p0.setEstoqueOtimo(p1.getEstoqueOtimo());
		
		if(p1.getString("prd_precovenda").isEmpty()) p0.setNull("prd_precovenda");
		else									     p0.setPrecoVenda(p1.getPrecoVenda());
		
		if(p1.getString("prd_precodelivery").isEmpty()) p0.setNull("prd_precodelivery");
		else										    p0.setPrecoDelivery(p1.getPrecoDelivery());

		//Altera produto e log
		String logTxt=_getLogAlteracao(p0);
		// Logged under its own label, so replenishment edits can be told apart from full record
		// edits.
		if( p0.update() > 0 ) LogCmd.log( u, logTxt, "Alteracao Reposicao",p0);
		return _getProdutoExistente(emp,p0.getPrd());
	}

	
	//--------------------------------------------------------------------
	
	/** Altera a descrição, unidade e dados fiscais de um produto */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"})
	public Produto alteraPrd(Map<String,String> dados) throws Exception
	{
		Usuario u=_getUsuarioLogado();
		int emp = getEmp();

		//Valores novos e antigos
		Produto p1=new Produto(emp).setAll(dados);
		// Copies only description, unit and fiscal data onto the stored record.
		Produto p0=_getProdutoExistente(emp, p1.getPrd());

		// Unlike setProduto, this editor also sets the CST PIS/COFINS code and the PIS and COFINS
		// rates.
		p0.setDesc(p1.getDesc())
		  .setUnid(p1.getUnid())
		  .setNFeNCM(p1.getNFeNCM())
		  .setNFeCEST(p1.getNFeCEST())
		  .setNFeEAN(p1.getNFeEAN())
		  .setNFeCSOSN(p1.getNFeCSOSN())
		  .setNFeCSTPisCofins(p1.getNFeCSTPisCofins())
		  .setNFeICMS(p1.getNFeICMS())
		  .setNFePIS(p1.getNFePIS())
		  .setNFeCOFINS(p1.getNFeCOFINS())
		  .setNFeOrigem(p1.getNFeOrigem())		  
		  ;

		//Altera produto e log
		String logTxt=_getLogAlteracao(p0);
		if( p0.update() > 0 ) LogCmd.log( u, logTxt, "Alteracao Cadastro",p0);
		LOGGER.debug(p1);
		LOGGER.debug(p0);
		return _getProdutoExistente(emp,p0.getPrd());
	}

		//--------------------------------------------------------------------

	/** Retorna os grupos de venda ativos e os locais ativos */
	@Cmd.Action
	public Jsonnable getGrpLoc() throws Exception
	{
		int emp=getEmp();
		
		// Groups must be flagged for sale and active and contain at least one active product not
		// flagged prd_produzido; a null flag counts as not produced.
		RecordList<GrupoProduto> grps=new GrupoProduto().retrieveListParameters(
			  "select g.grp, g.grp_desc, g.grp_order"
			+" from GrupoProduto g"
			+" where g.emp=?"
			+"   and g.grp_venda='S'"
			+"   and g.grp_ativo='S'"
			+"   and exists( "
			+"         select * from Produto p where p.emp=g.emp and p.grp=g.grp"
			+"         and ifnull(p.prd_produzido,'N')<>'S'"
			+"         and p.prd_ativo='S'"
			+"       ) order by g.grp"
			,emp);

		// Locations with null loc_inativo count as active.
		RecordList<Local> locs=new Local().retrieveListParameters(
			  "select * from Local l where l.emp=?"
			+"   and ifnull(l.loc_inativo,'N')<>'S'"
			,emp);
		
		Json result=new Json<>();
		result.setTransient(GrupoProduto.class,grps.getJson())
			  .setTransient(Local.class,locs.getJson())
			  ;
		return result;
	}		
	
	
	//--------------------------------------------------------------------

	/** Busca um produto a venda pela descrição */
	@Cmd.Action @Cmd.Security(roles={"vendas"})
	public RecordList<Produto> buscaProdutoAVenda(
					 @Cmd.Param(name="emp")  int emp, 
					 @Cmd.Param(name="prd_desc") String desc) throws Exception
	{
		// The whole input is also tried as an exact prd_codigo, so a typed or scanned code finds
		// its product even when no description matches.
		String codigo=desc;
		String[] ss;
		
		//Busca produto no cadastro
		String sql=
			  "SELECT p.*"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" and p.prd_ativo='S'"
			+" and p.prd_venda='S'"
			;

		// Each space-separated word adds an OR'ed contains test, so one word is enough to match.
		// Example: 'pao queijo' gives p.prd_codigo=? or p.prd_desc like ? or p.prd_desc like ?
		// bound to 'pao queijo', '%pao%', '%queijo%'. Single quotes become % wildcards, and
		// parameters follow placeholder order: the code first, then one per word.
		ss=desc.split(" ");
		List<Object> params=new ArrayList<Object>();
		params.add(codigo);
		String delim=" and (p.prd_codigo=? or ";
		for(String s : ss ){
			sql += delim + "p.prd_desc like ?";
			params.add("%"+s.replace('\'','%')+"%");
			delim= " or ";
		}
		// Closes the parenthesis opened by the first delimiter, keeping the company, active and
		// sale filters ANDed outside the OR group.
		sql += ")";
		sql += " order by p.prd_desc, p.prd";

		RecordList<Produto> prds=new Produto().retrieveListParameters(sql,params.toArray());

		//Se não achou, busca os produtos do grupo com essa descrição
		if( prds.size() == 0 ){
			// Fallback when nothing matched: every active sellable product of a group whose
			// description is like the raw input. No % is added, so the text must match the whole
			// group name unless it carries its own wildcards.
			sql=
				  "SELECT p.*"
				+"       , g.grp_desc"
				+" FROM GrupoProduto g"
				+"     join Produto p on g.emp=p.emp and g.grp=p.grp"
				+" where g.emp="+emp
				+" and p.prd_ativo='S'"
				+" and p.prd_venda='S'"
				+" and g.grp_desc like ?"
				;
			sql += " order by p.prd_desc, p.prd";
			prds=new Produto().retrieveListParameters(sql,desc);
		}
		
		return prds;
	}		

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosOnline() throws Exception
	{
		int emp=getEmp();
		// Online tab: only active products flagged for sale, with location and group names.
		String sql=
			  "SELECT p.*"
			+"       , l.loc_desc"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" and p.prd_ativo='S' and p.prd_venda='S'"
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}		
	
	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosBasico() throws Exception
	{
		int emp=getEmp();
		// All products of the company, active or not, with location and group names;
		// getProdutosDadosEstoque runs the same query.
		String sql=
			  "SELECT p.*"
			+"       , l.loc_desc"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}		

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosProducao() throws Exception
	{
		int emp=getEmp();
		// Products that are sold or produced, whether active or not.
		String sql=
			  "SELECT p.*"
			+"       , l.loc_desc"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp+" and (p.prd_venda='S' or p.prd_produzido='S')"
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}	
	
	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosEstoque() throws Exception
	{
		int emp=getEmp();
		// Same rows and order as the basic tab.
		String sql=
			  "SELECT p.*"
			+"       , l.loc_desc"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}	

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosCompra() throws Exception
	{
		int emp=getEmp();
		// Active products not flagged as produced, ordered by purchase group for buying.
		String sql=
			  "SELECT p.*"
			+"       , l.loc_desc"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" and p.prd_ativo='S' and ifnull(p.prd_produzido,'N')<>'S'"
			+" order by p.prd_grupocompra, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}	

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosVenda() throws Exception
	{
		int emp=getEmp();
		// Every product flagged for sale regardless of the active flag, without location;
		// getProdutosDadosFiscal runs the same query.
		String sql=
			  "SELECT p.*"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" and p.prd_venda='S'"
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}	

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosFiscal() throws Exception
	{
		int emp=getEmp();
		// Same rows as the sale tab; the fiscal columns come through p.*.
		String sql=
			  "SELECT p.*"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" and p.prd_venda='S'"
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}	

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action
	@Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutos(	  @Cmd.Param(name="emp") int emp
		                                , @Cmd.Param(name="grp") int grp
		                                , @Cmd.Param(name="prd_desc") String desc
										) throws Exception
	{
		// Group and location columns are joined so the text filter and the ordering can use the
		// group name and order.
		String sql=
			  "SELECT p.*"
			+"       , l.loc_desc"
			+"       , g.Grp,g.Grp_Order,g.Grp_Desc,g.Grp_Observacoes"
			+" FROM Produto p "
			+"    left outer join Local l on l.emp=p.emp and l.loc=p.loc"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp=?"
			;

		String where1="";
		// grp is either a FILTRO code or a group id; getWhere decides which.
		String where0=getWhere(grp);
		String orderBy=" order by g.Grp_Order,g.Grp,p.Prd_Order,p.Prd_Desc";

		//Parâmetros da consulta
		List<Object> params=new ArrayList<Object>();
		params.add(emp);

		// A single space means no text filter, so only the grp condition applies.
		if( ! desc.equals(" ") ){
			// One character matches names that start with it, in product or group. Longer text
			// matches anywhere in the product name but only at the start of the group name.
			// Example: 'p' binds 'p%' twice, 'pao' binds '%pao%' and 'pao%'.
			if(desc.length() == 1){
				where1+=  " and (p.prd_desc like ?" 
						+"    or g.grp_desc like ?"
						+"   )";
				params.add(desc+"%");
				params.add(desc+"%");
				
				// Products whose name starts with the text come first, then the rest by name,
				// replacing the group-based order. Its ? is bound last, matching its position
				// after the WHERE placeholders.
				orderBy=" order by if(p.prd_desc like ?, 0, 1), p.prd_desc";
				params.add(desc+"%");
			}else{
				where1 += " and (p.prd_desc like ?" 
						+"    or g.grp_desc like ?"
						+"   )";
				params.add("%"+desc+"%");
				params.add(desc+"%");
				
				orderBy=" order by if(p.prd_desc like ?, 0, 1), p.prd_desc";
				params.add(desc+"%");
			}
		}
		
		// The pieces are joined with newlines, which also separate where0 from the fixed WHERE
		// clause when where0 lacks a leading space.
		List<Produto> result=new Produto().retrieveListParameters(sql+"\n"+where0+"\n"+where1+"\n"+orderBy, params.toArray());

		//Se não achou nada do filtro atual verifica agora só do ativo
		if(result.size() == 0){
			// Fallbacks replace the grp condition but keep the text condition: first active
			// products of any group, then inactive ones. Example: 'pao' with no match in the
			// chosen group still returns active 'pao' products elsewhere.
			where0="and prd_ativo='S'";
			result=new Produto().retrieveListParameters(sql+"\n"+where0+"\n"+where1+"\n"+orderBy, params.toArray());
			
			//Se ainda não achou nada verifica agora só do inativo
			if(result.size() == 0){
				where0="and prd_ativo='N'";
				result=new Produto().retrieveListParameters(sql+"\n"+where0+"\n"+where1+"\n"+orderBy, params.toArray());
			}
		}
		return result;		
	}		

	//--------------------------------------------------------------------

	private String getWhere(int grp)
	{
		// Each fragment starts with ' and' so it can follow the p.emp=? clause; PRODUTOS_TODOS
		// adds nothing.
		switch(grp)
		{
			// ifnull makes products with no prd_ativo value count as inactive.
			case FILTRO.PRODUTOS_INATIVOS     :   return " and ifnull(p.Prd_Ativo,'N')<>'S'";

			case FILTRO.FORNECEDORES_INATIVOS     :   
				return " and exists(select * from FornecedorProduto fp join Fornecedor f on f.emp=fp.emp and f.frn=fp.frn where fp.emp=p.emp and fp.prd=p.prd and f.frn_inativo='S')";

			case FILTRO.PRODUTOS_TODOS:   return "";
			
			// True when at least one ProdutoItem has this product as the parent.
			case FILTRO.PRODUTOS_COM_FICHA:   return " and exists(select * from ProdutoItem pi where pi.emp=p.emp and pi.prd=p.prd)";

			case FILTRO.PRODUTOS_FABRICADOS    :   return " and p.Prd_Produzido='S'";
			case FILTRO.PRODUTOS_PARA_VENDA    :   return " and p.Prd_venda='S'";

			case FILTRO.PRODUTOS_PARA_VENDA_ATIVOS    : return " and p.Prd_Ativo='S' and p.Prd_Venda='S'";
			case FILTRO.PRODUTOS_COM_COMPRA7   : return " and p.Prd_Compra7>0";
			case FILTRO.PRODUTOS_COM_COMPRA30  : return " and p.Prd_Compra30>0";
			case FILTRO.PRODUTOS_COM_VENDA7    : return " and p.Prd_Venda7>0";
			case FILTRO.PRODUTOS_COM_VENDA30   : return " and p.Prd_Venda30>0";
			case FILTRO.PRODUTOS_ATIVOS_SEM_VENDA30   : return " and ifnull(p.Prd_Venda30,0)=0 and p.Prd_Ativo='S' and p.Prd_venda='S'";
			case FILTRO.PRODUTOS_SEM_GRUPO:return " and p.Grp is null";

			case FILTRO.PRODUTOS_SEM_FICHA     :
				// Restricted to produced products, so unflagged products without items never
				// appear.
				return " and p.prd_produzido='S'"
					+  " and not exists(select * from ProdutoItem pi where pi.emp=p.emp and pi.prd=p.prd)";

			// Same condition as PRODUTOS_INSUMOS: the product appears as a component in some
			// sheet.
			case FILTRO.PRODUTOS_EM_FICHA     :   return " and exists(select * from ProdutoItem pi where pi.emp=p.emp and pi.prd_componente=p.prd)";

			case FILTRO.PRODUTOS_INSUMOS:
				return " and exists(select * from ProdutoItem pi where pi.emp=p.emp and pi.prd_componente=p.prd)";
				
			case FILTRO.PRODUTOS_NAO_ASSOCIADOS:
				// Requires no supplier link, not produced, and active; ifnull makes a null active
				// flag count as inactive.
				return " and not exists(select * from FornecedorProduto fp where fp.emp=p.emp and fp.prd=p.prd)"
					+ " and ifnull(p.Prd_Produzido,'N')<>'S'"
					+ " and ifnull(p.Prd_Ativo,'N')='S'"
							;
			case FILTRO.PRODUTOS_ATIVOS:
				return " and p.Prd_Ativo='S'";
				
			case FILTRO.PRODUTOS_COM_REQUISICAO:
				return " and exists( select * from ProdutoRequisicao pr where pr.emp=p.emp and pr.prd=p.prd and pr.cmp is null )"; //requisitado mas não comprado		
			case FILTRO.PRODUTOS_COM_ESTOQUE_BAIXO:
				// Low stock means the minimum is at least 110% of the current stock. Example:
				// stock 10 with minimum 11 matches (11 >= 11.0), minimum 10 does not. A null
				// minimum or stock makes the comparison null, so the product is left out.
				return " and (p.prd_estoqueminimo>=p.prd_estoque*1.1)";
				
			// Any other value is taken as a group id and concatenated into the SQL as a number.
			default: return "  and p.Grp="+grp;
		}
	}

	//--------------------------------------------------------------------

	/** Retorna a foto de produção de um produto */
	@Cmd.Action
	public Documento getProdutoFotoProducao(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd
	)	throws Exception
	{
		// The inner join yields no row, so null, when the product has no photo document or does
		// not exist.
		String sql=
			  "select d.*,p.prd"
			+" from Produto p"
			+" join Documento d on d.emp=p.emp and d.doc=p.doc_fotoproducao"
			+" where p.emp=? "
			+" and p.prd=? "
			;

			Documento d=new Documento().retrieveOne(sql,emp,prd);
		return d;
	}

	//--------------------------------------------------------------------

	/** Retorna os itens de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public static Json getProdutoItens(
				@Cmd.Param(name="emp") int emp
			  , @Cmd.Param(name="prd") int prd
	) throws Exception
	{
		// Left joins keep items whose component row is missing; for those the product columns and
		// _prd_precocusto are null. Ordering by option keeps items of one option group together.
		String sql=
			  "SELECT pi.*, p.*"
			+", pi.pit_qtd*p.prd_precocusto as _prd_precocusto" //necessário para a função getCustoPelaFicha()
			+"       , g.grp_desc"
			+" FROM ProdutoItem pi "
			+"    left outer join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where pi.emp=? and pi.prd=?"
			+" order by pi.pit_opcao, p.prd_desc, p.prd"
			;
		
		RecordList<ProdutoItem> list=new ProdutoItem().retrieveListParameters(sql,emp,prd);

		//Atualiza a ficha técnica
		Json result=list.getJson();		
		// Reading the sheet also refreshes the product: a positive cost overwrites prd_precocusto,
		// while a zero cost (empty sheet or no priced components) leaves the stored cost as it
		// was.
		double custo=getCustoPelaFicha(list);
		if( custo > 0.0 ){
			//Produto
			Produto p=new Produto();
			// Cost is written first because the markup statement reads the new prd_precocusto.
			// Markup is sale price over cost when both are positive and the ratio is below 100,
			// else NULL. Example: cost 4.00 and price 10.00 give 2.5; cost 0.05 and price 10.00
			// give 200, stored as NULL.
			p.execUpdate("update Produto set prd_precocusto=? where emp=? and prd=?",custo,emp,prd);
			
			//Markup
			p.execUpdate("update Produto set prd_markup=if(prd_precocusto*prd_precovenda>0,if(prd_precovenda/prd_precocusto<100,prd_precovenda/prd_precocusto,null),null) where emp=? and prd=?",emp,prd);
		}
		
		//Devolve
		result.set("prd_precocusto", Util.round2(custo));
		// The JSON carries the cost rounded to two decimals even when it is 0 and nothing was
		// written.
		return result;
	}		

	/** Calcula o custo pelo lista de ProdutoItem */
	public static double getCustoPelaFicha( RecordList<ProdutoItem> list)
	{
		// Items without an option group add their line cost, quantity times component cost read
		// from _prd_precocusto, so the list must come from a query that computes that column.
		// Within each option group only the largest positive line counts. Example: A 2.00 with no
		// group, B 1.50 and C 3.00 in group 'X' give 2.00 + 3.00 = 5.00.
		double custo=0.0;
		Hashtable<String,Double> grupos=new Hashtable<String,Double>();
		for(ProdutoItem pi: list){
			double valor=pi.asDouble("_prd_precocusto");
			String grupo=pi.getOpcaoGrupo();
			if( grupo.isEmpty() ) custo+= valor;
			else{
				// Non-positive lines in an option group are skipped, so a group whose lines are
				// all zero adds nothing.
				if( valor > 0.0 ){
					Double v=grupos.get(grupo);
					if( v == null ){
						grupos.put(grupo, valor);
					}else{
						if(v < valor) grupos.put(grupo, valor);
					}
				}
			}
		}

		// Hashtable iteration order does not matter because the group maxima are only summed.
		for( Double d : grupos.values()){
			custo+=d;
		}
		
		return custo;
		
	}

	//--------------------------------------------------------------------

	/** Retorna todos os vendaItens de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<VendaItem> getProdutoVendas(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd
	)	throws Exception
	{
		// Two grouped selects in a union: the first gives one row per turn and sale kind with turn
		// totals in itm_qtd_trn and _vr_trn, the second one row per month and sale kind with
		// totals in itm_qtd_mes and _vr_mes and trn set to '*'. Each branch zeroes the other
		// branch's totals, so a row carries only one kind.
		String sql=
			"select left(t.trn_dtgerencial,7) as mes"+
			" ,t.trn"+
			" ,t.trn_dtgerencial"+
			" ,p.prd, p.prd_desc"+
			" ,if(v.vd_interna='S',if(v.vd_mesadesc like 'perda%','Perda', if(v.vd_mesadesc like 'consumo%','Consumo', if(v.vd_mesadesc like 'insumo%','Insumo', if(v.vd_mesadesc like 'transf%','Transformação', v.vd_mesadesc)))),if(v.vd_vrprodutos=0,'Gratis','Venda')) as vd_mesadesc"+
			" ,0 as itm_qtd_mes"+
			" ,0 as _vr_mes"+
			" ,sum(vi.itm_qtd) as itm_qtd_trn"+
			" ,sum(vi.itm_qtd*vi.itm_vrunitario - ifnull(vi.itm_vrdesconto,0)) as _vr_trn"+
			" from VendaItem vi " +
			"   join Venda v on vi.emp=v.emp and vi.vd=v.vd\n"+
			"   join Turno t on t.emp=v.emp and t.trn=v.trn" +
			"   left join Produto p on vi.emp=p.emp and vi.prd=p.prd\n"+
			" where vi.Emp="+emp+"  " +
			" and vi.Prd="+prd+
			" group by left(t.trn_dtgerencial,7)\n"+
			" ,t.trn"+
			" ,t.trn_dtgerencial\n"+
			" ,p.prd, p.prd_desc"+
			" ,if(v.vd_interna='S',if(v.vd_mesadesc like 'perda%','Perda', if(v.vd_mesadesc like 'consumo%','Consumo', if(v.vd_mesadesc like 'insumo%','Insumo', if(v.vd_mesadesc like 'transf%','Transformação', v.vd_mesadesc)))),if(v.vd_vrprodutos=0,'Gratis','Venda'))"+
			" "+
			" having sum(vi.itm_qtd)<>0\n"+
			"\n"+
			" UNION \n"+
			"\n"+
			"select left(t.trn_dtgerencial,7) as mes"+
			" ,'*' as trn"+
			" ,null as trn_dtgerencial"+
			" ,p.prd, p.prd_desc"+
			" ,if(v.vd_interna='S',if(v.vd_mesadesc like 'perda%','Perda', if(v.vd_mesadesc like 'consumo%','Consumo', if(v.vd_mesadesc like 'insumo%','Insumo', if(v.vd_mesadesc like 'transf%','Transformação', v.vd_mesadesc)))),if(v.vd_vrprodutos=0,'Gratis','Venda')) as vd_mesadesc"+
			" ,sum(vi.itm_qtd) as itm_qtd_mes"+
			" ,sum(vi.itm_qtd*vi.itm_vrunitario - ifnull(vi.itm_vrdesconto,0)) as _vr_mes"+
			" ,0 as itm_qtd_trn"+
			" ,0 as _vr_trn"+
			" from VendaItem vi " +
			"   join Venda v on vi.emp=v.emp and vi.vd=v.vd\n"+
			"   join Turno t on t.emp=v.emp and t.trn=v.trn" +
			"   left join Produto p on vi.emp=p.emp and vi.prd=p.prd\n"+
			" where vi.Emp="+emp+"  " +
			" and vi.Prd="+prd+
			" group by left(t.trn_dtgerencial,7)\n"+
			" ,p.prd, p.prd_desc"+
			" ,if(v.vd_interna='S',if(v.vd_mesadesc like 'perda%','Perda', if(v.vd_mesadesc like 'consumo%','Consumo', if(v.vd_mesadesc like 'insumo%','Insumo', if(v.vd_mesadesc like 'transf%','Transformação', v.vd_mesadesc)))),if(v.vd_vrprodutos=0,'Gratis','Venda'))"+
			" "+
			" having sum(vi.itm_qtd)<>0"+
			" order by 1 desc,2 desc"+
			" limit 180"
			;
		// Sale kind: internal sales are labelled by the start of vd_mesadesc (perda, consumo,
		// insumo, transf) or keep the raw text; other sales are 'Gratis' when the sale's product
		// value is 0, else 'Venda'. Line value is quantity times unit price minus any discount,
		// groups netting zero quantity are dropped, and the whole union is capped at 180 rows,
		// newest month first.
		List<VendaItem> result=new VendaItem().retrieveListParameters(sql);
		return result;
	}	

	//--------------------------------------------------------------------

	/** Retorna todos os compraItens de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro","compras"})
	public List<CompraItem> getProdutoCompras(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd
	)	throws Exception
	{
		// Latest 100 purchase lines of the product by invoice date, with purchase header, supplier
		// and supplier-product columns.
		String sql=
			  "select c.*"
			+"      ,ci.*"
			+"      ,f.frn_alias,f.frn_razao"
			+"      ,p.*"
			+"      ,fp.*"
			+" from Produto p"
			+"   join CompraItem ci on p.emp=ci.emp and p.prd=ci.prd"
			+"   join Compra c on c.emp=ci.emp and c.cmp=ci.cmp"
			+"   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn"
			+"   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr"
			+" where p.emp="+emp+" and p.prd="+prd
			+" order by c.cmp_dtnf desc, f.frn_alias, p.prd_desc"
			+" limit 100"
			;
		
		List<CompraItem> result=new CompraItem().retrieveListParameters(sql);
		
		// With no purchases of its own, the product's sheet is expanded through every level and
		// the purchases of the products collected there are listed instead, so a produced item
		// shows the buys of its components.
		if(result.size() == 0){
			Produto p=_getProdutoExistente(emp, prd);
			List<ProdutoItem> listItens=new ArrayList<ProdutoItem>();
			carregaItensESubItens(p,  p.getPrd(),  listItens,  0);
			
			//Se carregou algo
			if( listItens.size() > 0 ){
				// Builds '(a,b,c)' from the collected ids; it is only built when at least one item
				// was collected, so it is never '()'.
				String prds="";
				String delim="(";
				for( ProdutoItem pi: listItens){
					prds+= delim+pi.getPrd();
					delim=",";
				}
				prds+= ")";
				
				sql=
				  "select c.*"
				+"      ,ci.*"
				+"      ,f.frn_alias,f.frn_razao"
				+"      ,p.*"
				+"      ,fp.*"
				+" from Produto p"
				+"   join CompraItem ci on p.emp=ci.emp and p.prd=ci.prd"
				+"   join Compra c on c.emp=ci.emp and c.cmp=ci.cmp"
				+"   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn"
				+"   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr"
				+" where p.emp="+emp+" and p.prd  in "+prds
				+" order by c.cmp_dtnf desc, f.frn_alias, p.prd_desc"
				+" limit 100"
				;

				// Same columns, order and cap as the direct query, now over every collected
				// product.
				result=new CompraItem().retrieveListParameters(sql);
				
			}
		}
		
		return result;
	}	

	//--------------------------------------------------------------------
	
	/** Retorna os logs de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro","compras"})
	public List<Log> getProdutoLogs(
			@Cmd.Param(name = "emp") int emp 
		  , @Cmd.Param(name = "prd") int prd
		  , @Cmd.Param(name = "log_hora",defaultValue = "") Date hora
	)throws Exception
	{
		// Joins every entity a log entry may reference so the list can show sale, item, user,
		// supplier, role, group and turn descriptions.
		String sql=
			  "select l.*"
			+"        , v.vd_mesadesc, vi.itm_qtd, u.usr_nome, f.frn_alias"
			+"        , pp.pap_desc, g.grp_desc, t.trn_desc"
			+"        , '' as _objeto"
			+" from Log l"
			+"    left join Usuario u on u.usr=l.usr_log" 
			+"     left join Venda v on v.emp=l.emp and v.vd=l.vd"
			+"     left join VendaItem vi on vi.emp=l.emp and vi.vd=l.vd and vi.itm=l.itm"
			+"     left join Fornecedor f on f.emp=l.emp and f.frn=l.frn"
			+"     left join Papel pp on pp.emp=l.emp and pp.pap=l.pap"
			+"     left join GrupoProduto g on g.emp=l.emp and g.grp=l.grp"
			+"     left join Turno t on t.emp=l.emp and t.trn=l.trn" 
			+"  where l.Emp="+emp+" and l.Prd="+prd
			;

		// hora pages backwards: only entries at or before that time, the newest 500 by log id.
		if( hora != null ) sql += " and l.Log_Hora<=?";
		sql += " order by l.Log desc limit 500";
		
		//Carrega entidades ligadas ao log, limpando o prd antes
		List<Log> result;
		if( hora != null ) result=new Log().retrieveListParameters(sql, hora);
		else			   result=new Log().retrieveListParameters(sql);
		for(Log l: result){
			l.set("prd", null);
			l.geraObjeto();
		}			
		
		return result;
	}
	
	//--------------------------------------------------------------------
	
	/** Retorna os fornecedores de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro","compras"})
	public List<FornecedorProduto> getProdutoFornecedores(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd
	)	throws Exception
	{
		// Supplier links of the product, most recently bought first.
		List<FornecedorProduto> result=new FornecedorProduto()
				.retrieveListParameters
										(	 " select p.*, fp.*, f.*"
										   + " from Produto p"
									       + "     join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd"
									       + "    join Fornecedor f on f.emp=fp.emp and f.frn=fp.frn"
									       + " where p.emp="+emp+" and p.prd="+prd
									       + " order by fp.fpr_ultimacompra desc, f.frn_alias"
										);
		
		//Busca nos sub itens.
		if(result.size() == 0){
			// Falls back to the suppliers of the sheet's components, the same way
			// getProdutoCompras does.
			Produto p=_getProdutoExistente(emp, prd);
			List<ProdutoItem> listItens=new ArrayList<ProdutoItem>();
			carregaItensESubItens(p,  p.getPrd(),  listItens,  0);
			
			//Se carregou algo
			if( listItens.size() > 0 ){
				String prds="";
				String delim="(";
				for( ProdutoItem pi: listItens){
					prds+= delim+pi.getPrd();
					delim=",";
				}
				prds+= ")";
				
				String sql=
					   " select p.*, fp.*, f.*"
						   + " from Produto p"
					       + "     join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd"
					       + "    join Fornecedor f on f.emp=fp.emp and f.frn=fp.frn"
					       + " where p.emp="+emp+" and p.prd in "+prds
					       + " order by fp.fpr_ultimacompra desc, f.frn_alias, p.prd_desc";

				result=new FornecedorProduto().retrieveListParameters(sql);
				
			}
		}
		
		return result;
	}
	
	//--------------------------------------------------------------------
	
	/** Retorna as requisições de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro","compras"})
	public List<ProdutoRequisicao> getProdutoRequisicoes(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd
	)throws Exception
	{
		// Latest 100 requisitions, urgent ones first, with purchase and supplier data once the
		// requisition has been bought.
		String sql="select pr.*,"+
					" u.usr_nome, p.prd, p.prd_desc, p.prd_unid, c.cmp_dtnf, f.frn_alias, fp.fpr_desc, fp.fpr_unid,"+
					" ci.* "+
					"from ProdutoRequisicao pr "+
					"   left join Usuario u on u.usr=pr.usr "+
					"   left join Produto p on p.emp=pr.emp and p.prd=pr.prd "+
					"   left join Compra c on c.emp=pr.emp and c.cmp=pr.cmp "+
					"   left join CompraItem ci on ci.emp=pr.emp and ci.cmp=pr.cmp and ci.cit=pr.cit "+
					"   left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "+
					"   left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr "+
					"where pr.emp=? and pr.prd=? "+
					"order by pr.prq_urgente desc, pr.prq_hora desc "+
					"limit 100";
		List<ProdutoRequisicao> result=new ProdutoRequisicao().retrieveListParameters(sql, emp, prd);

		if(result.size() == 0){
			Produto p=_getProdutoExistente(emp, prd);
			List<ProdutoItem> listItens=new ArrayList<ProdutoItem>();
			carregaItensESubItens(p,  p.getPrd(),  listItens,  0);
			
			//Se carregou algo
			if( listItens.size() > 0 ){
				String prds="";
				String delim="(";
				for( ProdutoItem pi: listItens){
					prds+= delim+pi.getPrd();
					delim=",";
				}
				prds+= ")";
				
				// The fallback names each row by the supplier description when present, else by
				// the product description; the direct query leaves it null when no supplier
				// product is linked.
				sql="select pr.*,"+
					" u.usr_nome, p.prd, p.prd_desc, p.prd_unid, c.cmp_dtnf, f.frn_alias, ifnull(fp.fpr_desc, p.prd_desc) as fpr_desc, fp.fpr_unid,"+
					" ci.* "+
					"from ProdutoRequisicao pr "+
					"   left join Usuario u on u.usr=pr.usr "+
					"   left join Produto p on p.emp=pr.emp and p.prd=pr.prd "+
					"   left join Compra c on c.emp=pr.emp and c.cmp=pr.cmp "+
					"   left join CompraItem ci on ci.emp=pr.emp and ci.cmp=pr.cmp and ci.cit=pr.cit "+
					"   left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "+
					"   left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr "+
					"where pr.emp=? and pr.prd in "+prds+" "+
					"order by pr.prq_urgente desc, pr.prq_hora desc "+
					"limit 100";

				// Only emp is bound; the product ids are already written into the IN list.
				result=new ProdutoRequisicao().retrieveListParameters(sql, emp);
				
			}
		}
		
		return result;
	
	}
	
	//--------------------------------------------------------------------
	
	/** Retorna as cotações de um produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro","compras"})
	public List<ProdutoCotacao> getProdutoCotacoes(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd
	)throws Exception
	{
		// Latest 100 quotations by date, with supplier and supplier-product columns.
		String sql="select pc.*,"+
					" u.usr_nome, p.prd, p.prd_desc, p.prd_unid, f.frn_alias, fp.fpr_desc, fp.fpr_unid"+
					" from ProdutoCotacao pc"+
					"    left join Usuario u on u.usr=pc.usr"+
					"    left join Produto p on p.emp=pc.emp and p.prd=pc.prd"+
					"    left join Fornecedor f on f.emp=pc.emp and f.frn=pc.frn"+
					"    left join FornecedorProduto fp on fp.emp=pc.emp and fp.frn=pc.frn and fp.fpr=pc.fpr"+
					" where pc.emp=? and pc.prd=?"+
					" order by pc.cot_data desc, p.prd_desc"+
					" limit 100";
		List<ProdutoCotacao> result=new ProdutoCotacao().retrieveListParameters(sql, emp, prd);
	
		// Falls back to the components' quotations, like the other history lists.
		if(result.size() == 0){
			Produto p=_getProdutoExistente(emp, prd);
			List<ProdutoItem> listItens=new ArrayList<ProdutoItem>();
			carregaItensESubItens(p,  p.getPrd(),  listItens,  0);
			
			//Se carregou algo
			if( listItens.size() > 0 ){
				String prds="";
				String delim="(";
				for( ProdutoItem pi: listItens){
					prds+= delim+pi.getPrd();
					delim=",";
				}
				prds+= ")";
				
				sql="select pc.*, u.usr_nome, p.prd, p.prd_desc, p.prd_unid, f.frn_alias, fp.fpr_desc, fp.fpr_unid"+
					" from ProdutoCotacao pc"+
					"    left join Usuario u on u.usr=pc.usr"+
					"    left join Produto p on p.emp=pc.emp and p.prd=pc.prd"+
					"    left join Fornecedor f on f.emp=pc.emp and f.frn=pc.frn"+
					"    left join FornecedorProduto fp on fp.emp=pc.emp and fp.frn=pc.frn and fp.fpr=pc.fpr"+
					" where pc.emp=? and pc.prd in "+prds+""+
					" order by pc.cot_data desc, p.prd_desc"+
					" limit 100";

				result=new ProdutoCotacao().retrieveListParameters(sql, emp);
				
			}
		}
			
		return result;
	}
	
	//--------------------------------------------------------------------

	/** Carrega o produto */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public Produto getProduto(	  @Cmd.Param(name="emp") int emp
								, @Cmd.Param(name="prd") int prd
										) throws Exception
	{
		// One product with group and location names.
		String sql=""
			+"select g.Grp,g.Grp_Order,g.Grp_Desc,g.Grp_Observacoes"
			+"   ,p.*"
			+"   ,l.loc_desc"
			+" from Produto p "
			+"   left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
			+"    left join Local l on l.emp=p.emp and l.loc=p.loc"
			+"  where p.emp=? and p.Prd=?"
			;
		
		Produto result=new Produto().retrieveOne(sql,emp,prd);
		// Unlike getProdutoFotoProducao, a missing product is an error for the user.
		if(result==null) throw new ToInterfaceException("Produto Inexistente");
		// Attaches the form's choice lists: active groups, where null grp_ativo counts as active,
		// and active locations, both ordered by description.
		result.set("_grp", new GrupoProduto().retrieveListParameters("select * from GrupoProduto where emp=? and ifnull(grp_ativo,'S')='S' order by grp_desc", emp));
		result.set("_loc", new Local().retrieveListParameters("select * from Local where emp=? and ifnull(loc_inativo,'N')='N' order by loc_desc", emp));
		return result;
		
	}

	
	//--------------------------------------------------------------------
	
	/** Retorna os produtos que usam o componente em suas fichas */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<ProdutoItem> getProdutoInsumoDe(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd_componente") int prdComponente
	)throws Exception
	{
		//Produto 1: produto do relatório
		Produto p=_getProdutoExistente(emp,prdComponente);

		// Direct users: one row per sheet item that has the component, carrying the parent
		// product's columns and group name.
		String sql=""
			+"SELECT pi.*"
			+", pc.prd_unid"
			+", p.*"
			+"       , g.grp_desc"
			+" FROM ProdutoItem pi "
			+"    left outer join Produto p on p.emp=pi.emp and p.prd=pi.prd"
			+"    left outer join Produto pc on p.emp=pi.emp and p.prd=pi.prd_componente"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where pi.emp=? and pi.prd_componente=?"
			+" order by p.prd_desc, p.prd"
			;
		
		List<ProdutoItem> result=new ProdutoItem()
				.retrieveListParameters(sql,emp,prdComponente);

		//Recupera superiores produtos
		int x=result.size();
		// x is taken before the loop, so rows appended by carregaSuperItens are not walked again
		// here, since that method recurses by itself. Each direct row shows the component's unit,
		// and its quantity becomes the multiplier for the levels above it.
		for(int i=0;i < x; i++){
			ProdutoItem pi=result.get(i);
			pi.set("prd_unid", p.getUnid());
			Produto p2=new Produto().setAll(pi);
			carregaSuperItens(p,p2,result,pi.getQtd(),0);
		}

		return result;		
	}
	
	//--------------------------------------------------------------------
	
	/** Rotina desativada */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public Produto getProdutoGasto(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd,
			@Cmd.Param(name="prd_componente") int prdComponente,
			@Cmd.Param(name="_mes") String mes
	)throws Exception
	{
		// Always fails with a message to the user; the parameters are never read.
		throw new ToInterfaceException("Rotina desatualizada!");
	}


	
	/** Pega todos os produtos que usam o componente, até uns 10 níveis... */
	public static void carregaSuperItens(Produto p0, Produto p1, List<ProdutoItem> list, double mult, int i) throws SQLException
	{
		// i counts levels above the starting component; past 10 the walk stops with an error
		// naming it, which also ends any cycle that never reaches p0.
		if( i > 10 ) throw new ToInterfaceException( "Ficha técnica muito profunda ou circular com o componente: "+p0.getDesc() );
		
		String sql="select p.*, pi.*, g.grp_desc"
			+" from ProdutoItem pi "
			+"   left join Produto p on p.emp=pi.emp and p.prd=pi.prd"
			+"    left join GrupoProduto g on p.emp=g.emp and g.grp=p.grp"
			+" where pi.emp=? and pi.prd_componente=?"
			+" order by p.prd_desc"
			;
		
		// Items where p1 is a component, that is, the next level up.
		List<ProdutoItem> itens=new ProdutoItem().retrieveListParameters(sql, p1.getEmp(),p1.getPrd());

		for(ProdutoItem pi : itens){
			// Meeting the starting component as a parent means the sheets loop back to it.
			if(pi.getPrd() == p0.getPrd() ) throw new ToInterfaceException( "Referência circular com o componente: "+p1.getDesc() );
			// A parent already in the list is skipped, so each product appears once, with the
			// quantity of the first path found.
			if( naLista(list,pi.getPrd())) continue;
			
			pi.set("prd_unid", p0.getUnid());  //a unidade é do primeiro
			// Quantity is converted to the starting component: the item's own quantity times the
			// multiplier from the level below. Example: 0.2 kg of flour per dough and 0.5 dough
			// per pizza give a pizza row of 0.1 kg.
			pi.setQtd( pi.getQtd()*mult );
			// The description shows the path, for example 'Pizza :: Massa'.
			pi.set("prd_desc", pi.getString("prd_desc")+" :: "+p1.getDesc());
			
			//Continua procurando uns e outros
			Produto p2=new Produto().setAll(pi);
			
			// Added before recursing so deeper levels already see it through naLista.
			list.add(pi);
			carregaSuperItens(p0,p2,list,pi.getQtd(),i+1);
		}
	}

	//--------------------------------------------------------------------

	/** Inclui um produtoItem */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public ProdutoItem addProdutoItem(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd,
			@Cmd.Param(name="prd_componente") int prdComponente,
			@Cmd.Param(name="pit_qtd") double qtd, 
			@Cmd.Param(name="pit_gastoautomatico") boolean gasto, 
			@Cmd.Param(name="pit_lancaautomatico") boolean lanca, 
			@Cmd.Param(name="pit_transformacao") boolean transformacao, 
			@Cmd.Param(name="pit_opcao") String opcao,
			@Cmd.Param(name="usr", autofill=true) int usr 
	)
	throws Exception
	{
		//Produto 1: produto da ficha
		//Produto 2: componente incluido
		Produto p=_getProdutoExistente(emp, prd);
		// Both products must exist; the component's description is used only for the log.
		Produto pC=_getProdutoExistente(emp,prdComponente);
		
		//Cria o ProdutoItem
		ProdutoItem pi=new ProdutoItem(emp,prd);

		pi.setPrdComponente(prdComponente)
		  .setQtd(qtd)
		  .setGastoAutomatico(gasto)
		  .setLancaAutomatico(lanca)
		  .setTransformacao(transformacao)
		  .setOpcao(opcao)
		  ;
		
		// Insert, cost update and cycle check run in one transaction, and the commit comes only
		// after the check passes.
		DB.startTransaction();
		pi.insert();

		//Atualiza CMV
		String sql=""
				+"SELECT pi.*, p.*"
				+", pi.pit_qtd*p.prd_precocusto as _prd_precocusto" //necessário para a função getCustoPelaFicha()
				+"       , g.grp_desc"
				+" FROM ProdutoItem pi "
				+"    left outer join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente"
				+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
				+" where pi.emp=? and pi.prd=?"
				+" order by p.prd_desc, p.prd"
				;
			
		// The sheet is re-read with the new item so the recomputed cost includes it; cost and
		// markup follow the same rules as getProdutoItens.
		RecordList<ProdutoItem> list=new ProdutoItem().retrieveListParameters(sql,emp,prd);
		
		double custo=getCustoPelaFicha(list);
		if( custo > 0.0 ){
			//Produto
			Produto p2=new Produto();
			p2.execUpdate("update Produto set prd_precocusto=? where emp=? and prd=?",custo,emp,prd);
			
			//Markup
			p2.execUpdate("update Produto set prd_markup=if(prd_precocusto*prd_precovenda>0,if(prd_precovenda/prd_precocusto<100,prd_precovenda/prd_precocusto,null),null) where emp=? and prd=?",emp,prd);
		}		
		
		//Valida a ficha contra referências circulares
		carregaItensESubItens(p,  p.getPrd(),  new ArrayList<ProdutoItem>(),  0);
		
		// Reached only when the walk above found no cycle and no excess depth, since it throws
		// otherwise.
		DB.commitTransactionIfStartedInThisMethod();

		// Logged as quantity times component, for example '2.0x Queijo', on the product and the
		// new item.
		LogCmd.log(usr, "Incluiu Componente", pi.getQtd()+"x "+pC.getDesc(),p,pi);
		return pi;
	}
		
	//--------------------------------------------------------------------

	/** Exclui um produtoItem */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public ProdutoItem delProdutoItem(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="prd") int prd,
			@Cmd.Param(name="pit") int pit, 
		    @Cmd.Param(name="usr", autofill=true)		int usr
	) throws Exception
	{
		Produto p=_getProdutoExistente(emp, prd);
		String sql="select pi.*, p1.prd_desc from ProdutoItem pi join Produto p1 on p1.emp=pi.emp and p1.prd=pi.prd_componente where pi.emp=? and pi.prd=? and pi.pit=?";
		// The join fetches the component description for the log, and the key includes prd, so the
		// item must belong to this product.
		ProdutoItem  pi=new ProdutoItem().retrieveOne(sql, emp,prd,pit);
		if(pi==null) throw new ToInterfaceException("Item inexistente");
		// Only the item row is deleted; prd_precocusto and prd_markup keep their stored values
		// until the sheet is read through getProdutoItens or an item is added.
		pi.delete();
		LogCmd.log(usr, "Exclui Componente", pi.getQtd()+"x "+pi.getString("prd_desc"),p,pi);
		return pi;
	}

	//--------------------------------------------------------------------
				
	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosFinanceiro() throws Exception{
		int emp=getEmp();
		// All products of the company with group name and no location.
		String sql=
			  "SELECT p.*"
			+"       , g.grp_desc"
			+" FROM Produto p "
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
			+" where p.emp="+emp
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		List<Produto> result=new Produto().retrieveList(sql,0,99999);
		return result;
	}

	//--------------------------------------------------------------------
	
	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public List<Produto> getProdutosDadosInconsistencias() throws Exception{
		int emp=getEmp();
		// Active sellable products with a non-negative price that miss fiscal data: NCM, origin or
		// CSOSN, or CEST when CSOSN is 500. The Inconsistencias column lists the missing labels;
		// missing NCM and CSOSN give ' NCM CSOSN'.
		String sql=
			  "SELECT g.grp_desc,p.*\n"
			+"   , concat(if( ifnull(p.prd_nfencm,'')='', ' NCM','')\n"
			+"           ,if( (p.prd_nfecsosn='500') and (ifnull(p.prd_nfecest,'')=''),' CEST','' )"
			+"           ,if( ifnull(p.prd_nfecsosn,'')='', ' CSOSN', '')\n"
			+"           ,if( ifnull(p.prd_nfeorigem,'')='', ' Origem','')\n"
			+"          ) as Inconsistencias"
			+" FROM Produto p\n"
			+"    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp\n"
			+" where p.emp="+emp+" and p.prd_ativo='S' and p.prd_venda='S' and p.prd_precovenda>=0\n"
			+" and ( ifnull(p.prd_nfencm,'')=''\n"
			+"      or ifnull(p.prd_nfeorigem,'')=''"
			+"      or ifnull(p.prd_nfecsosn,'')=''"
			+"      or ((p.prd_nfecsosn='500') and (ifnull(p.prd_nfecest,'')=''))\n"
			+"     )"
			+" order by g.grp_desc, p.prd_desc, p.prd"
			;
		
		// Called without the row bounds the other tab loaders pass.
		List<Produto> result=new Produto().retrieveList(sql);
		return result;
	}
	
	//--------------------------------------------------------------------

	/** Gera um VendaItem de teste com desconto aleatório */
	public static VendaItem getVendaItemTeste(int emp,int vd,int itm,int prd) throws SQLException 
	{
		// The product must exist and have a sale price, or the user gets an error naming it.
		Produto p = new Produto(emp,prd).retrieve();
		if( p==null ) throw new ToInterfaceException("Produto inexistente ["+emp+","+prd+"]"); 
		Double preco=p.getPrecoVenda(); 
		if(preco==null) throw new ToInterfaceException("Produto sem preço ["+p.getDesc()+"]");
		// Math.random()*3 lies in [0,3); after round0 a result of 1 becomes a 50% and 2 a 20%
		// discount, and any other result is used as the percentage unchanged. Example: price 10.00
		// at 20% gives a discount of 2.00.
		int desconto=Util.round0(  Math.random()*3  );
		switch(desconto){
			case 1: desconto=50; break;
			case 2: desconto=20; break;
		}
		VendaItem vi=new VendaItem(emp,vd,itm);
		// setAll copies the product's values onto the item first, then description, quantity 1,
		// price and discount are set over them.
		vi.setAll(p)
		  .setDesc( p.getDesc() )
		  .setQtd(1.0)
		  .setVrUnitario(preco)
		  .setVrDesconto( Util.round2( preco*desconto/100.0 ) )
		  .setVrCheio();
		
		return vi;
	}
	
	//--------------------------------------------------------------------

	/** Retorna os itens da ficha de um produto com gasto automático */
	public static List<ProdutoItem> getItensComGastoAutomatico(int emp, int prd) throws SQLException 
	{
		// One level only: the direct items flagged pit_gastoautomatico, with the component's
		// description and location.
		String sql=
			"select pi.*, p.prd_desc, p.loc "+
			" from ProdutoItem pi "+
			" join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente"+
			" where pi.emp=? and pi.prd=? and pi.pit_gastoautomatico='S'"
			;
		List<ProdutoItem> result=new ProdutoItem().retrieveListParameters(sql,emp,prd);
		return result;
	}
	
	//Pega de todos os subi-tens, até uns 10 níveis...
	public static void carregaItensESubItens(Produto p,  int prd,  List<ProdutoItem> list, int i) throws SQLException
	{
		// Depth starts at 0 on the root and the walk throws once it would pass level 10. The same
		// exception reports a cycle, so addProdutoItem runs this walk as a validation.
		if( i > 10 ) throw new ToInterfaceException( "Ficha técnica muito profunda ou circular - "+p.getDesc() );
		
		String sql=
			 "select p.*, pi.*"
			+" from ProdutoItem pi "
			+"    left join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente"
			+" where pi.emp=? and pi.prd=?"
			+" order by p.prd_desc"
			;
		
		// Items of the product prd at this level; p stays the root in every call.
		List<ProdutoItem> itens=new ProdutoItem().retrieveListParameters(sql, p.getEmp(),prd);

		for(ProdutoItem pi : itens){
			// An item pointing back to the root closes a cycle.
			if(pi.getPrd() == p.getPrd() ) throw new ToInterfaceException( "Referência circular em ficha técnica - "+p.getDesc() );
			// Already collected ids are skipped, which also keeps a shared component from being
			// walked twice.
			if( naLista(list,pi.getPrd())) continue;
			list.add(pi);
			carregaItensESubItens(p, pi.getPrd(),  list,  i+1);
		}
	}
	
	//Pega de todos os subi-tens, até uns 10 níveis...
	public static void carregaItensESubItensLancaAutomatico(Produto p,  int prd,  List<ProdutoItem> list, int i) throws SQLException
	{
		// Same walk as carregaItensESubItens, but only items flagged pit_lancaautomatico are
		// followed, so a branch stops at its first item without the flag.
		if( i > 10 ) throw new ToInterfaceException( "Ficha técnica muito profunda ou circular - "+p.getDesc() );
		
		String sql=
			 "select p.*, pi.*"
			+" from ProdutoItem pi "
			+"    left join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente"
			+" where pi.emp=? and pi.prd=? and pi.pit_lancaautomatico='S'"
			+" order by p.prd_desc"
			;
		
		List<ProdutoItem> itens=new ProdutoItem().retrieveListParameters(sql, p.getEmp(),prd);

		for(ProdutoItem pi : itens){
			if(pi.getPrd() == p.getPrd() ) throw new ToInterfaceException( "Referência circular em ficha técnica - "+p.getDesc() );
			if( naLista(list,pi.getPrd())) continue;
			list.add(pi);
			carregaItensESubItensLancaAutomatico(p, pi.getPrd(),  list,  i+1);
		}
	}
	
	
	/**
	 * Linear check by prd; a null list counts as empty.
	 */
	private static boolean naLista(List<ProdutoItem> list,int prd){
		if(list==null)return false;
		for(ProdutoItem pi: list){
			if(prd==pi.getPrd()) return true;
		}
		return false;
	}

	/** Retorna o produto item pelo PIT */
	public static ProdutoItem getProdutoItemPeloPIT(int emp, int prd, int pit) throws SQLException{
		// Returns null when the item does not exist; the inner join also drops an item whose
		// component row is missing.
		String sql="select p.*, pi.* from ProdutoItem pi join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente where pi.emp=? and pi.prd=? and pi.pit=?";
		ProdutoItem p=new ProdutoItem().retrieveOne(sql,emp,prd,pit);
		return p;
	}

	/** Retorna o produto item pelo PRDComponente */
	public static RecordList<ProdutoItem> getProdutoItensPeloPRDComponente(int emp,int prd,int prdComponente) throws SQLException{
		// Returns every item of prd that uses the given component, as a list.
		String sql="select p.*, pi.* from ProdutoItem pi join Produto p on p.emp=pi.emp and p.prd=pi.prd_componente where pi.emp=? and pi.prd=? and pi.prd_componente=?";
		return new ProdutoItem().retrieveListParameters(sql,emp,prd,prdComponente);
	}


	//--------------------------------------------------------------------

	/** Faz upload de um Txt de produtos, porem, não grava no banco de dados */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public Json uploadTxt(
			 @Cmd.Param(name="emp") 			int emp
		   , @Cmd.Param(name=P.TEXTO) 			String texto
		   , @Cmd.Param(name="usr", autofill=true)		int usr
	) throws Exception
	{
		// Excel parses the text into Produto rows and a column list; nothing below writes to the
		// database, it only annotates rows for the user.
		Excel excel=new Excel(emp,texto);
		RecordList<Produto> produtos = excel.getProdutos();
		List<RecordList.Column> meta=produtos.getMeta();
		List<String> msgs=new ArrayList<String>();

		//Valida o meta
		boolean usaGrp=false;
		boolean usaLoc=false;
		// Walks the columns backwards so removing one does not shift those still to visit. A
		// column stays if it is a group or location reference, a supported product column, prd,
		// prd_estoque or pio_data, and every removed name is reported in the messages.
		for(int i=meta.size()-1;i>=0;i--){
			String name=meta.get(i).getName().toLowerCase();

			//Se não for suportado, ignora
			if(   ! "|loc_desc|loc|grp|grp_desc|".contains      ("|"+name+"|")
			   && ! "|prd_desc|prd_voz|prd_desccompleta|prd_descproducao|prd_descdelivery|prd_desccompra|prd_obscompra|prd_grupocompra|prd_unid|prd_qtddouble|prd_tipo|prd_codigo|prd_percrepique|prd_precovenda|prd_precodelivery|prd_precocusto|prd_markup|prd_order|prd_expira|prd_disponivelonline|prd_cardapioonline|prd_disponibilidadeturno|prd_estoqueminimo|prd_estoqueotimo|prd_validaestoquevenda|prd_controlaestoque|prd_contagemehperda|prd_idexterno|prd_expira|prd_semrepique|prd_naoimprimeproducao|prd_agrupaimpressao|prd_naoimprimeficha|prd_naodesmembra|prd_ativo|prd_delivery|prd_balanca|prd_entregaimediata|prd_tempomaximo|prd_opcoes|prd_observacoes|prd_insumo|prd_produzido|prd_venda|prd_nfeean|prd_nfencm|prd_nfecest|prd_nfeorigem|prd_nfecsosn|prd_nfeicms|prd_nfepis|prd_nfecofins|prd_nfecstpiscofins|prd_semcustoestoque|prd_img|prd_horariodesconto|prd_horariocliente|prd_horariogarcom|grp|loc|".contains  ("|"+name+"|")
					   && ! name.equalsIgnoreCase("prd")
					   && ! name.equalsIgnoreCase("prd_estoque")
					   && ! name.equalsIgnoreCase("pio_data")
			){
				meta.remove(i);
				msgs.add("Coluna removida:"+name);
			}else{
				// Any kept column starting with grp or loc turns on the lookup maps that the row
				// loop below needs.
				if(name.startsWith("grp")){
					usaGrp=true;
				}
				if(name.startsWith("loc")){
					usaLoc=true;
				}
			}
		}
		
		//Bota uma nova coluna de mensagem para avisar se está existindo ou não
		meta.add(0,new RecordList.Column("Obs", "text"));
		// Both are inserted at position 0, so Inconsistencias ends up first and Obs second.
		meta.add(0,new RecordList.Column("Inconsistencias","text")); 
		
		//Carrega grupos e Locais
		Hashtable<String,Integer> grupos=null;
		if( usaGrp ){
			grupos=new Hashtable<String,Integer>();
			List<GrupoProduto> listGrp=new GrupoProduto().retrieveListParameters("select grp, grp_desc from GrupoProduto where emp=?",emp);
			// Maps description to id; if two groups share a description the last one read wins.
			for( GrupoProduto g: listGrp) grupos.put(g.getDesc(),g.getGrp());
		}
		
		//Carrega grupos e Locais
		Hashtable<String,Integer> locais=null;
		if( usaLoc ){
			locais=new Hashtable<String,Integer>();
			List<Local> listLoc=new Local().retrieveListParameters("select loc, loc_desc from Local where emp=?",emp);
			for( Local l: listLoc) locais.put(l.getDesc(),l.getLoc());
		}		
		
		//Varre produtos marcando novos, existentes e inconsistências
		for( Produto p: produtos){
			String locDesc=p.getString("loc_desc");
			String grpDesc=p.getString("grp_desc");

			String prdDesc=p.getDesc().trim();
			int  prd=p.getPrd();
			
			Produto p2;
			// With an id, the row must match a stored product; without one it is a new product and
			// needs a description not already stored.
			if( prd != 0 ){
				p2=new Produto(emp,prd).retrieve();
				if( p2 == null ){
					p.set(P.OBS,"Produto inexistente.");
					p.set(P.INCONSISTENCIAS,"S");
				}
			}else{
				//É um insert, verificar se a descrição já existe
				if( prdDesc.isEmpty()){
					p.set(P.OBS,"Produto não pode ser incluido sem descricao");
					p.set(P.INCONSISTENCIAS,"S");
				}else{
					p2=new Produto(emp)
					.setDesc(prdDesc)
					.retrieve();
					if( p2 != null ){
						p.set(P.OBS,"Produto já existente.");
						p.set(P.INCONSISTENCIAS,"S");
					}else{
						// Rows passing the checks as inserts get Obs 'Novo'; valid updates get no
						// Obs text of their own.
						p.set(P.OBS,"Novo");
					}
				}
			}
			
			//Vai verificando os grupos
			if( ! grpDesc.isEmpty() ){
				// Unknown names are remembered with id 0, so later rows with the same name are not
				// flagged again and the returned map shows 0 for groups that would be created.
				Integer grp=grupos.get(grpDesc);
				if( grp == null ){
					grupos.put(grpDesc,0);
					p.set(P.OBS,p.getString(P.OBS)+" / Novo grupo");
				}
			}
			
			// Same rule for locations: an unknown name is stored with 0 and flagged once.
			if( ! locDesc.isEmpty() ){
				Integer loc=locais.get(locDesc);
				if( loc == null ){
					locais.put(locDesc,0);
					p.set(P.OBS,p.getString(P.OBS)+" / Novo Local");
				}
			}
		}
		
		// Returns the annotated rows, the surviving column list, the group and location maps with
		// new names at 0, and the removed-column messages.
		Json result=new Json<>();
		
		result.setTransient(Produto.class,produtos);
		result.set("meta",produtos.getMeta());
		result.setTransient(GrupoProduto.class,grupos);
		result.setTransient(Local.class,locais);
		result.set(P.MSGS, msgs);

		return result;
	}

	//--------------------------------------------------------------------

	/** Faz upload de um Txt de produtos, dessa vez alterando no 
	 *  banco de dados conforme os itens, porém 
	 * a lista de produtos e grupos deverá ser a mesma baixada no upload.
	 */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public Json uploadTxtFinal(
			@Cmd.Param(name="emp") int emp
		, @Cmd.Param(name=P.TEXTO) String texto
		, @Cmd.Param(name="usr", autofill=true) int usr
	) throws Exception
	{
		//Este processo precisa de trancamento
		DBLock.lock(new Empresa(emp));
		// The company lock taken just above is released in the finally block whether the import
		// succeeds or fails.
		try{

			int nNovos=0;
			int nExistentes=0;
			int nGrupos=0;
			int nLocais=0;
			
			Json result=new Json<>();
			
			//Pega os dados do Excel
			Excel excel=new Excel(emp,texto);
			RecordList<Produto> produtos = excel.getProdutos();
			List<RecordList.Column> meta=produtos.getMeta();
	
			//Valida o meta
			boolean usaGrp=false;
			boolean usaLoc=false;
			try{
				// Same column whitelist as uploadTxt, without messages.
				for(int i=meta.size()-1;i>=0;i--){
					String separador="|";
					String prefixo="grp";
					String name=meta.get(i).getName().toLowerCase();
					//Se não for suportado, ignora
					if(   ! "|loc_desc|loc|grp|grp_desc|".contains      (separador+name   +separador)
					   && ! "|prd_desc|prd_voz|prd_desccompleta|prd_descproducao|prd_descdelivery|prd_desccompra|prd_obscompra|prd_grupocompra|prd_unid|prd_qtddouble|prd_tipo|prd_codigo|prd_percrepique|prd_precovenda|prd_precodelivery|prd_precocusto|prd_markup|prd_order|prd_expira|prd_disponivelonline|prd_cardapioonline|prd_disponibilidadeturno|prd_estoqueminimo|prd_estoqueotimo|prd_validaestoquevenda|prd_controlaestoque|prd_contagemehperda|prd_idexterno|prd_expira|prd_semrepique|prd_naoimprimeproducao|prd_agrupaimpressao|prd_naoimprimeficha|prd_naodesmembra|prd_ativo|prd_delivery|prd_balanca|prd_entregaimediata|prd_tempomaximo|prd_opcoes|prd_observacoes|prd_insumo|prd_produzido|prd_venda|prd_nfeean|prd_nfencm|prd_nfecest|prd_nfeorigem|prd_nfecsosn|prd_nfeicms|prd_nfepis|prd_nfecofins|prd_nfecstpiscofins|prd_semcustoestoque|prd_img|prd_horariodesconto|prd_horariocliente|prd_horariogarcom|grp|loc|"  .contains   (separador+name+separador)
							   && ! name.equalsIgnoreCase("prd")
							   && ! name.equalsIgnoreCase("prd_estoque")
							   && ! name.equalsIgnoreCase("pio_data")
					){
						meta.remove(i);
					}else{
						if(name.startsWith(prefixo)){
							usaGrp=true;
						}
						if(name.startsWith("loc")){
							usaLoc=true;
						}
					}
				}
				
				
				//Carrega grupos e Locais
				Hashtable<String,Integer> grupos=null;
				if( usaGrp ){
					grupos=new Hashtable<String,Integer>();
					List<GrupoProduto> listGrp=new GrupoProduto().retrieveListParameters("select grp, grp_desc from GrupoProduto where emp=?",emp);
					for( GrupoProduto g: listGrp) grupos.put(g.getDesc(),g.getGrp());
				}
				
				//Carrega grupos e Locais
				Hashtable<String,Integer> locais=null;
				if( usaLoc ){
					locais=new Hashtable<String,Integer>();
					List<Local> listLoc=new Local().retrieveListParameters("select loc, loc_desc from Local where emp=?",emp);
					for( Local l: listLoc) locais.put(l.getDesc(),l.getLoc());
				}		
				
				//Varre produtos trocando a opção para update.
				//Tudo ou nada
				DB.startTransaction();
				
				// All rows are written in the one transaction opened above, and any
				// ToInterfaceException thrown for a row leaves the loop before the commit.
				for( Produto p1: produtos){
					String locDesc=p1.getString("loc_desc");
					String grpDesc=p1.getString("grp_desc");
		
					String prdDesc=p1.getDesc().trim();
					int  prd=p1.getPrd();
					
					Produto p;
					
					String naoSalva="_NaoSalva";
					
					// Existing product: the file's values are copied over the stored record, so
					// columns missing from the file keep their stored values. Unknown id: the file
					// row itself is marked and skipped.
					if( prd != 0 ){
						p=new Produto(emp,prd).retrieve();
						if( p != null ){
							//copia os valores do arquivo sobre o produto existente
							for(Map.Entry<?, ?> e : p1.entrySet()){
								p.set(e.getKey().toString(),e.getValue());
							}
						}else{
							p1.set(naoSalva,"S");
							p=p1;
						}
					}else{
						//É um insert, verificar se a descrição já existe
						if( prdDesc.isEmpty()){
							// New rows are skipped when the description is blank or already
							// stored. The stored check runs per row, so a name repeated later in
							// the file is caught after its first copy was inserted.
							p1.set(naoSalva,"S");
						}else{
							Produto p2=new Produto(emp)
							.setDesc(prdDesc)
							.retrieve();
							if( p2 != null ){
								p1.set(naoSalva,"S");
							}
						}
						p=p1;
					}
					
					//Vai verificando os grupos
					if( ! grpDesc.isEmpty() ){
						// A group name not yet known is created on the spot and remembered, so
						// later rows with the same name reuse its id.
						Integer grp=grupos.get(grpDesc);
						if( grp == null ){
							
							GrupoProduto g=new GrupoProduto(emp)
							.setDesc(grpDesc)
							.setAtivo(true)
							.setVenda(p.isVenda()); //atenção ao encadeamento antes de colocar o produto naquele grupo
	
							g.insert();
							LogCmd.log(usr,"Importação",null,g);
							
							// Counts only groups created by this import, for the response.
							nGrupos++;
							grupos.put(grpDesc, g.getGrp());
							
							p.setGrp(g.getGrp());
							
						}else p.setGrp(grp);
					}
					
					//Agora os locais
					if( ! locDesc.isEmpty() ){
						// Same create-or-reuse rule as groups, for locations.
						Integer loc=locais.get(locDesc);
						if( loc == null ){
							
							Local l=new Local(emp)
							.setDesc(locDesc)
							.setAtivo(true);
							l.insert();
							LogCmd.log(usr,"Importação",null,l);
							
							nLocais++;
							locais.put(locDesc,l.getLoc());
							
							p.setLoc(l.getLoc());
						}else{
							p.setLoc(loc);
						}
					}
					
					//Meta agora conterá as colunas validadas
					for(int i=meta.size()-1;i>=0;i--){
						String name=meta.get(i).getName().toLowerCase();
						//Se não for suportado, ignora
						if(   ! "|loc_desc|loc|grp|grp_desc|".contains      ("|"+name+"|")
						   && ! "|prd_desc|prd_voz|prd_desccompleta|prd_descproducao|prd_descdelivery|prd_desccompra|prd_obscompra|prd_grupocompra|prd_unid|prd_qtddouble|prd_tipo|prd_codigo|prd_percrepique|prd_precovenda|prd_precodelivery|prd_precocusto|prd_markup|prd_order|prd_expira|prd_disponivelonline|prd_cardapioonline|prd_disponibilidadeturno|prd_estoqueminimo|prd_estoqueotimo|prd_validaestoquevenda|prd_controlaestoque|prd_contagemehperda|prd_idexterno|prd_expira|prd_semrepique|prd_naoimprimeproducao|prd_agrupaimpressao|prd_naoimprimeficha|prd_naodesmembra|prd_ativo|prd_delivery|prd_balanca|prd_entregaimediata|prd_tempomaximo|prd_opcoes|prd_observacoes|prd_insumo|prd_produzido|prd_venda|prd_nfeean|prd_nfencm|prd_nfecest|prd_nfeorigem|prd_nfecsosn|prd_nfeicms|prd_nfepis|prd_nfecofins|prd_nfecstpiscofins|prd_semcustoestoque|prd_img|prd_horariodesconto|prd_horariocliente|prd_horariogarcom|grp|loc|".contains  ("|"+name+"|")
								   && ! name.equalsIgnoreCase("prd")
								   && ! name.equalsIgnoreCase("prd_estoque")
								   && ! name.equalsIgnoreCase("pio_data")
						){
							meta.remove(i);
						}
					}	
					
					//Produtos marcados não são salvos
					if( p.getBoolean(naoSalva) ) continue;
					
					//Separa a contagem de estoque e remove as colunas que não são do produto
					ProdutoIO pIO=null;
					// Iterates over a copy of the keys because entries are removed inside the
					// loop. prd_estoque and pio_data move into a ProdutoIO holding the counted
					// balance and its date, then every key that is not a product column, prd, emp,
					// grp or loc is dropped so insert and update see only product columns.
					for( Object k: p.keySet().toArray()){
						if(k.toString().equalsIgnoreCase("prd_estoque")){
							if( pIO == null ) pIO=new ProdutoIO();
							pIO.setSaldo( p.getEstoque() );
						}else{
							if(k.toString().equalsIgnoreCase("pio_data")){
								if( pIO == null ) pIO=new ProdutoIO();
								pIO.setData( p.getDate("pio_data") );
							}
						}
						if(		   ! "|prd_desc|prd_voz|prd_desccompleta|prd_descproducao|prd_descdelivery|prd_desccompra|prd_obscompra|prd_grupocompra|prd_unid|prd_qtddouble|prd_tipo|prd_codigo|prd_percrepique|prd_precovenda|prd_precodelivery|prd_precocusto|prd_markup|prd_order|prd_expira|prd_disponivelonline|prd_cardapioonline|prd_disponibilidadeturno|prd_estoqueminimo|prd_estoqueotimo|prd_validaestoquevenda|prd_controlaestoque|prd_contagemehperda|prd_idexterno|prd_expira|prd_semrepique|prd_naoimprimeproducao|prd_agrupaimpressao|prd_naoimprimeficha|prd_naodesmembra|prd_ativo|prd_delivery|prd_balanca|prd_entregaimediata|prd_tempomaximo|prd_opcoes|prd_observacoes|prd_insumo|prd_produzido|prd_venda|prd_nfeean|prd_nfencm|prd_nfecest|prd_nfeorigem|prd_nfecsosn|prd_nfeicms|prd_nfepis|prd_nfecofins|prd_nfecstpiscofins|prd_semcustoestoque|prd_img|prd_horariodesconto|prd_horariocliente|prd_horariogarcom|grp|loc|".contains("|"+k+"|")
							   && ! k.toString().equalsIgnoreCase("prd")
							   && ! k.toString().equalsIgnoreCase("emp")
						){
							p.remove(k.toString());
						}
					}
					
					//Ajeita os números
					if(	!p.isNull("prd_precovenda") ) 		p.setPrecoVenda(p.getPrecoVenda());
					// Each value is read through its typed getter and set again through its
					// setter. Prices are kept when present, cost and stock limits only when
					// positive, and ICMS, PIS and COFINS rates of 0 or less are removed from the
					// record instead.
					if( !p.isNull("prd_precodelivery") )	p.setPrecoDelivery(p.getPrecoDelivery());
					if(p.getPrecoCusto()>0) 				p.setPrecoCusto(p.getPrecoCusto());
					if(p.getEstoqueMinimo()>0) 				p.setEstoqueMinimo(p.getEstoqueMinimo());
					if(p.getEstoqueOtimo()>0) 				p.setEstoqueOtimo(p.getEstoqueOtimo());
					if( p.getNFeICMS() > 0 )				p.setNFeICMS(p.getNFeICMS());
					else								    p.remove("prd_nfeicms");
					if( p.getNFePIS() > 0 )				    p.setNFePIS(p.getNFePIS());
					else								    p.remove("prd_nfepis");
					if( p.getNFeCOFINS() > 0 )				p.setNFeCOFINS(p.getNFeCOFINS());
					else									p.remove("prd_nfecofins");
					
					// Fiscal codes always pass through their setters, whether or not the file had
					// them.
					p.setNFeCEST(p.getNFeCEST());
					p.setNFeNCM(p.getNFeNCM());
					p.setNFeCSOSN(p.getNFeCSOSN());
					p.setNFeCSTPisCofins(p.getNFeCSTPisCofins());
					p.setNFeOrigem(p.getNFeOrigem());
					
					// prd 0 means insert: products without prd_ativo become active, and a
					// description found in the database at this point aborts the import.
					if( p.getPrd() == 0 ){
						try{
							if(p.isNull("prd_ativo")) p.setAtivo(true);
							//verifica se ele está realmente criando um novo produto
							Produto p2=new Produto(emp)
							.setDesc(p.getDesc())
							.retrieve();
							if( p2 != null ) throw new ToInterfaceException("Produto já existente ["+p.getDesc()+"]");
							p.insert();
							LogCmd.log(usr,"Importação",null,p);
							nNovos++;
						}catch(Exception e){
							// Any insert error, the duplicate check included, is rethrown with the
							// product description, so the commit is never reached.
							throw new ToInterfaceException("Erro na inserção do produto ["+p.getDesc()+"]\n\n"+e.getMessage());
						}
					}else{
						try{
							// nExistentes sums the rows reported by update, so unchanged products
							// are neither counted nor logged.
							int x=p.update();
							if( x > 0 ){
								nExistentes+=x;
								LogCmd.log(usr,"Importação",_getLogAlteracao(p),p);
							}
						}catch(Exception e){
							throw new ToInterfaceException("Erro na alteração do produto ["+p.getPrd()+" - "+p.getDesc()+"]\n\n"+e.getMessage());
						}
					}
					
					//Se houver contagem de estoque, salva agora
					if( pIO != null ){
						// A stock count needs a date: a row with prd_estoque but no pio_data stops
						// the import.
						if( pIO.getData() == null )
							throw new ToInterfaceException("Faltando campo PIO_DATA para contagem de estoque [" + p.getPrd() + " - " + p.getDesc() + "]");
						// Recorded after the product write, so a new product already has its id.
						EstoqueCmd.inserirContagem(
								usr,
								p.getEmp(), 
								p.getPrd(),
								pIO.getData(), 
								pIO.getSaldo());
					}
				}
	
				// Reached only when every row succeeded.
				DB.commitTransactionIfStartedInThisMethod();
				
				// The response carries the file rows, the final column list and the counters of
				// new groups, new locations, inserts and updated rows.
				result.setTransient(Produto.class,produtos);
				result.set("meta",produtos.getMeta());
				result.setTransient(GrupoProduto.class,nGrupos);
				result.setTransient(Local.class,nLocais);
				result.setTransient(Produto.class,nNovos);
				result.set("prd",nExistentes);
				
			}catch(Throwable e){
				throw e;
			}
			
			return result;
		}
		catch(Throwable e){
			throw e;
		}finally{
			// Releases with a new Empresa for the same emp, matching the lock taken at the start.
			DBLock.unlock(new Empresa(emp));
		}
		
		
	}

	//--------------------------------------------------------------------

	/** Copia os itens de uma ficha para outra */
	@Cmd.Action @Cmd.Security( roles={"produto.cadastro"})
	public RecordList<ProdutoItem> copiaFichaTecnica(Map<String,String> dados) throws Exception{
		Usuario u=_getUsuarioLogado();
		// Ids arrive as text in the map; prd0 is the source sheet and prd1 the target, and both
		// must exist.
		int emp = Str.strToInt(dados.get("emp"));
		int prd0 = Str.strToInt(dados.get("prd0"));
		int prd1 = Str.strToInt(dados.get("prd1"));
		Produto p0=_getProdutoExistente(emp, prd0);
		Produto p1=_getProdutoExistente(emp, prd1);
		DB.startTransaction();
		String sql="select pi.* FROM ProdutoItem pi where pi.emp=? and pi.prd=?";
		// All items of the source are read; only those whose pit is listed in the request are
		// copied.
		RecordList<ProdutoItem> list=new ProdutoItem().retrieveListParameters(sql,emp,prd0);
		for(ProdutoItem pi: list){
			boolean achou=false;
			int i=0;
			// Scans pit0, pit1, ... until an entry reads as 0, missing or zero. Example: pit0=3,
			// pit1=7 copies items 3 and 7; pit0=0 copies nothing.
			while(true){
				int pit=Str.strToInt(dados.get("pit"+i));
				if(pit==0)break;
				if(pit==pi.getPit()){achou=true; break;}
				i++;
			}
			if(achou){
				// pit is reset so the copy is inserted without the source item's number.
				pi.setPit(0);
				// When source and target are the same product, the selected items are duplicated
				// within that sheet.
				if(prd1!=prd0)
					pi.setPrd(prd1);
				pi.insert();
			}
		}
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.log( u, "Importa Ficha Tecnica", "Origem:"+p0.getDesc(),p1);
		// Returns every source item, the copied ones as modified by the loop above.
		return list;
	}

	//--------------------------------------------------------------------

	/** Retorna uma lista de produtos */
	@Cmd.Action @Cmd.Security( roles={"estoque","produto.cadastro"})
	public static List<Produto> getProdutosDadosiFood(
			@Cmd.Param(name="emp") int emp
	) throws Exception
	{
		//É necessário evitar concorrência de acesso
		try{
			// The lock key is 'iFood-<emp>' on an Empresa record, separate from the company lock
			// used by uploadTxtFinal; a failed immediate attempt is reported to the user as a
			// request to wait.
			DBLock.lockImediate((Entity) new Empresa().set("emp", "iFood-"+emp));
		}catch(Exception e){
			throw new ToInterfaceException( "Aguarde! Lendo dados do iFood" );
		}
		List<Produto> result;
		// The unlock sits in finally and is reached only after the lock succeeded, since a failed
		// lock throws before this try.
		try{
			result=iFoodCmd.getGruposEProdutos(emp);
		}
		finally{
			DBLock.unlock((Entity) new Empresa().set("emp", "iFood-"+emp));
		}
		return result;
	}

}
