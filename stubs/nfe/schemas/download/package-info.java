// Stand-in for the NF-e library's JAXB package of the download and event schemas: no registry serves it.
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package nfe.schemas.download;
