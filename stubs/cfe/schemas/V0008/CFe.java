// Stand-in for the CF-e library's JAXB class of the CF-e SAT layout 0.08, element CFe: no registry serves it.

package cfe.schemas.V0008;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import org.w3c.dom.Element;


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "infCFe",
    "signature"
})
@XmlRootElement(name = "CFe")
public class CFe {

    @XmlElement(required = true)
    protected CFe.InfCFe infCFe;
    @XmlAnyElement
    protected Element signature;

    public CFe.InfCFe getInfCFe() {
        return infCFe;
    }

    public void setInfCFe(CFe.InfCFe value) {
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
        "ide",
        "emit",
        "dest",
        "det",
        "total",
        "pgto",
        "infAdic"
    })
    public static class InfCFe {

        @XmlElement(required = true)
        protected CFe.InfCFe.Ide ide;
        @XmlElement(required = true)
        protected CFe.InfCFe.Emit emit;
        @XmlElement(required = true)
        protected CFe.InfCFe.Dest dest;
        protected List<CFe.InfCFe.Det> det;
        @XmlElement(required = true)
        protected CFe.InfCFe.Total total;
        @XmlElement(required = true)
        protected CFe.InfCFe.Pgto pgto;
        protected CFe.InfCFe.InfAdic infAdic;
        @XmlAttribute(name = "versao")
        protected String versao;
        @XmlAttribute(name = "versaoDadosEnt", required = true)
        protected String versaoDadosEnt;
        @XmlAttribute(name = "versaoSB")
        protected String versaoSB;
        @XmlAttribute(name = "Id")
        protected String id;

        public CFe.InfCFe.Ide getIde() {
            return ide;
        }

        public void setIde(CFe.InfCFe.Ide value) {
            this.ide = value;
        }

        public CFe.InfCFe.Emit getEmit() {
            return emit;
        }

        public void setEmit(CFe.InfCFe.Emit value) {
            this.emit = value;
        }

        public CFe.InfCFe.Dest getDest() {
            return dest;
        }

        public void setDest(CFe.InfCFe.Dest value) {
            this.dest = value;
        }

        public List<CFe.InfCFe.Det> getDet() {
            if (det == null) {
                det = new ArrayList<CFe.InfCFe.Det>();
            }
            return this.det;
        }

        public CFe.InfCFe.Total getTotal() {
            return total;
        }

        public void setTotal(CFe.InfCFe.Total value) {
            this.total = value;
        }

        public CFe.InfCFe.Pgto getPgto() {
            return pgto;
        }

        public void setPgto(CFe.InfCFe.Pgto value) {
            this.pgto = value;
        }

        public CFe.InfCFe.InfAdic getInfAdic() {
            return infAdic;
        }

        public void setInfAdic(CFe.InfCFe.InfAdic value) {
            this.infAdic = value;
        }

        public String getVersao() {
            return versao;
        }

        public void setVersao(String value) {
            this.versao = value;
        }

        public String getVersaoDadosEnt() {
            return versaoDadosEnt;
        }

        public void setVersaoDadosEnt(String value) {
            this.versaoDadosEnt = value;
        }

        public String getVersaoSB() {
            return versaoSB;
        }

        public void setVersaoSB(String value) {
            this.versaoSB = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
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
            "im",
            "cRegTrib",
            "cRegTribISSQN",
            "indRatISSQN"
        })
        public static class Emit {

            @XmlElement(name = "CNPJ", required = true)
            protected String cnpj;
            protected String xNome;
            protected String xFant;
            protected CFe.InfCFe.Emit.EnderEmit enderEmit;
            @XmlElement(name = "IE", required = true)
            protected String ie;
            @XmlElement(name = "IM")
            protected String im;
            protected String cRegTrib;
            protected String cRegTribISSQN;
            @XmlElement(required = true)
            protected String indRatISSQN;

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

            public CFe.InfCFe.Emit.EnderEmit getEnderEmit() {
                return enderEmit;
            }

            public void setEnderEmit(CFe.InfCFe.Emit.EnderEmit value) {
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

            public String getCRegTrib() {
                return cRegTrib;
            }

            public void setCRegTrib(String value) {
                this.cRegTrib = value;
            }

            public String getCRegTribISSQN() {
                return cRegTribISSQN;
            }

            public void setCRegTribISSQN(String value) {
                this.cRegTribISSQN = value;
            }

            public String getIndRatISSQN() {
                return indRatISSQN;
            }

            public void setIndRatISSQN(String value) {
                this.indRatISSQN = value;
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
            "cpf",
            "xNome"
        })
        public static class Dest {

            @XmlElement(name = "CNPJ")
            protected String cnpj;
            @XmlElement(name = "CPF")
            protected String cpf;
            protected String xNome;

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

            public String getXNome() {
                return xNome;
            }

            public void setXNome(String value) {
                this.xNome = value;
            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "prod",
            "imposto",
            "infAdProd"
        })
        public static class Det {

            @XmlElement(required = true)
            protected CFe.InfCFe.Det.Prod prod;
            @XmlElement(required = true)
            protected CFe.InfCFe.Det.Imposto imposto;
            protected String infAdProd;
            @XmlAttribute(name = "nItem", required = true)
            protected String nItem;

            public CFe.InfCFe.Det.Prod getProd() {
                return prod;
            }

            public void setProd(CFe.InfCFe.Det.Prod value) {
                this.prod = value;
            }

            public CFe.InfCFe.Det.Imposto getImposto() {
                return imposto;
            }

            public void setImposto(CFe.InfCFe.Det.Imposto value) {
                this.imposto = value;
            }

            public String getInfAdProd() {
                return infAdProd;
            }

            public void setInfAdProd(String value) {
                this.infAdProd = value;
            }

            public String getNItem() {
                return nItem;
            }

            public void setNItem(String value) {
                this.nItem = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "cProd",
                "cean",
                "xProd",
                "ncm",
                "cest",
                "cfop",
                "uCom",
                "qCom",
                "vUnCom",
                "vProd",
                "indRegra",
                "vDesc",
                "vOutro",
                "vItem",
                "vRatDesc",
                "vRatAcr",
                "obsFiscoDet"
            })
            public static class Prod {

                @XmlElement(required = true)
                protected String cProd;
                @XmlElement(name = "cEAN")
                protected String cean;
                @XmlElement(required = true)
                protected String xProd;
                @XmlElement(name = "NCM")
                protected String ncm;
                @XmlElement(name = "CEST")
                protected String cest;
                @XmlElement(name = "CFOP", required = true)
                protected String cfop;
                @XmlElement(required = true)
                protected String uCom;
                @XmlElement(required = true)
                protected String qCom;
                @XmlElement(required = true)
                protected String vUnCom;
                protected String vProd;
                @XmlElement(required = true)
                protected String indRegra;
                protected String vDesc;
                protected String vOutro;
                protected String vItem;
                protected String vRatDesc;
                protected String vRatAcr;
                protected List<CFe.InfCFe.Det.Prod.ObsFiscoDet> obsFiscoDet;

                public String getCProd() {
                    return cProd;
                }

                public void setCProd(String value) {
                    this.cProd = value;
                }

                public String getCEAN() {
                    return cean;
                }

                public void setCEAN(String value) {
                    this.cean = value;
                }

                public String getXProd() {
                    return xProd;
                }

                public void setXProd(String value) {
                    this.xProd = value;
                }

                public String getNCM() {
                    return ncm;
                }

                public void setNCM(String value) {
                    this.ncm = value;
                }

                public String getCEST() {
                    return cest;
                }

                public void setCEST(String value) {
                    this.cest = value;
                }

                public String getCFOP() {
                    return cfop;
                }

                public void setCFOP(String value) {
                    this.cfop = value;
                }

                public String getUCom() {
                    return uCom;
                }

                public void setUCom(String value) {
                    this.uCom = value;
                }

                public String getQCom() {
                    return qCom;
                }

                public void setQCom(String value) {
                    this.qCom = value;
                }

                public String getVUnCom() {
                    return vUnCom;
                }

                public void setVUnCom(String value) {
                    this.vUnCom = value;
                }

                public String getVProd() {
                    return vProd;
                }

                public void setVProd(String value) {
                    this.vProd = value;
                }

                public String getIndRegra() {
                    return indRegra;
                }

                public void setIndRegra(String value) {
                    this.indRegra = value;
                }

                public String getVDesc() {
                    return vDesc;
                }

                public void setVDesc(String value) {
                    this.vDesc = value;
                }

                public String getVOutro() {
                    return vOutro;
                }

                public void setVOutro(String value) {
                    this.vOutro = value;
                }

                public String getVItem() {
                    return vItem;
                }

                public void setVItem(String value) {
                    this.vItem = value;
                }

                public String getVRatDesc() {
                    return vRatDesc;
                }

                public void setVRatDesc(String value) {
                    this.vRatDesc = value;
                }

                public String getVRatAcr() {
                    return vRatAcr;
                }

                public void setVRatAcr(String value) {
                    this.vRatAcr = value;
                }

                public List<CFe.InfCFe.Det.Prod.ObsFiscoDet> getObsFiscoDet() {
                    if (obsFiscoDet == null) {
                        obsFiscoDet = new ArrayList<CFe.InfCFe.Det.Prod.ObsFiscoDet>();
                    }
                    return this.obsFiscoDet;
                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "xTextoDet"
                })
                public static class ObsFiscoDet {

                    @XmlElement(required = true)
                    protected String xTextoDet;
                    @XmlAttribute(name = "xCampoDet", required = true)
                    protected String xCampoDet;

                    public String getXTextoDet() {
                        return xTextoDet;
                    }

                    public void setXTextoDet(String value) {
                        this.xTextoDet = value;
                    }

                    public String getXCampoDet() {
                        return xCampoDet;
                    }

                    public void setXCampoDet(String value) {
                        this.xCampoDet = value;
                    }

                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "vItem12741",
                "icms",
                "pis",
                "cofins"
            })
            public static class Imposto {

                protected String vItem12741;
                @XmlElement(name = "ICMS")
                protected CFe.InfCFe.Det.Imposto.ICMS icms;
                @XmlElement(name = "PIS")
                protected CFe.InfCFe.Det.Imposto.PIS pis;
                @XmlElement(name = "COFINS")
                protected CFe.InfCFe.Det.Imposto.COFINS cofins;

                public String getVItem12741() {
                    return vItem12741;
                }

                public void setVItem12741(String value) {
                    this.vItem12741 = value;
                }

                public CFe.InfCFe.Det.Imposto.ICMS getICMS() {
                    return icms;
                }

                public void setICMS(CFe.InfCFe.Det.Imposto.ICMS value) {
                    this.icms = value;
                }

                public CFe.InfCFe.Det.Imposto.PIS getPIS() {
                    return pis;
                }

                public void setPIS(CFe.InfCFe.Det.Imposto.PIS value) {
                    this.pis = value;
                }

                public CFe.InfCFe.Det.Imposto.COFINS getCOFINS() {
                    return cofins;
                }

                public void setCOFINS(CFe.InfCFe.Det.Imposto.COFINS value) {
                    this.cofins = value;
                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "icms00",
                    "icms40",
                    "icmssn102"
                })
                public static class ICMS {

                    @XmlElement(name = "ICMS00")
                    protected CFe.InfCFe.Det.Imposto.ICMS.ICMS00 icms00;
                    @XmlElement(name = "ICMS40")
                    protected CFe.InfCFe.Det.Imposto.ICMS.ICMS40 icms40;
                    @XmlElement(name = "ICMSSN102")
                    protected CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 icmssn102;

                    public CFe.InfCFe.Det.Imposto.ICMS.ICMS00 getICMS00() {
                        return icms00;
                    }

                    public void setICMS00(CFe.InfCFe.Det.Imposto.ICMS.ICMS00 value) {
                        this.icms00 = value;
                    }

                    public CFe.InfCFe.Det.Imposto.ICMS.ICMS40 getICMS40() {
                        return icms40;
                    }

                    public void setICMS40(CFe.InfCFe.Det.Imposto.ICMS.ICMS40 value) {
                        this.icms40 = value;
                    }

                    public CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 getICMSSN102() {
                        return icmssn102;
                    }

                    public void setICMSSN102(CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 value) {
                        this.icmssn102 = value;
                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "orig",
                        "cst",
                        "picms",
                        "vicms"
                    })
                    public static class ICMS00 {

                        @XmlElement(name = "Orig", required = true)
                        protected String orig;
                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "pICMS", required = true)
                        protected String picms;
                        @XmlElement(name = "vICMS")
                        protected String vicms;

                        public String getOrig() {
                            return orig;
                        }

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public String getPICMS() {
                            return picms;
                        }

                        public void setPICMS(String value) {
                            this.picms = value;
                        }

                        public String getVICMS() {
                            return vicms;
                        }

                        public void setVICMS(String value) {
                            this.vicms = value;
                        }

                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "orig",
                        "cst"
                    })
                    public static class ICMS40 {

                        @XmlElement(name = "Orig", required = true)
                        protected String orig;
                        @XmlElement(name = "CST", required = true)
                        protected String cst;

                        public String getOrig() {
                            return orig;
                        }

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "orig",
                        "csosn"
                    })
                    public static class ICMSSN102 {

                        @XmlElement(name = "Orig", required = true)
                        protected String orig;
                        @XmlElement(name = "CSOSN", required = true)
                        protected String csosn;

                        public String getOrig() {
                            return orig;
                        }

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public String getCSOSN() {
                            return csosn;
                        }

                        public void setCSOSN(String value) {
                            this.csosn = value;
                        }

                    }

                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "pisAliq",
                    "pisnt",
                    "pisOutr"
                })
                public static class PIS {

                    @XmlElement(name = "PISAliq")
                    protected CFe.InfCFe.Det.Imposto.PIS.PISAliq pisAliq;
                    @XmlElement(name = "PISNT")
                    protected CFe.InfCFe.Det.Imposto.PIS.PISNT pisnt;
                    @XmlElement(name = "PISOutr")
                    protected CFe.InfCFe.Det.Imposto.PIS.PISOutr pisOutr;

                    public CFe.InfCFe.Det.Imposto.PIS.PISAliq getPISAliq() {
                        return pisAliq;
                    }

                    public void setPISAliq(CFe.InfCFe.Det.Imposto.PIS.PISAliq value) {
                        this.pisAliq = value;
                    }

                    public CFe.InfCFe.Det.Imposto.PIS.PISNT getPISNT() {
                        return pisnt;
                    }

                    public void setPISNT(CFe.InfCFe.Det.Imposto.PIS.PISNT value) {
                        this.pisnt = value;
                    }

                    public CFe.InfCFe.Det.Imposto.PIS.PISOutr getPISOutr() {
                        return pisOutr;
                    }

                    public void setPISOutr(CFe.InfCFe.Det.Imposto.PIS.PISOutr value) {
                        this.pisOutr = value;
                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "cst",
                        "vbc",
                        "ppis",
                        "vpis"
                    })
                    public static class PISAliq {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "vBC", required = true)
                        protected String vbc;
                        @XmlElement(name = "pPIS", required = true)
                        protected String ppis;
                        @XmlElement(name = "vPIS")
                        protected String vpis;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public String getVBC() {
                            return vbc;
                        }

                        public void setVBC(String value) {
                            this.vbc = value;
                        }

                        public String getPPIS() {
                            return ppis;
                        }

                        public void setPPIS(String value) {
                            this.ppis = value;
                        }

                        public String getVPIS() {
                            return vpis;
                        }

                        public void setVPIS(String value) {
                            this.vpis = value;
                        }

                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "cst"
                    })
                    public static class PISNT {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "cst",
                        "qbcProdOrVAliqProd",
                        "vpis"
                    })
                    public static class PISOutr {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElementRefs({
                            @XmlElementRef(name = "vBC", type = JAXBElement.class, required = false),
                            @XmlElementRef(name = "pPIS", type = JAXBElement.class, required = false),
                            @XmlElementRef(name = "qBCProd", type = JAXBElement.class, required = false),
                            @XmlElementRef(name = "vAliqProd", type = JAXBElement.class, required = false)
                        })
                        protected List<JAXBElement<String>> qbcProdOrVAliqProd;
                        @XmlElement(name = "vPIS")
                        protected String vpis;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public List<JAXBElement<String>> getQBCProdOrVAliqProd() {
                            if (qbcProdOrVAliqProd == null) {
                                qbcProdOrVAliqProd = new ArrayList<JAXBElement<String>>();
                            }
                            return this.qbcProdOrVAliqProd;
                        }

                        public String getVPIS() {
                            return vpis;
                        }

                        public void setVPIS(String value) {
                            this.vpis = value;
                        }

                    }

                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "cofinsAliq",
                    "cofinsnt",
                    "cofinsOutr"
                })
                public static class COFINS {

                    @XmlElement(name = "COFINSAliq")
                    protected CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq;
                    @XmlElement(name = "COFINSNT")
                    protected CFe.InfCFe.Det.Imposto.COFINS.COFINSNT cofinsnt;
                    @XmlElement(name = "COFINSOutr")
                    protected CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr;

                    public CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq getCOFINSAliq() {
                        return cofinsAliq;
                    }

                    public void setCOFINSAliq(CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq value) {
                        this.cofinsAliq = value;
                    }

                    public CFe.InfCFe.Det.Imposto.COFINS.COFINSNT getCOFINSNT() {
                        return cofinsnt;
                    }

                    public void setCOFINSNT(CFe.InfCFe.Det.Imposto.COFINS.COFINSNT value) {
                        this.cofinsnt = value;
                    }

                    public CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr getCOFINSOutr() {
                        return cofinsOutr;
                    }

                    public void setCOFINSOutr(CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr value) {
                        this.cofinsOutr = value;
                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "cst",
                        "vbc",
                        "pcofins",
                        "vcofins"
                    })
                    public static class COFINSAliq {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "vBC", required = true)
                        protected String vbc;
                        @XmlElement(name = "pCOFINS", required = true)
                        protected String pcofins;
                        @XmlElement(name = "vCOFINS")
                        protected String vcofins;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public String getVBC() {
                            return vbc;
                        }

                        public void setVBC(String value) {
                            this.vbc = value;
                        }

                        public String getPCOFINS() {
                            return pcofins;
                        }

                        public void setPCOFINS(String value) {
                            this.pcofins = value;
                        }

                        public String getVCOFINS() {
                            return vcofins;
                        }

                        public void setVCOFINS(String value) {
                            this.vcofins = value;
                        }

                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "cst"
                    })
                    public static class COFINSNT {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                    }


                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {
                        "cst",
                        "qbcProdOrVAliqProd",
                        "vcofins"
                    })
                    public static class COFINSOutr {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElementRefs({
                            @XmlElementRef(name = "vBC", type = JAXBElement.class, required = false),
                            @XmlElementRef(name = "pCOFINS", type = JAXBElement.class, required = false),
                            @XmlElementRef(name = "qBCProd", type = JAXBElement.class, required = false),
                            @XmlElementRef(name = "vAliqProd", type = JAXBElement.class, required = false)
                        })
                        protected List<JAXBElement<String>> qbcProdOrVAliqProd;
                        @XmlElement(name = "vCOFINS")
                        protected String vcofins;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public List<JAXBElement<String>> getQBCProdOrVAliqProd() {
                            if (qbcProdOrVAliqProd == null) {
                                qbcProdOrVAliqProd = new ArrayList<JAXBElement<String>>();
                            }
                            return this.qbcProdOrVAliqProd;
                        }

                        public String getVCOFINS() {
                            return vcofins;
                        }

                        public void setVCOFINS(String value) {
                            this.vcofins = value;
                        }

                    }

                }

            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "icmsTot",
            "vcFe",
            "vcFeLei12741"
        })
        public static class Total {

            @XmlElement(name = "ICMSTot")
            protected CFe.InfCFe.Total.ICMSTot icmsTot;
            @XmlElement(name = "vCFe")
            protected String vcFe;
            @XmlElement(name = "vCFeLei12741")
            protected String vcFeLei12741;

            public CFe.InfCFe.Total.ICMSTot getICMSTot() {
                return icmsTot;
            }

            public void setICMSTot(CFe.InfCFe.Total.ICMSTot value) {
                this.icmsTot = value;
            }

            public String getVCFe() {
                return vcFe;
            }

            public void setVCFe(String value) {
                this.vcFe = value;
            }

            public String getVCFeLei12741() {
                return vcFeLei12741;
            }

            public void setVCFeLei12741(String value) {
                this.vcFeLei12741 = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "vicms",
                "vProd",
                "vDesc",
                "vpis",
                "vcofins",
                "vpisst",
                "vcofinsst",
                "vOutro"
            })
            public static class ICMSTot {

                @XmlElement(name = "vICMS", required = true)
                protected String vicms;
                @XmlElement(required = true)
                protected String vProd;
                @XmlElement(required = true)
                protected String vDesc;
                @XmlElement(name = "vPIS", required = true)
                protected String vpis;
                @XmlElement(name = "vCOFINS", required = true)
                protected String vcofins;
                @XmlElement(name = "vPISST", required = true)
                protected String vpisst;
                @XmlElement(name = "vCOFINSST", required = true)
                protected String vcofinsst;
                @XmlElement(required = true)
                protected String vOutro;

                public String getVICMS() {
                    return vicms;
                }

                public void setVICMS(String value) {
                    this.vicms = value;
                }

                public String getVProd() {
                    return vProd;
                }

                public void setVProd(String value) {
                    this.vProd = value;
                }

                public String getVDesc() {
                    return vDesc;
                }

                public void setVDesc(String value) {
                    this.vDesc = value;
                }

                public String getVPIS() {
                    return vpis;
                }

                public void setVPIS(String value) {
                    this.vpis = value;
                }

                public String getVCOFINS() {
                    return vcofins;
                }

                public void setVCOFINS(String value) {
                    this.vcofins = value;
                }

                public String getVPISST() {
                    return vpisst;
                }

                public void setVPISST(String value) {
                    this.vpisst = value;
                }

                public String getVCOFINSST() {
                    return vcofinsst;
                }

                public void setVCOFINSST(String value) {
                    this.vcofinsst = value;
                }

                public String getVOutro() {
                    return vOutro;
                }

                public void setVOutro(String value) {
                    this.vOutro = value;
                }

            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "mp",
            "vTroco"
        })
        public static class Pgto {

            @XmlElement(name = "MP")
            protected List<CFe.InfCFe.Pgto.MP> mp;
            protected String vTroco;

            public List<CFe.InfCFe.Pgto.MP> getMP() {
                if (mp == null) {
                    mp = new ArrayList<CFe.InfCFe.Pgto.MP>();
                }
                return this.mp;
            }

            public String getVTroco() {
                return vTroco;
            }

            public void setVTroco(String value) {
                this.vTroco = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "cmp",
                "vmp",
                "cAdmC"
            })
            public static class MP {

                @XmlElement(name = "cMP", required = true)
                protected String cmp;
                @XmlElement(name = "vMP", required = true)
                protected String vmp;
                protected String cAdmC;

                public String getCMP() {
                    return cmp;
                }

                public void setCMP(String value) {
                    this.cmp = value;
                }

                public String getVMP() {
                    return vmp;
                }

                public void setVMP(String value) {
                    this.vmp = value;
                }

                public String getCAdmC() {
                    return cAdmC;
                }

                public void setCAdmC(String value) {
                    this.cAdmC = value;
                }

            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "infCpl",
            "obsFisco"
        })
        public static class InfAdic {

            protected String infCpl;
            protected List<CFe.InfCFe.InfAdic.ObsFisco> obsFisco;

            public String getInfCpl() {
                return infCpl;
            }

            public void setInfCpl(String value) {
                this.infCpl = value;
            }

            public List<CFe.InfCFe.InfAdic.ObsFisco> getObsFisco() {
                if (obsFisco == null) {
                    obsFisco = new ArrayList<CFe.InfCFe.InfAdic.ObsFisco>();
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
