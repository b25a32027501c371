// Stand-in for the CF-e library's JAXB class of the CF-e SAT layout 0.08, its element declarations: no registry serves it.

package cfe.schemas.V0008;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;


/**
 * Wraps string values in JAXBElement objects for eight child elements of the PISOutr and
 * COFINSOutr classes, each with an empty-namespace QName and its enclosing class as scope. Names
 * such as vBC, qBCProd and vAliqProd occur in both groups, so the scope class, not the QName,
 * tells the paired declarations apart; the QNames are static constants shared by every factory
 * instance.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _CFeInfCFeDetImpostoPISPISOutrVBC_QNAME = new QName("", "vBC");
    private final static QName _CFeInfCFeDetImpostoPISPISOutrPPIS_QNAME = new QName("", "pPIS");
    private final static QName _CFeInfCFeDetImpostoPISPISOutrQBCProd_QNAME = new QName("", "qBCProd");
    private final static QName _CFeInfCFeDetImpostoPISPISOutrVAliqProd_QNAME = new QName("", "vAliqProd");
    private final static QName _CFeInfCFeDetImpostoCOFINSCOFINSOutrVBC_QNAME = new QName("", "vBC");
    private final static QName _CFeInfCFeDetImpostoCOFINSCOFINSOutrPCOFINS_QNAME = new QName("", "pCOFINS");
    private final static QName _CFeInfCFeDetImpostoCOFINSCOFINSOutrQBCProd_QNAME = new QName("", "qBCProd");
    private final static QName _CFeInfCFeDetImpostoCOFINSCOFINSOutrVAliqProd_QNAME = new QName("", "vAliqProd");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "", name = "vBC", scope = CFe.InfCFe.Det.Imposto.PIS.PISOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoPISPISOutrVBC(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoPISPISOutrVBC_QNAME, String.class, CFe.InfCFe.Det.Imposto.PIS.PISOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "pPIS", scope = CFe.InfCFe.Det.Imposto.PIS.PISOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoPISPISOutrPPIS(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoPISPISOutrPPIS_QNAME, String.class, CFe.InfCFe.Det.Imposto.PIS.PISOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "qBCProd", scope = CFe.InfCFe.Det.Imposto.PIS.PISOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoPISPISOutrQBCProd(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoPISPISOutrQBCProd_QNAME, String.class, CFe.InfCFe.Det.Imposto.PIS.PISOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "vAliqProd", scope = CFe.InfCFe.Det.Imposto.PIS.PISOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoPISPISOutrVAliqProd(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoPISPISOutrVAliqProd_QNAME, String.class, CFe.InfCFe.Det.Imposto.PIS.PISOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "vBC", scope = CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoCOFINSCOFINSOutrVBC(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoCOFINSCOFINSOutrVBC_QNAME, String.class, CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "pCOFINS", scope = CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoCOFINSCOFINSOutrPCOFINS(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoCOFINSCOFINSOutrPCOFINS_QNAME, String.class, CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "qBCProd", scope = CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoCOFINSCOFINSOutrQBCProd(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoCOFINSCOFINSOutrQBCProd_QNAME, String.class, CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class, value);
    }

    @XmlElementDecl(namespace = "", name = "vAliqProd", scope = CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class)
    public JAXBElement<String> createCFeInfCFeDetImpostoCOFINSCOFINSOutrVAliqProd(String value) {
        return new JAXBElement<String>(_CFeInfCFeDetImpostoCOFINSCOFINSOutrVAliqProd_QNAME, String.class, CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr.class, value);
    }

}
