// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TAmb (environment): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TAmb")
@XmlEnum
public enum TAmb {

	@XmlEnumValue("1")
	VALUE_1("1"),
	@XmlEnumValue("2")
	VALUE_2("2");
	private final String value;

	TAmb(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static TAmb fromValue(String v) {
		for (TAmb c: TAmb.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
