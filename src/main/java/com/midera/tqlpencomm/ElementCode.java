package com.midera.tqlpencomm;

/**
 * An element code (OID) read by the pen, split into its index and the SA..SD parts.
 */
public class ElementCode {
    public int index;
    public int SA;
    public int SB;
    public int SC;
    public int SD;

    @Override
    public String toString() {
        return "ElementCode{index=" + index + " SA=" + SA + " SB=" + SB + " SC=" + SC + " SD=" + SD + "}";
    }
}
