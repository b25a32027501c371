/*
 * Holds a stored SQL query, with its id, description, text and list of parameters. Parametro.get
 * builds each parameter from a placeholder name such as "?d0", giving it a label, a type and a
 * default. The company and user placeholders take their defaults from the Empresa and Usuario
 * passed in, and the date placeholders are computed from the current date. getValor later turns
 * the string typed for a parameter into a value, using the type that get assigned.
 */
package renrenix.entities;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;

@PK(columns={Query.F.QRY})
public class Query extends Entity<Query> {
	
	public Query(int qry) {
		this.setQry(qry);
		this.clearChanged();
	}
	
	public Query() {
	}

	public Query setQry(int qry) {
		return (Query) set(F.QRY, qry);
	}
	
	public Query setDesc(String desc) {
		return (Query) set(F.DESC, desc);
	}
	
	public Query setSql(String sql) {
		return (Query) set(F.SQL, sql);
	}
	
	public Query setParametros(List<Parametro> parametros) {
		return (Query) set(F.PARAMETROS, parametros);
	}
	
	public String getDesc() {
		return getString(F.DESC);
	}

	public String getSql() {
		return getString(F.SQL);
	}

	public int getQry() {
		return this.getInt(Query.F.QRY);
	}
	
	public static class F {
		public static final String QRY = "qry";
		public static final String DESC = "qry_desc";
		public static final String SQL = "qry_sql";
		public static final String PARAMETROS = "_parametros";
	}

	public static class Parametro extends Json<Parametro> {
		public Parametro(int i) {
			set(F.I, i);
		}

		/**
		 * The returned parameter keeps its position i and its name. "?emp" and "?usr" only receive
		 * a default value, with no label or type. Every other name gets a label, a type and a
		 * default.
		 */
		public static Parametro get(String nome, Empresa c, Usuario u, int i) {
			Parametro ret = new Parametro(i);
			ret.setNome(nome);
			switch (nome) {
			case "?emp":
				return ret.setDefault(c.getEmp());
			case "?usr":
				return ret.setDefault(u.getUsr());
			case "?d0":
				ret.setTipo(TIPO.DATE);
				return ret.setLabel("Data Inicial").setDefault(Datetime.getFirstDayOfMonth(new Date()));
			case "?d1":
			case "?d":
				ret.setTipo(TIPO.DATE);
				// "?d1" and "?d" share this branch, so both default to the current date plus one
				// day, passed through Datetime.trunc.
				return ret.setLabel("Data Final").setDefault(Datetime.trunc(Datetime.sumDays(new Date(), 1)));
			case "?d9":
				ret.setTipo(TIPO.DATE);
				return ret.setLabel("Data Final").setDefault(Datetime.getLastDayOfMonth(new Date()));
			case "?d00":
				ret.setTipo(TIPO.DATE);
				return ret.setLabel("Data Inicial").setDefault(Datetime.getFirstDayOfYear(new Date()));
			default:
				// Any unlisted name becomes a text parameter whose label drops the first
				// character, so "?cliente" is labelled "cliente" with an empty default. An empty
				// name makes substring(1) throw StringIndexOutOfBoundsException.
				return ret.setLabel(nome.substring(1)).setDefault("").setTipo(TIPO.TEXT);
			}
		}

		private Parametro setNome(String nome) {
			return this.set(F.NOME, nome);
		}

		/**
		 * Returns this explicitly instead of the result of set, so get can keep chaining typed
		 * Parametro calls.
		 */
		private Parametro setDefault(Object valor) {
			this.set(F.DEFAULT, valor);
			return this;
		}

		private Parametro setLabel(String label) {
			this.set(F.LABEL, label);
			return this;
		}

		private Parametro setTipo(String combo) {
			this.set(F.TIPO, combo);
			return this;
		}

		public int getI() {
			return this.getInt(F.I);
		}

		public String getLabel() {
			return this.getString(F.LABEL);
		}

		public String getTipo() {
			return this.getString(F.TIPO);
		}

		public Object getDefault() {
			return this.get(F.DEFAULT);
		}

		public static class TIPO {
			public static final String TEXT = "text";
			public static final String COMBO = "combo";
			public static final String DATE = "date";
			public static final String INT = "int";
			public static final String DOUBLE = "double";
		}

		public static class F {
			public static final String NOME = "nome";
			public static final String I = "i";
			public static final String TIPO = "tipo";
			public static final String LABEL = "label";
			public static final String DEFAULT = "default";
		}

		/**
		 * Chooses the parser by tipo. Dates are read in year-month-day form, "double" goes through
		 * strToDouble, and both "combo" and "int" go through strToInt, so "42" becomes 42. Text,
		 * or any other type, returns the string unchanged.
		 */
		public Object getValor(String str) throws ParseException {
			switch (this.getTipo()) {
			case TIPO.DATE:
				return Datetime.toDate_YYYY_MM_DD(str);
				
			case TIPO.DOUBLE:
				return Str.strToDouble(str);
			case TIPO.COMBO:
			case TIPO.INT:
				return Str.strToInt(str);
			}
			return str;
		}

		public String getNome() {
			return this.getString(F.NOME);
		}
	}

}
