/*
 * Treats two doubles within 0.0001 of each other as equal, so TreeMap keys that close collapse
 * into one entry; 1.00005 and 1.0 compare as 0.
 */
package talnoRia;

import java.util.Comparator;

// double comparator for treemap
public class double_cmp implements Comparator<Double> {

    @Override
    public int compare(Double o1, Double o2) {
        double d1 = o1;
        double d2 = o2;
        if(d1<d2+0.0001&&d2<d1+0.0001){
            return 0;
        }else if(d1<d2){
            return -1;
        }else{
            return 1;
        }
    }
}
