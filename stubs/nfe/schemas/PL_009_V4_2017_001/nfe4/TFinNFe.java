// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TFinNFe (purpose): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TFinNFe")
@XmlEnum
public enum TFinNFe {

	@XmlEnumValue("1")
	VALUE_1("1"),
	@XmlEnumValue("2")
	VALUE_2("2"),
	@XmlEnumValue("3")
	VALUE_3("3"),
	@XmlEnumValue("4")
	VALUE_4("4");
	private final String value;

	TFinNFe(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static TFinNFe fromValue(String v) {
		for (TFinNFe c: TFinNFe.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
