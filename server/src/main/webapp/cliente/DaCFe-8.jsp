<%@ page contentType="text/html; charset=UTF-8" import="renrenix.cmds.CeCmd, cfe.CFeUtil, cfe.schemas.V0008.CFe, cfe.schemas.V0008.canc.CFeCanc, nfe.danfe.NFCeQRCode, telnovo.util.Str" %>
<%-- Extrato of a CF-e-SAT 0.08 (NFCmd.danfe, danfeChave): the CF-e that the action prepared (objeto) as the SAT prints it, its QR code, and its cancelling (canc) when there is one. --%>
<% CFe cfe = (CFe) request.getAttribute("objeto");
   CFe.InfCFe inf = cfe.getInfCFe();
   CFeCanc canc = (CFeCanc) request.getAttribute("canc"); %>
<html>
<head><title>CF-e <%= inf.getIde().getNCFe() %></title></head>
<body>
<pre><%= CeCmd.getSlip(cfe) %></pre>
<p><img alt="QR Code" src="data:image/png;base64,<%= NFCeQRCode.getImageBase64(CFeUtil.getQRString(Str.onlyDigits(inf.getId()), inf.getIde().getDEmi() + inf.getIde().getHEmi(),
	Str.strToDouble(inf.getTotal().getVCFe()), inf.getDest().getCNPJ(), inf.getDest().getCPF(), inf.getIde().getAssinaturaQRCODE())) %>"></p>
<% if (canc != null) { %>
<p>CF-e CANCELADO: extrato nº <%= canc.getInfCFe().getIde().getNCFe() %> <%= canc.getInfCFe().getIde().getDEmi() %> <%= canc.getInfCFe().getIde().getHEmi() %><br><%= canc.getInfCFe().getId() %></p>
<% } %>
</body>
</html>
