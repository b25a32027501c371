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
