// Stand-in for the NF-e library's JAXB package of the DF-e distribution schema 1.01: no registry serves it.
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package nfe.schemas.dist;
