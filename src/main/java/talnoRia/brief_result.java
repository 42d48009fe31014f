/*
 * Holds one target-site result (gene symbol, transcript name, miRNA, UTR site span, context score,
 * percentile and PCT score) and exposes it through getters.
 */
package talnoRia;

public class brief_result {

    String geneSymbol;
    String NM_name;
    String miR;
    int UTR_start;
    int UTR_end;
    double context_score;
    double PCT_score;
    double percentile;

    /**
     * The parameters put percentile before PCT score, which is not the field order, so callers
     * must pass them in this order; filter_result passes -1.0 as the percentile for merged rows.
     */
    brief_result(String _geneSymbol, String _NM_name, String _miR, int _UTR_start, int _UTR_end, double _context_score, double _percentile, double _PCT_score) {
        geneSymbol = _geneSymbol;
        NM_name = _NM_name;
        miR = _miR;
        UTR_start = _UTR_start;
        UTR_end = _UTR_end;
        context_score = _context_score;
        percentile = _percentile;
        PCT_score = _PCT_score;
    }

    public String getGeneSymbol() {
        return geneSymbol;
    }

    public String getNMName() {
        return NM_name;
    }

    public String getMir() {
        return miR;
    }

    public int getUTR_start() {
        return UTR_start;
    }

    public int getUTR_end() {
        return UTR_end;
    }

    public double getContext_score() {
        return context_score;
    }

    public double getPCT_score() {
        return PCT_score;
    }

    public double getPercentile() {
        return percentile;
    }
}
