-- MariaDB DDL of the application database (66 tables and the view ProdutoCusto); loaded into an empty database by setup.sh

CREATE TABLE Analise (
  emp INT NOT NULL,
  als INT NOT NULL,
  als_conteudo LONGTEXT,
  als_desc VARCHAR(255),
  als_order INT,
  PRIMARY KEY (emp, als)
);

CREATE TABLE Arquivo (
  emp INT NOT NULL,
  arq INT NOT NULL,
  arq_chave VARCHAR(255),
  arq_conteudo LONGTEXT,
  arq_data DATE,
  arq_descartado CHAR(1),
  arq_driveid VARCHAR(255),
  arq_dtpagamento DATE,
  arq_erro TEXT,
  arq_nsu VARCHAR(255),
  arq_path VARCHAR(255),
  arq_processado CHAR(1),
  arq_produtosassociados CHAR(1),
  arq_tipo VARCHAR(255),
  arq_valor DECIMAL(15,4),
  cmp INT,
  frn INT,
  usr INT,
  PRIMARY KEY (emp, arq)
);

CREATE TABLE CC (
  emp INT NOT NULL,
  cc INT NOT NULL,
  cc_atualizado DATETIME,
  cc_codigo VARCHAR(255),
  cc_desc VARCHAR(255),
  cc_idexterno VARCHAR(255),
  cc_padrao VARCHAR(400),
  cc_trava DATE,
  cc_pagamentos CHAR(1),
  PRIMARY KEY (emp, cc)
);

CREATE TABLE CCSaldo (
  emp INT NOT NULL,
  cc INT NOT NULL,
  sld_mes VARCHAR(255) NOT NULL,
  cc_codigo VARCHAR(255),
  sld_creditos DECIMAL(15,4),
  sld_debitos DECIMAL(15,4),
  sld_final DECIMAL(15,4),
  sld_inicial DECIMAL(15,4),
  PRIMARY KEY (emp, cc, sld_mes)
);

CREATE TABLE CEP (
  cep VARCHAR(255) NOT NULL,
  cep_bairro VARCHAR(255),
  cep_cidade VARCHAR(255),
  cep_logradouro VARCHAR(255),
  cep_tipologradouro VARCHAR(255),
  cep_uf VARCHAR(255),
  PRIMARY KEY (cep)
);

CREATE TABLE CEST (
  cest INT NOT NULL AUTO_INCREMENT,
  cest_codigo VARCHAR(255),
  cest_desc VARCHAR(255),
  cest_descoficial VARCHAR(255),
  cest_obs VARCHAR(255),
  ver INT,
  PRIMARY KEY (cest)
);

CREATE TABLE CEST_NCM (
  cest INT NOT NULL,
  ncm INT NOT NULL,
  PRIMARY KEY (cest, ncm)
);

CREATE TABLE Cliente (
  emp INT NOT NULL,
  cli INT NOT NULL,
  cli_bairro VARCHAR(100),
  cli_cep VARCHAR(10),
  cli_cidade VARCHAR(100),
  cli_cpf VARCHAR(255),
  cli_documento VARCHAR(45),
  cli_dtcadastro DATE,
  cli_dtnasc DATE,
  cli_dtultima DATE,
  cli_email VARCHAR(255),
  cli_endereco VARCHAR(200),
  cli_fone VARCHAR(255),
  cli_idexterno VARCHAR(45),
  cli_nome VARCHAR(255),
  cli_obs VARCHAR(200),
  cli_politica DATETIME,
  cli_pontoreferencia VARCHAR(100),
  cli_promocoes CHAR(1),
  cli_sexo VARCHAR(1),
  cli_tipodocumento VARCHAR(10),
  cli_uf VARCHAR(2),
  cli_ultimo VARCHAR(255),
  cli_validouemail DATETIME,
  cli_validoufone DATETIME,
  PRIMARY KEY (emp, cli)
);

CREATE TABLE Compra (
  emp INT NOT NULL,
  cmp INT NOT NULL,
  arq INT,
  cmp_dtestoque DATE,
  cmp_dtgerencial DATE,
  cmp_dtnf DATE,
  cmp_hrabertura DATETIME,
  cmp_hrrecebimento DATETIME,
  cmp_nf VARCHAR(255),
  cmp_obs VARCHAR(255),
  cmp_prazo VARCHAR(255),
  cmp_qtditens DECIMAL(15,4),
  cmp_tipo VARCHAR(255),
  cmp_vrtotal DECIMAL(15,4),
  frn INT,
  usr_abriu INT,
  PRIMARY KEY (emp, cmp)
);

CREATE TABLE CompraDuplicata (
  emp INT NOT NULL,
  cmp INT NOT NULL,
  dup INT NOT NULL,
  dup_codigo VARCHAR(100),
  dup_dtpago DATE,
  dup_dtprevista DATE,
  dup_dtvencimento DATE,
  dup_obs TEXT,
  dup_vrface DECIMAL(15,4),
  dup_vrpago DECIMAL(15,4),
  lan INT,
  PRIMARY KEY (emp, cmp, dup)
);

