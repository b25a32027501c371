// Stand-in for the SERVICO enum of the NF-e web-service library (not served by any registry):
// the consumer portal's pages of a state (QR code, consultation by access key, XML validation).
package nfe.webservices.enums;

public enum SERVICO {
	QRCODE, CONSULTA, VALIDACAO
}
