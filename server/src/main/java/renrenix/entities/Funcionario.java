/*
 * Maps an employee row keyed by emp and usr, the same pair that keys EmpresaUsuario. Setters
 * either chain with return this or return what the inherited set returns. CPF is passed through
 * Str.onlyDigits before storing. SQL lists a company's employees, and RETRIEVE loads one employee
 * together with the company link and user rows. X keeps pipe-delimited lists of column names, so a
 * caller can check membership with contains("|" + column + "|").
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns = {"emp", "usr"})
public class Funcionario extends Entity<Funcionario> {

	public Funcionario() {
	}

	public Funcionario(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public Funcionario(int emp, int usr) {
		setEmp(emp).setUsr(usr);
		clearChanged();
	}

	public Funcionario setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public String getNome() {
		return getString(F.NOME);
	}

	public Funcionario setUsr(int usr) {
		set("usr", usr);
		return this;
	}

	public Funcionario setNome(String nome) {
		return set(F.NOME, nome);
	}

	public Funcionario setNomeCompleto(String nomeCompleto) {
		return set(F.NOME_COMPLETO, nomeCompleto);
	}

	public Funcionario setCPF(String cpf) {
		// Non-digit characters are removed by Str.onlyDigits before the value is stored.
		return set(F.CPF, Str.onlyDigits(cpf));
	}

	public Funcionario setPrimeiroDia(Date primeiroDia) {
		return set(F.PRIMEIRO_DIA, primeiroDia);
	}

	public Funcionario setUltimoDia(Date ultimoDia) {
		return set(F.ULTIMO_DIA, ultimoDia);
	}

	public int getUsr() {
		return getInt("usr");
	}

	public static class F {

		public static final String NOME = "fun_nome";
		public static final String NOME_COMPLETO = "fun_nomecompleto";
		public static final String CPF = "fun_cpf";
		public static final String PRIMEIRO_DIA = "fun_primeirodia";
		public static final String ULTIMO_DIA = "fun_ultimodia";
		public static final String SALARIO = "fun_salario";
		public static final String SENHA_PONTO = "fun_senhaponto";
	}

	public static class SQL {

		/**
		 * if(fun_ultimodia is null,0,1) puts employees with no last day ahead of those with one,
		 * then sorts each group by name.
		 */
		public static final String PARA_TABELA = "select f.*, u.usr_nome, u.usr_email from Funcionario f "
				+ "  join Usuario u on u.usr=f.usr "
				+ "where f.emp=? "
				+ " order by if(fun_ultimodia is null,0,1),fun_nome";

		/**
		 * Both joins are inner, so an employee without a matching EmpresaUsuario or Usuario row is
		 * not returned.
		 */
		public static final String RETRIEVE = "select f.*, eu.*, u.* from Funcionario f "
				+ "  join EmpresaUsuario eu on eu.emp=f.emp and eu.usr=f.usr "
				+ "  join Usuario u on u.usr=f.usr "
				+ "where f.emp=? and f.usr=? ";

	}

	public static class X {

		public static final String COLUNAS_NAO_NULL = "|" + F.NOME + "|" + F.NOME_COMPLETO + "|";
		/**
		 * This list names EmpresaUsuario's inactive column, which only RETRIEVE brings in through
		 * its join.
		 */
		public static final String COLUNAS_BOOLEAN = "|" + EmpresaUsuario.F.INATIVO + "|";
		public static final String COLUNAS_DOUBLE = "|" + F.SALARIO + "|";

	}

}
