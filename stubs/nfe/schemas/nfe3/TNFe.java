// Stand-in for the NF-e library's JAXB class of layout 3.10, type TNFe: no registry serves it.

package nfe.schemas.nfe3;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import org.w3c.dom.Element;


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNFe", propOrder = {
    "infNFe",
    "signature"
})
@XmlRootElement(name = "NFe")
public class TNFe {

    @XmlElement(required = true)
    protected TNFe.InfNFe infNFe;
    // In this stub the signature is a raw DOM element filled by any-element capture of whatever
    // child is left unmatched. The library's generated class maps it instead to a typed
    // XML-signature object in the xmldsig namespace.
    @XmlAnyElement
    protected Element signature;

    public TNFe.InfNFe getInfNFe() {
        return infNFe;
    }

    public void setInfNFe(TNFe.InfNFe value) {
        this.infNFe = value;
    }

    public Element getSignature() {
        return signature;
    }

    public void setSignature(Element value) {
        this.signature = value;
    }


    // This stub's infNFe carries only ide plus the versao and Id attributes. The schema type also
    // holds the emitter, recipient, items, totals, transport and more, and JAXB skips unknown
    // elements by default when unmarshalling, so those parts of a real note are not kept here.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "ide"
    })
    public static class InfNFe {

        @XmlElement(required = true)
        protected TNFe.InfNFe.Ide ide;
        @XmlAttribute(name = "versao", required = true)
        protected String versao;
        @XmlAttribute(name = "Id", required = true)
        protected String id;

        public TNFe.InfNFe.Ide getIde() {
            return ide;
        }

        public void setIde(TNFe.InfNFe.Ide value) {
            this.ide = value;
        }

        public String getVersao() {
            return versao;
        }

        public void setVersao(String value) {
            this.versao = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
        }


        // Ide here has only the scalar header fields. The schema's list of referenced notes has no
        // field, so such entries are dropped on read.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cuf",
            "cnf",
            "natOp",
            "indPag",
            "mod",
            "serie",
            "nnf",
            "dhEmi",
            "dhSaiEnt",
            "tpNF",
            "idDest",
            "cMunFG",
            "tpImp",
            "tpEmis",
            "cdv",
            "tpAmb",
            "finNFe",
            "indFinal",
            "indPres",
            "procEmi",
            "verProc",
            "dhCont",
            "xJust"
        })
        public static class Ide {

            @XmlElement(name = "cUF", required = true)
            protected String cuf;
            @XmlElement(name = "cNF", required = true)
            protected String cnf;
            @XmlElement(required = true)
            protected String natOp;
            @XmlElement(required = true)
            protected String indPag;
            @XmlElement(required = true)
            protected TMod mod;
            @XmlElement(required = true)
            protected String serie;
            @XmlElement(name = "nNF", required = true)
            protected String nnf;
            @XmlElement(required = true)
            protected String dhEmi;
            protected String dhSaiEnt;
            @XmlElement(required = true)
            protected String tpNF;
            @XmlElement(required = true)
            protected String idDest;
            @XmlElement(required = true)
            protected String cMunFG;
            @XmlElement(required = true)
            protected String tpImp;
            @XmlElement(required = true)
            protected String tpEmis;
            @XmlElement(name = "cDV", required = true)
            protected String cdv;
            @XmlElement(required = true)
            protected String tpAmb;
            @XmlElement(required = true)
            protected String finNFe;
            @XmlElement(required = true)
            protected String indFinal;
            @XmlElement(required = true)
            protected String indPres;
            @XmlElement(required = true)
            protected String procEmi;
            @XmlElement(required = true)
            protected String verProc;
            protected String dhCont;
            protected String xJust;

            public String getCUF() {
                return cuf;
            }

            public void setCUF(String value) {
                this.cuf = value;
            }

            public String getCNF() {
                return cnf;
            }

            public void setCNF(String value) {
                this.cnf = value;
            }

            public String getNatOp() {
                return natOp;
            }

            public void setNatOp(String value) {
                this.natOp = value;
            }

            public String getIndPag() {
                return indPag;
            }

            public void setIndPag(String value) {
                this.indPag = value;
            }

            public TMod getMod() {
                return mod;
            }

            public void setMod(TMod value) {
                this.mod = value;
            }

            public String getSerie() {
                return serie;
            }

            public void setSerie(String value) {
                this.serie = value;
            }

            public String getNNF() {
                return nnf;
            }

            public void setNNF(String value) {
                this.nnf = value;
            }

            public String getDhEmi() {
                return dhEmi;
            }

            public void setDhEmi(String value) {
                this.dhEmi = value;
            }

            public String getDhSaiEnt() {
                return dhSaiEnt;
            }

            public void setDhSaiEnt(String value) {
                this.dhSaiEnt = value;
            }

            public String getTpNF() {
                return tpNF;
            }

            public void setTpNF(String value) {
                this.tpNF = value;
            }

            public String getIdDest() {
                return idDest;
            }

            public void setIdDest(String value) {
                this.idDest = value;
            }

            public String getCMunFG() {
                return cMunFG;
            }

            public void setCMunFG(String value) {
                this.cMunFG = value;
            }

            public String getTpImp() {
                return tpImp;
            }

            public void setTpImp(String value) {
                this.tpImp = value;
            }

            public String getTpEmis() {
                return tpEmis;
            }

            public void setTpEmis(String value) {
                this.tpEmis = value;
            }

            public String getCDV() {
                return cdv;
            }

            public void setCDV(String value) {
                this.cdv = value;
            }

            public String getTpAmb() {
                return tpAmb;
            }

            public void setTpAmb(String value) {
                this.tpAmb = value;
            }

            public String getFinNFe() {
                return finNFe;
            }

            public void setFinNFe(String value) {
                this.finNFe = value;
            }

            public String getIndFinal() {
                return indFinal;
            }

            public void setIndFinal(String value) {
                this.indFinal = value;
            }

            public String getIndPres() {
                return indPres;
            }

            public void setIndPres(String value) {
                this.indPres = value;
            }

            public String getProcEmi() {
                return procEmi;
            }

            public void setProcEmi(String value) {
                this.procEmi = value;
            }

            public String getVerProc() {
                return verProc;
            }

            public void setVerProc(String value) {
                this.verProc = value;
            }

            public String getDhCont() {
                return dhCont;
            }

            public void setDhCont(String value) {
                this.dhCont = value;
            }

            public String getXJust() {
                return xJust;
            }

            public void setXJust(String value) {
                this.xJust = value;
            }

        }

    }

}