CREATE TABLE CompraItem (
  emp INT NOT NULL,
  cmp INT NOT NULL,
  cit INT NOT NULL,
  cit_descfornecedor VARCHAR(255),
  cit_dtexpiracao DATE,
  cit_nfcest VARCHAR(255),
  cit_nfcsosn VARCHAR(5),
  cit_nfean VARCHAR(45),
  cit_nfncm VARCHAR(8),
  cit_nforigem VARCHAR(1),
  cit_obs VARCHAR(255),
  cit_qtd DECIMAL(15,4),
  cit_qtdfornecedor DECIMAL(15,4),
  cit_recebimento VARCHAR(255),
  cit_unidfornecedor VARCHAR(255),
  cit_vradicionais DECIMAL(15,4),
  cit_vrtotal DECIMAL(15,4),
  cit_vrunitario DECIMAL(15,4),
  fpr VARCHAR(255),
  frn INT,
  prd INT,
  cit_nfst CHAR(1),
  PRIMARY KEY (emp, cmp, cit),
  KEY fk_CompraItem_Produto1_idx (emp, prd)
);

CREATE TABLE Config (
  cfg INT NOT NULL,
  cfg_date DATETIME,
  cfg_int INT,
  cfg_string VARCHAR(100),
  cfg_text TEXT,
  cfg_variavel VARCHAR(255),
  emp INT,
  usr INT,
  PRIMARY KEY (cfg)
);

CREATE TABLE Documento (
  emp INT NOT NULL,
  doc INT NOT NULL,
  doc_bytes64 LONGTEXT,
  doc_contenttype VARCHAR(255),
  doc_desc VARCHAR(255),
  doc_hora DATETIME,
  doc_itens VARCHAR(255),
  usr INT,
  PRIMARY KEY (emp, doc)
);

CREATE TABLE Empresa (
  emp INT NOT NULL,
  emp_gexpire DATETIME,
  emp_gmail VARCHAR(255),
  emp_gtoken TEXT,
  emp_impressora VARCHAR(255),
  emp_ips VARCHAR(500),
  emp_nome VARCHAR(255),
  emp_percrepiquedefault DECIMAL(15,4),
  mun INT,
  trn INT,
  uf INT,
  PRIMARY KEY (emp)
);

CREATE TABLE EmpresaParceria (
  emp0 INT NOT NULL,
  emp1 INT NOT NULL,
  par_confirmacao0 CHAR(1),
  par_confirmacao1 CHAR(1),
  par_data0 DATE,
  par_data1 DATE,
  par_historico TEXT,
  par_valido CHAR(1),
  PRIMARY KEY (emp0, emp1)
);

CREATE TABLE EmpresaUsuario (
  emp INT NOT NULL,
  usr INT NOT NULL,
  eus_horarios VARCHAR(255),
  eus_inativo CHAR(1),
  eus_lancaproduto CHAR(1),
  eus_letra VARCHAR(255),
  eus_liberaip CHAR(1),
  eus_papeis VARCHAR(255),
  eus_turnoespecifico CHAR(1),
  eus_ultimologin DATETIME,
  PRIMARY KEY (emp, usr)
);

CREATE TABLE Evento (
  evt INT NOT NULL,
  emp INT,
  evt_desc VARCHAR(255),
  evt_expire DATETIME,
  evt_fechado DATETIME,
  evt_hora DATETIME,
  evt_ip VARCHAR(255),
  evt_obs VARCHAR(255),
  evt_tipo INT,
  usr INT,
  usr_atendeu INT,
  vd INT,
  PRIMARY KEY (evt)
);

CREATE TABLE FormaPagamento (
  emp INT NOT NULL,
  fpg INT NOT NULL,
  cc_deposito INT,
  cc_recebivel INT,
  cc_taxa INT,
  fpg_desc VARCHAR(255),
  fpg_dias INT,
  fpg_fiado CHAR(1),
  fpg_final CHAR(1),
  fpg_inativo CHAR(1),
  fpg_integracao VARCHAR(255),
  fpg_lancamentoindividual CHAR(1),
  fpg_nfcbandeira VARCHAR(255),
  fpg_nfccnpj VARCHAR(255),
  fpg_nfcintegra VARCHAR(255),
  fpg_nfetpag VARCHAR(255),
  fpg_operadora INT,
  fpg_order DECIMAL(15,4),
  fpg_percentualcomissao DECIMAL(15,4),
  fpg_reconhecimento VARCHAR(255),
  fpg_tef VARCHAR(100),
  fpg_usadttransacao CHAR(1),
  fpg_vfpeadiquirente VARCHAR(255),
  fpg_voz VARCHAR(255),
  PRIMARY KEY (emp, fpg)
);

CREATE TABLE Fornecedor (
  emp INT NOT NULL,
  frn INT NOT NULL,
  cc INT,
  frn_alias VARCHAR(255),
  frn_cnpj VARCHAR(45),
  frn_contato VARCHAR(255),
  frn_email VARCHAR(255),
  frn_fantasia VARCHAR(255),
  frn_fone VARCHAR(255),
  frn_inativo CHAR(1),
  frn_razao VARCHAR(255),
  frn_ultimacompra DATE,
  PRIMARY KEY (emp, frn)
);

