// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TUf (state): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TUf")
@XmlEnum
public enum TUf {

	AC,
	AL,
	AM,
	AP,
	BA,
	CE,
	DF,
	ES,
	GO,
	MA,
	MG,
	MS,
	MT,
	PA,
	PB,
	PE,
	PI,
	PR,
	RJ,
	RN,
	RO,
	RR,
	RS,
	SC,
	SE,
	SP,
	TO,
	EX;

	public String value() {
		return name();
	}

	public static TUf fromValue(String v) {
		return valueOf(v);
	}

}
