<%@ page contentType="text/html; charset=UTF-8" import="renrenix.entities.NF, nfe.NFeUtil, nfe.danfe.NFCeQRCode, nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe" %>
<%-- DANFE NFC-e of layout 4.00 (NFCmd.danfe, danfeChave): the NFC-e that the action took from its objeto (nfe4) and its NF. --%>
<% NF n = (NF) request.getAttribute("nf_nnf");
   TNFe nfe4 = (TNFe) request.getAttribute("nfe4");
   TNFe.InfNFe nfe = nfe4.getInfNFe();
   TNFe.InfNFe.Emit emit = nfe.getEmit();
   TNFe.InfNFe.Dest dest = nfe.getDest();
%>
<html>
<head><title>NFC-e <%= nfe.getIde().getNNF() %></title></head>
<body>
<h3><%= emit.getXNome() %></h3>
<p>CNPJ: <%= NFeUtil.formatCNPJ(emit.getCNPJ()) %> &nbsp; IE: <%= emit.getIE() %><br>
<%= emit.getEnderEmit().getXLgr() %>, <%= emit.getEnderEmit().getNro() %> - <%= emit.getEnderEmit().getXBairro() %> - <%= emit.getEnderEmit().getXMun() %></p>
<p>Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica<% if (n.isHomologacao()) { %><br>EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO - SEM VALOR FISCAL<% } %><% if (n.isCancelada()) { %><br>CANCELADA<% } %></p>
<table>
<tr><th>Código</th><th>Descrição</th><th>Qtde</th><th>Un</th><th>Vl Unit</th><th>Vl Total</th></tr>
<% for (TNFe.InfNFe.Det d : nfe.getDet()) { %>
<tr><td><%= d.getProd().getCProd() %></td><td><%= d.getProd().getXProd() %></td><td><%= d.getProd().getQCom() %></td><td><%= d.getProd().getUCom() %></td><td align="right"><%= d.getProd().getVUnCom() %></td><td align="right"><%= d.getProd().getVProd() %></td></tr>
<% } %>
<tr><td></td><td>Qtde total de itens</td><td><%= nfe.getDet().size() %></td></tr>
<tr><td></td><td>Valor total R$</td><td colspan="4" align="right"><%= nfe.getTotal().getICMSTot().getVProd() %></td></tr>
<tr><td></td><td>Descontos R$</td><td colspan="4" align="right"><%= nfe.getTotal().getICMSTot().getVDesc() %></td></tr>
<tr><td></td><td>Valor a pagar R$</td><td colspan="4" align="right"><%= nfe.getTotal().getICMSTot().getVNF() %></td></tr>
<tr><th></th><th>Forma de pagamento</th><th colspan="4" align="right">Valor pago R$</th></tr>
<% for (TNFe.InfNFe.Pag.DetPag p : nfe.getPag().getDetPag()) { %>
<tr><td></td><td><%= NFeUtil.getFormaPag(p.getTPag()) %></td><td colspan="4" align="right"><%= p.getVPag() %></td></tr>
<% } %>
</table>
<p>Consulte pela Chave de Acesso em <%= nfe4.getInfNFeSupl().getUrlChave() %><br><%= NFeUtil.chAcesso4(n.getChave()) %></p>
<p><%= dest == null ? "CONSUMIDOR NÃO IDENTIFICADO" : "CONSUMIDOR " + (dest.getCPF() != null ? "CPF: " + dest.getCPF() : "CNPJ: " + dest.getCNPJ()) + (dest.getXNome() != null ? " " + dest.getXNome() : "") %></p>
<p>NFC-e nº <%= nfe.getIde().getNNF() %> Série <%= nfe.getIde().getSerie() %> <%= nfe.getIde().getDhEmi() %><br>Protocolo de autorização: <%= n.getNProt() %></p>
<p><img alt="QR Code" src="data:image/png;base64,<%= NFCeQRCode.getImageBase64(nfe4.getInfNFeSupl().getQrCode()) %>"></p>
</body>
</html>