CREATE TABLE FornecedorProduto (
  emp INT NOT NULL,
  frn INT NOT NULL,
  fpr VARCHAR(255) NOT NULL,
  fpr_cest VARCHAR(255),
  fpr_conversao DECIMAL(15,4),
  fpr_csosn VARCHAR(255),
  fpr_desc VARCHAR(250),
  fpr_diluinacompra CHAR(1),
  fpr_ean VARCHAR(45),
  fpr_ncm VARCHAR(45),
  fpr_origem VARCHAR(1),
  fpr_subtributaria CHAR(1),
  fpr_ultimacompra DATE,
  fpr_ultimovalor DECIMAL(15,4),
  fpr_unid VARCHAR(10),
  prd INT,
  PRIMARY KEY (emp, frn, fpr)
);

CREATE TABLE Funcionario (
  emp INT NOT NULL,
  usr INT NOT NULL,
  fun_cpf VARCHAR(255),
  fun_nome VARCHAR(255),
  fun_nomecompleto VARCHAR(255),
  fun_primeirodia DATE,
  fun_salario DECIMAL(15,4),
  fun_senhaponto VARCHAR(255),
  fun_ultimodia DATE,
  PRIMARY KEY (emp, usr)
);

CREATE TABLE GrupoProduto (
  emp INT NOT NULL,
  grp INT NOT NULL,
  cc_compra INT,
  cc_gasto INT,
  cc_venda INT,
  grp_ativo CHAR(1),
  grp_cccompraagrupado CHAR(1),
  grp_ccgastoagrupado CHAR(1),
  grp_ccvendaagrupado CHAR(1),
  grp_desc VARCHAR(255),
  grp_disponivelonline CHAR(1),
  grp_img TEXT,
  grp_insumo CHAR(1),
  grp_observacoes TEXT,
  grp_order DECIMAL(15,4),
  grp_semcustoestoque CHAR(1),
  grp_venda CHAR(1),
  PRIMARY KEY (emp, grp)
);

CREATE TABLE Impressora (
  emp INT NOT NULL,
  imp INT NOT NULL,
  imp_colunas INT,
  imp_desc VARCHAR(255),
  imp_inativa CHAR(1),
  imp_timeout INT,
  imp_tipo VARCHAR(255),
  PRIMARY KEY (emp, imp)
);

CREATE TABLE ImpressoraJob (
  emp INT NOT NULL,
  imp INT NOT NULL,
  ijb INT NOT NULL,
  ijb_conteudo LONGTEXT,
  ijb_desc VARCHAR(255),
  ijb_hora DATETIME,
  usr INT,
  PRIMARY KEY (emp, imp, ijb)
);

CREATE TABLE Integracao (
  itg INT NOT NULL AUTO_INCREMENT,
  emp INT,
  itg_dados LONGTEXT,
  itg_erro VARCHAR(499),
  itg_filename VARCHAR(255),
  itg_hora DATETIME,
  itg_hrinclusao DATETIME,
  itg_hrprocessamento DATETIME,
  itg_id VARCHAR(255),
  itg_processado CHAR(1),
  itg_sucesso CHAR(1),
  itg_tipo VARCHAR(255),
  itg_valor DECIMAL(15,4),
  pag INT,
  usr INT,
  vd INT,
  PRIMARY KEY (itg)
);

CREATE TABLE Lancamento (
  emp INT NOT NULL,
  lan INT NOT NULL,
  cc_credito INT,
  cc_debito INT,
  cit INT,
  cmp INT,
  doc INT,
  dup INT,
  fpg INT,
  frn INT,
  grp INT,
  lan_agrupamento DECIMAL(15,4),
  lan_consolidado VARCHAR(255),
  lan_data DATE,
  lan_desc VARCHAR(255),
  lan_doccredito VARCHAR(255),
  lan_docdebito VARCHAR(255),
  lan_hrlancamento DATETIME,
  lan_obs VARCHAR(255),
  lan_saldo DECIMAL(15,4),
  lan_tipo VARCHAR(255),
  lan_valor DECIMAL(15,4),
  pag INT,
  prd INT,
  trn INT,
  usr_lancou INT,
  vd INT,
  PRIMARY KEY (emp, lan)
);

CREATE TABLE Local (
  emp INT NOT NULL,
  loc INT NOT NULL,
  imp INT,
  loc_desc VARCHAR(255),
  loc_impressora VARCHAR(255),
  loc_imprimeconta CHAR(1),
  loc_imprimeproducao CHAR(1),
  loc_inativo CHAR(1),
  loc_tempomaximo INT,
  PRIMARY KEY (emp, loc)
);

CREATE TABLE Locker (
  lck VARCHAR(255) NOT NULL,
  lck_expira DATETIME,
  lck_hora DATETIME,
  lck_threadid BIGINT,
  lck_threadname VARCHAR(255),
  PRIMARY KEY (lck)
);

