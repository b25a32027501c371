// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TMod (document model): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMod")
@XmlEnum
public enum TMod {

	@XmlEnumValue("55")
	VALUE_55("55"),
	@XmlEnumValue("65")
	VALUE_65("65");
	private final String value;

	TMod(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static TMod fromValue(String v) {
		for (TMod c: TMod.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
