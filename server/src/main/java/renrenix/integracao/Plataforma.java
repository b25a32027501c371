/*
 * Contract each delivery platform's order-text parser fulfils: recognize the lines, build a Venda,
 * and supply the payment method, label and table description.
 */
package renrenix.integracao;

import renrenix.Constantes;
import renrenix.entities.Venda;

import org.apache.log4j.Logger;

public interface Plataforma extends Cloneable {
  Logger LOGGER = Constantes.LOGGER;

  public boolean recognize(String[] ll);

  public int getFormaPagamento(int emp) throws Exception;

  public Venda processa(int emp, String[] ll, int prdTaxa);

  public String getDesc();

  public String getMesaDesc(int emp, int trn, Venda v) throws Exception;
}
