// Stand-in for the NF-e library's JAXB class of the download schema 1.00, type TRetDownloadNFe: no registry serves it.

package nfe.schemas.download;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import org.w3c.dom.Element;


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetDownloadNFe", propOrder = {
    "tpAmb",
    "verAplic",
    "cStat",
    "xMotivo",
    "dhResp",
    "retNFe"
})
@XmlRootElement(name = "retDownloadNFe")
public class TRetDownloadNFe {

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
    protected List<TRetDownloadNFe.RetNFe> retNFe;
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

    public List<TRetDownloadNFe.RetNFe> getRetNFe() {
        if (retNFe == null) {
            retNFe = new ArrayList<TRetDownloadNFe.RetNFe>();
        }
        return this.retNFe;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String value) {
        this.versao = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "chNFe",
        "cStat",
        "xMotivo",
        "procNFe"
    })
    public static class RetNFe {

        @XmlElement(required = true)
        protected String chNFe;
        @XmlElement(required = true)
        protected String cStat;
        @XmlElement(required = true)
        protected String xMotivo;
        protected TRetDownloadNFe.RetNFe.ProcNFe procNFe;

        public String getChNFe() {
            return chNFe;
        }

        public void setChNFe(String value) {
            this.chNFe = value;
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

        public TRetDownloadNFe.RetNFe.ProcNFe getProcNFe() {
            return procNFe;
        }

        public void setProcNFe(TRetDownloadNFe.RetNFe.ProcNFe value) {
            this.procNFe = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "any"
        })
        public static class ProcNFe {

            @XmlAnyElement
            protected Element any;
            @XmlAttribute(name = "schema", required = true)
            protected String schema;

            public Element getAny() {
                return any;
            }

            public void setAny(Element value) {
                this.any = value;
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
