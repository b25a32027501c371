/*
 * Pairs each status constant with its numeric HTTP code and a default message in Portuguese.
 */
package telnovo.web;

/**
 * HTTP status codes answered by ToInterfaceException, each with its default message.
 */
public enum HttpCode {
	REQUISICAO_INVALIDA_400(400, "Requisição inválida"),
	NAO_AUTORIZADO_401(401, "Não autorizado"),
	/**
	 * Three constants share 401 with different messages, so a code alone does not tell which
	 * constant produced it.
	 */
	FALHA_DE_AUTENTICACAO(401, "Falha de autenticação"),
	SEM_SESSAO(401, "Sem sessão"),
	SEM_PERMISSAO(403, "Sem permissão"),
	NAO_ENCONTRADO_404(404, "Não encontrado"),
	CONFLITO_409(409, "Conflito"),
	ERRO_INTERNO_500(500, "Erro interno"),
	SERVICO_INDISPONIVEL_503(503, "Serviço indisponível");

	private final int code;
	private final String defaultMsg;

	private HttpCode(int code, String defaultMsg) {
		this.code = code;
		this.defaultMsg = defaultMsg;
	}

	public int getCode() {
		return code;
	}

	public String getDefaultMsg() {
		return defaultMsg;
	}
}
