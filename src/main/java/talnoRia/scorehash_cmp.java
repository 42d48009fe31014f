package talnoRia;

import java.util.Comparator;

/* scorehash_cmp
 * Orders scores from highest to lowest.  Scores that differ by less than
 * a thousandth of a point are treated as equal.
 */
class scorehash_cmp implements Comparator<Double>
{
    /* compare
     * Compares the two scores given as doubles.
     * @param obj1 the first element in the comparison.
     * @param obj2 the second element in the comparison.
     * @return 1 if obj1 has the lower score, 0 if they are the same, and -1 if obj1 has a higher score.
     */
    public int compare(Double obj1, Double obj2)
    {
        try
        {
            // Unboxing a null score throws; the catch below prints it and the pair compares as
            // equal.
            double score1= obj1;
            // Example: 5.0 and 5.0009 compare as equal, while 5.002 sorts before 5.0.
            double score2 = obj2;

            /* symmetric, and within a thousandth of a point */
            if(score1 < score2 + 0.001 && score2 < score1 + 0.001)
                return 0;
            else if(score1>score2)
                return -1;
            else
                return 1;
        }
        catch(Exception e)
        {
            System.out.printf(e.toString());
        }

        return 0;
    }
}
