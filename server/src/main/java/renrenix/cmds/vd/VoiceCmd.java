/*
 * Serves voice-driven sales. getVendaGrammar and getCompraGrammar gather vocabularies for the
 * client into a Json: free tables, open sales, products, product options, payment methods, users
 * and suppliers, each list stored under its entity class. comandoVoice then receives the
 * recognised command as a flat map. It opens or reuses a sale, adds numbered product entries and
 * confirms them, records numbered payments, refreshes totals and logs the action, all in one
 * transaction. A voz value of '-' excludes a table, product or payment method from the
 * vocabularies.
 */
package renrenix.cmds.vd;

import renrenix.Constantes;
import renrenix.cmds.GerenciaCmd;
import renrenix.cmds.LogCmd;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Fornecedor;
import renrenix.entities.Mesa;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoItem;
import renrenix.entities.Turno;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.json.Json;
import telnovo.util.Str;
import telnovo.web.Cmd;

@Cmd.Security(roles="vendas")
public class VoiceCmd extends VendasCmd {
   private static final Logger LOGGER = Constantes.LOGGER;

   /**
    * Needs an open turno, whose trn restricts the open-sales list. Each block runs one query and
    * stores its list in result keyed by the entity class.
    */
   @Cmd.Action
   @Cmd.Security(roles="vendas")
   public Json getVendaGrammar(@Cmd.Param(name="emp") int emp
                             )throws Exception{
      Turno t = _getTurnoAberto(emp);
      Json  result = new Json<>();
      {
         Class<Mesa> c = Mesa.class;
         // Free tables only: active, not internal, not hidden from voice, and with no sale
         // attached (vd is null). The rows are read through Venda and stored under the Mesa key.
         String sql = "select m.mes, m.mes_desc, m.mes_desc as vd_mesadesc, m.mes_voz"
                    + " from Mesa m"
                    + " where m.emp=?"
                    + " and ifnull(mes_inativa,'N')!='S'"
                    + " and ifnull(mes_interna,'N')!='S'"
                    + " and ifnull(mes_voz,'')!='-'"
                    + " and vd is null";
         List<Venda> list = new Venda().retrieveListParameters(sql,emp);
         result.setTransient(c,list);
      }
{
         Class<Venda> c = Venda.class;
         // Open sales are those without a closing time in the current turno. The left join keeps
         // sales with no table, whose mes columns come back null.
         String sql = "select v.*"
                    + " , m.mes, m.mes_desc, m.mes_voz"
                    + " from Venda v"
                    + "   left join Mesa m on m.emp=v.emp and m.vd=v.vd"
                    + " where v.emp=? and v.trn=? and v.vd_hrfechamento is null and ifnull(v.vd_interna,'N')!='S'"
                    ;
         List<Venda> list = new Venda().retrieveListParameters(sql,emp,t.getTrn());
         result.setTransient(c,list);
      }
      {
         Class<Produto> c = Produto.class;
         String sql = "select prd, prd_desc, prd_voz, prd_precovenda, prd_precodelivery, prd_codigo, prd_balanca, prd_qtddouble, prd_unid, prd_opcoes"
                    + " from Produto"
                    + " where emp=? and prd_ativo='S' and prd_venda='S' and ifnull(prd_voz,'')!='-'"
                    + " order by prd_venda7 desc";
         List<Produto> list = new Produto().retrieveListParameters(sql,emp);
         result.setTransient(c,list);
      }
      {
         Class<ProdutoItem> c = ProdutoItem.class;
         // Only items with pit_opcao set, i.e. selectable options, joined to the component product
         // for its spoken name. Ordering by pi.prd keeps each parent product's options together.
         String sql = "select pi.*"
                    + "       , pc.prd_desc, pc.prd_voz"
                    + " from Produto p"
                    + "  join ProdutoItem pi on pi.emp=p.emp and pi.prd=p.prd and pi.pit_opcao is not null"
                    + "  join Produto pc on pc.emp=pi.emp and pc.prd=pi.prd_componente"
                    + " where p.emp=? and p.prd_ativo='S' and p.prd_venda='S' and ifnull(p.prd_voz,'')!='-'";
         sql += " order by pi.prd";
         List<ProdutoItem> list = new ProdutoItem().retrieveListParameters(sql,emp);
         result.setTransient(c,list);
      }
      {
         Class<FormaPagamento> c = FormaPagamento.class;
         // Payment methods with no fpg_order sort after ordered ones, because ifnull maps them to
         // 999, and then by description.
         List<FormaPagamento> list = new FormaPagamento().retrieveListParameters("select fpg, fpg_desc, fpg_voz from FormaPagamento where emp=? and ifnull(fpg_inativo,'N')!='S' and ifnull(fpg_voz,'')!='-' order by ifnull(fpg_order,999), fpg_desc",emp);
         result.setTransient(c,list);
      }
      {
         Class<Usuario> c = Usuario.class;
         // Only users allowed to launch products in this company and not inactive there.
         String sql = "select u.usr, u.usr_nome, u.usr_voz"
                    + " from EmpresaUsuario eu"
                    + "   join Usuario u on u.usr=eu.usr"
                    + " where eu.emp=? and eu.eus_lancaproduto='S' and ifnull(eu.eus_inativo,'N')!='S'";
         List<Usuario> list = new Usuario().retrieveListParameters(sql,emp);
         result.setTransient(c,list);
      }
      return result;
   }
   @Cmd.Action
   @Cmd.Security(roles="vendas")
   public Json getCompraGrammar(@Cmd.Param(name="emp") int emp
                              )throws Exception{
      // The turno value is not used here; the call is made so the purchase vocabulary is built
      // under the same open-turno requirement as the sales actions.
      _getTurnoAberto(emp);
      Json result = new Json<>();
      {
         Class<Produto> c = Produto.class;
         String sql = "select prd, prd_desc, prd_voz, prd_precovenda, prd_precodelivery, prd_codigo, prd_balanca, prd_qtddouble, prd_unid, prd_opcoes"
                    + " from Produto"
                    + " where emp=? and prd_ativo='S' and prd_venda='S' and ifnull(prd_voz,'')!='-'"
                    + " order by prd_compra30 desc";
         List<Produto> list = new Produto().retrieveListParameters(sql,emp);
         result.setTransient(c,list);
      }
      {
         Class<Fornecedor> c = Fornecedor.class;
         List<Fornecedor> list = new Fornecedor().retrieveListParameters("select Frn,Frn_Alias from Fornecedor where emp=? order by frn_ultimacompra desc",emp);
         result.setTransient(c,list);
      }
      return result;
   }
   @Cmd.Action
   @Cmd.Security(roles="vendas")
   public Venda comandoVoice(Map<String,String> dados
                            )throws Exception{
      Usuario u   = _getUsuarioLogado();
      int     usr = u.getUsr();
      int     emp = Str.strToInt(dados.get("emp"));
      int     vd  = Str.strToInt(dados.get("vd"));
      int     mes = Str.strToInt(dados.get("mes"));
      Turno   t   = _getTurnoAberto(emp);
      Venda   v ;
      // The user must be validated for the turno before the transaction starts, so a rejected user
      // writes nothing.
      _validaUsuarioTurno(emp, t.getTrn(), usr);
      DB.startTransaction();
      if ( vd>0 ){
         v = _getVendaAceitandoPedidos(emp,vd);
      }else{
         Mesa  m  = null;
         if ( mes!=0 ){
            m = _getMesaFechada(emp,mes);
            v = new Venda(emp);
            v.setMes(mes).setDesc(m.getDesc());
         }else{
            v = new Venda(emp);
            v.setDesc(dados.get("vd_mesadesc"));
            if (v.getDesc().isEmpty())
               v.setDesc(getMesaSequencial(t));
         }
         v.setUsrAbriu(usr).setTrn(t.getTrn()).setPessoas(1).setSenha().setDtGerencial(t.getDtGerencial()).setHrAbertura(new Date());
         v.insert();
         // The table is linked after insert because the sale's vd only exists once the row is
         // inserted.
         if (m!=null)
            m.setVd(v.getVd()).update();
      }
      int iPrd = 0;
      int nProd = 0;
      int iPag = 0;
      int nPag = 0;
      // Products arrive as indexed keys prd0, itm_qtd0, itm_obs0, prd1 and so on. The loop stops
      // at the first index whose prd is missing or zero. For example, prd0=12, prd1=0 and prd2=7
      // adds only product 12.
      while( true ){
         int prd = Str.strToInt(dados.get("prd"+iPrd));
         if ( prd==0 ){
            break;
         }else{
            double qtd = Str.strToDouble(dados.get("itm_qtd"+iPrd));
            String obs = dados.get("itm_obs"+iPrd);
            Produto p = _getProdutoAVenda(emp,prd);
            addVendaItemStatic(u,v,p,qtd,obs,null,false,true);
            nProd++;
            iPrd++;
         }
      }
      // The cart is confirmed only when at least one product was added, and before payments are
      // inserted.
      if ( nProd>0 )
         confirmaCarrinho(emp,v.getVd(),0,0,0,usr,true);
      // Payments follow the same indexed scheme, fpg0 with pag_valor0 and so on, stopping at the
      // first zero or missing fpg.
      while( true ){
         int fpg = Str.strToInt(dados.get("fpg"+iPag));
         if ( fpg==0 ){
            break;
         }else{
            double valor = Str.strToDouble(dados.get("pag_valor"+iPag));
            GerenciaCmd.inserePagamento(emp,v.getVd(),fpg,0,valor,null,null,null,usr);
            nPag++;
            iPag++;
         }
      }
      v = updateVendaTotalizadores(v);
      // The log text lists only non-zero counts, e.g. "Produtos:2   Pagamentos:1", and is empty
      // when neither products nor payments were sent.
      LogCmd.log(usr,"Voice",(nProd>0?("Produtos:"+nProd):"")+(nPag>0?("   Pagamentos:"+nPag):""), new Entity[]{v});
      DB.commitTransactionIfStartedInThisMethod();
      return v;
   }
}
