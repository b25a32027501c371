/*
 * Maps one row of the Venda table, keyed by emp and vd, onto typed getters and chained setters
 * built on the Entity base class, plus column-name constants and SQL texts. Callers read money,
 * time and flag columns through getters and write them through setters that each return this, so
 * updates can be chained. Some setters normalise input first: the description is cut to 50
 * characters, e-mail is trimmed and lower-cased, and the profile is regrouped by optimizaPerfil.
 * Item and payment lists ride along as transient values under class-name keys rather than as
 * columns.
 */
package renrenix.entities;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

/**
 * The composite key emp plus vd is the same pair that equals compares, so two Venda objects for
 * the same row are equal.
 */
@PK(columns = { "emp", "vd" })
public class Venda extends Entity<Venda> {
	// ordena pelo tamanho da string e, no empate, alfabeticamente
	private static Comparator<String>	tamanhoDeStringComparator	= new Comparator<String>() {

																		@Override
																		public int compare(final String s1, final String s2) {
																			final int l1 = s1.length();
																			final int l2 = s2.length();
																			if (l1 != l2) {
																				return (l1 - l2);
																			}
																			return s1.compareTo(s2);
																		}

																	};

	// One shared generator serves every setSenha call.
	private static final SecureRandom	random						= new SecureRandom();

	public static class GASTO {
		public static final String	TRANSFORMACAO	= "Transf";
		public static final String	PERDA			= "Perda";
		public static final String	CONSUMO			= "Consumo";
		public static final String	INSUMO			= "Insumo";
	}

	public static class F {
		/**
		 * TOKEN and SENHA name the same column, vd_senha, so setToken and setSenha overwrite each
		 * other and getToken returns the same value as getSenha.
		 */
		public static final String	DRIVE_ID				= "vd_driveid";
		public static final String	HR_SAIDA				= "vd_hrsaida";
		public static final String	HR_ABERTURA				= "vd_hrabertura";
		public static final String	HR_AGENDAMENTO			= "vd_hragendamento";
		public static final String	VD_DESTINO				= "vd_destino";
		public static final String	HR_ALERTA				= "vd_hralerta";
		public static final String	PESSOAS					= "vd_pessoas";
		public static final String	PERFIL					= "vd_perfil";
		public static final String	VD						= "vd";
		public static final String	MOTIVO_DESCONTO			= "vd_motivodesconto";
		public static final String	USR_FECHOU				= "usr_fechou";
		public static final String	VR_DESCONTOS			= "vd_vrdescontos";
		public static final String	VR_FALTA				= "vd_vrfalta";
		public static final String	VR_COUVERT				= "vd_vrcouvert";
		public static final String	VR_EXTRAS				= "vd_vrextras";
		public static final String	VR_MANOBRISTA			= "vd_vrmanobrista";
		public static final String	VR_PRODUTOS				= "vd_vrprodutos";
		public static final String	TOKEN					= "vd_senha";
		public static final String	DT_CONTABIL				= "vd_dtcontabil";
		public static final String	DT_GERENCIAL			= "vd_dtgerencial";
		public static final String	VR_REPIQUE				= "vd_vrrepique";
		public static final String	VR_CHEIO				= "vd_vrcheio";
		public static final String	USR_ENCERROU			= "usr_encerrou";
		public static final String	USR_ABRIU				= "usr_abriu";
		public static final String	VR_PAGAMENTOS			= "vd_vrpagamentos";
		public static final String	SENHA					= "vd_senha";
		public static final String	ID_EXTERNO				= "vd_idexterno";
		public static final String	QTD_COUVERT				= "vd_qtdcouvert";
		public static final String	QTD_MANOBRISTA			= "vd_qtdmanobrista";
		public static final String	DIVIDE_POR				= "vd_dividepor";
		public static final String	HR_NFE					= "vd_hrnfe";
		public static final String	ECF						= "vd_ecf";
		public static final String	HR_FECHAMENTO			= "vd_hrfechamento";
		public static final String	HR_PRIMEIRO				= "vd_hrprimeiro";
		public static final String	HR_ULTIMO				= "vd_hrultimo";
		public static final String	NOME					= "vd_nome";
		public static final String	USR_CLIENTE				= "usr_cliente";
		public static final String	DELIVERY				= "vd_delivery";
		public static final String	HR_ENCERRAMENTO			= "vd_hrencerramento";
		public static final String	SINALIZACAO				= "vd_sinalizacao";
		public static final String	IMPRIMIU_CONTA			= "vd_imprimiuconta";
		public static final String	INTERNA					= "vd_interna";
		public static final String	CHAMANDO				= "vd_chamando";
		public static final String	EMAIL					= "vd_email";
		public static final String	CPF						= "vd_cpf";
		public static final String	DESC					= "vd_mesadesc";
		public static final String	QTD						= "vd_qtditens";
	}

