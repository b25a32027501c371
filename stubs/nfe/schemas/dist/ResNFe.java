// Stand-in for the NF-e library's JAXB class of the DF-e distribution schema 1.01, element resNFe: no registry serves it.

package nfe.schemas.dist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "chNFe",
    "cnpj",
    "cpf",
    "xNome",
    "ie",
    "dhEmi",
    "tpNF",
    "vnf",
    "digVal",
    "dhRecbto",
    "nProt",
    "cSitNFe"
})
@XmlRootElement(name = "resNFe")
public class ResNFe {

    @XmlElement(required = true)
    protected String chNFe;
    @XmlElement(name = "CNPJ")
    protected String cnpj;
    @XmlElement(name = "CPF")
    protected String cpf;
    @XmlElement(required = true)
    protected String xNome;
    @XmlElement(name = "IE", required = true)
    protected String ie;
    @XmlElement(required = true)
    protected String dhEmi;
    @XmlElement(required = true)
    protected String tpNF;
    @XmlElement(name = "vNF", required = true)
    protected String vnf;
    protected String digVal;
    @XmlElement(required = true)
    protected String dhRecbto;
    @XmlElement(required = true)
    protected String nProt;
    @XmlElement(required = true)
    protected String cSitNFe;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public String getChNFe() {
        return chNFe;
    }

    public void setChNFe(String value) {
        this.chNFe = value;
    }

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

    public String getIE() {
        return ie;
    }

    public void setIE(String value) {
        this.ie = value;
    }

    public String getDhEmi() {
        return dhEmi;
    }

    public void setDhEmi(String value) {
        this.dhEmi = value;
    }

    public String getTpNF() {
        return tpNF;
    }

    public void setTpNF(String value) {
        this.tpNF = value;
    }

    public String getVNF() {
        return vnf;
    }

    public void setVNF(String value) {
        this.vnf = value;
    }

    public String getDigVal() {
        return digVal;
    }

    public void setDigVal(String value) {
        this.digVal = value;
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

    public String getCSitNFe() {
        return cSitNFe;
    }

    public void setCSitNFe(String value) {
        this.cSitNFe = value;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String value) {
        this.versao = value;
    }

}
