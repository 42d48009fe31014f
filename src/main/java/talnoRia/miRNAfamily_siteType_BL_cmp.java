/*
 * Orders entries by miRNA text, then site type text, then BL ascending, so ("a","8mer",3) comes
 * before ("a","8mer",5), which comes before ("b","6mer",1).
 */
package talnoRia;

import java.util.Comparator;

class miRNAfamily_siteType_BL_cmp implements Comparator<miRNAfamily_siteType_BL> {

    @Override
    public int compare(miRNAfamily_siteType_BL msb1, miRNAfamily_siteType_BL msb2) {
        if (msb1.miR.compareTo(msb2.miR) == 0) {
            if (msb1.siteType.compareTo(msb2.siteType) == 0) {
                return msb1.BL - msb2.BL;
            } else {
                return msb1.siteType.compareTo(msb2.siteType);
            }
        } else {
            return msb1.miR.compareTo(msb2.miR);
        }
    }
}
