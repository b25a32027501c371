// Stand-in for the NF-e library's JAXB package of the event schemas 1.01: no registry serves it.
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package nfe.schemas.EventoSuframaVistoriaPLv101;
