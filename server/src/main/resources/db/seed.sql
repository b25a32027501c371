-- Seed data for a first login: company 1 in Sao Paulo (time zone), its administrator
-- admin@renrenix.example with password "admin", role 1 with every routine, and the routines the code checks.
INSERT INTO Uf (uf, uf_sigla, uf_timezone) VALUES (35, 'SP', 'America/Sao_Paulo');
INSERT INTO Municipio (mun, uf, mun_nome, mun_ddd, mun_timezone) VALUES (3550308, 35, 'São Paulo', '11', 'America/Sao_Paulo');
INSERT INTO Empresa (emp, emp_nome, mun, uf) VALUES (1, 'Empresa Modelo', 3550308, 35);
INSERT INTO Usuario (usr, usr_nome, usr_email, usr_password) VALUES (1, 'Administrador', 'admin@renrenix.example', 'sha1:d033e22ae348aeb5660fc2140aec35850c4da997');
INSERT INTO EmpresaUsuario (emp, usr, eus_papeis, eus_inativo) VALUES (1, 1, '1', 'N');
INSERT INTO Papel (emp, pap, pap_desc) VALUES (1, 1, 'Administrador');
INSERT INTO PapelRotina (emp, pap, rtn, prt_revoke) VALUES (1, 1, '%', 'N');
INSERT INTO Rotina (rtn, `desc`, rtn_posicao) VALUES
 ('vendas', 'Vendas', 1), ('vendas.abrir', 'Abrir venda', 1.01), ('vendas.pagamento', 'Pagamento', 1.02),
 ('vendas.agregar', 'Agregar vendas', 1.03), ('vendas.cliente', 'Cliente da venda', 1.04), ('vendas.pessoas', 'Pessoas', 1.05),
 ('vendas.repique', 'Repique', 1.06), ('vendas.graficos', 'Gráficos', 1.07), ('check', 'Check-in e check-out', 1.08),
 ('gerencia.turno', 'Turno', 2), ('gerencia.nf', 'Notas fiscais', 2.01), ('gerencia.venda.canc', 'Cancelar item', 2.02),
 ('gerencia.venda.couvert', 'Couvert', 2.03), ('gerencia.venda.fechar', 'Fechar venda', 2.04),
 ('gerencia.venda.mudar-valores', 'Mudar valores', 2.05), ('gerencia.venda.pagamento', 'Pagamentos', 2.06),
 ('gerencia.venda.repique', 'Repique', 2.07), ('gerencia.venda.produto-fora-horario', 'Produto fora de horário', 2.08),
 ('financeiro', 'Financeiro', 3), ('compras', 'Compras', 4), ('compras.avulsa', 'Compra avulsa', 4.01),
 ('estoque', 'Estoque', 5), ('estoque.contagem', 'Contagem', 5.01), ('estoque.receb', 'Recebimento', 5.02),
 ('estoque.receb-reverter', 'Reverter recebimento', 5.03), ('estoque.transferencia', 'Transferência', 5.04),
 ('controle.contagem.fora-prazo', 'Contagem fora do prazo', 5.05), ('producao', 'Produção', 6),
 ('produto.cadastro', 'Produtos', 7), ('config.emp', 'Empresa', 8), ('config.tab', 'Tabelas', 8.01), ('relat', 'Relatórios', 9);
-- A few real NCM and CEST tax codes, without dots; ncm_2..ncm_7 hold the first 2..7 digits of codes that long.
INSERT INTO NCM (ncm, ncm_codigo, ncm_desc, ncm_2, ncm_4, ncm_5, ncm_6, ncm_7, ncm_nivel, ncm_sessao, ncm_busca) VALUES
 (1, '21', 'Preparações alimentícias diversas', '21', NULL, NULL, NULL, NULL, 1, 'IV', NULL),
 (2, '2106', 'Preparações alimentícias não especificadas nem compreendidas noutras posições', '21', '2106', NULL, NULL, NULL, 2, 'IV', NULL),
 (3, '210690', 'Outras', '21', '2106', '21069', '210690', NULL, 4, 'IV', NULL),
 (4, '21069090', 'Outras', '21', '2106', '21069', '210690', '2106909', 6, 'IV', NULL),
 (5, '22', 'Bebidas, líquidos alcoólicos e vinagres', '22', NULL, NULL, NULL, NULL, 1, 'IV', NULL),
 (6, '2202', 'Águas, incluindo as águas minerais e as águas gaseificadas, adicionadas de açúcar ou de outros edulcorantes ou aromatizadas, e outras bebidas não alcoólicas', '22', '2202', NULL, NULL, NULL, 2, 'IV', NULL),
 (7, '22021000', 'Águas, incluindo as águas minerais e as águas gaseificadas, adicionadas de açúcar ou de outros edulcorantes ou aromatizadas', '22', '2202', '22021', '220210', '2202100', 6, 'IV', 'refrigerante,agua tonica'),
 (8, '2203', 'Cervejas de malte', '22', '2203', NULL, NULL, NULL, 2, 'IV', NULL),
 (9, '22030000', 'Cervejas de malte', '22', '2203', '22030', '220300', '2203000', 6, 'IV', 'cerveja,chope');
INSERT INTO CEST (cest, cest_codigo, cest_desc) VALUES
 (1, '03', 'Cervejas, chopes, refrigerantes, águas e outras bebidas'),
 (2, '0300100', 'Água mineral, gasosa ou não, ou potável, naturais, inclusive gaseificadas ou aromatizadas artificialmente'),
 (3, '0302100', 'Cerveja'),
 (4, '0302300', 'Chope');
INSERT INTO CEST_NCM (cest, ncm) VALUES (2, 7), (3, 9), (4, 9);
