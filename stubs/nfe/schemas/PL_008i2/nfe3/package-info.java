// Stand-in for the NF-e library's JAXB class of NF-e layout 3.10 (PL_008i2), its namespace: no registry serves it.
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package nfe.schemas.PL_008i2.nfe3;
