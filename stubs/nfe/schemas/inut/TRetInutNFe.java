// Stand-in for the NF-e library's JAXB class of the voiding (inutilização) schema, type TRetInutNFe: no registry serves it.

package nfe.schemas.inut;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import org.w3c.dom.Element;


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TRetInutNFe", propOrder = {
    "infInut",
    "signature"
})
@XmlRootElement(name = "retInutNFe")
public class TRetInutNFe {

    @XmlElement(required = true)
    protected TRetInutNFe.InfInut infInut;
    @XmlAnyElement
    protected Element signature;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public TRetInutNFe.InfInut getInfInut() {
        return infInut;
    }

    public void setInfInut(TRetInutNFe.InfInut value) {
        this.infInut = value;
    }

    public Element getSignature() {
        return signature;
    }

    public void setSignature(Element value) {
        this.signature = value;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String value) {
        this.versao = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "tpAmb",
        "verAplic",
        "cStat",
        "xMotivo",
        "cuf",
        "ano",
        "cnpj",
        "mod",
        "serie",
        "nnfIni",
        "nnfFin",
        "dhRecbto",
        "nProt"
    })
    public static class InfInut {

        @XmlElement(required = true)
        protected String tpAmb;
        @XmlElement(required = true)
        protected String verAplic;
        @XmlElement(required = true)
        protected String cStat;
        @XmlElement(required = true)
        protected String xMotivo;
        @XmlElement(name = "cUF", required = true)
        protected String cuf;
        protected String ano;
        @XmlElement(name = "CNPJ")
        protected String cnpj;
        protected String mod;
        protected String serie;
        @XmlElement(name = "nNFIni")
        protected String nnfIni;
        @XmlElement(name = "nNFFin")
        protected String nnfFin;
        @XmlElement(required = true)
        protected String dhRecbto;
        protected String nProt;
        @XmlAttribute(name = "Id")
        protected String id;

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

        public String getCUF() {
            return cuf;
        }

        public void setCUF(String value) {
            this.cuf = value;
        }

        public String getAno() {
            return ano;
        }

        public void setAno(String value) {
            this.ano = value;
        }

        public String getCNPJ() {
            return cnpj;
        }

        public void setCNPJ(String value) {
            this.cnpj = value;
        }

        public String getMod() {
            return mod;
        }

        public void setMod(String value) {
            this.mod = value;
        }

        public String getSerie() {
            return serie;
        }

        public void setSerie(String value) {
            this.serie = value;
        }

        public String getNNFIni() {
            return nnfIni;
        }

        public void setNNFIni(String value) {
            this.nnfIni = value;
        }

        public String getNNFFin() {
            return nnfFin;
        }

        public void setNNFFin(String value) {
            this.nnfFin = value;
        }

        public String getDhRecbto() {
            return dhRecbto;
        }

        public void setDhRecbto(String value) {
            this.dhRecbto = value;
        }

        public String getNProt() {
            return nProt;
        }

        public void setNProt(String value) {
            this.nProt = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
        }

    }

}
