/*
 * Turns an Integracao record into some result object, throwing on failure.
 */
package renrenix.integracao;

import renrenix.entities.Integracao;

public interface Processador {

  Object processa(Integracao i) throws Exception;

}
