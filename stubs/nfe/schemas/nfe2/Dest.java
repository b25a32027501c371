// Stand-in for the NF-e library's JAXB class of layout 2.00, element dest: no registry serves it.

package nfe.schemas.nfe2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * JAXB binding for the recipient block of a layout 2.00 invoice: identification strings plus a
 * nested EnderDest address, all read and written straight through the fields. CNPJ and CPF are
 * separate optional fields, so nothing stops a caller from setting both or neither.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cnpj",
    "cpf",
    "xNome",
    "enderDest",
    "ie",
    "isuf",
    "email"
})
@XmlRootElement(name = "dest")
public class Dest {

    @XmlElement(name = "CNPJ")
    protected String cnpj;
    @XmlElement(name = "CPF")
    protected String cpf;
    @XmlElement(required = true)
    protected String xNome;
    @XmlElement(required = true)
    protected Dest.EnderDest enderDest;
    @XmlElement(name = "IE", required = true)
    protected String ie;
    @XmlElement(name = "ISUF")
    protected String isuf;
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

    public String getXNome() {
        return xNome;
    }

    public void setXNome(String value) {
        this.xNome = value;
    }

    public Dest.EnderDest getEnderDest() {
        return enderDest;
    }

    public void setEnderDest(Dest.EnderDest value) {
        this.enderDest = value;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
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
    public static class EnderDest {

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
