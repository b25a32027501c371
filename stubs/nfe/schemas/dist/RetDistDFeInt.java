// Stand-in for the NF-e library's JAXB class of the DF-e distribution schema 1.01, element retDistDFeInt: no registry serves it.

package nfe.schemas.dist;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;


/**
 * JAXB binding for the distribution reply. With field access, each protected field maps straight
 * to the element or attribute of its own or given name, in propOrder order.
 * LoteDistDFeInt.getDocZip creates its list on first read, so it never returns null, and callers
 * add entries to it in place. Each DocZip holds its element text decoded by JAXB from base64 into
 * bytes, plus its NSU and schema attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tpAmb",
    "verAplic",
    "cStat",
    "xMotivo",
    "dhResp",
    "ultNSU",
    "maxNSU",
    "loteDistDFeInt"
})
@XmlRootElement(name = "retDistDFeInt")
public class RetDistDFeInt {

    @XmlElement(required = true)
    protected String tpAmb;
    @XmlElement(required = true)
    protected String verAplic;
    @XmlElement(required = true)
    protected String cStat;
    @XmlElement(required = true)
    protected String xMotivo;
    @XmlElement(required = true)
    protected String dhResp;
    @XmlElement(required = true)
    protected String ultNSU;
    @XmlElement(required = true)
    protected String maxNSU;
    protected RetDistDFeInt.LoteDistDFeInt loteDistDFeInt;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public String getTpAmb() {
        return tpAmb;
    }

    public void setTpAmb(String value) {
        this.tpAmb = value;
    }

    public String getVerAplic() {
        return verAplic;
    }

    public void setVerAplic(String value) {
        this.verAplic = value;
    }

    public String getCStat() {
        return cStat;
    }

    public void setCStat(String value) {
        this.cStat = value;
    }

    public String getXMotivo() {
        return xMotivo;
    }

    public void setXMotivo(String value) {
        this.xMotivo = value;
    }

    public String getDhResp() {
        return dhResp;
    }

    public void setDhResp(String value) {
        this.dhResp = value;
    }

    public String getUltNSU() {
        return ultNSU;
    }

    public void setUltNSU(String value) {
        this.ultNSU = value;
    }

    public String getMaxNSU() {
        return maxNSU;
    }

    public void setMaxNSU(String value) {
        this.maxNSU = value;
    }

    public RetDistDFeInt.LoteDistDFeInt getLoteDistDFeInt() {
        return loteDistDFeInt;
    }

    public void setLoteDistDFeInt(RetDistDFeInt.LoteDistDFeInt value) {
        this.loteDistDFeInt = value;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String value) {
        this.versao = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "docZip"
    })
    public static class LoteDistDFeInt {

        protected List<RetDistDFeInt.LoteDistDFeInt.DocZip> docZip;

        public List<RetDistDFeInt.LoteDistDFeInt.DocZip> getDocZip() {
            if (docZip == null) {
                docZip = new ArrayList<RetDistDFeInt.LoteDistDFeInt.DocZip>();
            }
            return this.docZip;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "value"
        })
        public static class DocZip {

            @XmlValue
            protected byte[] value;
            @XmlAttribute(name = "NSU", required = true)
            protected String nsu;
            @XmlAttribute(name = "schema", required = true)
            protected String schema;

            public byte[] getValue() {
                return value;
            }

            public void setValue(byte[] value) {
                this.value = value;
            }

            public String getNSU() {
                return nsu;
            }

            public void setNSU(String value) {
                this.nsu = value;
            }

            public String getSchema() {
                return schema;
            }

            public void setSchema(String value) {
                this.schema = value;
            }

        }

    }

}