	public static class SQL {
		/**
		 * Takes four parameters in order: emp, trn, description and a fallback time; the fallback
		 * replaces a null closing time in the ordering, so the caller decides where still-open
		 * sales fall in the descending order. Only internal sales ('S') are returned, and a closed
		 * sale is kept only when its Turno is closed too.
		 */
		public static final String	GASTO					= "select v.* from Venda v  join Turno t on t.emp=v.emp and t.trn=v.trn where v.emp=? " +
																	"  and v.trn=? " +
																	"  and v.vd_mesadesc=? " +
																	"  and v.vd_interna='S' " +
																	"  and ( (t.trn_hrfechamento is not null) or (v.vd_hrfechamento is null) ) " +
																	"order by ifnull(v.vd_hrfechamento,?) desc";

		/**
		 * All joins are left joins, so a sale with no NF, table or client still comes back, with
		 * nulls in those columns; getNnf reads nf_nnf from this join.
		 */
		public static final String	COM_TURNO_MESA_E_NNF	= "select v.* " +
																	" , n.nf_nnf, n.nf_autorizada, n.nf_cancelada, n.nf_rejeitada, n.NF_ConsultaRespostaXMotivo " +
																	" , t.* " +
																	"  , m.* " +
																	"  , c.* from Venda v " +
																	"    left join Turno t on t.emp=v.emp and t.trn=v.trn " +
																	"    left join NF n on n.emp=v.emp and n.vd=v.vd " +
																	"    left join Mesa m on m.emp=v.emp and m.mes=v.mes " +
																	"    left join Cliente c on c.emp=v.emp and c.cli=v.cli " +
																	"where v.emp=? and v.vd=?";
	}

	public static class X {
		/**
		 * String.matches needs the whole text to fit, e.g. "Bc 12 19:30 extra" matches but "Bc12
		 * 19:30" does not, because whitespace is required after Bc.
		 */
		public static final String	REGEX_BALCAO	= "Bc\\s\\d+\\s\\d\\d\\:\\d\\d.*";
	}

	public Venda() {
	}

	// clearChanged runs after the key setters, so whatever change marks they leave are cleared.
	public Venda(final int emp, final int vd) {
		setEmp(emp);
		setVd(vd);
		clearChanged();
	}

	public Venda(final int emp) {
		setEmp(emp);
		clearChanged();
	}

	@Override
	public boolean equals(final Object o) {
		if ((o == null) || !(o instanceof Venda)) {
			return false;
		}
		final Venda v = (Venda) o;
		return (getVd() == v.getVd()) && (getEmp() == v.getEmp()) ? true : false;
	}

	public double getMesaDesconto() {
		// mes_desconto is not one of the F columns; it has a value only when the row was loaded by
		// a query that returns that column.
		return asDouble("mes_desconto");
	}

	public double getValor() {
		// Adds the same five values as getVrTotal; discounts, shortfall and payments are left out
		// of the sum.
		return getVrProdutos() + getVrRepique() + getVrCouvert() + getVrManobrista() + getVrExtras();
	}