CREATE TABLE Log (
  log INT NOT NULL AUTO_INCREMENT,
  arq INT,
  cc INT,
  cit INT,
  cli INT,
  cmp INT,
  dup INT,
  emp INT,
  fpg INT,
  fpr VARCHAR(255),
  frn INT,
  grp INT,
  itm INT,
  loc INT,
  log_classe VARCHAR(255),
  log_hora DATETIME,
  log_parametro VARCHAR(99),
  log_texto VARCHAR(249),
  mes INT,
  pag INT,
  pap INT,
  pio INT,
  pos INT,
  prd INT,
  trn INT,
  usr INT,
  usr_log INT,
  vd INT,
  PRIMARY KEY (log)
);

CREATE TABLE Mesa (
  emp INT NOT NULL,
  mes INT NOT NULL,
  cc_desconto INT,
  cc_pagamento INT,
  mes_aberta CHAR(1),
  mes_desc VARCHAR(255),
  mes_desconto DECIMAL(15,4),
  mes_inativa CHAR(1),
  mes_interna CHAR(1),
  mes_voz VARCHAR(255),
  vd INT,
  mes_custovalor DECIMAL(15,4),
  PRIMARY KEY (emp, mes)
);

CREATE TABLE Metric (
  met INT NOT NULL AUTO_INCREMENT,
  met_mac VARCHAR(255),
  met_sensor INT,
  met_seq BIGINT,
  met_time DATETIME,
  met_value DOUBLE,
  PRIMARY KEY (met)
);

CREATE TABLE Municipio (
  mun INT NOT NULL,
  mun_ddd VARCHAR(255),
  mun_nome VARCHAR(255),
  mun_timezone VARCHAR(255),
  uf INT,
  PRIMARY KEY (mun)
);

CREATE TABLE NCM (
  ncm INT NOT NULL AUTO_INCREMENT,
  cc_compra VARCHAR(255),
  cc_gasto VARCHAR(255),
  cc_venda VARCHAR(255),
  ncm_2 VARCHAR(255),
  ncm_4 VARCHAR(255),
  ncm_5 VARCHAR(255),
  ncm_6 VARCHAR(255),
  ncm_7 VARCHAR(255),
  ncm_busca VARCHAR(255),
  ncm_codigo VARCHAR(255),
  ncm_desc VARCHAR(255),
  ncm_descoficial VARCHAR(255),
  ncm_nivel INT,
  ncm_obs VARCHAR(255),
  ncm_sessao VARCHAR(255),
  PRIMARY KEY (ncm)
);

CREATE TABLE NF (
  emp INT NOT NULL,
  nf_tipo VARCHAR(255) NOT NULL DEFAULT 'NFCe',
  nf_ambiente VARCHAR(255) NOT NULL,
  nf_serie INT NOT NULL,
  nf_nnf INT NOT NULL,
  nf_autorizada CHAR(1),
  nf_cancelada CHAR(1),
  nf_cancelamentorespostaxml LONGTEXT,
  nf_chaveacesso VARCHAR(255),
  nf_consultarespostacstat INT,
  nf_consultarespostaxml LONGTEXT,
  nf_consultarespostaxmotivo VARCHAR(255),
  nf_contingencia CHAR(1),
  nf_driveid VARCHAR(255),
  nf_driveidcanc VARCHAR(255),
  nf_dtcontabil DATE,
  nf_enviorespostacstat VARCHAR(255),
  nf_enviorespostanrec VARCHAR(255),
  nf_enviorespostaxml LONGTEXT,
  nf_epecprotocolo VARCHAR(255),
  nf_erro TEXT,
  nf_hrenvio DATETIME,
  nf_hrrecibo DATETIME,
  nf_inutilizacaorespostaxml LONGTEXT,
  nf_inutilizada CHAR(1),
  nf_nfce CHAR(1),
  nf_rejeitada CHAR(1),
  nf_tpemis VARCHAR(255),
  nf_transmitida CHAR(1),
  nf_urlconsulta TEXT,
  nf_vrisento DECIMAL(15,4),
  nf_vrst DECIMAL(15,4),
  nf_vrtotal DECIMAL(15,4),
  nf_xml LONGTEXT,
  usr INT,
  vd INT,
  PRIMARY KEY (emp, nf_tipo, nf_ambiente, nf_serie, nf_nnf)
);

CREATE TABLE NFeEmpresa (
  emp INT NOT NULL,
  mun INT,
  nfe_ambiente VARCHAR(255),
  nfe_certexpira DATETIME,
  nfe_certificado LONGTEXT,
  nfe_cidtoken INT,
  nfe_cnpj VARCHAR(255),
  nfe_crt VARCHAR(255),
  nfe_csc VARCHAR(255),
  nfe_csch VARCHAR(255),
  nfe_dropbox VARCHAR(255),
  nfe_emaildocin VARCHAR(255),
  nfe_emaildocout VARCHAR(255),
  nfe_emailfrom VARCHAR(255),
  nfe_emailtexto TEXT,
  nfe_endereco VARCHAR(500),
  nfe_fantasia VARCHAR(255),
  nfe_hrcontingencia DATETIME,
  nfe_ie VARCHAR(255),
  nfe_im VARCHAR(255),
  nfe_infcpl VARCHAR(200),
  nfe_justcontingencia VARCHAR(255),
  nfe_pass VARCHAR(255),
  nfe_razao VARCHAR(255),
  nfe_serienfce INT,
  nfe_serienfe INT,
  nfe_tags VARCHAR(255),
  nfe_tpemis VARCHAR(255),
  nfe_ultnnf INT,
  nfe_ultnsu VARCHAR(255),
  uf INT,
  PRIMARY KEY (emp)
);

