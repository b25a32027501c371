// Stand-in for the CF-e library's JAXB class of the CF-e SAT cancellation layout 0.08, element CFeCanc: no registry serves it.

package cfe.schemas.V0008.canc;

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


/**
 * A JAXB-bound tree for a CFeCanc root element: an infCFe holding the Id, chCanc and versao
 * attributes and its child elements in the propOrder given, and any one further element kept as a
 * DOM Element for the signature. Fields are reached directly through FIELD access. getObsFisco
 * creates its list on first call, so callers add observations to the returned list rather than set
 * one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "infCFe",
    "signature"
})
@XmlRootElement(name = "CFeCanc")
public class CFeCanc {

    @XmlElement(required = true)
    protected CFeCanc.InfCFe infCFe;
    @XmlAnyElement
    protected Element signature;

    public CFeCanc.InfCFe getInfCFe() {
        return infCFe;
    }

    public void setInfCFe(CFeCanc.InfCFe value) {
        this.infCFe = value;
    }

    public Element getSignature() {
        return signature;
    }

    public void setSignature(Element value) {
        this.signature = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "dEmi",
        "hEmi",
        "ide",
        "emit",
        "dest",
        "total",
        "infAdic"
    })
    public static class InfCFe {

        protected String dEmi;
        protected String hEmi;
        @XmlElement(required = true)
        protected CFeCanc.InfCFe.Ide ide;
        @XmlElement(required = true)
        protected CFeCanc.InfCFe.Emit emit;
        @XmlElement(required = true)
        protected CFeCanc.InfCFe.Dest dest;
        @XmlElement(required = true)
        protected CFeCanc.InfCFe.Total total;
        protected CFeCanc.InfCFe.InfAdic infAdic;
        @XmlAttribute(name = "Id")
        protected String id;
        @XmlAttribute(name = "chCanc", required = true)
        protected String chCanc;
        @XmlAttribute(name = "versao")
        protected String versao;

        public String getDEmi() {
            return dEmi;
        }

        public void setDEmi(String value) {
            this.dEmi = value;
        }

        public String getHEmi() {
            return hEmi;
        }

        public void setHEmi(String value) {
            this.hEmi = value;
        }

        public CFeCanc.InfCFe.Ide getIde() {
            return ide;
        }

        public void setIde(CFeCanc.InfCFe.Ide value) {
            this.ide = value;
        }

        public CFeCanc.InfCFe.Emit getEmit() {
            return emit;
        }

        public void setEmit(CFeCanc.InfCFe.Emit value) {
            this.emit = value;
        }

        public CFeCanc.InfCFe.Dest getDest() {
            return dest;
        }

        public void setDest(CFeCanc.InfCFe.Dest value) {
            this.dest = value;
        }

        public CFeCanc.InfCFe.Total getTotal() {
            return total;
        }

        public void setTotal(CFeCanc.InfCFe.Total value) {
            this.total = value;
        }

        public CFeCanc.InfCFe.InfAdic getInfAdic() {
            return infAdic;
        }

        public void setInfAdic(CFeCanc.InfCFe.InfAdic value) {
            this.infAdic = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
        }

        public String getChCanc() {
            return chCanc;
        }

        public void setChCanc(String value) {
            this.chCanc = value;
        }

        public String getVersao() {
            return versao;
        }

        public void setVersao(String value) {
            this.versao = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cuf",
            "cnf",
            "mod",
            "nserieSAT",
            "ncFe",
            "dEmi",
            "hEmi",
            "cdv",
            "tpAmb",
            "cnpj",
            "signAC",
            "assinaturaQRCODE",
            "numeroCaixa"
        })
        public static class Ide {

            @XmlElement(name = "cUF")
            protected String cuf;
            @XmlElement(name = "cNF")
            protected String cnf;
            protected String mod;
            protected String nserieSAT;
            @XmlElement(name = "nCFe")
            protected String ncFe;
            protected String dEmi;
            protected String hEmi;
            @XmlElement(name = "cDV")
            protected String cdv;
            protected String tpAmb;
            @XmlElement(name = "CNPJ", required = true)
            protected String cnpj;
            @XmlElement(required = true)
            protected String signAC;
            protected String assinaturaQRCODE;
            @XmlElement(required = true)
            protected String numeroCaixa;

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

            public String getMod() {
                return mod;
            }

            public void setMod(String value) {
                this.mod = value;
            }

            public String getNserieSAT() {
                return nserieSAT;
            }

            public void setNserieSAT(String value) {
                this.nserieSAT = value;
            }

            public String getNCFe() {
                return ncFe;
            }

            public void setNCFe(String value) {
                this.ncFe = value;
            }

            public String getDEmi() {
                return dEmi;
            }

            public void setDEmi(String value) {
                this.dEmi = value;
            }

            public String getHEmi() {
                return hEmi;
            }

            public void setHEmi(String value) {
                this.hEmi = value;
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

            public String getCNPJ() {
                return cnpj;
            }

            public void setCNPJ(String value) {
                this.cnpj = value;
            }

            public String getSignAC() {
                return signAC;
            }

            public void setSignAC(String value) {
                this.signAC = value;
            }

            public String getAssinaturaQRCODE() {
                return assinaturaQRCODE;
            }

            public void setAssinaturaQRCODE(String value) {
                this.assinaturaQRCODE = value;
            }

            public String getNumeroCaixa() {
                return numeroCaixa;
            }

            public void setNumeroCaixa(String value) {
                this.numeroCaixa = value;
            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cnpj",
            "xNome",
            "xFant",
            "enderEmit",
            "ie",
            "im"
        })
        public static class Emit {

            @XmlElement(name = "CNPJ")
            protected String cnpj;
            protected String xNome;
            protected String xFant;
            protected CFeCanc.InfCFe.Emit.EnderEmit enderEmit;
            @XmlElement(name = "IE")
            protected String ie;
            @XmlElement(name = "IM")
            protected String im;

            public String getCNPJ() {
                return cnpj;
            }

            public void setCNPJ(String value) {
                this.cnpj = value;
            }

            public String getXNome() {
                return xNome;
            }

            public void setXNome(String value) {
                this.xNome = value;
            }

            public String getXFant() {
                return xFant;
            }

            public void setXFant(String value) {
                this.xFant = value;
            }

            public CFeCanc.InfCFe.Emit.EnderEmit getEnderEmit() {
                return enderEmit;
            }

            public void setEnderEmit(CFeCanc.InfCFe.Emit.EnderEmit value) {
                this.enderEmit = value;
            }

            public String getIE() {
                return ie;
            }

            public void setIE(String value) {
                this.ie = value;
            }

            public String getIM() {
                return im;
            }

            public void setIM(String value) {
                this.im = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "xLgr",
                "nro",
                "xCpl",
                "xBairro",
                "xMun",
                "cep"
            })
            public static class EnderEmit {

                protected String xLgr;
                protected String nro;
                protected String xCpl;
                protected String xBairro;
                protected String xMun;
                @XmlElement(name = "CEP")
                protected String cep;

                public String getXLgr() {
                    return xLgr;
                }

                public void setXLgr(String value) {
                    this.xLgr = value;
                }

                public String getNro() {
                    return nro;
                }

                public void setNro(String value) {
                    this.nro = value;
                }

                public String getXCpl() {
                    return xCpl;
                }

                public void setXCpl(String value) {
                    this.xCpl = value;
                }

                public String getXBairro() {
                    return xBairro;
                }

                public void setXBairro(String value) {
                    this.xBairro = value;
                }

                public String getXMun() {
                    return xMun;
                }

                public void setXMun(String value) {
                    this.xMun = value;
                }

                public String getCEP() {
                    return cep;
                }

                public void setCEP(String value) {
                    this.cep = value;
                }

            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cnpj",
            "cpf"
        })
        public static class Dest {

            @XmlElement(name = "CNPJ")
            protected String cnpj;
            @XmlElement(name = "CPF")
            protected String cpf;

            public String getCNPJ() {
                return cnpj;
            }

            public void setCNPJ(String value) {
                this.cnpj = value;
            }

            public String getCPF() {
                return cpf;
            }

            public void setCPF(String value) {
                this.cpf = value;
            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "vcFe"
        })
        public static class Total {

            @XmlElement(name = "vCFe")
            protected String vcFe;

            public String getVCFe() {
                return vcFe;
            }

            public void setVCFe(String value) {
                this.vcFe = value;
            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "obsFisco"
        })
        public static class InfAdic {

            protected List<CFeCanc.InfCFe.InfAdic.ObsFisco> obsFisco;

            public List<CFeCanc.InfCFe.InfAdic.ObsFisco> getObsFisco() {
                if (obsFisco == null) {
                    obsFisco = new ArrayList<CFeCanc.InfCFe.InfAdic.ObsFisco>();
                }
                return this.obsFisco;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "xTexto"
            })
            public static class ObsFisco {

                @XmlElement(required = true)
                protected String xTexto;
                @XmlAttribute(name = "xCampo", required = true)
                protected String xCampo;

                public String getXTexto() {
                    return xTexto;
                }

                public void setXTexto(String value) {
                    this.xTexto = value;
                }

                public String getXCampo() {
                    return xCampo;
                }

                public void setXCampo(String value) {
                    this.xCampo = value;
                }

            }

        }

    }

}
