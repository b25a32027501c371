// Stand-in for the NF-e library's JAXB class of NF-e layout 3.10 (PL_008i2), type TNFe (element NFe): no registry serves it.

package nfe.schemas.PL_008i2.nfe3;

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
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import org.w3c.dom.Element;


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNFe", propOrder = {
    "infNFe",
    "infNFeSupl",
    "signature"
})
@XmlRootElement(name = "NFe")
public class TNFe {

    @XmlElement(required = true)
    protected TNFe.InfNFe infNFe;
    protected TNFe.InfNFeSupl infNFeSupl;
    @XmlAnyElement
    protected Element signature;

    public TNFe.InfNFe getInfNFe() {
        return infNFe;
    }

    public void setInfNFe(TNFe.InfNFe value) {
        this.infNFe = value;
    }

    public TNFe.InfNFeSupl getInfNFeSupl() {
        return infNFeSupl;
    }

    public void setInfNFeSupl(TNFe.InfNFeSupl value) {
        this.infNFeSupl = value;
    }

    public Element getSignature() {
        return signature;
    }

    public void setSignature(Element value) {
        this.signature = value;
    }


    // This stub of infNFe has no fields for the avulsa, retirada, entrega, autXML, exporta, compra
    // and cana elements, unlike the layout 3.10 class, which maps each of them; data in those
    // elements cannot be set or read through this object.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "ide",
        "emit",
        "dest",
        "det",
        "total",
        "transp",
        "cobr",
        "pag",
        "infAdic"
    })
    public static class InfNFe {

        @XmlElement(required = true)
        protected TNFe.InfNFe.Ide ide;
        @XmlElement(required = true)
        protected TNFe.InfNFe.Emit emit;
        protected TNFe.InfNFe.Dest dest;
        @XmlElement(required = true)
        protected List<TNFe.InfNFe.Det> det;
        @XmlElement(required = true)
        protected TNFe.InfNFe.Total total;
        @XmlElement(required = true)
        protected TNFe.InfNFe.Transp transp;
        protected TNFe.InfNFe.Cobr cobr;
        protected List<TNFe.InfNFe.Pag> pag;
        protected TNFe.InfNFe.InfAdic infAdic;
        @XmlAttribute(name = "versao", required = true)
        protected String versao;
        @XmlAttribute(name = "Id", required = true)
        @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
        @XmlID
        protected String id;

        public TNFe.InfNFe.Ide getIde() {
            return ide;
        }

        public void setIde(TNFe.InfNFe.Ide value) {
            this.ide = value;
        }

        public TNFe.InfNFe.Emit getEmit() {
            return emit;
        }

        public void setEmit(TNFe.InfNFe.Emit value) {
            this.emit = value;
        }

        public TNFe.InfNFe.Dest getDest() {
            return dest;
        }

        public void setDest(TNFe.InfNFe.Dest value) {
            this.dest = value;
        }

        public List<TNFe.InfNFe.Det> getDet() {
            if (det == null) {
                det = new ArrayList<TNFe.InfNFe.Det>();
            }
            return this.det;
        }

        public TNFe.InfNFe.Total getTotal() {
            return total;
        }

        public void setTotal(TNFe.InfNFe.Total value) {
            this.total = value;
        }

        public TNFe.InfNFe.Transp getTransp() {
            return transp;
        }

        public void setTransp(TNFe.InfNFe.Transp value) {
            this.transp = value;
        }

        public TNFe.InfNFe.Cobr getCobr() {
            return cobr;
        }

        public void setCobr(TNFe.InfNFe.Cobr value) {
            this.cobr = value;
        }

        public List<TNFe.InfNFe.Pag> getPag() {
            if (pag == null) {
                pag = new ArrayList<TNFe.InfNFe.Pag>();
            }
            return this.pag;
        }

        public TNFe.InfNFe.InfAdic getInfAdic() {
            return infAdic;
        }

        public void setInfAdic(TNFe.InfNFe.InfAdic value) {
            this.infAdic = value;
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


        // Only the dup list is mapped here, while the layout 3.10 class also has a fat (invoice)
        // element ahead of the duplicates.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "dup"
        })
        public static class Cobr {

            protected List<TNFe.InfNFe.Cobr.Dup> dup;

            public List<TNFe.InfNFe.Cobr.Dup> getDup() {
                if (dup == null) {
                    dup = new ArrayList<TNFe.InfNFe.Cobr.Dup>();
                }
                return this.dup;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "nDup",
                "dVenc",
                "vDup"
            })
            public static class Dup {

                protected String nDup;
                protected String dVenc;
                @XmlElement(required = true)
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

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cnpj",
            "cpf",
            "idEstrangeiro",
            "xNome",
            "enderDest",
            "indIEDest",
            "ie",
            "isuf",
            "im",
            "email"
        })
        public static class Dest {

            @XmlElement(name = "CNPJ")
            protected String cnpj;
            @XmlElement(name = "CPF")
            protected String cpf;
            protected String idEstrangeiro;
            protected String xNome;
            protected TEndereco enderDest;
            @XmlElement(required = true)
            protected String indIEDest;
            @XmlElement(name = "IE")
            protected String ie;
            @XmlElement(name = "ISUF")
            protected String isuf;
            @XmlElement(name = "IM")
            protected String im;
            protected String email;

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

            public String getIdEstrangeiro() {
                return idEstrangeiro;
            }

            public void setIdEstrangeiro(String value) {
                this.idEstrangeiro = value;
            }

            public String getXNome() {
                return xNome;
            }

            public void setXNome(String value) {
                this.xNome = value;
            }

            public TEndereco getEnderDest() {
                return enderDest;
            }

            public void setEnderDest(TEndereco value) {
                this.enderDest = value;
            }

            public String getIndIEDest() {
                return indIEDest;
            }

            public void setIndIEDest(String value) {
                this.indIEDest = value;
            }

            public String getIE() {
                return ie;
            }

            public void setIE(String value) {
                this.ie = value;
            }

            public String getISUF() {
                return isuf;
            }

            public void setISUF(String value) {
                this.isuf = value;
            }

            public String getIM() {
                return im;
            }

            public void setIM(String value) {
                this.im = value;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String value) {
                this.email = value;
            }

        }


        // Unlike the layout 3.10 class, this item type has no impostoDevol field, so only prod,
        // imposto, infAdProd and the nItem attribute are held.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "prod",
            "imposto",
            "infAdProd"
        })
        public static class Det {

            @XmlElement(required = true)
            protected TNFe.InfNFe.Det.Prod prod;
            @XmlElement(required = true)
            protected TNFe.InfNFe.Det.Imposto imposto;
            protected String infAdProd;
            @XmlAttribute(name = "nItem", required = true)
            protected String nItem;

            public TNFe.InfNFe.Det.Prod getProd() {
                return prod;
            }

            public void setProd(TNFe.InfNFe.Det.Prod value) {
                this.prod = value;
            }

            public TNFe.InfNFe.Det.Imposto getImposto() {
                return imposto;
            }

            public void setImposto(TNFe.InfNFe.Det.Imposto value) {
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


            // The element references cover vTotTrib, ICMS, IPI, ISSQN, PIS and COFINS only. The
            // layout 3.10 class also accepts ICMSUFDest, II, PISST and COFINSST in this content
            // list, so those taxes have no declared JAXB mapping in this stub.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "content"
            })
            public static class Imposto {

                @XmlElementRefs({
                    @XmlElementRef(name = "vTotTrib", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "ICMS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "IPI", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "ISSQN", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "PIS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "COFINS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false)
                })
                protected List<JAXBElement<?>> content;

                public List<JAXBElement<?>> getContent() {
                    if (content == null) {
                        content = new ArrayList<JAXBElement<?>>();
                    }
                    return this.content;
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
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00;
                    @XmlElement(name = "ICMS10")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10;
                    @XmlElement(name = "ICMS20")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20;
                    @XmlElement(name = "ICMS30")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30;
                    @XmlElement(name = "ICMS40")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40;
                    @XmlElement(name = "ICMS51")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51;
                    @XmlElement(name = "ICMS60")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60;
                    @XmlElement(name = "ICMS70")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70;
                    @XmlElement(name = "ICMS90")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90;
                    @XmlElement(name = "ICMSPart")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart icmsPart;
                    @XmlElement(name = "ICMSST")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSST icmsst;
                    @XmlElement(name = "ICMSSN101")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icmssn101;
                    @XmlElement(name = "ICMSSN102")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmssn102;
                    @XmlElement(name = "ICMSSN201")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icmssn201;
                    @XmlElement(name = "ICMSSN202")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icmssn202;
                    @XmlElement(name = "ICMSSN500")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icmssn500;
                    @XmlElement(name = "ICMSSN900")
                    protected TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900;

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 getICMS00() {
                        return icms00;
                    }

                    public void setICMS00(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 value) {
                        this.icms00 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 getICMS10() {
                        return icms10;
                    }

                    public void setICMS10(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 value) {
                        this.icms10 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 getICMS20() {
                        return icms20;
                    }

                    public void setICMS20(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 value) {
                        this.icms20 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 getICMS30() {
                        return icms30;
                    }

                    public void setICMS30(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 value) {
                        this.icms30 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 getICMS40() {
                        return icms40;
                    }

                    public void setICMS40(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 value) {
                        this.icms40 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 getICMS51() {
                        return icms51;
                    }

                    public void setICMS51(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 value) {
                        this.icms51 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 getICMS60() {
                        return icms60;
                    }

                    public void setICMS60(TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 value) {
                        this.icms60 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 getICMS70() {
                        return icms70;
                    }

                    public void setICMS70(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 value) {
                        this.icms70 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 getICMS90() {
                        return icms90;
                    }

                    public void setICMS90(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 value) {
                        this.icms90 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart getICMSPart() {
                        return icmsPart;
                    }

                    public void setICMSPart(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart value) {
                        this.icmsPart = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSST getICMSST() {
                        return icmsst;
                    }

                    public void setICMSST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSST value) {
                        this.icmsst = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 getICMSSN101() {
                        return icmssn101;
                    }

                    public void setICMSSN101(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 value) {
                        this.icmssn101 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 getICMSSN102() {
                        return icmssn102;
                    }

                    public void setICMSSN102(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 value) {
                        this.icmssn102 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 getICMSSN201() {
                        return icmssn201;
                    }

                    public void setICMSSN201(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 value) {
                        this.icmssn201 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 getICMSSN202() {
                        return icmssn202;
                    }

                    public void setICMSSN202(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 value) {
                        this.icmssn202 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 getICMSSN500() {
                        return icmssn500;
                    }

                    public void setICMSSN500(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 value) {
                        this.icmssn500 = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 getICMSSN900() {
                        return icmssn900;
                    }

                    public void setICMSSN900(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        "vicms",
                        "vicmsDeson",
                        "motDesICMS"
                    })
                    public static class ICMS20 {

                        @XmlElement(required = true)
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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
                        @XmlElement(name = "vICMSDeson")
                        protected String vicmsDeson;
                        protected String motDesICMS;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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

                        public String getVICMSDeson() {
                            return vicmsDeson;
                        }

                        public void setVICMSDeson(String value) {
                            this.vicmsDeson = value;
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
                        "modBCST",
                        "pmvast",
                        "pRedBCST",
                        "vbcst",
                        "picmsst",
                        "vicmsst",
                        "vicmsDeson",
                        "motDesICMS"
                    })
                    public static class ICMS30 {

                        @XmlElement(required = true)
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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
                        @XmlElement(name = "vICMSDeson")
                        protected String vicmsDeson;
                        protected String motDesICMS;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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

                        public String getVICMSDeson() {
                            return vicmsDeson;
                        }

                        public void setVICMSDeson(String value) {
                            this.vicmsDeson = value;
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
                        "vicmsDeson",
                        "motDesICMS"
                    })
                    public static class ICMS40 {

                        @XmlElement(required = true)
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "vICMSDeson")
                        protected String vicmsDeson;
                        protected String motDesICMS;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
                            this.orig = value;
                        }

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public String getVICMSDeson() {
                            return vicmsDeson;
                        }

                        public void setVICMSDeson(String value) {
                            this.vicmsDeson = value;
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
                        "vicmsOp",
                        "pDif",
                        "vicmsDif",
                        "vicms"
                    })
                    public static class ICMS51 {

                        @XmlElement(required = true)
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        protected String modBC;
                        protected String pRedBC;
                        @XmlElement(name = "vBC")
                        protected String vbc;
                        @XmlElement(name = "pICMS")
                        protected String picms;
                        @XmlElement(name = "vICMSOp")
                        protected String vicmsOp;
                        protected String pDif;
                        @XmlElement(name = "vICMSDif")
                        protected String vicmsDif;
                        @XmlElement(name = "vICMS")
                        protected String vicms;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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

                        public String getVICMSOp() {
                            return vicmsOp;
                        }

                        public void setVICMSOp(String value) {
                            this.vicmsOp = value;
                        }

                        public String getPDif() {
                            return pDif;
                        }

                        public void setPDif(String value) {
                            this.pDif = value;
                        }

                        public String getVICMSDif() {
                            return vicmsDif;
                        }

                        public void setVICMSDif(String value) {
                            this.vicmsDif = value;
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "vBCSTRet")
                        protected String vbcstRet;
                        @XmlElement(name = "vICMSSTRet")
                        protected String vicmsstRet;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        "vicmsst",
                        "vicmsDeson",
                        "motDesICMS"
                    })
                    public static class ICMS70 {

                        @XmlElement(required = true)
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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
                        @XmlElement(name = "vICMSDeson")
                        protected String vicmsDeson;
                        protected String motDesICMS;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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

                        public String getVICMSDeson() {
                            return vicmsDeson;
                        }

                        public void setVICMSDeson(String value) {
                            this.vicmsDeson = value;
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
                        "vicmsDeson",
                        "motDesICMS"
                    })
                    public static class ICMS90 {

                        @XmlElement(required = true)
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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
                        @XmlElement(name = "vICMSDeson")
                        protected String vicmsDeson;
                        protected String motDesICMS;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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

                        public String getVICMSDeson() {
                            return vicmsDeson;
                        }

                        public void setVICMSDeson(String value) {
                            this.vicmsDeson = value;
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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
                        @XmlSchemaType(name = "string")
                        protected TUf ufst;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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

                        public TUf getUFST() {
                            return ufst;
                        }

                        public void setUFST(TUf value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
                        @XmlElement(name = "CSOSN", required = true)
                        protected String csosn;
                        @XmlElement(required = true)
                        protected String pCredSN;
                        @XmlElement(required = true)
                        protected String vCredICMSSN;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
                        @XmlElement(name = "CSOSN", required = true)
                        protected String csosn;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
                        @XmlElement(name = "CSOSN", required = true)
                        protected String csosn;
                        @XmlElement(name = "vBCSTRet")
                        protected String vbcstRet;
                        @XmlElement(name = "vICMSSTRet")
                        protected String vicmsstRet;

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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
                        @XmlSchemaType(name = "string")
                        protected Torig orig;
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

                        public Torig getOrig() {
                            return orig;
                        }

                        public void setOrig(Torig value) {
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


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "vbc",
                    "vAliq",
                    "vissqn",
                    "cMunFG",
                    "cListServ",
                    "vDeducao",
                    "vOutro",
                    "vDescIncond",
                    "vDescCond",
                    "vissRet",
                    "indISS",
                    "cServico",
                    "cMun",
                    "cPais",
                    "nProcesso",
                    "indIncentivo"
                })
                public static class ISSQN {

                    @XmlElement(name = "vBC", required = true)
                    protected String vbc;
                    @XmlElement(required = true)
                    protected String vAliq;
                    @XmlElement(name = "vISSQN", required = true)
                    protected String vissqn;
                    @XmlElement(required = true)
                    protected String cMunFG;
                    @XmlElement(required = true)
                    protected String cListServ;
                    protected String vDeducao;
                    protected String vOutro;
                    protected String vDescIncond;
                    protected String vDescCond;
                    @XmlElement(name = "vISSRet")
                    protected String vissRet;
                    @XmlElement(required = true)
                    protected String indISS;
                    protected String cServico;
                    protected String cMun;
                    protected String cPais;
                    protected String nProcesso;
                    @XmlElement(required = true)
                    protected String indIncentivo;

                    public String getVBC() {
                        return vbc;
                    }

                    public void setVBC(String value) {
                        this.vbc = value;
                    }

                    public String getVAliq() {
                        return vAliq;
                    }

                    public void setVAliq(String value) {
                        this.vAliq = value;
                    }

                    public String getVISSQN() {
                        return vissqn;
                    }

                    public void setVISSQN(String value) {
                        this.vissqn = value;
                    }

                    public String getCMunFG() {
                        return cMunFG;
                    }

                    public void setCMunFG(String value) {
                        this.cMunFG = value;
                    }

                    public String getCListServ() {
                        return cListServ;
                    }

                    public void setCListServ(String value) {
                        this.cListServ = value;
                    }

                    public String getVDeducao() {
                        return vDeducao;
                    }

                    public void setVDeducao(String value) {
                        this.vDeducao = value;
                    }

                    public String getVOutro() {
                        return vOutro;
                    }

                    public void setVOutro(String value) {
                        this.vOutro = value;
                    }

                    public String getVDescIncond() {
                        return vDescIncond;
                    }

                    public void setVDescIncond(String value) {
                        this.vDescIncond = value;
                    }

                    public String getVDescCond() {
                        return vDescCond;
                    }

                    public void setVDescCond(String value) {
                        this.vDescCond = value;
                    }

                    public String getVISSRet() {
                        return vissRet;
                    }

                    public void setVISSRet(String value) {
                        this.vissRet = value;
                    }

                    public String getIndISS() {
                        return indISS;
                    }

                    public void setIndISS(String value) {
                        this.indISS = value;
                    }

                    public String getCServico() {
                        return cServico;
                    }

                    public void setCServico(String value) {
                        this.cServico = value;
                    }

                    public String getCMun() {
                        return cMun;
                    }

                    public void setCMun(String value) {
                        this.cMun = value;
                    }

                    public String getCPais() {
                        return cPais;
                    }

                    public void setCPais(String value) {
                        this.cPais = value;
                    }

                    public String getNProcesso() {
                        return nProcesso;
                    }

                    public void setNProcesso(String value) {
                        this.nProcesso = value;
                    }

                    public String getIndIncentivo() {
                        return indIncentivo;
                    }

                    public void setIndIncentivo(String value) {
                        this.indIncentivo = value;
                    }

                }


                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                    "pisAliq",
                    "pisQtde",
                    "pisnt",
                    "pisOutr"
                })
                public static class PIS {

                    @XmlElement(name = "PISAliq")
                    protected TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq;
                    @XmlElement(name = "PISQtde")
                    protected TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde;
                    @XmlElement(name = "PISNT")
                    protected TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt;
                    @XmlElement(name = "PISOutr")
                    protected TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr;

                    public TNFe.InfNFe.Det.Imposto.PIS.PISAliq getPISAliq() {
                        return pisAliq;
                    }

                    public void setPISAliq(TNFe.InfNFe.Det.Imposto.PIS.PISAliq value) {
                        this.pisAliq = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.PIS.PISQtde getPISQtde() {
                        return pisQtde;
                    }

                    public void setPISQtde(TNFe.InfNFe.Det.Imposto.PIS.PISQtde value) {
                        this.pisQtde = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.PIS.PISNT getPISNT() {
                        return pisnt;
                    }

                    public void setPISNT(TNFe.InfNFe.Det.Imposto.PIS.PISNT value) {
                        this.pisnt = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.PIS.PISOutr getPISOutr() {
                        return pisOutr;
                    }

                    public void setPISOutr(TNFe.InfNFe.Det.Imposto.PIS.PISOutr value) {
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
                        @XmlElement(name = "vPIS", required = true)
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
                        "cst",
                        "qbcProd",
                        "vAliqProd",
                        "vpis"
                    })
                    public static class PISQtde {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "qBCProd", required = true)
                        protected String qbcProd;
                        @XmlElement(required = true)
                        protected String vAliqProd;
                        @XmlElement(name = "vPIS", required = true)
                        protected String vpis;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public String getQBCProd() {
                            return qbcProd;
                        }

                        public void setQBCProd(String value) {
                            this.qbcProd = value;
                        }

                        public String getVAliqProd() {
                            return vAliqProd;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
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
                        "vbc",
                        "ppis",
                        "qbcProd",
                        "vAliqProd",
                        "vpis"
                    })
                    public static class PISOutr {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "vBC")
                        protected String vbc;
                        @XmlElement(name = "pPIS")
                        protected String ppis;
                        @XmlElement(name = "qBCProd")
                        protected String qbcProd;
                        protected String vAliqProd;
                        @XmlElement(name = "vPIS", required = true)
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

                        public String getQBCProd() {
                            return qbcProd;
                        }

                        public void setQBCProd(String value) {
                            this.qbcProd = value;
                        }

                        public String getVAliqProd() {
                            return vAliqProd;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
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
                    "cofinsQtde",
                    "cofinsnt",
                    "cofinsOutr"
                })
                public static class COFINS {

                    @XmlElement(name = "COFINSAliq")
                    protected TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq;
                    @XmlElement(name = "COFINSQtde")
                    protected TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde;
                    @XmlElement(name = "COFINSNT")
                    protected TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsnt;
                    @XmlElement(name = "COFINSOutr")
                    protected TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr;

                    public TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq getCOFINSAliq() {
                        return cofinsAliq;
                    }

                    public void setCOFINSAliq(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq value) {
                        this.cofinsAliq = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde getCOFINSQtde() {
                        return cofinsQtde;
                    }

                    public void setCOFINSQtde(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde value) {
                        this.cofinsQtde = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT getCOFINSNT() {
                        return cofinsnt;
                    }

                    public void setCOFINSNT(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT value) {
                        this.cofinsnt = value;
                    }

                    public TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr getCOFINSOutr() {
                        return cofinsOutr;
                    }

                    public void setCOFINSOutr(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr value) {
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
                        @XmlElement(name = "vCOFINS", required = true)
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
                        "cst",
                        "qbcProd",
                        "vAliqProd",
                        "vcofins"
                    })
                    public static class COFINSQtde {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "qBCProd", required = true)
                        protected String qbcProd;
                        @XmlElement(required = true)
                        protected String vAliqProd;
                        @XmlElement(name = "vCOFINS", required = true)
                        protected String vcofins;

                        public String getCST() {
                            return cst;
                        }

                        public void setCST(String value) {
                            this.cst = value;
                        }

                        public String getQBCProd() {
                            return qbcProd;
                        }

                        public void setQBCProd(String value) {
                            this.qbcProd = value;
                        }

                        public String getVAliqProd() {
                            return vAliqProd;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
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
                        "vbc",
                        "pcofins",
                        "qbcProd",
                        "vAliqProd",
                        "vcofins"
                    })
                    public static class COFINSOutr {

                        @XmlElement(name = "CST", required = true)
                        protected String cst;
                        @XmlElement(name = "vBC")
                        protected String vbc;
                        @XmlElement(name = "pCOFINS")
                        protected String pcofins;
                        @XmlElement(name = "qBCProd")
                        protected String qbcProd;
                        protected String vAliqProd;
                        @XmlElement(name = "vCOFINS", required = true)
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

                        public String getQBCProd() {
                            return qbcProd;
                        }

                        public void setQBCProd(String value) {
                            this.qbcProd = value;
                        }

                        public String getVAliqProd() {
                            return vAliqProd;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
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


            // The layout 3.10 class also carries the DI and detExport lists and a choice among
            // veicProd, med, arma, comb and nRECOPI, none of which are fields here except nRECOPI.
            // In this stub, nrecopi is a plain optional element rather than one branch of that
            // choice.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "cProd",
                "cean",
                "xProd",
                "ncm",
                "nve",
                "cest",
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
                "nItemPed",
                "nfci",
                "nrecopi"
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
                @XmlElement(name = "NVE")
                protected List<String> nve;
                @XmlElement(name = "CEST")
                protected String cest;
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
                @XmlElement(name = "nFCI")
                protected String nfci;
                @XmlElement(name = "nRECOPI")
                protected String nrecopi;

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

                public List<String> getNVE() {
                    if (nve == null) {
                        nve = new ArrayList<String>();
                    }
                    return this.nve;
                }

                public String getCEST() {
                    return cest;
                }

                public void setCEST(String value) {
                    this.cest = value;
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

                public String getNFCI() {
                    return nfci;
                }

                public void setNFCI(String value) {
                    this.nfci = value;
                }

                public String getNRECOPI() {
                    return nrecopi;
                }

                public void setNRECOPI(String value) {
                    this.nrecopi = value;
                }

            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cnpj",
            "cpf",
            "xNome",
            "xFant",
            "enderEmit",
            "ie",
            "iest",
            "im",
            "cnae",
            "crt"
        })
        public static class Emit {

            @XmlElement(name = "CNPJ")
            protected String cnpj;
            @XmlElement(name = "CPF")
            protected String cpf;
            @XmlElement(required = true)
            protected String xNome;
            protected String xFant;
            @XmlElement(required = true)
            protected TEnderEmi enderEmit;
            @XmlElement(name = "IE", required = true)
            protected String ie;
            @XmlElement(name = "IEST")
            protected String iest;
            @XmlElement(name = "IM")
            protected String im;
            @XmlElement(name = "CNAE")
            protected String cnae;
            @XmlElement(name = "CRT", required = true)
            protected String crt;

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

            public String getXFant() {
                return xFant;
            }

            public void setXFant(String value) {
                this.xFant = value;
            }

            public TEnderEmi getEnderEmit() {
                return enderEmit;
            }

            public void setEnderEmit(TEnderEmi value) {
                this.enderEmit = value;
            }

            public String getIE() {
                return ie;
            }

            public void setIE(String value) {
                this.ie = value;
            }

            public String getIEST() {
                return iest;
            }

            public void setIEST(String value) {
                this.iest = value;
            }

            public String getIM() {
                return im;
            }

            public void setIM(String value) {
                this.im = value;
            }

            public String getCNAE() {
                return cnae;
            }

            public void setCNAE(String value) {
                this.cnae = value;
            }

            public String getCRT() {
                return crt;
            }

            public void setCRT(String value) {
                this.crt = value;
            }

        }


        // Unlike the layout 3.10 class, this stub has no NFref list for referenced documents, so
        // referenced notes cannot be carried in ide here.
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
            @XmlSchemaType(name = "string")
            protected TCodUfIBGE cuf;
            @XmlElement(name = "cNF", required = true)
            protected String cnf;
            @XmlElement(required = true)
            protected String natOp;
            @XmlElement(required = true)
            protected String indPag;
            @XmlElement(required = true)
            @XmlSchemaType(name = "string")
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
            @XmlSchemaType(name = "string")
            protected TAmb tpAmb;
            @XmlElement(required = true)
            @XmlSchemaType(name = "string")
            protected TFinNFe finNFe;
            @XmlElement(required = true)
            protected String indFinal;
            @XmlElement(required = true)
            protected String indPres;
            @XmlElement(required = true)
            @XmlSchemaType(name = "string")
            protected TProcEmi procEmi;
            @XmlElement(required = true)
            protected String verProc;
            protected String dhCont;
            protected String xJust;

            public TCodUfIBGE getCUF() {
                return cuf;
            }

            public void setCUF(TCodUfIBGE value) {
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

            public TAmb getTpAmb() {
                return tpAmb;
            }

            public void setTpAmb(TAmb value) {
                this.tpAmb = value;
            }

            public TFinNFe getFinNFe() {
                return finNFe;
            }

            public void setFinNFe(TFinNFe value) {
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

            public TProcEmi getProcEmi() {
                return procEmi;
            }

            public void setProcEmi(TProcEmi value) {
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


        // Only the two free-text fields are mapped here, while the layout 3.10 class also holds
        // the obsCont, obsFisco and procRef lists.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "infAdFisco",
            "infCpl"
        })
        public static class InfAdic {

            protected String infAdFisco;
            protected String infCpl;

            public String getInfAdFisco() {
                return infAdFisco;
            }

            public void setInfAdFisco(String value) {
                this.infAdFisco = value;
            }

            public String getInfCpl() {
                return infCpl;
            }

            public void setInfCpl(String value) {
                this.infCpl = value;
            }

        }


        // The layout 3.10 class also has a card group for card payment data after vPag, which this
        // stub leaves out.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "tPag",
            "vPag"
        })
        public static class Pag {

            @XmlElement(required = true)
            protected String tPag;
            @XmlElement(required = true)
            protected String vPag;

            public String getTPag() {
                return tPag;
            }

            public void setTPag(String value) {
                this.tPag = value;
            }

            public String getVPag() {
                return vPag;
            }

            public void setVPag(String value) {
                this.vPag = value;
            }

        }


        // Only ICMSTot is mapped here, while the layout 3.10 class also has the optional ISSQNtot
        // and retTrib totals groups.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "icmsTot"
        })
        public static class Total {

            @XmlElement(name = "ICMSTot", required = true)
            protected TNFe.InfNFe.Total.ICMSTot icmsTot;

            public TNFe.InfNFe.Total.ICMSTot getICMSTot() {
                return icmsTot;
            }

            public void setICMSTot(TNFe.InfNFe.Total.ICMSTot value) {
                this.icmsTot = value;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "vbc",
                "vicms",
                "vicmsDeson",
                "vfcpufDest",
                "vicmsufDest",
                "vicmsufRemet",
                "vbcst",
                "vst",
                "vProd",
                "vFrete",
                "vSeg",
                "vDesc",
                "vii",
                "vipi",
                "vpis",
                "vcofins",
                "vOutro",
                "vnf",
                "vTotTrib"
            })
            public static class ICMSTot {

                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                @XmlElement(name = "vICMS", required = true)
                protected String vicms;
                @XmlElement(name = "vICMSDeson", required = true)
                protected String vicmsDeson;
                @XmlElement(name = "vFCPUFDest")
                protected String vfcpufDest;
                @XmlElement(name = "vICMSUFDest")
                protected String vicmsufDest;
                @XmlElement(name = "vICMSUFRemet")
                protected String vicmsufRemet;
                @XmlElement(name = "vBCST", required = true)
                protected String vbcst;
                @XmlElement(name = "vST", required = true)
                protected String vst;
                @XmlElement(required = true)
                protected String vProd;
                @XmlElement(required = true)
                protected String vFrete;
                @XmlElement(required = true)
                protected String vSeg;
                @XmlElement(required = true)
                protected String vDesc;
                @XmlElement(name = "vII", required = true)
                protected String vii;
                @XmlElement(name = "vIPI", required = true)
                protected String vipi;
                @XmlElement(name = "vPIS", required = true)
                protected String vpis;
                @XmlElement(name = "vCOFINS", required = true)
                protected String vcofins;
                @XmlElement(required = true)
                protected String vOutro;
                @XmlElement(name = "vNF", required = true)
                protected String vnf;
                protected String vTotTrib;

                public String getVBC() {
                    return vbc;
                }

                public void setVBC(String value) {
                    this.vbc = value;
                }

                public String getVICMS() {
                    return vicms;
                }

                public void setVICMS(String value) {
                    this.vicms = value;
                }

                public String getVICMSDeson() {
                    return vicmsDeson;
                }

                public void setVICMSDeson(String value) {
                    this.vicmsDeson = value;
                }

                public String getVFCPUFDest() {
                    return vfcpufDest;
                }

                public void setVFCPUFDest(String value) {
                    this.vfcpufDest = value;
                }

                public String getVICMSUFDest() {
                    return vicmsufDest;
                }

                public void setVICMSUFDest(String value) {
                    this.vicmsufDest = value;
                }

                public String getVICMSUFRemet() {
                    return vicmsufRemet;
                }

                public void setVICMSUFRemet(String value) {
                    this.vicmsufRemet = value;
                }

                public String getVBCST() {
                    return vbcst;
                }

                public void setVBCST(String value) {
                    this.vbcst = value;
                }

                public String getVST() {
                    return vst;
                }

                public void setVST(String value) {
                    this.vst = value;
                }

                public String getVProd() {
                    return vProd;
                }

                public void setVProd(String value) {
                    this.vProd = value;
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

                public String getVII() {
                    return vii;
                }

                public void setVII(String value) {
                    this.vii = value;
                }

                public String getVIPI() {
                    return vipi;
                }

                public void setVIPI(String value) {
                    this.vipi = value;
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

                public String getVOutro() {
                    return vOutro;
                }

                public void setVOutro(String value) {
                    this.vOutro = value;
                }

                public String getVNF() {
                    return vnf;
                }

                public void setVNF(String value) {
                    this.vnf = value;
                }

                public String getVTotTrib() {
                    return vTotTrib;
                }

                public void setVTotTrib(String value) {
                    this.vTotTrib = value;
                }

            }

        }


        // This stub maps only modFrete, vagao and balsa. The layout 3.10 class also has
        // transporta, retTransp, veicTransp, the reboque list and the vol list, and there vagao
        // and balsa sit in a choice with veicTransp and reboque rather than standing alone as
        // here.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "modFrete",
            "vagao",
            "balsa"
        })
        public static class Transp {

            @XmlElement(required = true)
            protected String modFrete;
            protected String vagao;
            protected String balsa;

            public String getModFrete() {
                return modFrete;
            }

            public void setModFrete(String value) {
                this.modFrete = value;
            }

            public String getVagao() {
                return vagao;
            }

            public void setVagao(String value) {
                this.vagao = value;
            }

            public String getBalsa() {
                return balsa;
            }

            public void setBalsa(String value) {
                this.balsa = value;
            }

        }

    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "qrCode"
    })
    public static class InfNFeSupl {

        @XmlElement(required = true)
        protected String qrCode;

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String value) {
            this.qrCode = value;
        }

    }

}