CREATE TABLE Notalegal (
  nta INT NOT NULL,
  nta_aceita CHAR(1),
  nta_cnpj VARCHAR(255),
  nta_credito DECIMAL(15,4),
  nta_creditosituacao VARCHAR(255),
  nta_data DATE,
  nta_dtcredito DATE,
  nta_hrinclusao DATETIME,
  nta_lat DOUBLE,
  nta_lon DOUBLE,
  nta_protocolo VARCHAR(255),
  nta_reclamada CHAR(1),
  nta_valor DECIMAL(15,4),
  usr INT,
  PRIMARY KEY (nta)
);

CREATE TABLE Papel (
  emp INT NOT NULL,
  pap INT NOT NULL,
  pap_desc VARCHAR(255),
  PRIMARY KEY (emp, pap)
);

CREATE TABLE PapelRotina (
  emp INT NOT NULL,
  pap INT NOT NULL,
  rtn VARCHAR(255) NOT NULL,
  prt_revoke CHAR(1),
  PRIMARY KEY (emp, pap, rtn)
);

CREATE TABLE Ponto (
  emp INT NOT NULL,
  usr INT NOT NULL,
  pto_data DATE NOT NULL,
  pto_batidas VARCHAR(255),
  pto_minutos INT,
  pto_minutosextras100 INT,
  pto_minutosextras50 INT,
  pto_minutosnoturnos INT,
  usr_homologou INT,
  PRIMARY KEY (emp, usr, pto_data)
);

CREATE TABLE POS (
  emp INT NOT NULL,
  pos INT NOT NULL,
  pos_adiquirente VARCHAR(45),
  pos_cnpj VARCHAR(255),
  pos_desc VARCHAR(255),
  pos_hrpos DATETIME,
  pos_hrusr DATETIME,
  pos_inativo CHAR(1),
  pos_serial VARCHAR(255),
  pos_tef VARCHAR(150),
  pos_transacao TEXT,
  usr INT,
  PRIMARY KEY (emp, pos)
);

CREATE TABLE Produto (
  emp INT NOT NULL,
  prd INT NOT NULL,
  cc_compra INT,
  cc_gasto INT,
  cc_venda INT,
  doc_fotoproducao INT,
  fpr_ultimo VARCHAR(255),
  frn_ultimo INT,
  grp INT,
  loc INT,
  prd_agrupaimpressao CHAR(1),
  prd_ativo CHAR(1),
  prd_balanca CHAR(1),
  prd_cardapioonline CHAR(1),
  prd_codigo VARCHAR(255),
  prd_compra180 DECIMAL(15,4),
  prd_compra30 DECIMAL(15,4),
  prd_compra7 DECIMAL(15,4),
  prd_contagemcompras DECIMAL(15,4),
  prd_contagemdata DATE,
  prd_contagemehperda CHAR(1),
  prd_contagemsaldo DECIMAL(15,4),
  prd_contagemvendas DECIMAL(15,4),
  prd_controlaestoque CHAR(1),
  prd_delivery CHAR(1),
  prd_desc VARCHAR(255),
  prd_desccompleta VARCHAR(255),
  prd_desccompra VARCHAR(255),
  prd_descdelivery VARCHAR(255),
  prd_descproducao VARCHAR(255),
  prd_disponibilidadeturno DECIMAL(15,4),
  prd_disponivelonline CHAR(1),
  prd_entregaimediata CHAR(1),
  prd_estoque DECIMAL(15,4),
  prd_estoqueminimo DECIMAL(15,4),
  prd_estoqueotimo DECIMAL(15,4),
  prd_expira CHAR(1),
  prd_grupocompra VARCHAR(255),
  prd_horariocliente VARCHAR(255),
  prd_horariodesconto VARCHAR(255),
  prd_horariogarcom VARCHAR(255),
  prd_idexterno VARCHAR(255),
  prd_img VARCHAR(250),
  prd_insumo CHAR(1),
  prd_markup DECIMAL(15,4),
  prd_minutosalerta INT,
  prd_naodesmembra CHAR(1),
  prd_naoimprimeficha CHAR(1),
  prd_naoimprimeproducao CHAR(1),
  prd_nfecest VARCHAR(7),
  prd_nfecofins DECIMAL(15,4),
  prd_nfecsosn VARCHAR(255),
  prd_nfecstpiscofins VARCHAR(255),
  prd_nfeean VARCHAR(255),
  prd_nfeicms DECIMAL(15,4),
  prd_nfencm VARCHAR(8),
  prd_nfeorigem VARCHAR(255),
  prd_nfepis DECIMAL(15,4),
  prd_obscompra VARCHAR(255),
  prd_observacoes VARCHAR(500),
  prd_opcoes VARCHAR(255),
  prd_order DECIMAL(15,4),
  prd_percrepique DECIMAL(15,4),
  prd_precocusto DECIMAL(15,4),
  prd_precodelivery DECIMAL(15,4),
  prd_precovenda DECIMAL(15,4),
  prd_produzido CHAR(1),
  prd_qtddouble CHAR(1),
  prd_requisicao VARCHAR(255),
  prd_semcustoestoque CHAR(1),
  prd_semrepique CHAR(1),
  prd_solicitacompra CHAR(1),
  prd_tempomaximo INT,
  prd_tipo VARCHAR(1),
  prd_ultimacompra DATE,
  prd_ultimocustounitario DECIMAL(15,4),
  prd_unid VARCHAR(255),
  prd_validaestoquevenda CHAR(1),
  prd_venda CHAR(1),
  prd_venda180 DECIMAL(15,4),
  prd_venda30 DECIMAL(15,4),
  prd_venda7 DECIMAL(15,4),
  prd_vendaturno DECIMAL(15,4),
  prd_voz VARCHAR(200),
  PRIMARY KEY (emp, prd)
);

