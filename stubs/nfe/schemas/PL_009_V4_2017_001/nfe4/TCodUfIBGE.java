// Stand-in for the NF-e library's JAXB class of the NF-e 4.00 layout, type TCodUfIBGE (IBGE state codes): no registry serves it.
package nfe.schemas.PL_009_V4_2017_001.nfe4;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TCodUfIBGE")
@XmlEnum
public enum TCodUfIBGE {

	@XmlEnumValue("11")
	VALUE_11("11"),
	@XmlEnumValue("12")
	VALUE_12("12"),
	@XmlEnumValue("13")
	VALUE_13("13"),
	@XmlEnumValue("14")
	VALUE_14("14"),
	@XmlEnumValue("15")
	VALUE_15("15"),
	@XmlEnumValue("16")
	VALUE_16("16"),
	@XmlEnumValue("17")
	VALUE_17("17"),
	@XmlEnumValue("21")
	VALUE_21("21"),
	@XmlEnumValue("22")
	VALUE_22("22"),
	@XmlEnumValue("23")
	VALUE_23("23"),
	@XmlEnumValue("24")
	VALUE_24("24"),
	@XmlEnumValue("25")
	VALUE_25("25"),
	@XmlEnumValue("26")
	VALUE_26("26"),
	@XmlEnumValue("27")
	VALUE_27("27"),
	@XmlEnumValue("28")
	VALUE_28("28"),
	@XmlEnumValue("29")
	VALUE_29("29"),
	@XmlEnumValue("31")
	VALUE_31("31"),
	@XmlEnumValue("32")
	VALUE_32("32"),
	@XmlEnumValue("33")
	VALUE_33("33"),
	@XmlEnumValue("35")
	VALUE_35("35"),
	@XmlEnumValue("41")
	VALUE_41("41"),
	@XmlEnumValue("42")
	VALUE_42("42"),
	@XmlEnumValue("43")
	VALUE_43("43"),
	@XmlEnumValue("50")
	VALUE_50("50"),
	@XmlEnumValue("51")
	VALUE_51("51"),
	@XmlEnumValue("52")
	VALUE_52("52"),
	@XmlEnumValue("53")
	VALUE_53("53");
	private final String value;

	TCodUfIBGE(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static TCodUfIBGE fromValue(String v) {
		for (TCodUfIBGE c: TCodUfIBGE.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
