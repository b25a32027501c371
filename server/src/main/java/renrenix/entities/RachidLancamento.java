/*
 * Maps one entry under a bill-splitting item, keyed by rch, rit and its own rln. Each entry
 * records a participant name, limited to 100 characters, and a value. Only a no-argument
 * constructor exists, so callers set the key parts through the setters. No setter for rln appears
 * here.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = { "rch", "rit", RachidLancamento.F.RLN })
public class RachidLancamento extends Entity<RachidLancamento> {
	public RachidLancamento() {}

	public RachidLancamento setRch(int rch) {
		return (RachidLancamento) set0IsNull("rch", rch);
	}

	public RachidLancamento setRit(int rit) {
		return (RachidLancamento) set0IsNull("rit", rit);
	}

	public int getRch() {
		return getInt("rch");
	}

	public int getRit() {
		return getInt("rit");
	}

	public static class F {
		public static final String RLN = "rln";
		public static final String PARTICIPANTE = "rln_participante";
		public static final String VALOR = "rln_valor";
	}

	public String getParticipante() {
		return getString(F.PARTICIPANTE);
	}

	public RachidLancamento setValor(double valor) {
		return (RachidLancamento) set(F.VALOR, valor);
	}

	public RachidLancamento setParticipante(String participante) {
		return (RachidLancamento) setEmptyIsNull(F.PARTICIPANTE, participante, 100);
	}

	public double getValor() {
		return asDouble(F.VALOR); 
	}
}
