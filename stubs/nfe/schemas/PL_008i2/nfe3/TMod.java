// Stand-in for the NF-e library's JAXB class of NF-e layout 3.10 (PL_008i2), simple type TMod: no registry serves it.

package nfe.schemas.PL_008i2.nfe3;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;


@XmlType(name = "TMod")
@XmlEnum
public enum TMod {

    @XmlEnumValue("55")
    VALUE_1("55"),
    @XmlEnumValue("65")
    VALUE_2("65");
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
