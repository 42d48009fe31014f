/*
 * Orders group/type pairs by group number and then by type code, both ascending by integer
 * subtraction, so (2,5) sorts before (3,0).
 */
package talnoRia;

import java.util.Comparator;

public class myComparator implements Comparator<GROUP_NUM_SPECIES_COOR>{

    @Override
    public int compare(GROUP_NUM_SPECIES_COOR g1, GROUP_NUM_SPECIES_COOR g2) {
       if(g1.GROUP_NUM==g2.GROUP_NUM){
           return g1.TYPE_SPECIES_COOR-g2.TYPE_SPECIES_COOR;
       }else{
           return g1.GROUP_NUM-g2.GROUP_NUM;
       }       
    }
}
