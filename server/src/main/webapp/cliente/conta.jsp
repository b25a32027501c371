<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, renrenix.entities.*" %>
<%-- The bill of a sale (VendasCmd.imprime): the company, the sale, its items, its totals and its payments. --%>
<% Empresa e = (Empresa) request.getAttribute("emp");
   Venda v = (Venda) request.getAttribute("vd"); %>
<html>
<head><title>Conta <%= v.getDesc() %></title></head>
<body>
<h3><%= e.getNome() %></h3>
<p>Mesa: <%= v.getDesc() %> &nbsp; Vd: <%= v.getVd() %></p>
<table>
<% for (VendaItem i : (List<VendaItem>) request.getAttribute("itm")) { %>
<tr><td><%= i.getQtd() %></td><td><%= i.getDesc() %></td><td align="right"><%= String.format("%.2f", i.getValor()) %></td></tr>
<% } %>
<tr><td></td><td>Produtos</td><td align="right"><%= String.format("%.2f", v.getVrProdutos()) %></td></tr>
<tr><td></td><td>Serviço</td><td align="right"><%= String.format("%.2f", v.getVrRepique()) %></td></tr>
<tr><td></td><td>Couvert</td><td align="right"><%= String.format("%.2f", v.getVrCouvert()) %></td></tr>
<tr><td></td><td>Manobrista</td><td align="right"><%= String.format("%.2f", v.getVrManobrista()) %></td></tr>
<tr><td></td><td>Total</td><td align="right"><%= String.format("%.2f", v.getValor()) %></td></tr>
<% for (VendaPagamento p : (List<VendaPagamento>) request.getAttribute("pag")) { %>
<tr><td></td><td><%= p.getDesc() %></td><td align="right"><%= String.format("%.2f", -p.getValor()) %></td></tr>
<% } %>
<tr><td></td><td>Falta</td><td align="right"><%= String.format("%.2f", v.getVrFalta()) %></td></tr>
</table>
</body>
</html>
