/*
 * Holds one column index and whether that column compares as a number; external_sort_cmp fills it
 * in.
 */
package talnoRia;

class cols_num_or_character {

    int col;
    boolean isNum;

    cols_num_or_character(int _col, boolean _isNum) {
        col = _col;
        isNum = _isNum;
    }

    /**
     * A column of -1 means no column has been chosen yet.
     */
    cols_num_or_character() {
        col = -1;
        isNum = false;
    }
}
