// Stand-in for the NF-e library's JAXB class of layout 2.00, element det: no registry serves it.

package nfe.schemas.nfe2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * JAXB binding for one invoice item: a Prod block of product, quantity and price strings, an
 * Imposto block, optional extra text and the nItem attribute. Every value, amounts and rates
 * included, is kept as the text of its element, so callers parse numbers themselves. Imposto.ICMS
 * has one field per ICMS group, and each setter leaves the other groups alone, so a caller finds
 * the group in use by checking which getter returns non-null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "prod",
    "imposto",
    "infAdProd"
})
@XmlRootElement(name = "det")
public class Det {

    @XmlElement(required = true)
    protected Det.Prod prod;
    @XmlElement(required = true)
    protected Det.Imposto imposto;
    protected String infAdProd;
    @XmlAttribute(name = "nItem", required = true)
    protected String nItem;

    public Det.Prod getProd() {
        return prod;
    }

    public void setProd(Det.Prod value) {
        this.prod = value;
    }

    public Det.Imposto getImposto() {
        return imposto;
    }

    public void setImposto(Det.Imposto value) {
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


    // Prod ends at nItemPed here. The layout 2.00 prod element can also carry import declarations
    // (DI) and vehicle, medicine, weapon or fuel detail, and this stub has no fields for them.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "cProd",
        "cean",
        "xProd",
        "ncm",
        "extipi",
        "cfop",
        "uCom",
        "qCom",
        "vUnCom",
        "vProd",
        "ceanTrib",
        "uTrib",
        "qTrib",
        "vUnTrib",
        "vFrete",
        "vSeg",
        "vDesc",
        "vOutro",
        "indTot",
        "xPed",
        "nItemPed"
    })
    public static class Prod {

        @XmlElement(required = true)
        protected String cProd;
        @XmlElement(name = "cEAN", required = true)
        protected String cean;
        @XmlElement(required = true)
        protected String xProd;
        @XmlElement(name = "NCM", required = true)
        protected String ncm;
        @XmlElement(name = "EXTIPI")
        protected String extipi;
        @XmlElement(name = "CFOP", required = true)
        protected String cfop;
        @XmlElement(required = true)
        protected String uCom;
        @XmlElement(required = true)
        protected String qCom;
        @XmlElement(required = true)
        protected String vUnCom;
        @XmlElement(required = true)
        protected String vProd;
        @XmlElement(name = "cEANTrib", required = true)
        protected String ceanTrib;
        @XmlElement(required = true)
        protected String uTrib;
        @XmlElement(required = true)
        protected String qTrib;
        @XmlElement(required = true)
        protected String vUnTrib;
        protected String vFrete;
        protected String vSeg;
        protected String vDesc;
        protected String vOutro;
        @XmlElement(required = true)
        protected String indTot;
        protected String xPed;
        protected String nItemPed;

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

        public String getEXTIPI() {
            return extipi;
        }

        public void setEXTIPI(String value) {
            this.extipi = value;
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

        public String getCEANTrib() {
            return ceanTrib;
        }

        public void setCEANTrib(String value) {
            this.ceanTrib = value;
        }

        public String getUTrib() {
            return uTrib;
        }

        public void setUTrib(String value) {
            this.uTrib = value;
        }

        public String getQTrib() {
            return qTrib;
        }

        public void setQTrib(String value) {
            this.qTrib = value;
        }

        public String getVUnTrib() {
            return vUnTrib;
        }

        public void setVUnTrib(String value) {
            this.vUnTrib = value;
        }

        public String getVFrete() {
            return vFrete;
        }

        public void setVFrete(String value) {
            this.vFrete = value;
        }

        public String getVSeg() {
            return vSeg;
        }

        public void setVSeg(String value) {
            this.vSeg = value;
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

        public String getIndTot() {
            return indTot;
        }

        public void setIndTot(String value) {
            this.indTot = value;
        }

        public String getXPed() {
            return xPed;
        }

        public void setXPed(String value) {
            this.xPed = value;
        }

        public String getNItemPed() {
            return nItemPed;
        }

        public void setNItemPed(String value) {
            this.nItemPed = value;
        }

    }


    // Imposto binds only ICMS and IPI. The layout 2.00 imposto element also has II, PIS, PISST,
    // COFINS, COFINSST and ISSQN, and this stub has no fields for them.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "icms",
        "ipi"
    })
    public static class Imposto {

        @XmlElement(name = "ICMS")
        protected Det.Imposto.ICMS icms;
        @XmlElement(name = "IPI")
        protected TIpi ipi;

        public Det.Imposto.ICMS getICMS() {
            return icms;
        }

        public void setICMS(Det.Imposto.ICMS value) {
            this.icms = value;
        }

        public TIpi getIPI() {
            return ipi;
        }

        public void setIPI(TIpi value) {
            this.ipi = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "icms00",
            "icms10",
            "icms20",
            "icms30",
            "icms40",
            "icms51",
            "icms60",
            "icms70",
            "icms90",
            "icmsPart",
            "icmsst",
            "icmssn101",
            "icmssn102",
            "icmssn201",
            "icmssn202",
            "icmssn500",
            "icmssn900"
        })
        public static class ICMS {

            @XmlElement(name = "ICMS00")
            protected Det.Imposto.ICMS.ICMS00 icms00;
            @XmlElement(name = "ICMS10")
            protected Det.Imposto.ICMS.ICMS10 icms10;
            @XmlElement(name = "ICMS20")
            protected Det.Imposto.ICMS.ICMS20 icms20;
            @XmlElement(name = "ICMS30")
            protected Det.Imposto.ICMS.ICMS30 icms30;
            @XmlElement(name = "ICMS40")
            protected Det.Imposto.ICMS.ICMS40 icms40;
            @XmlElement(name = "ICMS51")
            protected Det.Imposto.ICMS.ICMS51 icms51;
            @XmlElement(name = "ICMS60")
            protected Det.Imposto.ICMS.ICMS60 icms60;
            @XmlElement(name = "ICMS70")
            protected Det.Imposto.ICMS.ICMS70 icms70;
            @XmlElement(name = "ICMS90")
            protected Det.Imposto.ICMS.ICMS90 icms90;
            @XmlElement(name = "ICMSPart")
            protected Det.Imposto.ICMS.ICMSPart icmsPart;
            @XmlElement(name = "ICMSST")
            protected Det.Imposto.ICMS.ICMSST icmsst;
            @XmlElement(name = "ICMSSN101")
            protected Det.Imposto.ICMS.ICMSSN101 icmssn101;
            @XmlElement(name = "ICMSSN102")
            protected Det.Imposto.ICMS.ICMSSN102 icmssn102;
            @XmlElement(name = "ICMSSN201")
            protected Det.Imposto.ICMS.ICMSSN201 icmssn201;
            @XmlElement(name = "ICMSSN202")
            protected Det.Imposto.ICMS.ICMSSN202 icmssn202;
            @XmlElement(name = "ICMSSN500")
            protected Det.Imposto.ICMS.ICMSSN500 icmssn500;
            @XmlElement(name = "ICMSSN900")
            protected Det.Imposto.ICMS.ICMSSN900 icmssn900;

            public Det.Imposto.ICMS.ICMS00 getICMS00() {
                return icms00;
            }

            public void setICMS00(Det.Imposto.ICMS.ICMS00 value) {
                this.icms00 = value;
            }

            public Det.Imposto.ICMS.ICMS10 getICMS10() {
                return icms10;
            }

            public void setICMS10(Det.Imposto.ICMS.ICMS10 value) {
                this.icms10 = value;
            }

            public Det.Imposto.ICMS.ICMS20 getICMS20() {
                return icms20;
            }

            public void setICMS20(Det.Imposto.ICMS.ICMS20 value) {
                this.icms20 = value;
            }

            public Det.Imposto.ICMS.ICMS30 getICMS30() {
                return icms30;
            }

            public void setICMS30(Det.Imposto.ICMS.ICMS30 value) {
                this.icms30 = value;
            }

            public Det.Imposto.ICMS.ICMS40 getICMS40() {
                return icms40;
            }

            public void setICMS40(Det.Imposto.ICMS.ICMS40 value) {
                this.icms40 = value;
            }

            public Det.Imposto.ICMS.ICMS51 getICMS51() {
                return icms51;
            }

            public void setICMS51(Det.Imposto.ICMS.ICMS51 value) {
                this.icms51 = value;
            }

            public Det.Imposto.ICMS.ICMS60 getICMS60() {
                return icms60;
            }

            public void setICMS60(Det.Imposto.ICMS.ICMS60 value) {
                this.icms60 = value;
            }

            public Det.Imposto.ICMS.ICMS70 getICMS70() {
                return icms70;
            }

            public void setICMS70(Det.Imposto.ICMS.ICMS70 value) {
                this.icms70 = value;
            }

            public Det.Imposto.ICMS.ICMS90 getICMS90() {
                return icms90;
            }

            public void setICMS90(Det.Imposto.ICMS.ICMS90 value) {
                this.icms90 = value;
            }

            public Det.Imposto.ICMS.ICMSPart getICMSPart() {
                return icmsPart;
            }

            public void setICMSPart(Det.Imposto.ICMS.ICMSPart value) {
                this.icmsPart = value;
            }

            public Det.Imposto.ICMS.ICMSST getICMSST() {
                return icmsst;
            }

            public void setICMSST(Det.Imposto.ICMS.ICMSST value) {
                this.icmsst = value;
            }

            public Det.Imposto.ICMS.ICMSSN101 getICMSSN101() {
                return icmssn101;
            }

            public void setICMSSN101(Det.Imposto.ICMS.ICMSSN101 value) {
                this.icmssn101 = value;
            }

            public Det.Imposto.ICMS.ICMSSN102 getICMSSN102() {
                return icmssn102;
            }

            public void setICMSSN102(Det.Imposto.ICMS.ICMSSN102 value) {
                this.icmssn102 = value;
            }

            public Det.Imposto.ICMS.ICMSSN201 getICMSSN201() {
                return icmssn201;
            }

            public void setICMSSN201(Det.Imposto.ICMS.ICMSSN201 value) {
                this.icmssn201 = value;
            }

            public Det.Imposto.ICMS.ICMSSN202 getICMSSN202() {
                return icmssn202;
            }

            public void setICMSSN202(Det.Imposto.ICMS.ICMSSN202 value) {
                this.icmssn202 = value;
            }

            public Det.Imposto.ICMS.ICMSSN500 getICMSSN500() {
                return icmssn500;
            }

            public void setICMSSN500(Det.Imposto.ICMS.ICMSSN500 value) {
                this.icmssn500 = value;
            }

            public Det.Imposto.ICMS.ICMSSN900 getICMSSN900() {
                return icmssn900;
            }

            public void setICMSSN900(Det.Imposto.ICMS.ICMSSN900 value) {
                this.icmssn900 = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "modBC",
                "vbc",
                "picms",
                "vicms"
            })
            public static class ICMS00 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(required = true)
                protected String modBC;
                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                @XmlElement(name = "pICMS", required = true)
                protected String picms;
                @XmlElement(name = "vICMS", required = true)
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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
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
                "cst",
                "modBC",
                "vbc",
                "picms",
                "vicms",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst"
            })
            public static class ICMS10 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(required = true)
                protected String modBC;
                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                @XmlElement(name = "pICMS", required = true)
                protected String picms;
                @XmlElement(name = "vICMS", required = true)
                protected String vicms;
                @XmlElement(required = true)
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "pICMSST", required = true)
                protected String picmsst;
                @XmlElement(name = "vICMSST", required = true)
                protected String vicmsst;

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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "modBC",
                "pRedBC",
                "vbc",
                "picms",
                "vicms"
            })
            public static class ICMS20 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(required = true)
                protected String modBC;
                @XmlElement(required = true)
                protected String pRedBC;
                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                @XmlElement(name = "pICMS", required = true)
                protected String picms;
                @XmlElement(name = "vICMS", required = true)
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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getPRedBC() {
                    return pRedBC;
                }

                public void setPRedBC(String value) {
                    this.pRedBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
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
                "cst",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst"
            })
            public static class ICMS30 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(required = true)
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "pICMSST", required = true)
                protected String picmsst;
                @XmlElement(name = "vICMSST", required = true)
                protected String vicmsst;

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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "vicms",
                "motDesICMS"
            })
            public static class ICMS40 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(name = "vICMS")
                protected String vicms;
                protected String motDesICMS;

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

                public String getVICMS() {
                    return vicms;
                }

                public void setVICMS(String value) {
                    this.vicms = value;
                }

                public String getMotDesICMS() {
                    return motDesICMS;
                }

                public void setMotDesICMS(String value) {
                    this.motDesICMS = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "modBC",
                "pRedBC",
                "vbc",
                "picms",
                "vicms"
            })
            public static class ICMS51 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                protected String modBC;
                protected String pRedBC;
                @XmlElement(name = "vBC")
                protected String vbc;
                @XmlElement(name = "pICMS")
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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getPRedBC() {
                    return pRedBC;
                }

                public void setPRedBC(String value) {
                    this.pRedBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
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
                "cst",
                "vbcstRet",
                "vicmsstRet"
            })
            public static class ICMS60 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(name = "vBCSTRet", required = true)
                protected String vbcstRet;
                @XmlElement(name = "vICMSSTRet", required = true)
                protected String vicmsstRet;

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

                public String getVBCSTRet() {
                    return vbcstRet;
                }

                public void setVBCSTRet(String value) {
                    this.vbcstRet = value;
                }

                public String getVICMSSTRet() {
                    return vicmsstRet;
                }

                public void setVICMSSTRet(String value) {
                    this.vicmsstRet = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "modBC",
                "pRedBC",
                "vbc",
                "picms",
                "vicms",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst"
            })
            public static class ICMS70 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(required = true)
                protected String modBC;
                @XmlElement(required = true)
                protected String pRedBC;
                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                @XmlElement(name = "pICMS", required = true)
                protected String picms;
                @XmlElement(name = "vICMS", required = true)
                protected String vicms;
                @XmlElement(required = true)
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "pICMSST", required = true)
                protected String picmsst;
                @XmlElement(name = "vICMSST", required = true)
                protected String vicmsst;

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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getPRedBC() {
                    return pRedBC;
                }

                public void setPRedBC(String value) {
                    this.pRedBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "modBC",
                "vbc",
                "pRedBC",
                "picms",
                "vicms",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst"
            })
            public static class ICMS90 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                protected String modBC;
                @XmlElement(name = "vBC")
                protected String vbc;
                protected String pRedBC;
                @XmlElement(name = "pICMS")
                protected String picms;
                @XmlElement(name = "vICMS")
                protected String vicms;
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST")
                protected String vbcst;
                @XmlElement(name = "pICMSST")
                protected String picmsst;
                @XmlElement(name = "vICMSST")
                protected String vicmsst;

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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
                }

                public String getPRedBC() {
                    return pRedBC;
                }

                public void setPRedBC(String value) {
                    this.pRedBC = value;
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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "modBC",
                "vbc",
                "pRedBC",
                "picms",
                "vicms",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst",
                "pbcOp",
                "ufst"
            })
            public static class ICMSPart {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(required = true)
                protected String modBC;
                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                protected String pRedBC;
                @XmlElement(name = "pICMS", required = true)
                protected String picms;
                @XmlElement(name = "vICMS", required = true)
                protected String vicms;
                @XmlElement(required = true)
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "pICMSST", required = true)
                protected String picmsst;
                @XmlElement(name = "vICMSST", required = true)
                protected String vicmsst;
                @XmlElement(name = "pBCOp", required = true)
                protected String pbcOp;
                @XmlElement(name = "UFST", required = true)
                protected String ufst;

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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
                }

                public String getPRedBC() {
                    return pRedBC;
                }

                public void setPRedBC(String value) {
                    this.pRedBC = value;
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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

                public String getPBCOp() {
                    return pbcOp;
                }

                public void setPBCOp(String value) {
                    this.pbcOp = value;
                }

                public String getUFST() {
                    return ufst;
                }

                public void setUFST(String value) {
                    this.ufst = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "cst",
                "vbcstRet",
                "vicmsstRet",
                "vbcstDest",
                "vicmsstDest"
            })
            public static class ICMSST {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CST", required = true)
                protected String cst;
                @XmlElement(name = "vBCSTRet", required = true)
                protected String vbcstRet;
                @XmlElement(name = "vICMSSTRet", required = true)
                protected String vicmsstRet;
                @XmlElement(name = "vBCSTDest", required = true)
                protected String vbcstDest;
                @XmlElement(name = "vICMSSTDest", required = true)
                protected String vicmsstDest;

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

                public String getVBCSTRet() {
                    return vbcstRet;
                }

                public void setVBCSTRet(String value) {
                    this.vbcstRet = value;
                }

                public String getVICMSSTRet() {
                    return vicmsstRet;
                }

                public void setVICMSSTRet(String value) {
                    this.vicmsstRet = value;
                }

                public String getVBCSTDest() {
                    return vbcstDest;
                }

                public void setVBCSTDest(String value) {
                    this.vbcstDest = value;
                }

                public String getVICMSSTDest() {
                    return vicmsstDest;
                }

                public void setVICMSSTDest(String value) {
                    this.vicmsstDest = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "csosn",
                "pCredSN",
                "vCredICMSSN"
            })
            public static class ICMSSN101 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CSOSN", required = true)
                protected String csosn;
                @XmlElement(required = true)
                protected String pCredSN;
                @XmlElement(required = true)
                protected String vCredICMSSN;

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

                public String getPCredSN() {
                    return pCredSN;
                }

                public void setPCredSN(String value) {
                    this.pCredSN = value;
                }

                public String getVCredICMSSN() {
                    return vCredICMSSN;
                }

                public void setVCredICMSSN(String value) {
                    this.vCredICMSSN = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "csosn"
            })
            public static class ICMSSN102 {

                @XmlElement(required = true)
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


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "csosn",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst",
                "pCredSN",
                "vCredICMSSN"
            })
            public static class ICMSSN201 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CSOSN", required = true)
                protected String csosn;
                @XmlElement(required = true)
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "pICMSST", required = true)
                protected String picmsst;
                @XmlElement(name = "vICMSST", required = true)
                protected String vicmsst;
                @XmlElement(required = true)
                protected String pCredSN;
                @XmlElement(required = true)
                protected String vCredICMSSN;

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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

                public String getPCredSN() {
                    return pCredSN;
                }

                public void setPCredSN(String value) {
                    this.pCredSN = value;
                }

                public String getVCredICMSSN() {
                    return vCredICMSSN;
                }

                public void setVCredICMSSN(String value) {
                    this.vCredICMSSN = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "csosn",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst"
            })
            public static class ICMSSN202 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CSOSN", required = true)
                protected String csosn;
                @XmlElement(required = true)
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "pICMSST", required = true)
                protected String picmsst;
                @XmlElement(name = "vICMSST", required = true)
                protected String vicmsst;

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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "csosn",
                "vbcstRet",
                "vicmsstRet"
            })
            public static class ICMSSN500 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CSOSN", required = true)
                protected String csosn;
                @XmlElement(name = "vBCSTRet", required = true)
                protected String vbcstRet;
                @XmlElement(name = "vICMSSTRet", required = true)
                protected String vicmsstRet;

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

                public String getVBCSTRet() {
                    return vbcstRet;
                }

                public void setVBCSTRet(String value) {
                    this.vbcstRet = value;
                }

                public String getVICMSSTRet() {
                    return vicmsstRet;
                }

                public void setVICMSSTRet(String value) {
                    this.vicmsstRet = value;
                }

            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "orig",
                "csosn",
                "modBC",
                "vbc",
                "pRedBC",
                "picms",
                "vicms",
                "modBCST",
                "pmvast",
                "pRedBCST",
                "vbcst",
                "picmsst",
                "vicmsst",
                "pCredSN",
                "vCredICMSSN"
            })
            public static class ICMSSN900 {

                @XmlElement(required = true)
                protected String orig;
                @XmlElement(name = "CSOSN", required = true)
                protected String csosn;
                protected String modBC;
                @XmlElement(name = "vBC")
                protected String vbc;
                protected String pRedBC;
                @XmlElement(name = "pICMS")
                protected String picms;
                @XmlElement(name = "vICMS")
                protected String vicms;
                protected String modBCST;
                @XmlElement(name = "pMVAST")
                protected String pmvast;
                protected String pRedBCST;
                @XmlElement(name = "vBCST")
                protected String vbcst;
                @XmlElement(name = "pICMSST")
                protected String picmsst;
                @XmlElement(name = "vICMSST")
                protected String vicmsst;
                protected String pCredSN;
                protected String vCredICMSSN;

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

                public String getModBC() {
                    return modBC;
                }

                public void setModBC(String value) {
                    this.modBC = value;
                }

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
                }

                public String getPRedBC() {
                    return pRedBC;
                }

                public void setPRedBC(String value) {
                    this.pRedBC = value;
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

                public String getModBCST() {
                    return modBCST;
                }

                public void setModBCST(String value) {
                    this.modBCST = value;
                }

                public String getPMVAST() {
                    return pmvast;
                }

                public void setPMVAST(String value) {
                    this.pmvast = value;
                }

                public String getPRedBCST() {
                    return pRedBCST;
                }

                public void setPRedBCST(String value) {
                    this.pRedBCST = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getPICMSST() {
                    return picmsst;
                }

                public void setPICMSST(String value) {
                    this.picmsst = value;
                }

                public String getVICMSST() {
                    return vicmsst;
                }

                public void setVICMSST(String value) {
                    this.vicmsst = value;
                }

                public String getPCredSN() {
                    return pCredSN;
                }

                public void setPCredSN(String value) {
                    this.pCredSN = value;
                }

                public String getVCredICMSSN() {
                    return vCredICMSSN;
                }

                public void setVCredICMSSN(String value) {
                    this.vCredICMSSN = value;
                }

            }

        }

    }

}
