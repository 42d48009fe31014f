import talnoRia.brief_result;
import talnoRia.miRDeep_star_application;

/**
 * Plays the part of the larger program that calls the library: runs the pipeline for one miRNA
 * on the files under targetScan_files/ and prints its targets, ranked by summed Pct.
 * Arguments: miRNA family ID, species ID, mature miRNA name, mature sequence.
 */
public class TargetsExample {
    public static void main(String[] args) {
        miRDeep_star_application app = new miRDeep_star_application(args[0], args[1], args[2], args[3]);
        System.out.println("Gene symbol\tTranscript\tmiRNA\tUTR start\tUTR end\tcontext+ score\tPct");
        for (brief_result r : app.getTargets()) {
            System.out.println(r.getGeneSymbol() + "\t" + r.getNMName() + "\t" + r.getMir() + "\t" + r.getUTR_start()
                    + "\t" + r.getUTR_end() + "\t" + r.getContext_score() + "\t" + r.getPCT_score());
        }
    }
}
