/*
 * Computes context+ scores for predicted miRNA target sites and writes them, with a per-miRNA
 * percentile rank, to a tab-separated file. The constructor does all the work. It fills lookup
 * tables and the coefficient array garcia, then loads one miRNA from a miRNA_info, the UTR
 * sequences and the TA/SPS table. Next, readTargets scores each predicted site against each mature
 * miRNA of its family and writes rows to a temp file. Each score is a fixed site-type term plus
 * local AU, position, 3' pairing, TA and SPS terms, each found by min-max scaling a raw value,
 * subtracting a mean and multiplying by a regression coefficient. The temp file is then read back
 * to rank scores per miRNA, and the final file is the temp rows with the rank filled in.
 */
package talnoRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class context_scores {

    /**
     * Maps each site type name to a code 1–6. Only codes 1 (7mer-1a), 2 (7mer-m8) and 3 (8mer-1a)
     * have coefficients in garcia, so readTargets skips codes above 3.
     */
    TreeMap<String, Integer> siteTypeDescription2num = new TreeMap<>();
    /**
     * Reverse of siteTypeDescription2num, used to write the site type name back into each output
     * row.
     */
    TreeMap<Integer, String> siteTypeNum2description = new TreeMap<>();
    /**
     * Row index for the second dimension of garcia. Rows 0–4 are the five contribution types, and
     * every 7-mer over ACGU gets 5 plus its base-4 value, so "AAAAAAA" maps to 5 and "UUUUUUU" to
     * 16388, giving 16389 rows.
     */
    TreeMap<String, Integer> garcia_idx2 = new TreeMap<>();
    /**
     * Column index for the third dimension of garcia. min, max, regression and mean are read from
     * contribution rows, while SPS and TA are read from seed-region rows.
     */
    TreeMap<String, Integer> garcia_idx3 = new TreeMap<>();
    TreeMap<String, Integer> seedRegion_idx;
    /**
     * Key is the family ID, a tab and the integer species ID. Each value holds "mature
     * name<TAB>mature sequence" entries, one per mature miRNA loaded for that key.
     */
    TreeMap<String, ArrayList<String>> mature_seq = new TreeMap<>();
    /**
     * Key is the transcript key built in readUTRs, a tab and the integer species ID. The value is
     * the UTR with '-' removed and T/t turned into U/u.
     */
    TreeMap<String, String> utr_seq = new TreeMap<>();
    /**
     * Sites whose UTR start is below this value get the too_close label and -1 for every number
     * instead of being scored.
     */
    int MIN_DIST_TO_CDS = 15;
    String TOO_CLOSE_TO_CDS = "too_close"; //label written when a site starts within MIN_DIST_TO_CDS nt of the CDS
    /**
     * For a 7mer-m8 at start 100 and end 106, or an 8mer-1a at start 100 and end 107,
     * extractSubseqForAlignment cuts exactly this many bases.
     */
    int DESIRED_UTR_ALIGNMENT_LENGTH = 23;
    int DIGITS_AFTER_DECIMAL = 3; //If DIGITS_AFTER_DECIMAL = 1, #.# e.g., 2.2; #.## e.g., 2.22
    int DOT_EVERY_THIS_NUM_LINES = 50;
    /**
     * Filled by getReplaceLength so that key n holds a string of n spaces, for n = 1..20.
     */
    TreeMap<Integer, String> replaceLength = new TreeMap<>();

    /**
     * Indexed by siteType - 1, so a 7mer-m8 (code 2) adds -0.120 to its total.
     */
    double[] siteType2siteTypeContribution = {-0.074, -0.120, -0.247}; // score in order of 7mer_1a, 7mer_m8, 8mer_1a
    /**
     * Sized [4][16389][6] in the constructor. Slot 0 of the first dimension holds only TA per seed
     * region. Slots 1–3 hold each site type's min, max, regression and mean per contribution type,
     * plus SPS per seed region.
     */
    double garcia[][][];
    String miRNAfile;
    String UTRfile;
    String predictedTargetsFile;
    String contextScoreFileOutput;
    /**
     * readTargets writes rows here with "NA" in the percentile field, and
     * addPercentileRanksToOtherData then rewrites them into contextScoreFileOutput.
     */
    String contextScoresOutputTemp;
    /**
     * Caps the distance used by getPositionContribution. The constructor sets it to 1500, the same
     * as the position max stored in garcia.
     */
    int maxDistToNearestEndOfUTREnd;
    /**
     * A relative path, so FileReader resolves it against the process working directory.
     */
    String TA_SPS_FILE = "targetScan_files/TA_SPS_by_seed_region.txt";

    /**
     * Filled by readContextScoresFromFiles: each mature miRNA ID (output field 2) maps to every
     * context+ score written for it, duplicates included.
     */
    TreeMap<String, ArrayList<Double>> miRNAtoContextScores = new TreeMap<>();
    /**
     * The key pairs a mature miRNA ID with one score and is compared through miR_score_cmp. The
     * value is the floored percentile from getPercentileRanks.
     */
    TreeMap<miR_score, Double> miRNAcontextScoreToPctile = new TreeMap<>(new miR_score_cmp());

    /**
     * All loading, scoring and writing happens inside this constructor, and the result is the file
     * at outputFile. The single miRNA comes from miR, and any IOException from the steps reaches
     * the caller as an UncheckedIOException.
     */
    public context_scores( miRNA_info miR, String utrFile, String predictedFile, String outputFile) {
        
        UTRfile = utrFile;
        predictedTargetsFile = predictedFile;
        contextScoreFileOutput = outputFile;
        //temporary output file without percentile rank. 
        contextScoresOutputTemp = contextScoreFileOutput + ".tmp";

        // Codes 1–3 must stay in step with the first index of garcia and with
        // siteType2siteTypeContribution.
        siteTypeDescription2num.put("8mer-1a", 3);
        siteTypeDescription2num.put("7mer-m8", 2);
        siteTypeDescription2num.put("7mer-1a", 1);
        siteTypeDescription2num.put("8mer-1u", 4);
        siteTypeDescription2num.put("6mer-1a", 5);
        siteTypeDescription2num.put("6mer", 6);

        siteTypeNum2description.put(4, "8mer-1u");
        siteTypeNum2description.put(5, "6mer-1a");
        siteTypeNum2description.put(6, "6mer");
        siteTypeNum2description.put(3, "8mer-1a");
        siteTypeNum2description.put(2, "7mer-m8");
        siteTypeNum2description.put(1, "7mer-1a");

        // Rows 0–4 of garcia's second dimension. Seed regions start at 5, so the two kinds of row
        // never collide.
        garcia_idx2.put("AU", 0);
        garcia_idx2.put("3supp", 1);
        garcia_idx2.put("position", 2);
        garcia_idx2.put("TA", 3);
        garcia_idx2.put("SPS", 4);

        String DNA = "ACGU";

        //every 7-mer seed region gets its own index after the five contribution types
        for (int c1 = 0; c1 < 4; c1++) {
            String s1 = Character.toString(DNA.charAt(c1));
            for (int c2 = 0; c2 < 4; c2++) {
                String s2 = s1 + Character.toString(DNA.charAt(c2));
                for (int c3 = 0; c3 < 4; c3++) {
                    String s3 = s2 + Character.toString(DNA.charAt(c3));
                    for (int c4 = 0; c4 < 4; c4++) {
                        String s4 = s3 + Character.toString(DNA.charAt(c4));
                        for (int c5 = 0; c5 < 4; c5++) {
                            String s5 = s4 + Character.toString(DNA.charAt(c5));
                            for (int c6 = 0; c6 < 4; c6++) {
                                String s6 = s5 + Character.toString(DNA.charAt(c6));
                                for (int c7 = 0; c7 < 4; c7++) {
                                    String s7 = s6 + Character.toString(DNA.charAt(c7));
                                    // Base-4 value with A=0, C=1, G=2, U=3 and c1 most
                                    // significant, plus 5. For "ACGUACG" (0,1,2,3,0,1,2) the
                                    // nested sum is 1734, so the index is 1739.
                                    garcia_idx2.put(s7, 5 + c7 + 4 * (c6 + 4 * (c5 + 4 * (c4 + 4 * (c3 + 4 * (c2 + 4 * c1))))));

                                }
                            }
                        }
                    }
                }
            }
        }

        // The six value slots of garcia's third dimension.
        garcia_idx3.put("min", 0);
        garcia_idx3.put("max", 1);
        garcia_idx3.put("regression", 2);
        garcia_idx3.put("mean", 3);
        garcia_idx3.put("SPS", 4);
        garcia_idx3.put("TA", 5);

        //garcia is indexed by siteType, then contribution type or seed region (garcia_idx2),
        //then value (garcia_idx3):
        //      contribution type: 0=AU (local) 1=3' supplementary pairing
        //                         2=position, 3=TA, 4=SPS
        //      value: 0=min, 1=max, 2=regression, 3=mean, 4=SPS, 5=TA
        garcia = new double[4][garcia_idx2.size()][garcia_idx3.size()];
        //local AU min/max
        garcia[3][0][0] = 0.107;
        garcia[3][0][1] = 0.966;
        garcia[2][0][0] = 0.093;
        garcia[2][0][1] = 0.990;
        garcia[1][0][0] = 0.122;
        garcia[1][0][1] = 0.984;
        //3' supplementary pairing min/max
        garcia[3][1][0] = 0;
        garcia[3][1][1] = 7;
        garcia[2][1][0] = 0;
        garcia[2][1][1] = 7.5;
        garcia[1][1][0] = .5;
        garcia[1][1][1] = 7.5;
        //position min/max
        garcia[3][2][0] = 4;
        garcia[3][2][1] = 1500;
        garcia[2][2][0] = 3;
        garcia[2][2][1] = 1500;
        garcia[1][2][0] = 3;
        garcia[1][2][1] = 1500;
        //TA min/max
        garcia[3][3][0] = 1.64;
        garcia[3][3][1] = 3.96;
        garcia[2][3][0] = 1.64;
        garcia[2][3][1] = 3.96;
        garcia[1][3][0] = 1.64;
        garcia[1][3][1] = 3.96;
        //SPS min/max
        garcia[3][4][0] = -12.36;
        garcia[3][4][1] = -2.960;
        garcia[2][4][0] = -12.36;
        garcia[2][4][1] = -2.960;
        garcia[1][4][0] = -10.00;
        garcia[1][4][1] = -0.400;
        //regression coefficients: AU, 3supp, position, TA, SPS
        garcia[3][0][2] = -0.356;
        garcia[3][1][2] = -0.147;
        garcia[3][2][2] = 0.378;
        garcia[3][3][2] = 0.388;
        garcia[3][4][2] = 0.341;

        garcia[2][0][2] = -0.366;
        garcia[2][1][2] = -0.139;
        garcia[2][2][2] = 0.212;
        garcia[2][3][2] = 0.243;
        garcia[2][4][2] = 0.207;

        garcia[1][0][2] = -0.187;
        garcia[1][1][2] = -0.048;
        garcia[1][2][2] = 0.164;
        garcia[1][3][2] = 0.239;
        garcia[1][4][2] = 0.220;
        //means: AU, 3supp, position, TA, SPS
        garcia[3][0][3] =  0.569;
        garcia[3][1][3] =  0.306;
        garcia[3][2][3] =  0.299;
        garcia[3][3][3] =  0.792;
        garcia[3][4][3] =  0.476;

        garcia[2][0][3] =  0.509;
        garcia[2][1][3] =  0.285;
        garcia[2][2][3] =  0.289;
        garcia[2][3][3] =  0.796;
        garcia[2][4][3] =  0.457;

        garcia[1][0][3] =  0.555;
        garcia[1][1][3] =  0.236;
        garcia[1][2][3] =  0.303;
        garcia[1][3][3] =  0.794;
        garcia[1][4][3] =  0.450;

        // getPositionContribution clamps any distance above 1500 to 1500, which scales to exactly
        // 1 for every site type.
        maxDistToNearestEndOfUTREnd = 1500;
        
        // The steps run in order. miRNA, UTRs and TA/SPS must be loaded before readTargets scores,
        // and readTargets closes the temp file before it is read back for ranks. An IOException in
        // any step skips all remaining steps and is passed on to the caller.
        try {
            //READ miRNA
            readMiRNAs(miR);

            //READ UTRs FILE
            readUTRs();

            //READ TA_SPS FILE
            read_TA_SPS(TA_SPS_FILE);

            // Builds replaceLength with entries for 1 to 20 spaces.
            int longestString = 20;
            getReplaceLength(longestString);
            //INPUT FILE FORMAT of the predicted targets file
            // 0 a gene identifier
            // 1 a microRNA seed match family identifier
            // 2 the species of the UTR/microRNA family
            // 3 not used
            // 4 not used
            // 5 utr start
            // 6 utr_end, the base numbered position at the end of the six, seven or 8-mer match (that is, 5'-most nt of miRNA seed match + (seed match length -1))
            // 7 group number
            // 8 site type, one of 6mer, 6mer-1a, 7mer-m8 7mer-1a, 8mer-1u, 8mer-1a

            //READ TARGETS and calculate scores
            readTargets();

            //ADD NEW COLUMN TO CONTEXT score OUTPUT FILE: PERCENTILE RANK
            ArrayList<String> al = new ArrayList<>();
            // The temp file written by readTargets is the only source of scores for ranking, so
            // ranks are relative to this run's rows.
            al.add(contextScoresOutputTemp);

            // read context scores out of context scores output file.
            readContextScoresFromFiles(al);

            //GET percentile ranks of each output by comparing to aggregate output on a per miRNA basis
            getPercentileRanks();

            //ADD PERCENTILE RANKS TO OTHER DATA
            //OUTPUT CONSISTS OF
            //1.Gene ID
            //2.Species ID
            //3.Mirbase ID
            //4.Site Type
            //5.UTR start
            //6.UTR end
            //7.3' pairing contribution
            //8.local AU contribution
            //9.position contribution
            //10.TA contribution
            //11.SPS contribution
            //12.context+ score
            //13.context+ score percentile
            //14.UTR region
            //15.UTR-miRNA pairing
            //16.mature miRNA sequence
            //17.miRNA family
            //18.Group #

            addPercentileRanksToOtherData(contextScoresOutputTemp, contextScoreFileOutput);
        } catch (IOException ex) {
            // The caller receives an UncheckedIOException whose cause is the original IOException.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Rewrites every temp row under an 18-column header with its percentile in field 12. It
     * depends on getPercentileRanks having stored a rank for each (miRNA, score) pair read from
     * the same temp file. A pair with no rank would unbox null and throw.
     */
    private void addPercentileRanksToOtherData(String contextScoresOutputTemp, String contextScoreOutput) throws IOException {
        BufferedWriter bw1;
        bw1 = new BufferedWriter(new FileWriter(contextScoreOutput));
        bw1.write("Gene ID" + "\t" + "Species ID" + "\t" + "Mirbase ID" + "\t" + "Site Type"
                + "\t" + "UTR start" + "\t" + "UTR end" + "\t" + "3' pairing contribution"
                + "\t" + "local AU contribution" + "\t" + "position contribution" + "\t"
                + "TA contribution" + "\t" + "SPS contribution" + "\t" + "context+ score"
                + "\t" + "context+ score percentile" + "\t" + "UTR region" + "\t"
                + "UTR-miRNA pairing" + "\t" + "mature miRNA sequence" + "\t" + "miRNA family"
                + "\t" + "Group #" + "\n");

        BufferedReader br = new BufferedReader(new FileReader(contextScoresOutputTemp));
        String line;
        while ((line = br.readLine()) != null) {
            // Fields are as readTargets wrote them: 2 is the mature miRNA ID, 11 the context+
            // score and 12 the "NA" placeholder.
            String[] f = line.split("\t");
            String miRNA = f[2];
            double contextScore = Double.parseDouble(f[11]);
            // Builds the same key getPercentileRanks stored. The score must parse to the same
            // double, which holds because Double.toString output reads back exactly.
            double percentileRank = miRNAcontextScoreToPctile.get(new miR_score(miRNA, contextScore));
            //Replace percentile rank in line
            f[12] = Double.toString(percentileRank);
            //Join the fields back into a tab separated line
            String lineWithPercentileRank = (Arrays.toString(f)).replaceAll("^\\[|\\]$", "").replace(", ", "\t");
            bw1.write(lineWithPercentileRank + "\n");
        }
        br.close();
        bw1.close();
    }

    /**
     * For each miRNA, sorts its scores from high to low and gives each the floored percentage of
     * its scores that are strictly higher. Tied scores share the rank of the first score in their
     * run. Example: scores -0.1, -0.3, -0.3, -0.5 get 0, 25, 25 and 75.
     */
    private void getPercentileRanks() {
        for (String miRNA : miRNAtoContextScores.keySet()) {
            ArrayList<Double> contextScoreList = miRNAtoContextScores.get(miRNA);
            //ReverseOrder sorts decreasing
            //      order.
            Collections.sort(contextScoreList, Collections.reverseOrder());
            int numLower = 0;

            for (int i = 0; i < contextScoreList.size(); i++) {

                //if previous element is equal to current element, keep its rank
                int scoreListLength = contextScoreList.size();
                // For i = 0 the previous index wraps to the last element. numLower stays 0
                // whichever branch runs, so the top score always ranks 0.
                int pre_idx = i - 1;
                if (pre_idx < 0) {
                    pre_idx = pre_idx + scoreListLength;
                }
                if (contextScoreList.get(pre_idx) == null) {
                    //continue
                } else if (contextScoreList.get(i).equals(contextScoreList.get(pre_idx))) {
                    //continue
                } else {
                    // After the descending sort, i equals the number of scores strictly above this
                    // one.
                    numLower = i;
                }
                // Example: i = 3 of 4 scores gives 100*3/4 = 75.0, and with 3 scores i = 2 gives
                // 66.67, floored to 66.
                double percentileRank = (100 * (double) numLower) / (scoreListLength);
                percentileRank = Math.floor(percentileRank);

                // Duplicate scores map to the same key and overwrite it with the same rank.
                miRNAcontextScoreToPctile.put(new miR_score(miRNA, contextScoreList.get(i)), percentileRank);
            }
        }
    }

    /**
     * Appends to miRNAtoContextScores, so reading a file twice counts each row twice. Each row
     * needs the miRNA ID in field 2 and a numeric score in field 11. too_close rows carry -1.0 and
     * are ranked with the rest.
     */
    private void readContextScoresFromFiles(ArrayList<String> contextScoreFiles) throws FileNotFoundException, IOException {

        Iterator<String> it = contextScoreFiles.iterator();
        while (it.hasNext()) {
            String contextScoreFile = it.next();

            BufferedReader br = new BufferedReader(new FileReader(contextScoreFile));
            String line;
            while ((line = br.readLine()) != null) {
                String[] f = line.split("\t");
                String miRNA = f[2];
                double contextScore = Double.parseDouble(f[11]);

                //get the score list of this miRNA,
                ArrayList<Double> al = miRNAtoContextScores.get(miRNA);
                // The first score seen for an ID creates its list, and later scores reuse it.
                if (al == null)
                    al = new ArrayList<>();
                //add the contextScore to contextScoreList and insert back into hashtable
                al.add(contextScore);
                miRNAtoContextScores.put(miRNA, al);
            }
            br.close();

        }
    }

    /**
     * Fills the SPS and TA slots of garcia from a tab-separated table with one header line. Each
     * seed region must be a 7-mer over ACGU. Any other string has no garcia_idx2 entry, and
     * unboxing the null index throws.
     */
    private void read_TA_SPS(String TA_SPS_file) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(TA_SPS_file));
            // Reads and discards the header line.
            String line = br.readLine();
            while ((line = br.readLine()) != null) {
                String[] strarray = line.split("\t");

                //INPUT:
                //0   seedRegion
                //1   SPS_7mer_m8
                //2   SPS_7mer_1a
                //3   TA

                //SPS is stored per siteType, TA under siteType 0, both at the seed region index
                int seedRegion_idx = garcia_idx2.get(strarray[0]);
                double SPS_1 = Double.parseDouble(strarray[1]);
                double SPS_2 = Double.parseDouble(strarray[2]);
                double TA = Double.parseDouble(strarray[3]);
                // Site types 3 (8mer-1a) and 2 (7mer-m8) both take the 7mer-m8 SPS column, while
                // 7mer-1a (1) takes its own column.
                garcia[3][seedRegion_idx][garcia_idx3.get("SPS")] = SPS_1;
                garcia[2][seedRegion_idx][garcia_idx3.get("SPS")] = SPS_1;
                garcia[1][seedRegion_idx][garcia_idx3.get("SPS")] = SPS_2;
                // TA does not depend on site type, so it sits in slot 0, which readTargets reads
                // for every site type.
                garcia[0][seedRegion_idx][garcia_idx3.get("TA")] = TA;
            }
            br.close();
        } catch (IOException ex) {
            // Without TA and SPS no context score is right, so a read failure stops the run.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Rounds d to at most digits_after_decimal decimals as text. Callers parse the text back, so
     * every contribution carries at most three decimals. Example: -0.08902 becomes a string that
     * parses to -0.089.
     */
    private String printf(int digits_after_decimal, double d) {
        // pattern "#." followed by one '#' per digit; trailing zeros are dropped
        String pattern = "#.";

        for (int i = 0; i < digits_after_decimal; i++) {
            pattern = pattern + "#";
        }

        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(d);
    }

    /**
     * Min-max scales rawScore with the site type's bounds for this contribution, subtracts the
     * mean and multiplies by the regression coefficient. Example, 8mer-1a (3) with AU fraction
     * 0.5: (0.5-0.107)/(0.966-0.107) = 0.4575, minus 0.569 gives -0.1115, and times -0.356 gives
     * 0.0397, rounded to 0.04. Raw values outside min–max are not clamped. siteType must be 1–3,
     * because slot 0 has zero min and max.
     */
    private String getGarciaContribution(int siteType, String contributionType, double rawScore) {
        //contribution type: 0=AU (local) 1=3' supplementary pairing
        //                   2=position, 3=TA, 4=SPS
        //value: 0=min, 1=max, 2=regression, 3=mean

        double scaledScore = ((rawScore - garcia[siteType][garcia_idx2.get(contributionType)][garcia_idx3.get("min")])
                / (garcia[siteType][garcia_idx2.get(contributionType)][garcia_idx3.get("max")]
                - garcia[siteType][garcia_idx2.get(contributionType)][garcia_idx3.get("min")]));

        //output
        double thisContribution = garcia[siteType][garcia_idx2.get(contributionType)][garcia_idx3.get("regression")]
                * (scaledScore - (garcia[siteType][garcia_idx2.get(contributionType)][garcia_idx3.get("mean")]));
        return printf(DIGITS_AFTER_DECIMAL, thisContribution);
    }

    /**
     * Loads UTR sequences from a tab-separated file with one header line. Columns 0 and 2 form the
     * transcript key, column 3 is the species and column 4 the aligned sequence.
     */
    private void readUTRs() throws IOException {

        BufferedReader br = new BufferedReader(new FileReader(UTRfile));
        //Throw away first line
        String line = br.readLine();

        while ((line = br.readLine()) != null) {
            String[] f = line.split("\t");

            // The key is column 2, '_', then column 0. readTargets looks sites up by its own
            // column 0, so gene IDs in the target file must already be in this combined form.
            String transcriptID = (f[2] + "_" + f[0]);
            // This parse runs before the species-0 check, so a non-numeric species throws even on
            // a row that would be skipped. Parsing also drops leading zeros, so "09" and "9" give
            // the same key.
            int speciesID = Integer.parseInt(f[3]);

            // Rows for species "0" are never stored.
            if (f[3].equals("0"))
                continue;

            String seq = f[4];
            // With alignment gaps removed, utrStart and utrEnd from the targets file are used as
            // positions in the gap-free sequence.
            seq = seq.replace("-", "");
            // A row whose sequence is only gaps is dropped, so later lookups for it return null.
            if (!(seq.isEmpty())) {
                seq = seq.replace("T", "U");
                seq = seq.replace("t", "u");
                String geneIDspecies = transcriptID + "\t" + speciesID;
                utr_seq.put(geneIDspecies, seq);
            }

        }
        br.close();
    }

    /**
     * Adds the single mature miRNA from miR under its family and species key, in the same layout
     * the file reader builds. speciesID must parse as an int, which also drops leading zeros.
     */
    private void readMiRNAs(miRNA_info miR) {
        String miRNA_familyID = miR.miRNA_familyID;
        int speciesID = Integer.parseInt(miR.speciesID);
        String familySpecies = (miRNA_familyID + "\t" + speciesID);
        String matureMiRNAname = miR.matureMiRNAname;
        String matureMiRNAseq = miR.matureMiRNAseq;
        String matureMiRNAnameSeq = (matureMiRNAname + "\t" + matureMiRNAseq);

        ArrayList<String> al = mature_seq.get(familySpecies);
        if (al != null) {
            al.add(matureMiRNAnameSeq);
            mature_seq.put(familySpecies, al);
        } else {
            al = new ArrayList<>();
            al.add(matureMiRNAnameSeq);
            mature_seq.put(familySpecies, al);
        }
    }

    
    /**
     * Same as the miRNA_info overload, but reads every row of miRNAfile after one header line.
     * Columns 0–3 are family, species, mature name and mature sequence.
     */
    private void readMiRNAs() throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(miRNAfile));
        //Throw away first line
        String line = br.readLine();

        String miRNA_familyID, matureMiRNAname, matureMiRNAseq, matureMiRNAnameSeq;
        while ((line = br.readLine()) != null) {
            String[] f = line.split("\t");

            miRNA_familyID = f[0];
            int speciesID = Integer.parseInt(f[1]);
            String familySpecies = (miRNA_familyID + "\t" + speciesID);

            matureMiRNAname = f[2];
            matureMiRNAseq = f[3];
            matureMiRNAnameSeq = (matureMiRNAname + "\t" + matureMiRNAseq);

            ArrayList<String> al = mature_seq.get(familySpecies);
            if (al != null) {
                al.add(matureMiRNAnameSeq);
                mature_seq.put(familySpecies, al);
            } else {
                al = new ArrayList<>();
                al.add(matureMiRNAnameSeq);
                mature_seq.put(familySpecies, al);
            }

        }
        br.close();
    }

    /**
     * Cuts the UTR stretch ending at the site, for display and 3' pairing. It runs from 16 nt
     * before utrStart (19 for codes 5 and 6) to utrEnd, plus one more base for codes 1, 2 and 6.
     * Example: a 7mer-m8 at 100–106 gives substring(84, 107), 23 nt. Short results get leading N,
     * and a site running past the UTR end gets trailing N.
     */
    private String extractSubseqForAlignment(String transcriptID, String miRNA_familyID, int speciesID, int utrStart, int utrEnd, int siteType) {

        int real_start = 0;

        if (siteType < 5)
        {
            real_start = utrStart - 16;
        } else if (siteType >= 5) // is 6mer
        {
            real_start = utrStart - 19;
        } else {
            System.err.println("Unrecognized site type\n");
        }

        // Near the 5' end the window is clipped at 0: utrStart 10 gives -6, so the cut starts at
        // the first base.
        if (real_start < 0) {
            real_start = 0;
        }

        int real_end = 0;
        if (siteType == 1 || siteType == 2 || siteType == 6) {
            real_end = 1 + utrEnd;
        } else {
            real_end = utrEnd;
        }

        // A start at or past the end is replaced by the first base.
        if (real_start >= real_end) {
            real_start = 0;
        }
        int length = real_end - real_start;

        String transcriptIDspecies = transcriptID + '\t' + speciesID;
        String seq = utr_seq.get(transcriptIDspecies);

        // The end is clamped to the UTR length so substring stays in range, and the missing length
        // is added as N below.
        String subseqForAlignment = seq.substring((real_start), Math.min(seq.length(), (real_start) + length));
        int subseqForAlignmentLength = subseqForAlignment.length();

        //insert N to pad alignment if pre-padded
        String subseqSpacer = "";

        if (DESIRED_UTR_ALIGNMENT_LENGTH > subseqForAlignmentLength) {
            // Adds 24 - length N, so a 20-nt cut gets 4 N and becomes 24 characters.
            for (int i = subseqForAlignmentLength; i <= DESIRED_UTR_ALIGNMENT_LENGTH; i++) {
                subseqSpacer = subseqSpacer + "N";
            }
            subseqForAlignment = subseqSpacer + subseqForAlignment;
        }

        //pad alignment if the site runs past the end of the UTR
        if (seq.length() < real_start + length) {
            int lengthDiff = real_start + length - seq.length();
            for (int i = 0; i < lengthDiff; i++) {
                subseqForAlignment = subseqForAlignment + "N";
            }
        }
        return (subseqForAlignment);
    }

    /**
     * Returns the local AU contribution: the weighted share of A or U in up to 30 nt on each side
     * of the site, scaled with the "AU" coefficients. Weights fall as 1/n with distance from the
     * site, so near bases count most. Codes 1–3 each have their own weights, and any other code
     * gets a fraction of 0 before scaling.
     */
    private double getLocalAUcontribution(String transcriptID, int speciesID, int siteType, int utr_start, int utrEnd) {

        double totalUpScore = 0.0;
        double totalDownScore = 0.0;
        int utrUpStart = 0;

        double localAUcontributionMaxRaw = 0.0;

        String geneIDspecies = transcriptID + "\t" + speciesID;

        String utrSeq = utr_seq.get(geneIDspecies);

        int utrSubseqLength = 30;

        // Reading utr_start as 1-based, utr_start - 31 covers the 30 bases just before the site.
        // For 7mer-1a, -32 shifts the window one base further upstream, leaving out the base right
        // before utr_start.
        if (siteType == 1) {
            // 7mer-1a
            utrUpStart = utr_start - 32;
        } else if (siteType == 2) { //7mer-m8
            utrUpStart = utr_start - 31;
        } else if (siteType == 3) {
            utrUpStart = utr_start - 31;
        } else if (siteType == 4) {
            utrUpStart = utr_start - 31;
        } else if (siteType == 5) {
            utrUpStart = utr_start - 31;
        } else if (siteType == 6) {
            utrUpStart = utr_start - 31;
        } else {
            System.err.println("Site type $siteType is not recognized\n");
        }

        // Near the 5' end the window starts at 0 and takes utr_start - 1 bases, which is every
        // base before the site for all codes. Example: utr_start 10 gives 9 bases.
        if (utrUpStart < 0) {
            utrUpStart = 0;
            utrSubseqLength = utr_start - 1;
        }
        // Read as a 0-based index, utrEnd is the first base after the site, so the downstream
        // window starts just past it.
        int utrDownStart = utrEnd;

        // Both windows stop at the UTR end, so a short UTR yields fewer than 30 bases and a
        // smaller max.
        String utrUp = utrSeq.substring(utrUpStart, Math.min(utrSeq.length(), utrUpStart + utrSubseqLength));
        String utrDown = utrSeq.substring(utrDownStart, Math.min(utrSeq.length(), utrDownStart + 30));

        ArrayList<Double> upScores = new ArrayList<>();
        ArrayList<Double> downScores = new ArrayList<>();

        // For 8mer-1a the upstream window is reversed, so index 0 is the base nearest the site and
        // weighs 1, while downstream weights start at 1/2. localAUcontributionMaxRaw sums every
        // weight whether the base is A/U or not, so the fraction lies in 0–1. Example: with 30
        // bases each side and only the nearest upstream base A or U, the fraction is 1 / (3.995 +
        // 3.027) ≈ 0.142.
        if (siteType == 3) {
            String utrUp3to5 = reverse(utrUp.toUpperCase());
            //On 5' end, contribution from base n is 1/n (n=1,2,3,..)
            for (int i = 0; i < utrUp3to5.length(); i++) {
                double scoreThisPos = (1.0 / (i + 1.0));
                if ((utrUp3to5.charAt(i) == 'U') || (utrUp3to5.charAt(i) == 'A')) {
                    totalUpScore += scoreThisPos;
                    upScores.add(scoreThisPos);
                }
                localAUcontributionMaxRaw += scoreThisPos;
            }

            //On 3' end, contribution from base n is 1/(n+1)
            String utrDown5to3 = utrDown.toUpperCase();
            for (int i = 0; i < utrDown5to3.length(); i++) {
                double scoreThisPos = (1.0 / (i + 2.0));
                if ((utrDown5to3.charAt(i) == 'U') || (utrDown5to3.charAt(i) == 'A')) {
                    totalDownScore += scoreThisPos;
                    downScores.add(scoreThisPos);
                }
                localAUcontributionMaxRaw += scoreThisPos;
            }
        }

        // For 7mer-m8, upstream weights are 1, 1/2, 1/3 and so on. Downstream weights are 1/2,
        // 1/2, 1/3, 1/4 and so on, because the first is set to 0.5.
        if (siteType == 2) {
            String utrUp3to5 = reverse(utrUp.toUpperCase());
            for (int i = 0; i < utrUp3to5.length(); i++) {
                double scoreThisPos = (1.0 / (i + 1.0));
                if ((utrUp3to5.charAt(i) == 'U') || (utrUp3to5.charAt(i) == 'A')) {
                    totalUpScore += scoreThisPos;
                    upScores.add(scoreThisPos);
                }
                localAUcontributionMaxRaw += scoreThisPos;
            }

            String utrDown5to3 = utrDown.toUpperCase();
            for (int i = 0; i < utrDown5to3.length(); i++) {
                double scoreThisPos = (1.0 / (i + 1.0));
                if (i == 0)
                    scoreThisPos = 0.5;

                if ((utrDown5to3.charAt(i) == 'U') || (utrDown5to3.charAt(i) == 'A')) {
                    totalDownScore += scoreThisPos;
                    downScores.add(scoreThisPos);
                }
                localAUcontributionMaxRaw += scoreThisPos;
            }

        }

        //local AU contribution specific to the 7mer-1a type
        if (siteType == 1) {
            // Both sides start at weight 1/2 for this site type.
            String utrUp3to5 = reverse(utrUp.toUpperCase());
            for (int i = 0; i < utrUp3to5.length(); i++) {
                double scoreThisPos = (1.0 / (i + 2.0));
                if ((utrUp3to5.charAt(i) == 'U') || (utrUp3to5.charAt(i) == 'A')) {
                    totalUpScore += scoreThisPos;
                    upScores.add(scoreThisPos);
                }
                localAUcontributionMaxRaw += scoreThisPos;
            }

            String utrDown5to3 = utrDown.toUpperCase();
            for (int i = 0; i < utrDown5to3.length(); i++) {
                double scoreThisPos = (1.0 / (i + 2.0));
                if ((utrDown5to3.charAt(i) == 'U') || (utrDown5to3.charAt(i) == 'A')) {
                    totalDownScore += scoreThisPos;
                    downScores.add(scoreThisPos);
                }
                localAUcontributionMaxRaw += scoreThisPos;
            }

        }
        double totalLocalAUscoreRaw;
        String totalLocalAUscoreFraction, totalLocalAUscoreRegression;

        totalLocalAUscoreRaw = totalUpScore + totalDownScore;
        // A zero max arises when both windows are empty or the code is not 1–3, and the fraction
        // is then "0".
        if (localAUcontributionMaxRaw != 0.0) {
            totalLocalAUscoreFraction = printf(DIGITS_AFTER_DECIMAL, (totalLocalAUscoreRaw / (localAUcontributionMaxRaw)));
        } else {
            totalLocalAUscoreFraction = "0";
        }

        //compute contribution from regression results
        totalLocalAUscoreRegression = getGarciaContribution(siteType, "AU", Double.parseDouble(totalLocalAUscoreFraction));
        return Double.parseDouble(totalLocalAUscoreRegression);
    }

    /**
     * Scores position by the distance from the site to the nearer UTR end, capped at
     * maxDistToNearestEndOfUTREnd. Example: a 2000-nt UTR with an 8mer-1a at 100–107 has 5'
     * distance 99 and 3' distance 1893, so 99 is used. Then (99-4)/1496 = 0.0635, minus 0.299,
     * times 0.378 gives -0.089.
     */
    private double getPositionContribution(String transcriptID, int speciesID, int siteType, int utrStart, int utrEnd) {
        String geneIDspecies = transcriptID + "\t" + speciesID;
        String utrSeq = utr_seq.get(geneIDspecies);
        int utrSeqLength = utrSeq.length();

        // With 1-based utrStart, utrStart - 1 bases lie before the site and utrSeqLength - utrEnd
        // bases lie after it.
        int distTo5primeEndOfUTR = utrStart - 1;
        int distTo3primeEndOfUTR = utrSeqLength - utrEnd;
        int distToNearestEndOfUTR;

        if (distTo5primeEndOfUTR <= distTo3primeEndOfUTR) {
            distToNearestEndOfUTR = distTo5primeEndOfUTR;
        } else {
            distToNearestEndOfUTR = distTo3primeEndOfUTR;
        }

        if (distToNearestEndOfUTR > maxDistToNearestEndOfUTREnd) {
            distToNearestEndOfUTR = maxDistToNearestEndOfUTREnd;
        }
        String totalPositionRegression = getGarciaContribution(siteType, "position", distToNearestEndOfUTR);
        return Double.parseDouble(totalPositionRegression);
    }

    /**
     * Also upper-cases, so every string passed through it comes back in capitals.
     */
    String reverse(String text) {
        return new StringBuffer(text.toUpperCase()).reverse().toString();
    }

    /**
     * Entry n holds n spaces, for n from 1 to longestString.
     */
    private void getReplaceLength(int longestString) {
        String replacementString = "";
        for (int i = 1; i <= longestString; i++) {
            replacementString = replacementString + " ";
            replaceLength.put(i, replacementString);
        }
    }

    /**
     * Finds the best run of base pairs between the UTR beyond the seed and the miRNA 3' part,
     * trying every shift of one against the other. It returns the 3' pairing contribution, three
     * display lines (UTR, bars, miRNA) and the raw score. type is the site code and indexes
     * seedinfo, whose maps hold entries for 1–6.
     */
    private ArrayList<String> get3primePairingContribution(int type, String utr, String mirna) {
        // Removing spaces and newlines drops the padding added by modifySubseqForAlignment, while
        // the N padding from extractSubseqForAlignment stays.
        utr = utr.replace(" ", "").replace("\n", "").toUpperCase().replace("T", "U");
        mirna = mirna.replace(" ", "").replace("\n", "").toUpperCase().replace("T", "U");

        TreeMap<String, TreeMap<Integer, Integer>> seedinfo = new TreeMap<>();

        // seedinfo rows are keyed by site code. utrstart and mirnastart give how many leading
        // bases of the reversed UTR and of the miRNA form the seed part, which is cut off before
        // the search. overhang shifts positions in scoring and display, and seedspan is how many
        // seed positions are drawn as '|' or 'E'.
        TreeMap<Integer, Integer> tm = new TreeMap<>();
        tm.put(1, 8);
        tm.put(2, 8);
        tm.put(3, 8);
        tm.put(4, 8);
        tm.put(5, 8);
        tm.put(6, 8);
        seedinfo.put("utrstart", tm);
        TreeMap<Integer, Integer> tm1 = new TreeMap<>();
        tm1.put(1, 7);
        tm1.put(2, 8);
        tm1.put(3, 8);
        tm1.put(4, 8);
        tm1.put(5, 8);
        tm1.put(6, 8);
        seedinfo.put("mirnastart", tm1);
        TreeMap<Integer, Integer> tm2 = new TreeMap<>();
        tm2.put(1, 1);
        tm2.put(2, 0);
        tm2.put(3, 1);
        tm2.put(4, 1);
        tm2.put(5, 3);
        tm2.put(6, 2);
        seedinfo.put("offset", tm2);
        TreeMap<Integer, Integer> tm3 = new TreeMap<>();
        tm3.put(1, 1);
        tm3.put(2, 0);
        tm3.put(3, 0);
        tm3.put(4, 0);
        tm3.put(5, 0);
        tm3.put(6, 0);
        seedinfo.put("overhang", tm3);
        TreeMap<Integer, Integer> tm4 = new TreeMap<>();
        tm4.put(1, 6);
        tm4.put(2, 7);
        tm4.put(3, 7);
        tm4.put(4, 7);
        tm4.put(5, 5);
        tm4.put(6, 6);
        seedinfo.put("seedspan", tm4);

        //encode bases as digits A=1, U=2, C=3, G=4, N=5;
        //a product of 2 (A-U) or 12 (C-G) marks a Watson-Crick pair
        utr = reverse(utr);
        // The miRNA arrives reversed and padded, so reversing it again restores it 5' to 3'. The
        // reversed UTR has the site end at index 0, so both strings now start at the seed side.
        mirna = reverse(mirna);
        String utrNum;
        String mirnaNum;
        // For 8mer-1a this skips 8 UTR and 8 miRNA bases, so index 0 of mirnaNum is miRNA position
        // 9. For 7mer-1a (mirnastart 7) index 0 is position 8.
        utrNum = utr.substring(seedinfo.get("utrstart").get(type));
        mirnaNum = mirna.substring(seedinfo.get("mirnastart").get(type));

        // Offsets run up to the longer remainder's length.
        int maxscore = Math.max(utrNum.length(), mirnaNum.length());

        // Digit codes are A=1, U=2, C=3, G=4, N=5, and any other character is left as it is.
        utrNum = utrNum.replace("A", "1").replace("U", "2").replace("C", "3").replace("G", "4").replace("N", "5");
        mirnaNum = mirnaNum.replace("A", "1").replace("U", "2").replace("C", "3").replace("G", "4").replace("N", "5");

        char[] UTR;
        char[] MIRNA;
        UTR = utrNum.toCharArray();
        MIRNA = mirnaNum.toCharArray();
        TreeMap<Double, ArrayList<offset_gaploc_match>> scorehash = new TreeMap<>(new scorehash_cmp());

        int prevmatch = 0;
        double tempscore = 0;

        for (int offset = 0; offset < maxscore; offset++) {
            double score = 0;
            String string = "";
            String tempstring = "";
            int bestmatch = 0;
            tempscore = 0;
            prevmatch = 0;
            //top: gap in the UTR
            for (int i = 0; i < MIRNA.length - offset && i < UTR.length; i++) {
                // Only products 2 (A with U) and 12 (C with G) count as pairs. G with U gives 8
                // and N always gives a multiple of 5, so neither counts.
                int tmp = Character.getNumericValue(UTR[i]) * Character.getNumericValue(MIRNA[i + offset]);
                // A mismatch closes the current run. Only runs of two or more pairs can set this
                // offset's score, and a shorter run is blanked to spaces.
                if (tmp != 2 && tmp != 12) {
                    if (prevmatch >= 2) {
                        // A run tying the best within 0.001 keeps its bars alongside the earlier
                        // best. A better run blanks all earlier bars and becomes the score, and a
                        // worse run is blanked.
                        if (tempscore < score + .001 && tempscore + .001 > score) {
                            string += tempstring;

                        } else if (tempscore > score) {
                            bestmatch = prevmatch;
                            string = string.replace("|", " ");
                            string = string.replace("X", " ");
                            string += tempstring;
                            score = tempscore;
                        } else {
                            tempstring = tempstring.replace("|", " ");
                            tempstring = tempstring.replace("X", " ");
                            string += tempstring;

                        }
                        string += " ";
                        tempstring = "";
                        tempscore = 0;
                        prevmatch = 0;
                    } else {
                        tempstring = tempstring.replace("|", " ");
                        tempstring = tempstring.replace("X", " ");
                        string += tempstring;
                        string += " ";
                        tempstring = "";
                        tempscore = 0;
                        prevmatch = 0;
                    }
                } else {
                    // i + offset indexes mirnaNum, and after subtracting overhang, indices 4–7 are
                    // miRNA positions 13–16 for every code. Pairs there score 1 and others 0.5.
                    // Example: a run over positions 13–15 scores 3, and one over positions 18–19
                    // scores 1.
                    if (i + offset - seedinfo.get("overhang").get(type) >= 4 && i + offset - seedinfo.get("overhang").get(type) <= 7) {
                        //a match in positions 4..7 after the overhang scores 1
                        tempstring += "|";
                        if (prevmatch == 0)
                            tempscore = 0;
                        tempscore += 1;
                    } else {
                        //any other match scores 0.5
                        tempstring += "|";
                        if (prevmatch == 0)
                            tempscore = 0;
                        tempscore += .5;
                    }
                    // prevmatch counts pairs in the current run and is reset on each mismatch.
                    prevmatch++;
                }
            }
            // A run still open at the end of the scan is judged the same way. A weaker or
            // single-pair final run is not appended to string.
            if (prevmatch >= 2) {
                if (tempscore < score + .001 && tempscore + .001 > score) {
                    string += tempstring;

                } else if (tempscore > score) {
                    bestmatch = prevmatch;
                    string = string.replace("|", " ");
                    string = string.replace("X", " ");
                    string += tempstring;
                    score = tempscore;
                }
                tempscore = 0;
                prevmatch = 0;
            }

            //penalize offsets above 2, then blank isolated "|X" marks
            score -= Math.max(0, (offset - 2) / 2d);
            string = string.replace(" |X", "   ");
            if (string.startsWith("|X"))
                string = "  " + string.substring(2);
            string = string.replace(" |X", "   ");

            //scorehash maps each score to its list of [offset gaploc matchstring]
            ArrayList<offset_gaploc_match> al = scorehash.get(score);
            if (al == null)
                al = new ArrayList<>();
            // Each offset adds one "top" entry (gap in the UTR) and one "bottom" entry (gap in the
            // miRNA) under its penalised score. Offsets 0–2 cost nothing, offset 3 loses 0.5 and
            // offset 4 loses 1, so a 3-point run at offset 4 is stored as 2.
            al.add(new offset_gaploc_match(offset, "top", string));
            scorehash.put(score, al);
            // Resets the run state so the bottom pass starts fresh.
            score = 0;
            tempscore = 0;
            prevmatch = 0;
            tempstring = "";
            bestmatch = 0;
            string = "";
            //bottom: gap in the miRNA
            for (int i = 0; i < UTR.length - offset && i < MIRNA.length; i++) {
                // The bottom pass shifts the UTR instead: UTR[i + offset] pairs with MIRNA[i], so
                // the miRNA index i alone decides the 13–16 bonus.
                int tmp = Character.getNumericValue(UTR[i + offset]) * Character.getNumericValue(MIRNA[i]);

                if (tmp != 2 && tmp != 12) {
                    if (prevmatch >= 2) {
                        if (tempscore < score + .001 && tempscore + .001 > score) {
                            string += tempstring;
                        } else if (tempscore > score) {
                            bestmatch = prevmatch;
                            string = string.replace("|", " ");
                            string = string.replace("X", " ");
                            string += tempstring;
                            score = tempscore;
                        } else {
                            tempstring = tempstring.replace("|", " ");
                            tempstring = tempstring.replace("X", " ");
                            string += tempstring;
                        }
                        string += " ";
                        tempstring = "";
                        tempscore = 0;
                        prevmatch = 0;
                    } else {
                        tempstring = tempstring.replace("|", " ");
                        tempstring = tempstring.replace("X", " ");

                        string += tempstring;
                        string += " ";
                        tempstring = "";
                        tempscore = 0;
                        prevmatch = 0;
                    }

                } else {
                    if (i - seedinfo.get("overhang").get(type) >= 4 && i - seedinfo.get("overhang").get(type) <= 7) {
                        tempstring += "|";
                        if (prevmatch == 0)
                            tempscore = 0;
                        tempscore += 1;
                    } else {
                        tempstring += "|";
                        if (prevmatch == 0)
                            tempscore = 0;
                        tempscore += .5;
                    }
                    prevmatch++;
                }
            }
            if (prevmatch >= 2) {
                if (tempscore < score + .001 && tempscore + .001 > score) {
                    string += tempstring;
                } else if (tempscore > score) {
                    bestmatch = prevmatch;
                    string = string.replace("|", " ");
                    string = string.replace("X", " ");
                    string += tempstring;
                    score = tempscore;
                }
                tempscore = 0;
                prevmatch = 0;
            }

            score -= Math.max(0, (offset - 2) / 2d);
            string = string.replace(" |X", "   ");
            if (string.startsWith("|X"))
                string = "  " + string.substring(2);
            string = string.replace(" |X", "   ");

            ArrayList<offset_gaploc_match> al1 = scorehash.get(score);
            if (al1 == null)
                al1 = new ArrayList<>();
            al1.add(new offset_gaploc_match(offset, "bottom", string));
            scorehash.put(score, al1);
            score = 0;
            tempscore = 0;
            prevmatch = 0;
            tempstring = "";
            bestmatch = 0;
            string = "";
        }
        // take the first score key and pick the entry with the lowest offset
        Iterator<Double> iterator = scorehash.keySet().iterator();
        // Takes the first key in scorehash_cmp's order. The map is empty only when no offset was
        // tried.
        if (iterator.hasNext()) {
            Double score = iterator.next();
            int i_ret = -1;
            int offset_ret = -1;
            ArrayList<String> outputFields = new ArrayList<>();
            // When there are exactly two entries and the first is at offset 0, the second is
            // picked. Otherwise the lowest offset wins, and at an equal offset a "bottom" entry
            // replaces a "top" one.
            if (scorehash.get(score).size() == 2 && scorehash.get(score).get(0).offset == 0) {
                i_ret = 1;
            } else if (scorehash.get(score).size() > 1) {
                for (int i = 0; i < scorehash.get(score).size(); i++) {
                    if (offset_ret > -1) {
                        //Replace value with lowest offset            
                        if (scorehash.get(score).get(i).offset < offset_ret) {
                            i_ret = i;
                            offset_ret = scorehash.get(score).get(i).offset;
                        } else if (scorehash.get(score).get(i).offset == offset_ret) {
                            //with equal offsets a "bottom" entry replaces a "top" entry
                            if (scorehash.get(score).get(i_ret).gaploc.equals("bottom") && (scorehash.get(score).get(i).gaploc.equals("bottom"))) {
                                System.err.println("ERROR Two tied scores with same offset, and gaplocation");
                            } else if (scorehash.get(score).get(i).gaploc.equals("bottom")) {
                                i_ret = i;
                                offset_ret = scorehash.get(score).get(i).offset;
                            }

                        }
                    } else {
                        //first entry
                        i_ret = i;
                        offset_ret = scorehash.get(score).get(i).offset;
                    }
                }
            } else {
                //size 1
                i_ret = 0;
            }
            // i now indexes the chosen entry within the first key's list.
            int i = i_ret;

            // The seed parts cut off before the search are re-encoded to digits so seed pairs can
            // be marked in the display.
            String utrpre = utr.substring(0, seedinfo.get("utrstart").get(type));
            String mirnapre = mirna.substring(0, seedinfo.get("mirnastart").get(type));

            //Substitute 1, 2, 3, 4, 5
            utrpre = utrpre.replace("A", "1").replace("U", "2").replace("C", "3").replace("G", "4").replace("N", "5");
            //Substitute 1, 2, 3, 4, 5
            mirnapre = mirnapre.replace("A", "1").replace("U", "2").replace("C", "3").replace("G", "4").replace("N", "5");
            char[] UTRpre;
            char[] MIRNApre;

            UTRpre = utrpre.toCharArray();
            MIRNApre = mirnapre.toCharArray();

            String matchpre = "";
            //Pad with spaces
            for (int j = 0; j < seedinfo.get("overhang").get(type) + 1; j++) {
                matchpre += " ";
            }

            // For j = 1..seedspan, UTR seed base j + overhang is checked against miRNA base j,
            // giving '|' for a Watson-Crick pair and 'E' otherwise. The overhang + 1 leading
            // spaces line these marks up under their bases.
            for (int j = 1; j <= seedinfo.get("seedspan").get(type); j++) {
                int tmp1, tmp2;

                // Seed positions are read from index 1 onward, so UTRpre must hold at least
                // seedspan + overhang + 1 characters.
                tmp1 = Character.getNumericValue(UTRpre[j + seedinfo.get("overhang").get(type)]);
                tmp2 = Character.getNumericValue(MIRNApre[j]);

                if ((tmp1 * tmp2 == 2) || (tmp1 * tmp2 == 12)) {
                    matchpre = matchpre + "|";
                } else {
                    matchpre = matchpre + "E";
                }
            }

            //if offset, add spaces
            for (int j = 0; j < scorehash.get(score).get(i).offset; j++) {
                matchpre += " ";
            }

            // The full bar line is the seed marks, one space per offset, then the chosen offset's
            // match string.
            String string = matchpre + scorehash.get(score).get(i).matchstring;

            String mirnapreoff = "";

            for (int j = 0; j < seedinfo.get("overhang").get(type); j++) {
                mirnapreoff += " ";
            }
            String offsetstring;

            // Joining the two substrings rebuilds the whole reversed UTR. The '-' gap is inserted
            // at the seed boundary of the UTR for a top entry, or of the miRNA for a bottom entry.
            String utrout = utr.substring(0, seedinfo.get("utrstart").get(type)) + utr.substring(seedinfo.get("utrstart").get(type));
            String mirnaout = mirnapreoff + mirna.substring(0, seedinfo.get("mirnastart").get(type)) + mirna.substring(seedinfo.get("mirnastart").get(type));

            offsetstring = "";
            for (int j = 0; j < scorehash.get(score).get(i).offset; j++) {
                offsetstring += "-";
            }
            if (scorehash.get(score).get(i).gaploc.equals("top")) {
                utrout = utr.substring(0, seedinfo.get("utrstart").get(type)) + offsetstring + utr.substring(seedinfo.get("utrstart").get(type));
            } else if (scorehash.get(score).get(i).gaploc.equals("bottom")) {
                mirnaout = mirnapreoff + mirna.substring(0, seedinfo.get("mirnastart").get(type)) + offsetstring + mirna.substring(seedinfo.get("mirnastart").get(type));
            }

            // All three lines are right-padded to equal length and reversed back, so the UTR reads
            // in its original order with the miRNA 3' to 5' beneath it.
            int longest = Math.max(utrout.length(), mirnaout.length());
            String postutr = "";
            for (int j = 0; j < longest - utrout.length(); j++) {
                postutr += " ";
            }
            String postmatch = "";
            for (int j = 0; j < longest - string.length(); j++) {
                postmatch += " ";
            }
            String postmirna = "";
            for (int j = 0; j < longest - mirnaout.length(); j++) {
                postmirna += " ";
            }
            utrout = utrout + postutr;
            string = string + postmatch;
            mirnaout = mirnaout + postmirna;
            utrout = reverse(utrout);
            string = reverse(string);
            mirnaout = reverse(mirnaout);

            // Scores below 3 go through getConsequentialPairing, which may blank leading bar
            // blocks and remove the '-' gaps.
            if (score < 3) {

                ArrayList<String> result = getConsequentialPairing(utrout, string, mirnaout);
                utrout = result.get(0);
                string = result.get(1);
                mirnaout = result.get(2);

            }

            // The raw score, penalty included, is scaled with the 3supp bounds. It can be negative
            // when the offset penalty exceeds the run score.
            String threePrimePairingRegression = getGarciaContribution(type, "3supp", score);
            outputFields.clear();
            outputFields.add(threePrimePairingRegression);
            outputFields.add(utrout);
            outputFields.add(string);
            outputFields.add(mirnaout);
            outputFields.add(Double.toString(score));
            return outputFields;

        }
        // When both trimmed parts are empty no offset runs, and three "0" strings come back
        // instead of five fields.
        ArrayList<String> result = new ArrayList<>();
        result.add("0");
        result.add("0");
        result.add("0");
        return result;
    }

    /**
     * Turns bars into 'x' so the regexes see every mark as a non-space block. With three or more
     * blocks the first two are blanked, and with exactly two blocks only the first. When a block
     * is blanked, both sequences lose their '-' gaps.
     */
    private ArrayList<String> getConsequentialPairing(String utrSeq, String pairing, String mirnaSeq) {

        //Blank out a bulge in the pairing string and remove the gaps from both sequences.
        pairing = pairing.replace("|", "x");

        String new_pairing = "";
        //CHECK for BULGE Case 1
        new_pairing = replacePattern("(\\S+\\s+\\S+)\\s+(\\S+)", pairing);
        //IF NO BULGE seen, check for Case 2
        if (new_pairing.isEmpty())
            new_pairing = replacePattern("(\\S+)\\s+(\\S+)", pairing);

        //IF CASE 1 or 2 BULGE found, replace gap with leading space in UTR sequence and miRNA sequence 
        if (!(new_pairing.isEmpty())) {
            // Each sequence gains as many leading spaces as gaps it lost, so its length is kept.
            pairing = new_pairing;
            utrSeq = removeGapAddLeadingSpace(utrSeq);
            mirnaSeq = removeGapAddLeadingSpace(mirnaSeq);
        }

        //replace all occurrences of character x with |
        pairing = pairing.replace("x", "|");

        ArrayList<String> result = new ArrayList<>();
        result.add(utrSeq);
        result.add(pairing);
        result.add(mirnaSeq);

        return result;
    }

    /**
     * Returns text with group 1 of the first match, and the one character after it, turned into
     * spaces, so the length is unchanged. No match returns "", which the caller reads as no
     * blank-out. Example: "xx  x  xxx" with the three-block pattern blanks indices 0–5, giving
     * seven spaces and then "xxx".
     */
    private String replacePattern(String pattern, String text) {
        Pattern pat = Pattern.compile(pattern);
        Matcher matcher = pat.matcher(text);
        //Output consists of the text before the first group, spaces in place of the group and one following character, and the rest
        if (matcher.find()) {
            int start = matcher.start(1);
            int stop = matcher.end(1);

            String str_new = text.substring(0, start);
            for (int i = start; i <= stop; i++) {
                str_new = str_new + " ";
            }
            str_new = str_new + text.substring(stop + 1);
            return str_new;
        }
        return "";
    }

    /**
     * Removes every '-' and prepends one space per removed gap, so "AC--GU" becomes "  ACGU" and
     * the length stays 6.
     */
    private String removeGapAddLeadingSpace(String seq) {
        //remove gap and add blanks to start
        int seqLengthPre = seq.length();
        seq = seq.replace("-", "");
        int seqLengthPost = seq.length();
        int seqLengthDiff = seqLengthPre - seqLengthPost;
        if (seqLengthDiff > 0) {
            String seqGapless = "";
            for (int i = 1; i <= seqLengthDiff; i++) {
                seqGapless = seqGapless + " ";
            }
            seqGapless = seqGapless + seq;
            seq = seqGapless;
        }

        return seq;
    }

    /**
     * Builds the two alignment lines: leading spaces plus the UTR piece, and leading spaces plus
     * the reversed mature miRNA. get3primePairingContribution removes these spaces before pairing.
     * Example: a 22-nt miRNA gives spacer1Length -1, so the UTR line gets no spaces.
     */
    ArrayList<String> modifySubseqForAlignment(String matureMiRNA, String matureMiRNAid, String subseqForAlignment, int siteType) {
        int subseqForAlignmentLength = subseqForAlignment.length();

        int spacer1Length = matureMiRNA.length() - DESIRED_UTR_ALIGNMENT_LENGTH;
        String spacer1 = "";
        String spacer2 = "";

        for (int i = 0; i < spacer1Length; i++) {
            spacer1 = spacer1 + " ";
        }

        int spacer2Length;

        if (spacer1Length < 0) {
            spacer2Length = spacer1Length;
        } else {
            spacer2Length = 0;
        }

        for (int i = 0; i < spacer2Length; i++) {
            spacer2 = spacer2 + " ";
        }

        // For a UTR piece shorter than 23, the miRNA line gets 24 - length spaces, for example 4
        // for a 20-nt piece.
        if (DESIRED_UTR_ALIGNMENT_LENGTH
                > subseqForAlignmentLength) {
            for (int i = subseqForAlignmentLength; i <= DESIRED_UTR_ALIGNMENT_LENGTH; i++) {
                spacer2 = spacer2 + " ";
            }
        }
        // Codes 1 and 3 drop the first space when there is one.
        if ((siteType == 1) || (siteType == 3)) {
            spacer2 = spacer2.substring(Math.min(1, spacer2.length()));
        }

        //aligned subseqForAlignment
        String finalSubseqForAlignment = spacer1;
        finalSubseqForAlignment = finalSubseqForAlignment + subseqForAlignment;

        //reverse string matureMiRNA
        String matureMiRNAForAlignment = spacer2;
        // reverse also upper-cases the miRNA.
        matureMiRNAForAlignment = matureMiRNAForAlignment + reverse(matureMiRNA);

        ArrayList<String> forAlignment = new ArrayList<>();
        forAlignment.add(finalSubseqForAlignment);
        forAlignment.add(matureMiRNAForAlignment);
        return forAlignment;
    }

    /**
     * Scores each predicted site and writes one temp row per mature miRNA of its family, with 18
     * tab-separated fields and "NA" where the percentile goes later. Local AU and position are
     * computed once per site and reused for every mature miRNA of the family.
     */
    private void readTargets() throws IOException {
        String result_string = "";
        String seedRegion = "";

        BufferedReader br = new BufferedReader(new FileReader(predictedTargetsFile));
        BufferedWriter bw = new BufferedWriter(new FileWriter(contextScoresOutputTemp));
        //Throw away first line
        String line = br.readLine();
        int rec_no = 0;
        while ((line = br.readLine()) != null) {

            rec_no++;
            String[] f = line.split("\t");

            String transcriptID = (f[0]); // Gene ID
            String miRNA_familyID = (f[1]);
            // Parsing the species to int makes the keys match those built in readUTRs and
            // readMiRNAs.
            int speciesID = Integer.parseInt(f[2]);
            int utrStart = Integer.parseInt(f[5]);
            // utr_end, the base numbered position at the end of the six, seven or 8-mer match 
            int utrEnd = Integer.parseInt(f[6]);
            int groupNum = Integer.parseInt(f[7]);
            // site type of 6mer, 6mer-1a, 7mer-m8 7mer-1a, 8mer-1u, 8mer-1a
            int siteType = siteTypeDescription2num.get(f[8]);
            String familySpecies = miRNA_familyID + "\t" + speciesID;

            // Only lines whose family and species match a loaded miRNA, and whose site type has
            // coefficients (7mer-1a, 7mer-m8, 8mer-1a), are scored. All other lines are skipped and
            // produce no output.
            if (mature_seq.get(familySpecies) == null || siteType > 3)
                continue;
            // utr_seq must hold transcriptID for this species, otherwise the lookup is null and
            // the substring throws.
            String subseqForAlignment = extractSubseqForAlignment(transcriptID, miRNA_familyID, speciesID, utrStart, utrEnd, siteType);

            // must be done once for each predicted UTR
            double localAUcontribution = getLocalAUcontribution(transcriptID, speciesID, siteType, utrStart, utrEnd);
            double positionContribution = getPositionContribution(transcriptID, speciesID, siteType, utrStart, utrEnd);
            String threePrimePairingContribution;

            for (int i = 0; i < mature_seq.get(familySpecies).size(); i++) {

                String thisMiRNA = mature_seq.get(familySpecies).get(i);
                String[] strarray = thisMiRNA.split("\t");
                String matureMiRNAid = strarray[0];
                String matureMiRNA = strarray[1];

                // The alignment and 3' pairing depend on the mature sequence, so they are rebuilt
                // for each miRNA in the family.
                ArrayList<String> result = modifySubseqForAlignment(matureMiRNA, matureMiRNAid, subseqForAlignment, siteType);
                String finalSubseqForAlignment = result.get(0);
                String matureMiRNAForAlignment = result.get(1);

                // Index 0 is the rounded contribution text, 1–3 the display lines and 4 the raw
                // score.
                ArrayList<String> tmp = get3primePairingContribution(siteType, finalSubseqForAlignment, matureMiRNAForAlignment);

                threePrimePairingContribution = tmp.get(0);
                String alignedUTR = tmp.get(1);
                String alignmentBars = tmp.get(2);
                String alignedMatureMiRNA = tmp.get(3);

                double totalcontextScore;
                double TA_contribution;
                double SPS_contribution;
                //seed region = miRNA positions 2 to 8
                seedRegion = matureMiRNA.substring(1, 8);
                // Sites starting before position 15 report too_close and -1 for every number. The
                // -1 stored in localAUcontribution and positionContribution carries over to later
                // miRNAs of this site, which take this branch anyway because utrStart is
                // unchanged.
                if (utrStart < MIN_DIST_TO_CDS) {
                    threePrimePairingContribution = TOO_CLOSE_TO_CDS;
                    localAUcontribution = -1;
                    positionContribution = -1;
                    totalcontextScore = -1;
                    TA_contribution = -1;
                    SPS_contribution = -1;
                } else {
                    // A seed with any character other than upper-case A, C, G or U (such as N) has
                    // no garcia_idx2 entry. TA and SPS then count 0 in the total and print as NA.
                    // matureMiRNA must be at least 8 characters long for the substring above.
                    if ((garcia_idx2.get(seedRegion) != null)) {
                        // Raw TA comes from slot 0 for every site type and raw SPS from the site
                        // type's own slot. Both are scaled with the site type's TA or SPS bounds.
                        TA_contribution = Double.parseDouble(getGarciaContribution(siteType, "TA", garcia[0][garcia_idx2.get(seedRegion)][garcia_idx3.get("TA")]));
                        SPS_contribution = Double.parseDouble(getGarciaContribution(siteType, "SPS", garcia[siteType][garcia_idx2.get(seedRegion)][garcia_idx3.get("SPS")]));
                    } else {
                        TA_contribution = 0;
                        SPS_contribution = 0;
                    }

                    //total score is the sum of all contributions
                    totalcontextScore = siteType2siteTypeContribution[siteType - 1] + localAUcontribution + positionContribution + Double.parseDouble(threePrimePairingContribution) + TA_contribution + SPS_contribution;
                }
                // Field order matches the header in addPercentileRanksToOtherData, which reads
                // back fields 2 and 11. Example total for a 7mer-m8: -0.120 + 0.04 (AU) - 0.089
                // (position) + 0.01 (3') + 0.1 (TA) - 0.05 (SPS) sums to about -0.109, printed by
                // Double.toString.
                result_string = transcriptID;
                result_string = result_string + "\t" + speciesID;
                result_string = result_string + "\t" + matureMiRNAid;
                result_string = result_string + "\t" + siteTypeNum2description.get(siteType);
                result_string = result_string + "\t" + utrStart;
                result_string = result_string + "\t" + utrEnd;
                result_string = result_string + "\t" + threePrimePairingContribution;
                result_string = result_string + "\t" + localAUcontribution;
                result_string = result_string + "\t" + positionContribution;

                if ((garcia_idx2.get(seedRegion) != null)) {
                    result_string += "\t" + TA_contribution;
                    result_string += "\t" + SPS_contribution;

                } else {
                    result_string += "\tNA";
                    result_string = result_string + "\tNA";
                }
                result_string = result_string + "\t" + totalcontextScore;

                // Placeholder for the percentile, which addPercentileRanksToOtherData overwrites.
                result_string = result_string + "\tNA";
                result_string = result_string + "\t" + alignedUTR;
                result_string = result_string + "\t" + alignmentBars;
                result_string = result_string + "\t" + alignedMatureMiRNA;
                result_string = result_string + "\t" + miRNA_familyID;
                result_string = result_string + "\t" + groupNum;
                result_string = result_string + "\n";
                // Each row ends with "\n", which readLine strips when the file is read back.
                bw.write(result_string);

            }
        }
        // Closing bw flushes the temp file, which must happen before the constructor reads it back
        // for ranking.
        br.close();
        bw.close();
    }
}
