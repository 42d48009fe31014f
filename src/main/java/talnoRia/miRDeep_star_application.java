/*
 * Runs target prediction for one miRNA and collects one scored row per transcript. The constructor
 * calls TargetScan, context_scores, BL_bin and BL_PCT in that order, passing fixed file paths
 * between them: the targetScan output goes to context_scores and BL_PCT, and the bin file that
 * BL_bin writes goes to BL_PCT. filter_result then reads the context and PCT outputs row by row in
 * step and merges overlapping sites within each transcript. The merged rows are sorted by summed
 * PCT, highest first, for getTargets.
 */
package talnoRia;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;

public class miRDeep_star_application {
    /**
     * These paths are relative, so they resolve against the working directory, which must hold
     * targetScan_files.
     */
    String UTR_seq="targetScan_files/UTR_Sequences.txt";//Fixed UTR file to be used as input of targetScan, context scores and PCT scores for now.
    String output_targetScan="targetScan_files/output_targetScan.txt";
    String output_context="targetScan_files/output_context.txt";
    String output_median_BLs_bins="targetScan_files/output_UTR_sequence_median_BLs_bins.txt";
    String output_PCT="targetScan_files/output_PCT.txt";
    /**
     * The constructor fills this list once; it is empty when no site was found.
     */
    ArrayList<brief_result> targets;
    public miRDeep_star_application(String miR_fam, String Species, String miR, String mature){
        //Get targets based on targetScan.
        TargetScan ts=new TargetScan(UTR_seq,output_targetScan);
        // Every later step uses this one miRNA record.
        miRNA_info miRNA=new miRNA_info(miR_fam, Species, miR, mature);
        ts.targets(miRNA);
        new context_scores(miRNA,UTR_seq,output_targetScan,output_context);//Calculate context scores.
        
        //Criteria for choosing targets; passed on but not applied by filter_result.
        double min_pct=0.8;
        double max_context_score=-0.4;
        double min_context_percentile=85.0;
        
        new BL_bin(UTR_seq,output_median_BLs_bins);//Assign each UTR to a branch-length bin.
        new BL_PCT(miRNA,output_targetScan,output_median_BLs_bins,output_PCT);
         
        targets=filter_result(output_PCT,output_context,min_pct,max_context_score,min_context_percentile);
        
        // Puts transcripts with the highest summed PCT first.
        Collections.sort(targets, new brief_result_cmp());
    }
    public ArrayList<brief_result> getTargets() {
        return targets;
    }
    
    /**
     * Skips one header line in each file, then pairs row k of the context file with row k of the
     * PCT file, so both files must list the same sites in the same order. Reading stops at the end
     * of the context file.
     */
    private ArrayList<brief_result> filter_result(String output_PCT, String output_context, double min_pct, double max_context_score, double min_context_percentile) {
        ArrayList<brief_result> result=new ArrayList<brief_result>();
        try (BufferedReader br_context=new BufferedReader(new FileReader(output_context));
             BufferedReader br_pct=new BufferedReader(new FileReader(output_PCT))) {
            String line_context,line_pct;
            br_context.readLine();
            br_pct.readLine();
            while((line_context=br_context.readLine())!=null){
                line_pct=br_pct.readLine();
                String []strarray_pct=line_pct.split("\t");
                // Column 0 joins the gene symbol and the transcript name: "ABC_NM_001" splits into
                // "ABC", and the substring after "ABC_" gives "NM_001".
                String []strarray=strarray_pct[0].split("_NM");
                String geneSymbol=strarray[0];
                String NMname=strarray_pct[0].substring(geneSymbol.length()+1);
                String miR=strarray_pct[1];
                // In the PCT file, columns 5 and 6 give the site start and end and column 12 gives
                // the PCT score; in the context file, columns 11 and 12 give the score and the
                // percentile.
                int UTR_start=Integer.parseInt(strarray_pct[5]);
                int UTR_end=Integer.parseInt(strarray_pct[6]);
                double pct=Double.parseDouble(strarray_pct[12]);
                
                String []strarray_context=line_context.split("\t");
                double context_score=Double.parseDouble(strarray_context[11]);
                double context_percentile=Double.parseDouble(strarray_context[12]);
                result.add(new brief_result(geneSymbol,NMname,miR,UTR_start,UTR_end,context_score,context_percentile,pct));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        //Merge the sites of each transcript, summing scores over non-overlapping sites.
        Collections.sort(result,new brief_result_geneSymbol_cmp());
        ArrayList<brief_result> new_result=new ArrayList<brief_result>();
        // A miRNA with no site gives an empty list.
        if(result.isEmpty()){
            return new_result;
        }
        // The current_* variables hold the site in progress, and the totals add up the finished
        // sites of the current transcript. Grouping uses only gene and transcript, so the miR kept
        // is the one from the group's first row.
        String geneSymbol=result.get(0).geneSymbol;
        String NMname=result.get(0).getNMName();
        String miR=result.get(0).getMir();
        int current_site_start=result.get(0).UTR_start;
        int current_site_end=result.get(0).UTR_end;
        double current_context_score=result.get(0).context_score;
        double current_pct=result.get(0).PCT_score;
        double total_context_score=0.0;
        double total_pct=0.0;
        double total_score=0.0;
        for(int i=1;i<result.size();i++){
            if(geneSymbol.equals(result.get(i).getGeneSymbol())&&NMname.equals(result.get(i).getNMName())){
                // A site overlaps when it starts at or before the current end, and the overlapping
                // site with the higher PCT supplies both scores. For current 10-17 with PCT 0.3
                // and next 15-22 with PCT 0.5, the scores become the next site's.
                if(current_site_end>=result.get(i).UTR_start){
                    if(current_pct<result.get(i).getPCT_score()){
                        current_context_score=result.get(i).context_score;
                        current_pct=result.get(i).PCT_score;
                    }
                }else{
                    // No overlap, so the site in progress is added to the totals and the new site
                    // takes its place.
                    total_context_score+=current_context_score;
                    total_pct+=current_pct;
                    current_context_score=result.get(i).context_score;
                    current_pct=result.get(i).PCT_score;
                }
                // The span always moves to the latest site, so an emitted row's start and end
                // belong to its transcript's last site, and overlap is checked only against that
                // latest end.
                current_site_start=result.get(i).UTR_start;
                current_site_end=result.get(i).UTR_end;
            }else{
                // A new transcript begins, so the previous one is finished and emitted with -1.0
                // as its percentile, and all state is reset to this row.
                total_context_score+=current_context_score;
                total_pct+=current_pct;
                new_result.add(new brief_result(geneSymbol,NMname,miR,current_site_start,current_site_end,total_context_score,-1.0,total_pct));
                 
                total_context_score=0.0;
                total_pct=0.0;
                total_score=0.0;
                
                geneSymbol=result.get(i).geneSymbol;
                NMname=result.get(i).getNMName();
                miR=result.get(i).getMir();
                current_site_start=result.get(i).UTR_start;
                current_site_end=result.get(i).UTR_end;
                current_context_score=result.get(i).context_score;
                current_pct=result.get(i).PCT_score;
            }
        }
        // The loop emits only when the transcript changes, so the last transcript is finished
        // here. Sites 10-17 (0.3), 15-22 (0.5) and 40-47 (0.2) give a total PCT of 0.5 + 0.2 =
        // 0.7.
        total_context_score+=current_context_score;
        total_pct+=current_pct;
        new_result.add(new brief_result(geneSymbol,NMname,miR,current_site_start,current_site_end,total_context_score,-1.0,total_pct));
        return new_result;
    } 
}
