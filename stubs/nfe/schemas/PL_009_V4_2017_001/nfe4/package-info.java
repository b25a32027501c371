// Stand-in for the NF-e library's JAXB package of the NF-e 4.00 layout: no registry serves it.
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package nfe.schemas.PL_009_V4_2017_001.nfe4;
