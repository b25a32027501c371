// Stand-in for the NF-e library's JAXB class of NF-e consulta situação layout 3.10 (PL_008i2), simple type TAmb: no registry serves it.

package nfe.schemas.PL_008i2.consulta2;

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