CREATE TABLE ProdutoCotacao (
  emp INT NOT NULL,
  prd INT NOT NULL,
  frn INT NOT NULL,
  fpr VARCHAR(255) NOT NULL,
  cot_data DATE NOT NULL,
  cot_obs VARCHAR(255),
  cot_qtd DECIMAL(15,4),
  cot_unid VARCHAR(255),
  cot_vrtotal DECIMAL(15,4),
  cot_vrunitario DECIMAL(15,4),
  usr INT,
  PRIMARY KEY (emp, prd, frn, fpr, cot_data)
);

-- each product's purchases received into stock by month of receipt, with the unit cost of its previous month with receipts
CREATE VIEW ProdutoCusto AS
SELECT x.*, LAG(x.prd_custounit) OVER (PARTITION BY x.emp, x.prd ORDER BY x.pct_anomes) AS pct_custoanterior
FROM (
  SELECT c.emp, ci.prd, LEFT(c.cmp_dtestoque,7) AS pct_anomes, SUM(ci.cit_qtd) AS prd_qtdcomprado, SUM(ci.cit_vrtotal) AS prd_vrtotal,
    SUM(ci.cit_vrtotal)/SUM(ci.cit_qtd) AS prd_custounit
  FROM Compra c
  JOIN CompraItem ci ON ci.emp=c.emp AND ci.cmp=c.cmp
  WHERE c.cmp_dtestoque IS NOT NULL AND ci.cit_qtd<>0
  GROUP BY c.emp, ci.prd, LEFT(c.cmp_dtestoque,7)
) x;

CREATE TABLE ProdutoIO (
  emp INT NOT NULL,
  pio INT NOT NULL,
  cit INT,
  cmp INT,
  loc INT,
  pio_contagem CHAR(1),
  pio_data DATE,
  pio_dtexpiracao DATE,
  pio_gasto VARCHAR(255),
  pio_hrlancamento DATETIME,
  pio_qtd DECIMAL(15,4),
  pio_saldo DECIMAL(15,4),
  pio_valor DECIMAL(15,4),
  prd INT,
  trn INT,
  usr INT,
  PRIMARY KEY (emp, pio)
);

CREATE TABLE ProdutoItem (
  emp INT NOT NULL,
  prd INT NOT NULL,
  pit INT NOT NULL,
  pit_gastoautomatico CHAR(1),
  pit_lancaautomatico CHAR(1),
  pit_opcao VARCHAR(255),
  pit_precoadicional DECIMAL(15,4),
  pit_precoadicionaldelivery DECIMAL(15,4),
  pit_producao CHAR(1),
  pit_qtd DECIMAL(15,4),
  pit_transformacao CHAR(1),
  prd_componente INT,
  PRIMARY KEY (emp, prd, pit)
);

CREATE TABLE ProdutoRequisicao (
  emp INT NOT NULL,
  prd INT NOT NULL,
  prq INT NOT NULL,
  cit INT,
  cmp INT,
  frn INT,
  prq_hora DATETIME,
  prq_hrcancelamento DATETIME,
  prq_marca VARCHAR(255),
  prq_obs VARCHAR(255),
  prq_preferencias VARCHAR(255),
  prq_qtd DECIMAL(15,4),
  prq_rejeicoes VARCHAR(255),
  prq_urgente CHAR(1),
  usr INT,
  usr_cancelou INT,
  PRIMARY KEY (emp, prd, prq)
);

CREATE TABLE Query (
  qry INT NOT NULL,
  qry_desc VARCHAR(255),
  qry_sql TEXT,
  PRIMARY KEY (qry)
);

