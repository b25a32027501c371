// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, element nfeProc (type TNfeProc): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNfeProc", propOrder = {
	"nFe",
	"protNFe"
})
@XmlRootElement(name = "nfeProc")
public class TNfeProc {

	@XmlElement(name = "NFe", required = true)
	protected TNFe nFe;
	@XmlElement(required = true)
	protected TProtNFe protNFe;
	@XmlAttribute(name = "versao", required = true)
	protected String versao;

	public TNFe getNFe() {
		return nFe;
	}

	public void setNFe(TNFe value) {
		this.nFe = value;
	}

	public TProtNFe getProtNFe() {
		return protNFe;
	}

	public void setProtNFe(TProtNFe value) {
		this.protNFe = value;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String value) {
		this.versao = value;
	}
}
