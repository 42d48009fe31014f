/*
 * Orders results by gene symbol, then transcript name, then miRNA, then site start, then site end,
 * so that filter_result sees each transcript's sites side by side and in position order.
 */
package talnoRia;

import java.util.Comparator;

class brief_result_geneSymbol_cmp implements Comparator<brief_result> {
    @Override
    public int compare(brief_result br1, brief_result br2) {
        if (!br1.geneSymbol.equals(br2.geneSymbol)) {
            return br1.geneSymbol.compareTo(br2.geneSymbol);
        } else {
            if (!br1.NM_name.equals(br2.NM_name)) {
                return br1.NM_name.compareTo(br2.NM_name);
            } else {
                if (!br1.miR.equals(br2.miR)) {
                    return br1.miR.compareTo(br2.miR);
                } else {
                    // Equal starts fall through to the end, so sites 10-17 and 10-15 sort with
                    // 10-15 first.
                    if (br1.UTR_start == br2.UTR_start) {
                        return br1.UTR_end - br2.UTR_end;
                    } else {
                        return br1.UTR_start - br2.UTR_start;
                    }
                }
            }
         }
    }
}
