// Stand-in for the NF-e library's JAXB class of layout 3.10, type TEnviNFe: no registry serves it.

package nfe.schemas.nfe3;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * Binds an enviNFe batch with idLote and indSinc elements, a versao attribute and a repeated NFe
 * list that getNFe creates empty on first access.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEnviNFe", propOrder = {
    "idLote",
    "indSinc",
    "nFe"
})
@XmlRootElement(name = "enviNFe")
public class TEnviNFe {

    @XmlElement(required = true)
    protected String idLote;
    @XmlElement(required = true)
    protected String indSinc;
    @XmlElement(name = "NFe")
    protected List<TNFe> nFe;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public String getIdLote() {
        return idLote;
    }

    public void setIdLote(String value) {
        this.idLote = value;
    }

    public String getIndSinc() {
        return indSinc;
    }

    public void setIndSinc(String value) {
        this.indSinc = value;
    }

    public List<TNFe> getNFe() {
        if (nFe == null) {
            nFe = new ArrayList<TNFe>();
        }
        return this.nFe;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String value) {
        this.versao = value;
    }

}
