/*
 * Compares tab-separated lines on one column, as text or as integers, with the column and mode
 * taken from an option string.
 */
package talnoRia;

import java.util.Comparator;

public class external_sort_cmp implements Comparator<String>{
    cols_num_or_character cols=new cols_num_or_character();
    external_sort_cmp(String options){
        if(options.endsWith("n")){
            cols.isNum=true;
        }
        // Drops the first and last characters: "k3n" gives column 3 compared as a number, and the
        // last character is dropped even when it is not "n", so "k12" gives column 1.
        cols.col=Integer.parseInt(options.substring(1, options.length()-1));
    }
    @Override
    public int compare(String l1, String l2) {
       String[] strarray1=l1.split("\t");
       String[] strarray2=l2.split("\t");
       if(cols.isNum){
        return Integer.parseInt(strarray1[cols.col])-Integer.parseInt(strarray2[cols.col]);
       }else{
           return strarray1[cols.col].compareTo(strarray2[cols.col]);
       }
    }
}
