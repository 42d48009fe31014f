package talnoRia;

import java.util.Comparator;

    /**
     * Compares strings as integers, so "9" sorts before "10". Non-numeric strings throw
     * NumberFormatException.
     */
    public class numberComparator implements Comparator<String>{
   
    /*comparator function for sorting lists of integers numerically*/
        @Override
        public int compare(String g1, String g2) {
        return Integer.parseInt(g1)-Integer.parseInt(g2);
    }
}
