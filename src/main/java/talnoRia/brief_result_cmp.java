package talnoRia;

import java.util.Comparator;

/**
 * Orders by PCT_score descending. Scores within 1e-5 count as ties, and a stable sort keeps their
 * input order.
 */
class brief_result_cmp implements Comparator<brief_result> {
    @Override
    public int compare(brief_result o1, brief_result o2) {
        brief_result br1 = o1;
        brief_result br2 = o2;

        if ((br1.PCT_score - 1e-5) > br2.PCT_score) {
            return -1;
        } else if ((br2.PCT_score - 1e-5) > br1.PCT_score) {
            return 1;
        } else {
            return 0;
        }
    }
}