CREATE TABLE Rachid (
  rch INT NOT NULL,
  rch_desc VARCHAR(100),
  rch_dtfim DATE,
  rch_dtinicio DATE,
  rch_moeda VARCHAR(10),
  rch_participantes VARCHAR(500),
  usr INT,
  PRIMARY KEY (rch)
);

CREATE TABLE RachidItem (
  rch INT NOT NULL,
  rit INT NOT NULL,
  rit_data DATE,
  rit_desc VARCHAR(100),
  rit_valor DECIMAL(15,4),
  PRIMARY KEY (rch, rit)
);

CREATE TABLE RachidLancamento (
  rch INT NOT NULL,
  rit INT NOT NULL,
  rln INT NOT NULL,
  rln_participante VARCHAR(255),
  rln_valor DECIMAL(15,4),
  PRIMARY KEY (rch, rit, rln)
);

CREATE TABLE Rotina (
  rtn VARCHAR(255) NOT NULL,
  `desc` VARCHAR(255),
  rtn_posicao DECIMAL(15,4),
  PRIMARY KEY (rtn)
);

CREATE TABLE Sessao (
  ses INT NOT NULL AUTO_INCREMENT,
  cli INT,
  emp INT,
  frn INT,
  ses_browser VARCHAR(200),
  ses_hrcriacao DATETIME,
  ses_hrultima DATETIME,
  ses_ip VARCHAR(100),
  ses_token VARCHAR(200),
  usr INT,
  vd INT,
  PRIMARY KEY (ses)
);

CREATE TABLE Sms (
  sms INT NOT NULL AUTO_INCREMENT,
  emp INT,
  sms_body VARCHAR(1500),
  sms_callback VARCHAR(200),
  sms_from VARCHAR(45),
  sms_hrcallback DATETIME,
  sms_hrfone DATETIME,
  sms_hrinclusao DATETIME,
  sms_hrlimite DATETIME,
  sms_out CHAR(1),
  sms_to VARCHAR(45),
  PRIMARY KEY (sms)
);

CREATE TABLE Spool (
  spl INT NOT NULL AUTO_INCREMENT,
  spl_chave VARCHAR(255),
  spl_dados64 LONGTEXT,
  spl_hrimpressao DATETIME,
  spl_hrinclusao DATETIME,
  spl_pendente CHAR(1),
  PRIMARY KEY (spl)
);

CREATE TABLE Tag (
  tag INT NOT NULL,
  tag_bottom INT,
  tag_desc VARCHAR(45),
  tag_imageid VARCHAR(45),
  tag_left INT,
  tag_right INT,
  tag_top INT,
  PRIMARY KEY (tag)
);

CREATE TABLE Totem (
  emp INT NOT NULL,
  tot INT NOT NULL,
  tot_androidid VARCHAR(255),
  tot_config TEXT,
  tot_inativo CHAR(1),
  vd INT,
  PRIMARY KEY (emp, tot)
);

CREATE TABLE Turno (
  emp INT NOT NULL,
  trn INT NOT NULL,
  trn_caixafim DECIMAL(15,4),
  trn_caixainicio DECIMAL(15,4),
  trn_caixalancamentos TEXT,
  trn_caixalancamentosvalor DECIMAL(15,4),
  trn_caixapagamentos DECIMAL(15,4),
  trn_couvert VARCHAR(255),
  trn_desc VARCHAR(255),
  trn_dtgerencial DATE,
  trn_hrfechamento DATETIME,
  trn_hrfim DATETIME,
  trn_hrinicio DATETIME,
  trn_manobrista DECIMAL(15,4),
  trn_percrepiquedefault DECIMAL(15,4),
  trn_status VARCHAR(255),
  usr_gerente INT,
  PRIMARY KEY (emp, trn)
);

CREATE TABLE TurnoProduto (
  emp INT NOT NULL,
  trn INT NOT NULL,
  prd INT NOT NULL,
  PRIMARY KEY (emp, trn, prd)
);

CREATE TABLE TurnoUsuario (
  emp INT NOT NULL,
  trn INT NOT NULL,
  usr INT NOT NULL,
  tus_acesso CHAR(1),
  PRIMARY KEY (emp, trn, usr)
);

CREATE TABLE Uf (
  uf INT NOT NULL,
  uf_infcpl VARCHAR(255),
  uf_sigla VARCHAR(255),
  uf_timezone VARCHAR(255),
  PRIMARY KEY (uf)
);

CREATE TABLE Usuario (
  usr INT NOT NULL,
  emp INT,
  usr_email VARCHAR(255),
  usr_facebook VARCHAR(255),
  usr_fone VARCHAR(255),
  usr_foto VARCHAR(255),
  usr_hrultimoacesso DATETIME,
  usr_nome VARCHAR(255),
  usr_nomecompleto VARCHAR(255),
  usr_password VARCHAR(255),
  usr_token VARCHAR(255),
  usr_tokenexpire DATETIME,
  usr_voz VARCHAR(255),
  PRIMARY KEY (usr)
);

CREATE TABLE Veiculo (
  emp INT NOT NULL,
  vcl INT NOT NULL,
  vcl_desc VARCHAR(255),
  PRIMARY KEY (emp, vcl)
);