	public String getMotivoDesconto() {
		return getString(Venda.F.MOTIVO_DESCONTO);
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getMes() {
		return getInt("mes");
	}

	public String getDesc() {
		return getString(Venda.F.DESC);
	}

	public String getCpf() {
		return getString(Venda.F.CPF);
	}

	public String getNome() {
		return getString(Venda.F.NOME);
	}

	public String getEMail() {
		return getString(Venda.F.EMAIL);
	}

	public int getVd() {
		return getInt(Venda.F.VD);
	}

	public int getTrn() {
		return getInt("trn");
	}

	public double getVrDesconto() {
		return asDouble(Venda.F.VR_DESCONTOS);
	}

	public double getVrProdutos() {
		return asDouble(Venda.F.VR_PRODUTOS);
	}

	public double getVrFalta() {
		return asDouble(Venda.F.VR_FALTA);
	}

	public double getVrPagamentos() {
		return asDouble(Venda.F.VR_PAGAMENTOS);
	}

	public double getVrRepique() {
		return asDouble(Venda.F.VR_REPIQUE);
	}

	public int getQtdCouvert() {
		return getInt(Venda.F.QTD_COUVERT);
	}

	public int getQtdManobrista() {
		return getInt(Venda.F.QTD_MANOBRISTA);
	}

	public double getVrCouvert() {
		return asDouble(Venda.F.VR_COUVERT);
	}

	public double getVrManobrista() {
		return asDouble(Venda.F.VR_MANOBRISTA);
	}

	public double getVrExtras() {
		return asDouble(Venda.F.VR_EXTRAS);
	}

	public int getNnf() {
		return getInt("nf_nnf");
	}

	public String getIdExterno() {
		return getString(Venda.F.ID_EXTERNO);
	}

	public int getPessoas() {
		return getInt("vd_pessoas");
	}

	public int getCli() {
		return getInt("cli");
	}

	public int getUsrCliente() {
		return getInt(Venda.F.USR_CLIENTE);
	}

	public String getDriveId() {
		return getString(Venda.F.DRIVE_ID);
	}

	public boolean isBalcao() {
		// getDesc feeds the regex directly, so the description must be present when this is
		// called.
		return getDesc().matches(Venda.X.REGEX_BALCAO);
	}

	public boolean isDelivery() {
		return getBoolean(Venda.F.DELIVERY);
	}

	public boolean isEncerrada() {
		return !isNull(Venda.F.HR_ENCERRAMENTO);
	}

	public boolean isFechada() {
		return !isNull(Venda.F.HR_FECHAMENTO);
	}

	public boolean isIndividual() {
		// setMes stores null rather than 0 when given 0, and this test treats 0 as the no-table
		// case.
		return getMes() == 0;
	}

	// Returns true as soon as any one of the given characters is found in the signal string; with
	// no characters passed the loop never runs and the result is false.
	public boolean temSinalizacao(final char... status) {
		final String sinalizacao = getSinalizacao();
		for (final char c : status) {
			if (sinalizacao.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	public Venda setCli(final int cli) {
		return set0IsNull("cli", cli);
	}

	public Venda setDelivery(final boolean delivery) {
		return set("vd_delivery", delivery);
	}

	public Venda setECF(final String ecf) {
		return set(Venda.F.ECF, ecf);
	}

	public Venda setEmp(final int emp) {
		return set("emp", emp);
	}

	public Venda setHrEncerramento(final Date hrEncerramento) {
		return set(Venda.F.HR_ENCERRAMENTO, hrEncerramento);
	}

	public Venda setHrFechamento(final Date hrFechamento) {
		return set(Venda.F.HR_FECHAMENTO, hrFechamento);
	}

	public Venda setHrSaida(final Date hrSaida) {
		return set(Venda.F.HR_SAIDA, hrSaida);
	}

	public Venda setImprimiuConta(final boolean imprimiuConta) {
		return set(Venda.F.IMPRIMIU_CONTA, imprimiuConta);
	}

	public Venda setInterna(final boolean interna) {
		return set(Venda.F.INTERNA, interna);
	}

	public Venda setPessoas(final int pessoas) {
		return set(Venda.F.PESSOAS, pessoas);
	}

	public Venda setMotivoDesconto(final String motivoDesconto) {
		return set(Venda.F.MOTIVO_DESCONTO, motivoDesconto);
	}

	public Venda setDesc(final String desc) {
		// Text is trimmed only when it was cut: a 55-character text with a space at position 49
		// ends up 49 characters long, while a 50-character text with trailing spaces is passed on
		// unchanged.
		return setEmptyIsNull(Venda.F.DESC, (desc != null) && (desc.length() > 50) ? desc.substring(0, 50).trim() : desc);
	}

	public Venda setCpf(final String cpf) {
		return setEmptyIsNull(Venda.F.CPF, cpf);
	}

	public Venda setEMail(String email) {
		if (email != null) {
			if (email.trim().isEmpty()) {
				email = null;
			} else {
				email = email.trim().toLowerCase();
			}
		}
		return set(Venda.F.EMAIL, email);
	}

	public Venda setNome(final String nome) {
		return setEmptyIsNull(Venda.F.NOME, nome);
	}

	public Venda setDividePor(final int dividePor) {
		return set(Venda.F.DIVIDE_POR, dividePor);
	}

	public Venda setIdExterno(final String idExterno) {
		return setEmptyIsNull(Venda.F.ID_EXTERNO, idExterno);
	}

	public Venda setDtContabil(final Date dtContabil) {
		return set(Venda.F.DT_CONTABIL, dtContabil);
	}

	public Venda setDtGerencial(final Date dtGerencial) {
		return set(Venda.F.DT_GERENCIAL, dtGerencial);
	}

	public Venda setDriveId(final String id) {
		return set(Venda.F.DRIVE_ID, id);
	}

	// senha de 3 digitos
	public Venda setSenha() {
		// nextInt(1000) gives 0 to 999 and %03d pads to three digits, so 7 becomes "007" and the
		// password is always exactly three characters.
		final String senha = String.format("%03d", random.nextInt(1000));
		return set(Venda.F.SENHA, senha);
	}

	public Venda setToken(final String token) {
		return set(Venda.F.TOKEN, token);
	}

	public Venda setTrn(final int trn) {
		return set("trn", trn);
	}

	public Venda setUsrAbriu(final int usr) {
		return set0IsNull(Venda.F.USR_ABRIU, usr);
	}

	public Venda setUsrCliente(final int usr) {
		// The result of set0IsNull is discarded and this is returned, keeping the chained style.
		set0IsNull("usr_cliente", usr);
		return this;
	}

	public Venda setUsrCliente(final Usuario usuario) {
		if (usuario == null) {
			set("usr_cliente", null);
		} else {
			set0IsNull("usr_cliente", usuario.getUsr());
		}
		return this;
	}

	public Venda setUsrEncerrou(final int usr) {
		return set0IsNull(Venda.F.USR_ENCERROU, usr);
	}

	public Venda setUsrFechou(final int usr) {
		return set0IsNull(Venda.F.USR_FECHOU, usr);
	}

	public Venda setVd(final int vd) {
		return set(Venda.F.VD, vd);
	}

	public String getToken() {
		return getString(Venda.F.TOKEN);
	}

	public String getSinalizacao() {
		return getString(Venda.F.SINALIZACAO);
	}

	public boolean isInterna() {
		return getBoolean("vd_interna");
	}

	public double getVrTotal() {
		return getVrProdutos() + getVrCouvert() + getVrExtras() + getVrManobrista() + getVrRepique();
	}

	public Venda setVrRepique(final double vrRepique) {
		return set(Venda.F.VR_REPIQUE, vrRepique);
	}

	public Venda setVrProdutos(final double vrProdutos) {
		return set(Venda.F.VR_PRODUTOS, vrProdutos);
	}

	public Venda setVrRepiqueNull() {
		return set(Venda.F.VR_REPIQUE, null);
	}

	public Venda setVrPagamentos(final double vrPagamentos) {
		return set(Venda.F.VR_PAGAMENTOS, vrPagamentos);
	}

	public Venda setQtdCouvert(final int qtdCouvert) {
		return set(Venda.F.QTD_COUVERT, qtdCouvert);
	}

	public Venda setQtdManobrista(final int qtdManobrista) {
		return set(Venda.F.QTD_MANOBRISTA, qtdManobrista);
	}

	public Venda setVrCouvert(final double vrCouvert) {
		return set(Venda.F.VR_COUVERT, vrCouvert);
	}

	public Venda setVrManobrista(final double vrManobrista) {
		return set(Venda.F.VR_MANOBRISTA, vrManobrista);
	}

	public Venda setVrExtras(final double vrExtras) {
		return set(Venda.F.VR_EXTRAS, vrExtras);
	}

	public Venda setVrFalta(final double vrFalta) {
		return set(Venda.F.VR_FALTA, vrFalta);
	}

	public Venda setVrDescontos(final double vrDescontos) {
		return set(Venda.F.VR_DESCONTOS, vrDescontos);
	}

	public Venda setPagamentos(final List<VendaPagamento> pagamentos) {
		// The key is "_" plus the fully qualified class name; getPagamentos reads the same list
		// back through getTransient with that class, and the two must stay in step.
		return set("_" + VendaPagamento.class.getName(), pagamentos);
	}

	public Venda setItens(final List<VendaItem> itens) {
		return set("_" + VendaItem.class.getName(), itens);
	}

	public List<VendaItem> getItens() {
		// The cast is unchecked; whatever was stored under the VendaItem key is returned as a
		// List<VendaItem>.
		return (List<VendaItem>) getTransient(VendaItem.class);
	}

	public List<VendaPagamento> getPagamentos() {
		return (List<VendaPagamento>) getTransient(VendaPagamento.class);
	}

	public int getDividePor() {
		return getInt(Venda.F.DIVIDE_POR);
	}

	public Date getHrPrimeiro() {
		return getDate(Venda.F.HR_PRIMEIRO);
	}

	public Date getHrUltimo() {
		return getDate(Venda.F.HR_ULTIMO);
	}

	public Date getHrFechamento() {
		return getDate(Venda.F.HR_FECHAMENTO);
	}

	public Date getDtGerencial() {
		return getDate(Venda.F.DT_GERENCIAL);
	}

	public Date getHrAbertura() {
		return getDate(Venda.F.HR_ABERTURA);
	}

	public Date getHrAlerta() {
		return getDate(Venda.F.HR_ALERTA);
	}

	/**
	 * Agrupa os caracteres repetidos do perfil (em maiusculas), ordenando os grupos pelo tamanho, limitado a 20
	 * caracteres.
	 */
	public static String optimizaPerfil(String perfil) {
		// Null, empty or whitespace-only input gives null, so setPerfil never stores an empty
		// profile.
		if (perfil == null) {
			return null;
		}
		String s = perfil.toUpperCase().trim();
		if (s.isEmpty()) {
			return null;
		}
		// A single character is returned at once, without counting or the 20-character cut.
		if (s.length() == 1) {
			return s;
		}
		final Hashtable<Character, Integer> pp = new Hashtable<>();
		// Inner spaces are kept and counted like any other character; only the ends were trimmed.
		for (int i = 0; i < s.length(); i++) {
			Integer n = pp.get(s.charAt(i));
			if (n == null) {
				n = 1;
			} else {
				n = n + 1;
			}
			pp.put(s.charAt(i), n);
		}
		// With only one distinct character, e.g. "aaa", grouping would change nothing and s stays
		// "AAA".
		if (pp.size() > 1) {
			final String[] ppp = new String[pp.entrySet().size()];
			int i = 0;
			for (final Map.Entry<Character, Integer> e : pp.entrySet()) {
				ppp[i++] = Str.repl(e.getKey(), e.getValue());
			}
			// Each distinct character yields a different group string, so the comparator gives one
			// fixed order no matter how the Hashtable iterates; "abca" gives groups B, C and AA,
			// joined as "BCAA".
			Arrays.sort(ppp, tamanhoDeStringComparator);
			s = "";
			for (final String s1 : ppp) {
				s += s1;
			}
		}
		return Str.left(s, 20);
	}

	public Venda setMes(final int mes) {
		// Zero is written as null instead of 0.
		if (mes == 0) {
			set("mes", null);
		} else {
			set("mes", mes);
		}
		return this;
	}

	public String getPerfil() {
		return getString(Venda.F.PERFIL);
	}

	public int getQtdItens() {
		return getInt(Venda.F.QTD);
	}

	public Venda setHrPrimeiro(final Date hrPrimeiro) {
		return set(Venda.F.HR_PRIMEIRO, hrPrimeiro);
	}

	public Venda setHrUltimo(final Date hrUltimo) {
		return set(Venda.F.HR_ULTIMO, hrUltimo);
	}

	public Venda setHrAbertura(final Date hrAbertura) {
		return set(Venda.F.HR_ABERTURA, hrAbertura);
	}

	public Venda setHrAgendamento(final Date hrAgendamento) {
		return set(Venda.F.HR_AGENDAMENTO, hrAgendamento);
	}

	public Date getHrSaida() {
		return getDate(Venda.F.HR_SAIDA);
	}

	public Venda setHrAlerta(final Date hrAlerta) {
		return set(Venda.F.HR_ALERTA, hrAlerta);
	}

	public Venda setPerfil(final String perfil) {
		// The profile is already limited to 20 by optimizaPerfil, and the same limit is passed on
		// here.
		return setEmptyIsNull(Venda.F.PERFIL, optimizaPerfil(perfil), 20);
	}

	public Venda setQtdItens(final double qtd) {
		// The count arrives as a double, while getQtdItens reads the column back as an int.
		return set0IsNull("vd_qtditens", qtd);
	}

	public String getVdSenha() {
		// The vd is padded only when shorter than three characters; longer numbers keep all their
		// digits, so the prefix length before the three-digit password varies.
		String vd = getString("vd");
		if (vd.length() < 3) {
			vd = Str.str0(vd, 3);
		}
		return vd + getString("vd_senha");
	}

	public String getSenha() {
		return getString("vd_senha");
	}

	public Venda setVdDestino(final int vd) {
		return set0IsNull("vd_destino", vd);
	}

}
