// Stand-in for the NF-e library's JAXB class of layout 2.00, element dup: no registry serves it.

package nfe.schemas.nfe2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * Maps a dup element's children, in nDup, dVenc, vDup order, to three plain string fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "nDup",
    "dVenc",
    "vDup"
})
@XmlRootElement(name = "dup")
public class Dup {

    protected String nDup;
    protected String dVenc;
    protected String vDup;

    public String getNDup() {
        return nDup;
    }

    public void setNDup(String value) {
        this.nDup = value;
    }

    public String getDVenc() {
        return dVenc;
    }

    public void setDVenc(String value) {
        this.dVenc = value;
    }

    public String getVDup() {
        return vDup;
    }

    public void setVDup(String value) {
        this.vDup = value;
    }

}
