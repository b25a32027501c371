// Stand-in for the NF-e library's JAXB class of layout 2.00, type TNFe: no registry serves it.

package nfe.schemas.nfe2;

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
 * Maps only part of the NF-e 2.00 layout onto JAXB fields, unlike the NF-e library's classes,
 * which cover the whole layout: an element with no field below has nowhere to go when XML is read
 * into these objects, and it is never written back out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNFe", propOrder = {
    "infNFe",
    "signature"
})
@XmlRootElement(name = "NFe")
public class TNFe {

    @XmlElement(required = true)
    protected TNFe.InfNFe infNFe;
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


    // In this stub infNFe holds only ide, emit, dest, det, total and cobr. The NF-e 2.00 schema
    // also places avulsa, retirada, entrega, transp, infAdic, exporta, compra and cana here, with
    // transp required, and the library's class has fields for all of them.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "ide",
        "emit",
        "dest",
        "det",
        "total",
        "cobr"
    })
    public static class InfNFe {

        @XmlElement(required = true)
        protected TNFe.InfNFe.Ide ide;
        @XmlElement(required = true)
        protected TNFe.InfNFe.Emit emit;
        @XmlElement(required = true)
        protected Dest dest;
        protected List<Det> det;
        @XmlElement(required = true)
        protected TNFe.InfNFe.Total total;
        protected TNFe.InfNFe.Cobr cobr;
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

        public TNFe.InfNFe.Emit getEmit() {
            return emit;
        }

        public void setEmit(TNFe.InfNFe.Emit value) {
            this.emit = value;
        }

        public Dest getDest() {
            return dest;
        }

        public void setDest(Dest value) {
            this.dest = value;
        }

        public List<Det> getDet() {
            if (det == null) {
                det = new ArrayList<Det>();
            }
            return this.det;
        }

        public TNFe.InfNFe.Total getTotal() {
            return total;
        }

        public void setTotal(TNFe.InfNFe.Total value) {
            this.total = value;
        }

        public TNFe.InfNFe.Cobr getCobr() {
            return cobr;
        }

        public void setCobr(TNFe.InfNFe.Cobr value) {
            this.cobr = value;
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


        // This stub's Ide has no NFref list. The NF-e 2.00 schema puts that list between cMunFG
        // and tpImp for referenced documents, and the library's class maps it.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "cuf",
            "cnf",
            "natOp",
            "indPag",
            "mod",
            "serie",
            "nnf",
            "dEmi",
            "dSaiEnt",
            "hSaiEnt",
            "tpNF",
            "cMunFG",
            "tpImp",
            "tpEmis",
            "cdv",
            "tpAmb",
            "finNFe",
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
            protected String mod;
            @XmlElement(required = true)
            protected String serie;
            @XmlElement(name = "nNF", required = true)
            protected String nnf;
            @XmlElement(required = true)
            protected String dEmi;
            protected String dSaiEnt;
            protected String hSaiEnt;
            @XmlElement(required = true)
            protected String tpNF;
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

            public String getNNF() {
                return nnf;
            }

            public void setNNF(String value) {
                this.nnf = value;
            }

            public String getDEmi() {
                return dEmi;
            }

            public void setDEmi(String value) {
                this.dEmi = value;
            }

            public String getDSaiEnt() {
                return dSaiEnt;
            }

            public void setDSaiEnt(String value) {
                this.dSaiEnt = value;
            }

            public String getHSaiEnt() {
                return hSaiEnt;
            }

            public void setHSaiEnt(String value) {
                this.hSaiEnt = value;
            }

            public String getTpNF() {
                return tpNF;
            }

            public void setTpNF(String value) {
                this.tpNF = value;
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
            protected TNFe.InfNFe.Emit.EnderEmit enderEmit;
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

            public TNFe.InfNFe.Emit.EnderEmit getEnderEmit() {
                return enderEmit;
            }

            public void setEnderEmit(TNFe.InfNFe.Emit.EnderEmit value) {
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


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "xLgr",
                "nro",
                "xCpl",
                "xBairro",
                "cMun",
                "xMun",
                "uf",
                "cep",
                "cPais",
                "xPais",
                "fone"
            })
            public static class EnderEmit {

                @XmlElement(required = true)
                protected String xLgr;
                @XmlElement(required = true)
                protected String nro;
                protected String xCpl;
                @XmlElement(required = true)
                protected String xBairro;
                @XmlElement(required = true)
                protected String cMun;
                @XmlElement(required = true)
                protected String xMun;
                @XmlElement(name = "UF", required = true)
                protected String uf;
                @XmlElement(name = "CEP")
                protected String cep;
                protected String cPais;
                protected String xPais;
                protected String fone;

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

                public String getCMun() {
                    return cMun;
                }

                public void setCMun(String value) {
                    this.cMun = value;
                }

                public String getXMun() {
                    return xMun;
                }

                public void setXMun(String value) {
                    this.xMun = value;
                }

                public String getUF() {
                    return uf;
                }

                public void setUF(String value) {
                    this.uf = value;
                }

                public String getCEP() {
                    return cep;
                }

                public void setCEP(String value) {
                    this.cep = value;
                }

                public String getCPais() {
                    return cPais;
                }

                public void setCPais(String value) {
                    this.cPais = value;
                }

                public String getXPais() {
                    return xPais;
                }

                public void setXPais(String value) {
                    this.xPais = value;
                }

                public String getFone() {
                    return fone;
                }

                public void setFone(String value) {
                    this.fone = value;
                }

            }

        }


        // Total here carries only ICMSTot, while the NF-e 2.00 schema and the library's class also
        // provide the optional ISSQNtot and retTrib groups.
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
                "vnf"
            })
            public static class ICMSTot {

                @XmlElement(name = "vBC", required = true)
                protected String vbc;
                @XmlElement(name = "vICMS", required = true)
                protected String vicms;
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

            }

        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "fat",
            "dup"
        })
        public static class Cobr {

            protected TNFe.InfNFe.Cobr.Fat fat;
            protected List<Dup> dup;

            public TNFe.InfNFe.Cobr.Fat getFat() {
                return fat;
            }

            public void setFat(TNFe.InfNFe.Cobr.Fat value) {
                this.fat = value;
            }

            public List<Dup> getDup() {
                if (dup == null) {
                    dup = new ArrayList<Dup>();
                }
                return this.dup;
            }


            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "nFat",
                "vOrig",
                "vDesc",
                "vLiq"
            })
            public static class Fat {

                protected String nFat;
                protected String vOrig;
                protected String vDesc;
                protected String vLiq;

                public String getNFat() {
                    return nFat;
                }

                public void setNFat(String value) {
                    this.nFat = value;
                }

                public String getVOrig() {
                    return vOrig;
                }

                public void setVOrig(String value) {
                    this.vOrig = value;
                }

                public String getVDesc() {
                    return vDesc;
                }

                public void setVDesc(String value) {
                    this.vDesc = value;
                }

                public String getVLiq() {
                    return vLiq;
                }

                public void setVLiq(String value) {
                    this.vLiq = value;
                }

            }

        }

    }

}
