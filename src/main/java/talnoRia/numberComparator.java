package talnoRia;

import java.util.Comparator;

    /**
     * Compares strings as integers, so "9" sorts before "10". Non-numeric strings throw
     * NumberFormatException.
     */
    public class numberComparator implements Comparator<String>{
   
    /*comparator function for sorting lists of integers numerically*/
        @Override
        public int compare(String o1, String o2) {
        String g1=o1,g2=o2;
        return Integer.parseInt(g1)-Integer.parseInt(g2);
    }
}
