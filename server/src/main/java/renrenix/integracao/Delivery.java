/*
 * Turns an incoming delivery order into a stored sale. defineCliente fills the order's sale with
 * contact data and matches the customer to a stored one, and atualizaCliente then saves that
 * customer and links it to the stored sale. incluiItens decides which order items and sub-items to
 * save and passes each one to incluir. incluiPagamentos resolves the payment form through getFpg.
 * The methods that take vCriadaNoDB read its emp and vd, so that sale must already exist.
 */
package renrenix.integracao;

import renrenix.Constantes;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.GerenciaCmd;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.RecordList;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public abstract class Delivery {
protected static final Logger LOGGER=Constantes.LOGGER;
	
	/**
	 * Returns 0 when the setting is absent, so callers must treat 0 as "no delivery fee product".
	 */
	public static int getProdutoTaxaEntrega(int emp) throws SQLException {
		int prdTaxa=0; {
			Config c=ConfigCmd.getConfig(emp,Config.V.DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD);
			if(c!=null) prdTaxa=c.getValorInt();
		}
		return prdTaxa;
	}
	
	/**
	 * Unlike the fee product, a missing or zero setting is an error, reported through
	 * ToInterfaceException with the setting's description.
	 */
	public static int getProdutoGenericoParaDelivery(int emp) throws SQLException {
			int prdGenerico=0; {
			Config c=ConfigCmd.getConfig(emp,Config.V.DELIVERY_PRODUTO_GENERICO);
			if(c!=null) prdGenerico=c.getValorInt();
		}
		if(prdGenerico==0) throw new ToInterfaceException("Produto genérico não configurado: "+Config.V.DELIVERY_PRODUTO_GENERICO.desc());
		return prdGenerico;
	}

	/**
	 * Finds a stored customer matching c and, on a match, copies its id into c and fills c's blank
	 * fields from it; c is otherwise left unlinked.
	 */
	public static void defineCliente(int emp, Cliente c, Venda vDoConteudo) throws SQLException {
		if(c==null) return;
		
		RecordList<Cliente> list=null;
		final String cpf=c.getCpf();
		final String fone=c.getFone();
		final String nome=c.getNome();
		final String email=c.getEMail();
		if(!email.isEmpty()) vDoConteudo.setEMail(email);
		if(!nome.isEmpty()) vDoConteudo.setNome(nome);
		if(!cpf.isEmpty()) vDoConteudo.setCpf(cpf);
		
		// Both queries match names in either direction: "Ana Souza" becomes "%Ana%Souza%", and a
		// stored name "Ana" also matches because "Ana Souza" is like "%Ana%".
		if(!cpf.isEmpty()) {
			list=new Cliente().retrieveListParameters(
				"select *"
				+" from Cliente "
				+" where emp=? and cli_cpf=? "
				+" and ("
				+" 	cli_nome like ? "
				+"		or ? like concat('%',replace(cli_nome,' ','%'),'%') "
				+"	)",emp,cpf
				,"%"+nome.replace(' ','%')+"%",nome
			);
		}
		// The phone search runs only when there was no CPF or the CPF search found nothing.
		if((list==null || list.isEmpty()) && !fone.isEmpty()) {
			String s=fone;
			// For example, "16 33333333" becomes "33333333", so stored numbers with or without the
			// area code still match through like.
			if(s.matches("\\d+\\s\\d+")) {//tem o trecho como: 16 3333-3333, entao tira ate o 1 espaco
				s=s.substring(s.lastIndexOf(' ')+1);
			}
			list=new Cliente().retrieveListParameters(
				"select *"
				+" from Cliente "
				+" where emp=? and cli_fone like ? "
				+" and ("
				+" 	cli_nome like ? "
				+"		or ? like concat('%',replace(cli_nome,' ','%'),'%') "
				+"	)",emp,"%"+s+"%"
				,"%"+nome.replace(' ','%')+"%",nome
			);
		}
		if(list!=null) {
			for(Cliente c2:list) {
				boolean ok=false;
				
				final String c2Cpf=c2.getCpf();
				final String endereco=c.getEndereco();
				final String c2Endereco=c2.getEndereco();
				final String c2Fone=c2.getFone();
				
				final String cep=c.getCEP();
				final String c2Cep=c2.getCEP();
				
				// Since any string contains "", a blank on either side always counts as
				// compatible; otherwise one value must contain the other. The same rule is applied
				// to phone, address and CEP in turn.
				if(
					(cpf.isEmpty() && !c2Cpf.isEmpty())
					 || (c2Cpf.isEmpty() && !cpf.isEmpty())
					 || c2Cpf.contains(cpf) || cpf.contains(c2Cpf)
				) ok=true;
				else ok=false;
				if(ok) {
					if(
						(fone.isEmpty() && !c2Fone.isEmpty())
						 || (c2Fone.isEmpty() && !fone.isEmpty())
						 || c2Fone.contains(fone) || fone.contains(c2Fone)
					) ok=true;
					else ok=false;
				}
				
				if(ok) {
					if(
						(endereco.isEmpty() && !c2Endereco.isEmpty())
						 || (c2Endereco.isEmpty() && !endereco.isEmpty())
						 || c2Endereco.contains(endereco) || endereco.contains(c2Endereco)
					) ok=true;
					else ok=false;
				}
				
				if(ok) {
					if(
						(cep.isEmpty() && !c2Cep.isEmpty())
						 || (c2Cep.isEmpty() && !cep.isEmpty())
						 || c2Cep.contains(cep) || cep.contains(c2Cep)
					) ok=true;
					else ok=false;
				}
				// The loop stops at the first compatible candidate in query order, and only c's
				// blank fields are filled from it.
				if(ok) {
					c.setCli(c2.getCli());
					if(c.getCpf().isEmpty()) c.setCPF(c2.getCpf());
					if(c.getFone().isEmpty()) c.setFone(c2.getFone());
					if(c.getEndereco().isEmpty()) c.setEndereco(c2.getEndereco());
					if(c.getCEP().isEmpty()) c.setCEP(c2.getCEP());
					break;
				}
			}
		}
	}

	/**
	 * Saves one item on vv. Product 0, or a product code that is not found, falls back to the
	 * generic product; it returns null if no product can be loaded.
	 */
	public static VendaItem incluir(Venda vv, VendaItem vi, int prdGenerico) throws SQLException, Exception {
		//gravar o item no produto, ou se nao tiver (generico principal etc), usar o generico com a descricao e obs criados
		boolean generico=vi.getPrd()==0?true:false;
		int emp=vv.getEmp();
		int prd;
		if(generico) prd=prdGenerico;
		else prd=vi.getPrd();
		if(prd==0) return null;
		Produto p=new Produto(emp,prd).retrieve();
		if(p==null) {
			if(prdGenerico!=0) {
				p=new Produto(emp,prdGenerico).retrieve();
				generico=true;
			}
			if(p==null) return null;
		}
		
		// addVendaItemStatic returns a list, and only its first element is adjusted and saved
		// here.
		List<VendaItem> listComUm=VendasCmd.addVendaItemStatic(null,vv,p,vi.getQtd(),vi.getObs().trim(),vi.getPrdOpcoes(),false,true);
		VendaItem vvi=listComUm.get(0);
		if(generico) {
			// Only generic items take the order's description. The replace is a single pass, so
			// four spaces collapse to two.
			vvi.setDesc(vi.getDesc().trim().replaceAll("  ", " "));
		}
		// The order's unit price always wins over the catalog price before the full value is
		// recomputed and saved.
		if(vvi.getVrUnitario()!=vi.getVrUnitario()) {
			vvi.setVrUnitario(vi.getVrUnitario());
		}
		vvi.setVrCheio();
		vvi.update();
		return vvi;
	}

	public static void atualizaCliente(Cliente c, Venda vCriadaNoDB) throws SQLException {
		if(c!=null) {
			//atualiza cliente no db
			c.setEmp(vCriadaNoDB.getEmp()).setDtUltima(new Date());
			// Cli 0 means no stored match was found in defineCliente, so the customer is inserted;
			// otherwise the matched record is updated.
			if(c.getCli()==0) {
				c.setDtCadastro(new Date());
				c.insert();
				
			}else c.update();
			
			//atualiza a venda com o id/nome/cpf
			if(!c.getNome().isEmpty()) vCriadaNoDB.setNome(c.getNome());
			if(!c.getCpf().isEmpty()) vCriadaNoDB.setCpf(c.getCpf());
			vCriadaNoDB.setCli(c.getCli());
		}
	}

	/**
	 * Throws when the order has no items. Each main item may be replaced by its priced sub-items.
	 */
	public static void incluiItens(Venda vDoConteudo, int prdGenerico,Venda vCriadaNoDB) throws SQLException, Exception {
		final List<VendaItem> list=(List<VendaItem>)vDoConteudo.getTransient(VendaItem.class);
		if(list==null || list.size()==0) throw new ToInterfaceException("Pedido sem itens");

		for(VendaItem vi:list) {
			List<VendaItem> subList=(List<VendaItem>)vi.getTransient(VendaItem.class);
			if(vi.getPrd()>0) {}
			double valorSubs=0;
			double valor=vi.getQtd()*vi.getVrUnitario();
			if(subList!=null && subList.size()>0) {
				for(VendaItem subVI:subList) {
					if(subVI.getVrUnitario()==0) {}
					if(subVI.getVrUnitario()>0) {}
					if(subVI.getPrd()==0) {}
					if(subVI.getPrd()>0) {}
					valorSubs+=subVI.getVrUnitario()*subVI.getQtd();
				}
			}
			// Example: main item 2 × 10 = 20 with sub-items summing to 20, so the subs carry the
			// value and the main item is skipped.
			boolean incluiPrincipal=valorSubs>0 && valorSubs==valor?false:true;
			
			if(subList!=null && subList.size()>0) {
				for(VendaItem subVI:subList) {
					boolean mesmoCodigoPrincipal=subVI.getPrd()>0 && subVI.getPrd()==vi.getPrd()?true:false;
					// A priced sub-item with the main item's own code stands in for it, taking the
					// main item's obs.
					if(mesmoCodigoPrincipal && subVI.getVrUnitario()>0) {
						incluiPrincipal=false;
						if(!vi.getObs().isEmpty()) subVI.setObs(subVI.getObs()+" - "+vi.getObs());
					}
					
					//o sub soh do valor vai substituir o item principal
					if(subVI.getVrUnitario()==0 && vi.getVrUnitario()>0 && vi.getPrd()==0 && subVI.getPrd()>0) {
						incluiPrincipal=false;
						//entao o valor vai no sub item
						subVI.setVrUnitario(vi.getVrUnitario());
					}
					// Zero-priced sub-items are never saved as items; those without a product
					// become obs text below.
					if(subVI.getVrUnitario()>0) {
						incluir(vCriadaNoDB,subVI,prdGenerico);
					}
				}
			}
			if(incluiPrincipal) {
				//checa se alguem colocou observacao (sem valor e sem produto) nos sub-itens, e inclui no principal
				if(subList!=null && subList.size()>0) {
					String obsSub="";
					String delim="";
					// Example: sub-items "Sem cebola" and "Bem passado" (obs "ponto") give "Sem
					// cebola/Bem passado/ponto".
					for(VendaItem subVI:subList) {
						if(subVI.getVrUnitario()==0 && subVI.getPrd()==0) {
							obsSub+=delim+subVI.getDesc();
							delim="/";
							if(!subVI.getObs().isEmpty()) obsSub+=delim+subVI.getObs();
						}
					}
					if(!obsSub.isEmpty()) {
						if(!vi.getObs().isEmpty()) vi.setObs(vi.getObs()+"/"+obsSub);
						else vi.setObs(obsSub);
					}
				}
				
				incluir(vCriadaNoDB,vi,prdGenerico);
			}
			
		}
	}

	/**
	 * The fpg argument is used only when the order carries no payment. Otherwise it is replaced by
	 * the form matched from the payment description, and an unmatched description inserts no main
	 * payment.
	 */
	public static void incluiPagamentos(Venda vDoConteudo, int fpg,Venda vCriadaNoDB) throws Exception {
		//PAGAMENTO
		String vpCartao=vDoConteudo.getIdExterno();//como vem na integracao
		
		VendaPagamento vp=(VendaPagamento)vDoConteudo.getTransient(VendaPagamento.class);
		if(vp!=null) {
			fpg=getFpg(vCriadaNoDB.getEmp(),vp.getDesc());
			// The external id is recorded as card data only when the fpg argument is used.
			if(fpg!=0) vpCartao=null;
			VendaPagamento vp2=(VendaPagamento)vp.getTransient(VendaPagamento.class);
			if(vp2!=null) {
				// The second payment is inserted even when its form resolves to 0.
				int fpg2=getFpg(vCriadaNoDB.getEmp(),vp2.getDesc());
				GerenciaCmd.inserePagamento(vCriadaNoDB.getEmp(),vCriadaNoDB.getVd()
						,fpg2
						,0
						,vp2.getValor()
						,vp2.getCartao(),vp2.getAutorizacao(),null,0);
			}
		}
		if(fpg!=0) {
			// Falls back to the sale's payment total when the order gives no payment value or a
			// value of 0.
			double valor=vp==null || vp.getValor()==0?vDoConteudo.getVrPagamentos():vp.getValor();
			GerenciaCmd.inserePagamento(vCriadaNoDB.getEmp(),vCriadaNoDB.getVd()
					,fpg
					,0
					,valor
					,vpCartao,null,null,0);
		}
	}
	
	/**
	 * Returns the first form, ordered by fpg_order (999 when null) then description, whose
	 * accent-free uppercase description begins the given description, or one of whose
	 * "|"-separated recognition tokens it contains; for example, the token "VISA" matches "Cartão
	 * Visa". Returns 0 when nothing matches.
	 */
	private static int getFpg(int emp,String desc) throws SQLException {
		List<FormaPagamento> fps=new FormaPagamento().retrieveListParameters(
				"select * from FormaPagamento f where f.Emp=?"
				+" 	and (IfNull(f.fpg_inativo,'N')<>'S'"
				+"		or f.fpg=?"
				+"		)"				
				+" order by IfNull(f.fpg_order,999), f.fpg_desc"
				,emp,0
				);
		for(FormaPagamento fp:fps) {
			if(Str.noAccent(desc).toUpperCase().startsWith(Str.noAccent(fp.getDesc()).toUpperCase())) {
				return fp.getFpg();
			}
			//testa reconhecimento
			if(!fp.getReconhecimento().isEmpty()) {
				String[] ss=Str.noAccent(fp.getReconhecimento()).toUpperCase().split("\\|");
				for(String s:ss) {
					if(s.isEmpty()) continue;
					if(Str.noAccent(desc).toUpperCase().contains(Str.noAccent(s).toUpperCase())) {
						return fp.getFpg();
					}
				}
			}
		}
		return 0;
	}

	public abstract int getFormaPagamento(int emp) throws SQLException;

}
