/*
 * Pairs a group number with a type code, and myComparator orders these pairs by group and then by
 * type.
 */
package talnoRia;

public class GROUP_NUM_SPECIES_COOR {

    int GROUP_NUM;
    int TYPE_SPECIES_COOR;

    GROUP_NUM_SPECIES_COOR(int group_num, int type_species_coor) {
        this.GROUP_NUM = group_num;
        this.TYPE_SPECIES_COOR = type_species_coor;
    }
}