CREATE TABLE Venda (
  emp INT NOT NULL,
  vd INT NOT NULL,
  cli INT,
  mes INT,
  nf_nnf INT,
  trn INT,
  usr INT,
  usr_abriu INT,
  usr_cliente INT,
  usr_encerrou INT,
  usr_fechou INT,
  usr_pagou INT,
  vd_chamando CHAR(1),
  vd_cpf VARCHAR(255),
  vd_delivery CHAR(1),
  vd_destino INT,
  vd_dividepor INT,
  vd_driveid VARCHAR(255),
  vd_dtcontabil DATE,
  vd_dtgerencial DATE,
  vd_ecf VARCHAR(255),
  vd_email VARCHAR(255),
  vd_hrabertura DATETIME,
  vd_hragendamento DATETIME,
  vd_hralerta DATETIME,
  vd_hrencerramento DATETIME,
  vd_hrfechamento DATETIME,
  vd_hrnfe DATETIME,
  vd_hrprimeiro DATETIME,
  vd_hrsaida DATETIME,
  vd_hrultimo DATETIME,
  vd_idexterno VARCHAR(255),
  vd_imprimiuconta CHAR(1),
  vd_interna CHAR(1),
  vd_mesadesc VARCHAR(255),
  vd_motivodesconto VARCHAR(255),
  vd_nome VARCHAR(255),
  vd_perfil VARCHAR(20),
  vd_pessoas INT,
  vd_qtdcouvert INT,
  vd_qtditens DECIMAL(15,4),
  vd_qtdmanobrista INT,
  vd_senha VARCHAR(255),
  vd_sinalizacao VARCHAR(255),
  vd_vrcheio DECIMAL(15,4),
  vd_vrcouvert DECIMAL(15,4),
  vd_vrdescontos DECIMAL(15,4),
  vd_vrextras DECIMAL(15,4),
  vd_vrfalta DECIMAL(15,4),
  vd_vrmanobrista DECIMAL(15,4),
  vd_vrpagamentos DECIMAL(15,4),
  vd_vrprodutos DECIMAL(15,4),
  vd_vrrepique DECIMAL(15,4),
  PRIMARY KEY (emp, vd)
);

CREATE TABLE VendaItem (
  emp INT NOT NULL,
  vd INT NOT NULL,
  itm INT NOT NULL,
  grp INT,
  itm_clientelancou CHAR(1),
  itm_desc VARCHAR(255),
  itm_destino INT,
  itm_hrentrega DATETIME,
  itm_hrlancamento DATETIME,
  itm_hrproducaofim DATETIME,
  itm_hrproducaoinicio DATETIME,
  itm_hrtransferidocancelado DATETIME,
  itm_impresso CHAR(1),
  itm_obs VARCHAR(255),
  itm_origem INT,
  itm_prioridade INT,
  itm_qtd DECIMAL(15,4),
  itm_servico CHAR(1),
  itm_status CHAR(1),
  itm_urgente CHAR(1),
  itm_vrcheio DECIMAL(15,4),
  itm_vrdesconto DECIMAL(15,4),
  itm_vrpago DECIMAL(15,4),
  itm_vrrepique DECIMAL(15,4),
  itm_vrunitario DECIMAL(15,4),
  loc INT,
  prd INT,
  prd_opcoes VARCHAR(255),
  usr_entregou INT,
  usr_lancou INT,
  usr_produziu INT,
  usr_transferiucancelou INT,
  vd_destino INT,
  vd_origem INT,
  PRIMARY KEY (emp, vd, itm),
  KEY ix_VendaItem_ProdutoHrLancamento (emp, prd, itm_hrlancamento)
);

CREATE TABLE VendaPagamento (
  emp INT NOT NULL,
  vd INT NOT NULL,
  pag INT NOT NULL,
  fpg INT,
  itg INT,
  pag_autorizacao VARCHAR(255),
  pag_cartao VARCHAR(255),
  pag_comissao DECIMAL(15,4),
  pag_dtcredito DATE,
  pag_extratook CHAR(1),
  pag_hrconsolidado DATETIME,
  pag_hrlancamento DATETIME,
  pag_hrtransacao DATETIME,
  pag_idexterno VARCHAR(255),
  pag_nsu VARCHAR(255),
  pag_valor DECIMAL(15,4),
  pos INT,
  usr_aceitou INT,
  usr_cliente INT,
  usr_lancou INT,
  PRIMARY KEY (emp, vd, pag)
);

CREATE TABLE Versao (
  ver INT NOT NULL,
  cest_obs VARCHAR(255),
  ver_desc VARCHAR(255),
  PRIMARY KEY (ver)
);

CREATE TABLE WayPoint (
  way INT NOT NULL,
  emp INT,
  usr INT,
  vcl INT,
  way_foto LONGTEXT,
  way_hora DATETIME,
  way_ip VARCHAR(255),
  way_lat DOUBLE,
  way_lon DOUBLE,
  way_odometro INT,
  way_viagem VARCHAR(255),
  PRIMARY KEY (way)
);
