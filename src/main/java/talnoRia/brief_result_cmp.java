package talnoRia;

import java.util.Comparator;

/**
 * Orders by PCT_score descending. Equal scores count as ties, and a stable sort keeps their input
 * order.
 */
class brief_result_cmp implements Comparator<brief_result> {
    @Override
    public int compare(brief_result br1, brief_result br2) {
        return Double.compare(br2.PCT_score, br1.PCT_score);
    }
}
