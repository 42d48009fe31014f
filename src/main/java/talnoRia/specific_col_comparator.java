package talnoRia;

import java.util.Comparator;

/* Orders tab-separated lines by the integer value in their eighth column. */
public class specific_col_comparator implements Comparator<String>
{
    public int compare(String str1, String str2)
    {
        String strarr1[]  = str1.split("\t");
        String strarr2[]  = str2.split("\t");
        // Index 7 is the eighth field; a shorter line or a non-integer there throws.
        int value1=Integer.parseInt(strarr1[7]);
        int value2=Integer.parseInt(strarr2[7]);
        return value1-value2;
    }
}
