/*
 * Orders by miRNA name, then by score ascending, counting scores within 0.0001 as equal. In a
 * sorted set, two entries for one miRNA whose scores differ by less than that merge into one.
 */
package talnoRia;

import java.util.Comparator;

class miR_score_cmp implements Comparator<miR_score>{

    @Override
    public int compare(miR_score ms1, miR_score ms2) {
        if(ms1.miR.equals(ms2.miR)){
            if(ms1.score<ms2.score+0.0001&&ms2.score<ms1.score+0.0001){
            return 0;
            }else if(ms1.score<ms2.score){
                return -1;
            }else{/*ms1.score>ms2.score*/
               return 1; 
            }
        }
        else{
            return ms1.miR.compareTo(ms2.miR);
        }
    }
    
}
