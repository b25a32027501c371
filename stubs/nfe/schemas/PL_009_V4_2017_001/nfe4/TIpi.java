// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TIpi (IPI tax): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TIpi", propOrder = {
	"cnpjProd",
	"cSelo",
	"qSelo",
	"cEnq",
	"ipiTrib",
	"ipint"
})
public class TIpi {

	@XmlElement(name = "CNPJProd")
	protected String cnpjProd;
	protected String cSelo;
	protected String qSelo;
	@XmlElement(required = true)
	protected String cEnq;
	@XmlElement(name = "IPITrib")
	protected TIpi.IPITrib ipiTrib;
	@XmlElement(name = "IPINT")
	protected TIpi.IPINT ipint;

	public String getCNPJProd() {
		return cnpjProd;
	}

	public void setCNPJProd(String value) {
		this.cnpjProd = value;
	}

	public String getCSelo() {
		return cSelo;
	}

	public void setCSelo(String value) {
		this.cSelo = value;
	}

	public String getQSelo() {
		return qSelo;
	}

	public void setQSelo(String value) {
		this.qSelo = value;
	}

	public String getCEnq() {
		return cEnq;
	}

	public void setCEnq(String value) {
		this.cEnq = value;
	}

	public TIpi.IPITrib getIPITrib() {
		return ipiTrib;
	}

	public void setIPITrib(TIpi.IPITrib value) {
		this.ipiTrib = value;
	}

	public TIpi.IPINT getIPINT() {
		return ipint;
	}

	public void setIPINT(TIpi.IPINT value) {
		this.ipint = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
		"cst",
		"vbc",
		"pipi",
		"qUnid",
		"vUnid",
		"vipi"
	})
	public static class IPITrib {

		@XmlElement(name = "CST", required = true)
		protected String cst;
		@XmlElement(name = "vBC")
		protected String vbc;
		@XmlElement(name = "pIPI")
		protected String pipi;
		protected String qUnid;
		protected String vUnid;
		@XmlElement(name = "vIPI", required = true)
		protected String vipi;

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

		public String getPIPI() {
			return pipi;
		}

		public void setPIPI(String value) {
			this.pipi = value;
		}

		public String getQUnid() {
			return qUnid;
		}

		public void setQUnid(String value) {
			this.qUnid = value;
		}

		public String getVUnid() {
			return vUnid;
		}

		public void setVUnid(String value) {
			this.vUnid = value;
		}

		public String getVIPI() {
			return vipi;
		}

		public void setVIPI(String value) {
			this.vipi = value;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
		"cst"
	})
	public static class IPINT {

		@XmlElement(name = "CST", required = true)
		protected String cst;

		public String getCST() {
			return cst;
		}

		public void setCST(String value) {
			this.cst = value;
		}
	}
}
