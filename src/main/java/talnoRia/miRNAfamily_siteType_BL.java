/*
 * Groups a miRNA, a site type and an integer BL, and miRNAfamily_siteType_BL_cmp orders these
 * groups.
 */
package talnoRia;

class miRNAfamily_siteType_BL {

    String miR;
    String siteType;
    int BL;

    miRNAfamily_siteType_BL(String _miR, String _siteType, int _BL) {
        miR = _miR;
        siteType = _siteType;
        BL = _BL;
    }
}
