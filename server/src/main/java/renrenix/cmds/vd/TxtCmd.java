/*
 * Turns pasted delivery-platform order text into a confirmed sale. vendaTxt splits the text into
 * lines, and getParser picks the first Plataforma in the parsers list whose recognize accepts
 * them. That parser builds an in-memory Venda holding the customer, items and payments. The
 * customer address is then tidied using the postal-code lookup, and orders whose external id
 * already exists in the open turno are rejected. The sale, customer, items and payments are then
 * written and the cart confirmed inside one database transaction.
 */
package renrenix.cmds.vd;

import renrenix.Constantes;
import renrenix.entities.CEP;
import renrenix.entities.Cliente;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.integracao.Delivery;
import renrenix.integracao.IFoodTxt;
import renrenix.integracao.IFoodTxt_Ate_Ago2019;
import renrenix.integracao.IFoodTxt_Ate_Fev2019;
import renrenix.integracao.Plataforma;
import renrenix.integracao.Rappi;
import renrenix.integracao.RappiDesktop;
import renrenix.integracao.Uber;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

@Cmd.Security(roles="vendas")
public class TxtCmd extends VendasCmd {
   static final Logger  LOGGER   = Constantes.LOGGER;
   /**
    * Order matters: getParser stops at the first entry whose recognize accepts the lines, so a
    * format listed earlier takes precedence over any later one that would also match. These shared
    * instances are used only for recognition.
    */
   private static Plataforma[] parsers = {
      new IFoodTxt(), new Uber(), new Rappi(), new RappiDesktop(),
      new IFoodTxt_Ate_Ago2019(), new IFoodTxt_Ate_Fev2019()
   };
   
   /**
    * Requires an open turno for emp, whose trn scopes both the table description and the
    * duplicate-order check. Everything read before DB.startTransaction is lookup or in-memory
    * work; only the steps after it write to the database.
    */
   @Cmd.Action
   @Cmd.Security(roles="vendas")
   public static Venda vendaTxt(@Cmd.Param(name="emp"    ) int    emp
                              ,@Cmd.Param(name=P.TXT     ) String txt
                              ) throws Exception {
      LOGGER.info("Pedido TXT\n\n"+txt+"\n");
      Turno  t = _getTurnoAberto(emp);
      String[] ss = txt.split("\n");
      Plataforma p = getParser(ss);
      int   prdGenerico = Delivery.getProdutoGenericoParaDelivery(emp);
      int   fpg         = p.getFormaPagamento(emp);
      int   prdTaxa     = Delivery.getProdutoTaxaEntrega(emp);
      Venda vDoConteudo = p.processa(emp, ss, prdTaxa);
      Cliente c = (Cliente)vDoConteudo.getTransient(Cliente.class);
      // Address cleanup runs only when the parsed customer has a non-empty CEP and the CEP lookup
      // finds a record; otherwise the address is kept as parsed and UF, cidade and bairro stay
      // unset.
      if ( c!=null && c.getCEP()!=null && !c.getCEP().isEmpty() ){
         CEP cp = new CEP(c.getCEP()).retrieve();
         if ( cp!=null ){
            c.setUF(cp.getUF()).setCidade(cp.getCidade()).setBairro(cp.getBairro());
            String endereco = Str.noAccent(c.getEndereco()).toLowerCase();
            String cidade   = Str.noAccent(cp.getCidade()).toLowerCase();
            String bairro   = Str.noAccent(cp.getBairro()).toLowerCase();
            // Removes the last occurrence of the city name from the address, then strips trailing
            // hyphens. For example, "Rua A, 10 - Centro - Campinas" with city "Campinas" becomes
            // "Rua A, 10 - Centro". The bairro step then turns that into "Rua A, 10".
            if ( endereco.contains(cidade) ){
               int i = endereco.lastIndexOf(cidade);
               String enderecoLimpo = (c.getEndereco().substring(0,i)+c.getEndereco().substring(i+cidade.length())).trim();
               while ( enderecoLimpo.endsWith("-") )
                  enderecoLimpo = enderecoLimpo.substring(0, enderecoLimpo.lastIndexOf('-')).trim();
               c.setEndereco(enderecoLimpo);
               // Recomputed so the bairro search below runs on the already shortened address
               // rather than the original text.
               endereco = Str.noAccent(c.getEndereco()).toLowerCase();
            }
            if ( endereco.contains(bairro) ){
               int i = endereco.lastIndexOf(bairro);
               String enderecoLimpo = (c.getEndereco().substring(0,i)+c.getEndereco().substring(i+bairro.length())).trim();
               while ( enderecoLimpo.endsWith("-") )
                  enderecoLimpo = enderecoLimpo.substring(0, enderecoLimpo.lastIndexOf('-')).trim();
               c.setEndereco(enderecoLimpo);
               endereco = Str.noAccent(c.getEndereco()).toLowerCase();
            }
         }
      }
      Delivery.defineCliente(emp, c, vDoConteudo);
      String mesaDesc = p.getMesaDesc(emp, t.getTrn(), vDoConteudo);
      vDoConteudo.setDesc(mesaDesc);
      // A non-empty external id that already exists for the same emp and turno aborts the import
      // with a user-facing error, so pasting the same order twice does not create two sales.
      if ( !vDoConteudo.getIdExterno().isEmpty() ){
         String sql = "select vd from Venda where emp=? and vd_idexterno=? and trn=?";
         Venda v = new Venda().retrieveOne(sql, emp, vDoConteudo.getIdExterno(), t.getTrn());
         if ( v!=null )
            throw new ToInterfaceException("Venda com ID "+vDoConteudo.getIdExterno()+" já existente.");
      }
      DB.startTransaction();
      // The sale row is created first because the customer, items and payments below all attach to
      // its generated vd.
      Venda vCriadaNoDB = VendasCmd.novaVenda(emp, 0, vDoConteudo.getDesc(), 0, 0, true, vDoConteudo.getIdExterno());
      Delivery.atualizaCliente(c,vCriadaNoDB);
      Delivery.incluiItens(vDoConteudo, prdGenerico, vCriadaNoDB);
      Delivery.incluiPagamentos(vDoConteudo, fpg, vCriadaNoDB);
      // Couvert, valet and repique values and quantities are forced to zero before saving, so only
      // the parsed items and delivery fee make up the order.
      vCriadaNoDB.setVrCouvert(0d).setQtdCouvert(0).setVrManobrista(0d).setQtdManobrista(0).setVrRepique(0d);
      vCriadaNoDB.update();
      VendasCmd.confirmaCarrinho(emp,vCriadaNoDB.getVd(),0,0,0,0,false);
      DB.commitTransactionIfStartedInThisMethod();
      // Re-reads the sale so the caller gets the totals and state stored after confirmation, not
      // the in-memory object.
      return vCriadaNoDB.retrieve();
   }
   /**
    * Returns a fresh instance of the matching parser's class, separate from the shared array
    * entry. An exception from recognize is logged at debug level and counts as no match, so one
    * failing parser does not block later ones. If no parser accepts the text, a
    * ToInterfaceException is thrown.
    */
   private static Plataforma getParser(String[] ll) throws InstantiationException, IllegalAccessException {
      for( Plataforma p:parsers ){
         try {
            if (p.recognize(ll))
               return p.getClass().newInstance();
         } catch (Exception e) {
            LOGGER.debug(p.getDesc()+" - "+e.getMessage());
         }
      }
      throw new ToInterfaceException("Texto não reconhecido.");
   }
   /**
    * Holds request parameter names used by the actions of this class.
    */
   public static class P {
      public static final String TXT  =  "_txt";
   }
}
