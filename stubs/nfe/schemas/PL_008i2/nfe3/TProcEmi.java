// Stand-in for the NF-e library's JAXB class of NF-e layout 3.10 (PL_008i2), simple type TProcEmi: no registry serves it.

package nfe.schemas.PL_008i2.nfe3;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;


@XmlType(name = "TProcEmi")
@XmlEnum
public enum TProcEmi {

    @XmlEnumValue("0")
    VALUE_1("0"),
    @XmlEnumValue("1")
    VALUE_2("1"),
    @XmlEnumValue("2")
    VALUE_3("2"),
    @XmlEnumValue("3")
    VALUE_4("3");
    private final String value;

    TProcEmi(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TProcEmi fromValue(String v) {
        for (TProcEmi c: TProcEmi.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
