/*
 * Maps the link between a user and a shift, keyed by emp, trn and usr, with an optional access
 * flag that temAcesso resolves.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","trn","usr"})
public class TurnoUsuario extends Entity<TurnoUsuario> {

	public TurnoUsuario(int emp, int trn, int usr) {
		setEmp(emp).setTrn(trn).setUsr(usr);
		clearChanged();
	}

	public TurnoUsuario() {
	}

	public TurnoUsuario setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public TurnoUsuario setTrn(int trn) {
		set("trn", trn);
		return this;
	}

	public TurnoUsuario setUsr(int usr) {
		set("usr", usr);
		return this;
	}

	public static class F {

		public static final String ACESSO = "tus_acesso";

	}

	public TurnoUsuario setAcesso(boolean acesso) {
		set(F.ACESSO, acesso);
		return this;
	}
	public boolean temAcesso() {
		if(isNull(F.ACESSO)) { // sem acesso definido para o turno, vale se o usuário não é de turno específico
			// eus_turnoespecifico is not declared in F and is read by its literal name from the
			// loaded row.
			return !getBoolean("eus_turnoespecifico");
		}
		return getBoolean(F.ACESSO);
	}

}
