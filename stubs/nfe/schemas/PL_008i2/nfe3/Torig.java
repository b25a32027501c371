// Stand-in for the NF-e library's JAXB class of NF-e layout 3.10 (PL_008i2), simple type Torig: no registry serves it.

package nfe.schemas.PL_008i2.nfe3;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;


@XmlType(name = "Torig")
@XmlEnum
public enum Torig {

    @XmlEnumValue("0")
    VALUE_1("0"),
    @XmlEnumValue("1")
    VALUE_2("1"),
    @XmlEnumValue("2")
    VALUE_3("2"),
    @XmlEnumValue("3")
    VALUE_4("3"),
    @XmlEnumValue("4")
    VALUE_5("4"),
    @XmlEnumValue("5")
    VALUE_6("5"),
    @XmlEnumValue("6")
    VALUE_7("6"),
    @XmlEnumValue("7")
    VALUE_8("7"),
    @XmlEnumValue("8")
    VALUE_9("8");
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
