// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type Torig (origin of the goods): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Torig")
@XmlEnum
public enum Torig {

	@XmlEnumValue("0")
	VALUE_0("0"),
	@XmlEnumValue("1")
	VALUE_1("1"),
	@XmlEnumValue("2")
	VALUE_2("2"),
	@XmlEnumValue("3")
	VALUE_3("3"),
	@XmlEnumValue("4")
	VALUE_4("4"),
	@XmlEnumValue("5")
	VALUE_5("5"),
	@XmlEnumValue("6")
	VALUE_6("6"),
	@XmlEnumValue("7")
	VALUE_7("7"),
	@XmlEnumValue("8")
	VALUE_8("8");
	private final String value;

	Torig(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static Torig fromValue(String v) {
		for (Torig c: Torig.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
