// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TEnderEmi (issuer's address): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEnderEmi", propOrder = {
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
public class TEnderEmi {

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
	@XmlSchemaType(name = "string")
	protected TUfEmi uf;
	@XmlElement(name = "CEP", required = true)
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

	public TUfEmi getUF() {
		return uf;
	}

	public void setUF(TUfEmi value) {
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
