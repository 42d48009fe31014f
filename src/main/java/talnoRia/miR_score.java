/*
 * Pairs a miRNA name with a score, and miR_score_cmp orders these pairs.
 */
package talnoRia;

class miR_score {
    String miR;
    double score;
    miR_score(String _miR,double _score){
        miR=_miR;
        score=_score;
    }
}
