package talnoRia;

/* offset_gaploc_match
 *
 * An offset_gaploc_match holds a triplet of an offset integer, a gaploc and a matchstring.
 *
 */
class offset_gaploc_match {
    int offset;
    String gaploc;
    String matchstring;

    /* offset_gaploc_match
     *
     * Constructor - creates an offset_gaploc_match from:
     *     @param ost - the offset integer
     *     @param go - the gaploc
     *     @param ms - the matchstring
     *
     */
    public offset_gaploc_match(int ost, String go, String ms) {
        // Values are stored as given, with no checks, so null strings and any offset are accepted.
        offset = ost;
        gaploc = go;
        matchstring = ms;
    }
}
