package talnoRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.forester.io.parsers.PhylogenyParser;
import org.forester.io.parsers.util.ParserUtils;
import org.forester.phylogeny.Phylogeny;
import org.forester.phylogeny.PhylogenyMethods;
import org.forester.phylogeny.PhylogenyNode;

/**
 * Assigns each UTR to one of 10 bins by the median, over reference non-gap columns, of the tree
 * branch length spanned by the species that share the reference nucleotide. Writes one line per
 * UTR: gene ID, median, bin.
 */
public class BL_bin {

    /**
     * Maps the lower threshold of each bin to its bin number, 1 to 10. The comparator treats keys
     * within 0.0001 as equal.
     */
    TreeMap<Double, Integer> maxBLThisBin = new TreeMap<>(new double_cmp());
    /**
     * getSpeciesListBLwithRefNt fills this list and processUTRbranchLengths empties it, so the two
     * must always run as a pair for each UTR.
     */
    ArrayList<Double> branchLengthsThisUTR = new ArrayList<>();
    String refGenome = "9606";
    String[] all_orgs = {"10090", "10116 10141", "13616", "28377", "30611", "31033", "37347", "42254", "69293", "7955",
        "8090", "8364", "9031", "9258", "9361", "9365", "9371", "9544", "9598", "9606", "9615", "9685", "9785", "9796", "9913", "9986", "99883"};
    //Branch length threshold for 10 bins.
    double[] BL_thresholds = {0, 0.78088, 1.15743, 1.40192, 1.59294, 1.76514, 1.93737, 2.12238, 2.37091, 2.77733};
    /**
     * Only the first phylogeny is used. Species are looked up by node name, so the species IDs in
     * the UTR file must match tree node names.
     */
    Phylogeny[] trees = null;

    ArrayList<String> species = new ArrayList<>();//Read from the UTR file
    TreeMap<String, String> species2alignment = new TreeMap<>();//Store the UTR sequence across different species, from the UTR file.
    TreeMap<String, String> speciesToFinalAlignment = new TreeMap<>();//Variant UTR sequence across different species, which will be updated according to the position.

    String geneID = "";
    String treeFile = "targetScan_files/pct_trees_parameters/Unbinned_3UTR_tree.xml";
    String UTRfile;

    /**
     * The constructor does all the work. Consecutive lines with the same gene ID form one UTR. A
     * UTR is processed when the ID changes, and once more after the loop for the last one.
     */
    public BL_bin(String _UTRfile, String output_file) {
        UTRfile = _UTRfile;
        READ_TREE(treeFile);
        GET_BL_THRESHOLDS();
        String lastGeneID = "";
        //Read UTR file
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(output_file));
             BufferedReader ALIGNMENT_TABS = new BufferedReader(new FileReader(UTRfile))) {
            int offset_col = 0;
            String line;
            // A file name without "sample" means there is a header line and two leading columns.
            // The ID is then column 2 + "_" + column 0, the species is column 3 and the sequence
            // is column 4. Otherwise these are columns 0, 1 and 2.
            if (!UTRfile.contains("sample")) {
                offset_col = 2;
                ALIGNMENT_TABS.readLine();
            }
            int rec_no = 0;
            while ((line = ALIGNMENT_TABS.readLine()) != null) {
                rec_no++;
                String[] f = line.split("\t");
                String new_geneID;
                if (offset_col > 0) {
                    new_geneID = f[offset_col] + "_" + f[0];
                } else {//f[offset_col]=geneID
                    new_geneID = f[offset_col];
                }

                // geneID is empty only before the first line, so nothing is processed on that
                // line.
                if (!geneID.isEmpty() && !new_geneID.equals(lastGeneID)) {
                    System.err.println("Processing " + lastGeneID + "... rec_no = " + rec_no);
                    //This determines if we print bins.
                    if (species2alignment.get(refGenome) != null) {
                        getSpeciesListBLwithRefNt(0);//Calculate species information and branch length for each position.
                        double medianBLthisUTR = processUTRbranchLengths();//Calculate median branch length across the input UTR.

                        int binThisUTR = assignBLtoBin(medianBLthisUTR);
                        bw.write(lastGeneID + "\t" + printf(5, medianBLthisUTR) + "\t" + binThisUTR + "\n");
                        System.out.println(lastGeneID + "\t" + printf(5, medianBLthisUTR) + "\t" + binThisUTR);
                    }
                    // Resets the per-UTR state. The branch-length list is already cleared by
                    // processUTRbranchLengths.
                    geneID = "";
                    species.clear();
                    speciesToFinalAlignment.clear();
                    species2alignment.clear();
                }
                geneID = new_geneID;
                // If a species repeats within a UTR, the map keeps only its last sequence, but the
                // species is listed twice.
                species2alignment.put(f[offset_col + 1], f[offset_col + 2]);//Define full set of sequences.
                species.add(f[offset_col + 1]);
                lastGeneID = geneID;

            }

            // Processes the last UTR, which the ID-change check above never reaches.
            if (species2alignment.get(refGenome) != null) {
                getSpeciesListBLwithRefNt(0);
                double medianBLthisUTR = processUTRbranchLengths();
                int binThisUTR = assignBLtoBin(medianBLthisUTR);
                bw.write(lastGeneID + "\t" + printf(5, medianBLthisUTR) + "\t" + binThisUTR + "\n");
                System.out.println(lastGeneID + "\t" + printf(5, medianBLthisUTR) + "\t" + binThisUTR);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /*For each alignment position where the reference has a nucleotide, collect the
     * branch length of the tree spanned by the species sharing that nucleotide.
     */
    private void getSpeciesListBLwithRefNt(int printDetails) {
        // The reference length bounds the scan. Every other sequence must be at least this long,
        // or substring throws.
        int alignmentLength = 0;
        if (species2alignment.get(refGenome) != null) {
            alignmentLength = species2alignment.get(refGenome).length();
        }

        // Reused across columns; every species' entry is overwritten at each column.
        TreeMap<String, String> posThisSpecies = new TreeMap<>();

        // Cache keyed by the sorted, comma-joined species list. It is local to one UTR.
        TreeMap<String, Double> speciesListToBL = new TreeMap<>();//Branch length for given species list.

        //Loop through the UTR sequence, position by position
        for (int i = 0; i < alignmentLength; i++) {
            int keep = 0;
            String ntsThisPos = "";
            //Retrieve nucleotide at the given position for given species, store in posThisSpecies. Get the total number of valid sequences for given position (keep).
            for (String species1 : species) {
                posThisSpecies.put(species1, species2alignment.get(species1).substring(i, i + 1));

                if (!posThisSpecies.get(species1).equals("-")) {
                    keep++;
                }
            }

            // Columns that are gaps in every species are skipped entirely.
            if (keep > 0) {
                for (String species1 : species) {
                    String tmp = posThisSpecies.get(species1);//Nucleotide at the current position for current species.
                    if (speciesToFinalAlignment.get(species1) != null) {
                        tmp = speciesToFinalAlignment.get(species1) + tmp;
                    }
                    speciesToFinalAlignment.put(species1, tmp);//Append the nucleotide to the final alignment of current species
                    ntsThisPos = ntsThisPos + posThisSpecies.get(species1);
                }

                String consensusThisPos = posThisSpecies.get(refGenome);

                if (!consensusThisPos.equals("-")) {
                    String consensusForBranchLength = consensusThisPos.toUpperCase();//Consensus nucleotide for the current position.
                    ArrayList<String> speciesForBranchCalc = new ArrayList<>();

                    for (String species1 : species) {
                        String ntThisPos = posThisSpecies.get(species1);//nt for the current (species, position)
                        // The match is case-insensitive. The reference always matches itself, so
                        // the list is never empty.
                        if (ntThisPos.toLowerCase().equals(consensusForBranchLength.toLowerCase())) {
                            speciesForBranchCalc.add(species1);
                        }
                    }

                    // Sorting makes the cache key independent of species order, e.g. [9606, 10090]
                    // becomes "10090,9606".
                    Collections.sort(speciesForBranchCalc);
                    String speciesThisPos = speciesForBranchCalc.toString().replace("[", "").replace("]", "").replace(" ", "");

                    double branchLength;
                    // Only one species (the reference) means no branch is spanned, so the length
                    // is 0.
                    if (speciesThisPos.indexOf(",") < 0) {
                        branchLength = 0;
                    } else if (speciesListToBL.get(speciesThisPos) != null) {
                        branchLength = speciesListToBL.get(speciesThisPos);
                    } else {
                        String[] include_orgs = speciesThisPos.split(",");
                        ArrayList<String> tmp = new ArrayList<>();
                        tmp.addAll(Arrays.asList(include_orgs));
                        branchLength = get_branch_length(tmp);
                        speciesListToBL.put(speciesThisPos, branchLength);
                    }
                    // Exactly one value is added per column where the reference is not a gap.
                    branchLengthsThisUTR.add(branchLength);
                    if (printDetails > 0) {
                        System.out.print(geneID + "\t" + i + "\t" + consensusForBranchLength + "\t+" + speciesThisPos + "\t" + branchLength);
                    }
                }
            }
        }
    }

    /**
     * An IO error is passed on, so construction stops here.
     */
    private void READ_TREE(String treefilename) {
        File treefile = new File(treefilename);
        try {
            PhylogenyParser parser = ParserUtils.createParserDependingOnFileType(treefile, true);
            trees = PhylogenyMethods.readPhylogenies(parser, treefile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Thresholds get bins in array order: 0 gives 1, 0.78088 gives 2, and 2.77733 gives 10.
     */
    private void GET_BL_THRESHOLDS() {
        int bin = 1;
        for (double BL_threshold : BL_thresholds) {
            maxBLThisBin.put(BL_threshold, bin++);
        }
    }

    /**
     * Total length of the subtree joining the reference to every species in orgs, with each edge
     * counted once. Example: if ref-to-ancestor X is 0.3 and species A-to-X is 0.2, then {A, ref}
     * gives 0.5.
     */
    private double get_branch_length(ArrayList<String> orgs) {
        TreeMap<Integer, ArrayList<Integer>> ref_ancestors = new TreeMap<>();
        TreeMap<Integer, Double> ref_cumul_dist = new TreeMap<>();
        //Distance from ref to each of its ancestors.
        PhylogenyNode place;

        //Get ancestor node, and link to its ancestor (save), all the way to root.
        place = trees[0].getNode(refGenome);

        double cumul_dist = 0;
        ArrayList<Integer> save = new ArrayList<>();
        while (place != null) {
            int id = (int) place.getId();//Id of current ancestor
            save.add(id);//Save the ancestors up to current ancestor
            ArrayList<Integer> tmp = new ArrayList<>();
            tmp.addAll(save);//Copy, so that each entry keeps its own ancestor list.
            ref_ancestors.put(id, tmp);//Link from current node to the path from ref up to it.
            // Stored before adding this node's own branch, so the value is the distance from ref
            // up to this node.
            ref_cumul_dist.put(id, cumul_dist);
            // Non-positive distances are not added along the reference path.
            if (place.getDistanceToParent() > 0) {
                cumul_dist += place.getDistanceToParent();//Cumulative distance to parent. The branch length between its two ancestor nodes is stored in the bottom node (farther from root).
            }
            place = place.getParent();//Update place to be its closest ancestor.
        }

        //Calculate the branch length for all nodes
        TreeMap<Integer, Integer> included_nodes = new TreeMap<>();

        double total_dist = 0;

        for (String org1 : orgs) {
            place = trees[0].getNode(org1);//Name is the identifier. This is species name.
            cumul_dist = 0;
            save.clear();

            while (place != null) {
                int id = (int) place.getId();//Id of current ancestor
                save.add(id);

                // This node is already joined to the subtree, so only the stretch from this
                // species up to it is new.
                if (included_nodes.get(id) != null) {
                    //Current node is already included, so only the path from the species up to it is new.
                    total_dist += cumul_dist;
                    break;
                } else if (ref_ancestors.get(id) != null) {
                    //Current node is ancestor of ref. 

                    //Add the distance between nodes from current to ref
                    total_dist += ref_cumul_dist.get(id) + cumul_dist;

                    //Walk the ancestors of ref from current node down towards ref
                    for (int i = ref_ancestors.get(id).size() - 1; i >= 0; i--) {
                        int cur = ref_ancestors.get(id).get(i);
                        if (included_nodes.get(cur) != null) {
                            //This node is already included (i.e. for another species),
                            //so its distance to ref was already counted; subtract it back to avoid double count.
                            total_dist -= ref_cumul_dist.get(cur);
                            break;
                        }

                        //This node has not been included yet. Assign it to included_nodes, do not add its branch length (already added before)
                        included_nodes.put(ref_ancestors.get(id).get(i), 1);
                    }
                    included_nodes.put(id, 1);
                    break;
                } else {
                    included_nodes.put(id, 1);
                }

                cumul_dist += place.getDistanceToParent();//cumulative distance from place to its parent
                place = place.getParent();//Update place to be its closest ancestor.
            }
        }
        return total_dist;
    }

    /**
     * Sorts the list in place. Averages the two middle elements: size 4 uses indices 2 and 1, size
     * 3 uses index 1 twice. The list must be non-empty.
     */
    public static double median(ArrayList<Double> list) {
        Collections.sort(list);
        return (list.get((list.size()) / 2) + list.get((list.size() - 1) / 2)) / 2.0;
    }

    /**
     * Returns the median and clears the list for the next UTR. If the reference is all gaps, the
     * list is empty and median throws.
     */
    private double processUTRbranchLengths() {
        double medianBLthisUTR = 0;

        for (int i = 0; i < this.branchLengthsThisUTR.size(); i++) {
            medianBLthisUTR += this.branchLengthsThisUTR.get(i);
        }
        medianBLthisUTR /= this.branchLengthsThisUTR.size();

        //The mean above is replaced by the median.
        medianBLthisUTR = median(branchLengthsThisUTR);

        branchLengthsThisUTR.clear();
        return medianBLthisUTR;
    }

    /**
     * Returns the bin of the highest threshold strictly below BL. 1.2 gives bin 3, 3.0 gives 10,
     * and a value equal to a threshold falls into the lower bin.
     */
    private int assignBLtoBin(double BL) {
        int binthisBL = 1;
        for (double threshold : maxBLThisBin.keySet()) {
            if (BL > threshold) {
                binthisBL = maxBLThisBin.get(threshold);
            }
        }
        return binthisBL;
    }

    /**
     * Pattern "#." plus 5 "#" drops trailing zeros and the leading zero, e.g. 1.2 gives "1.2" and
     * 0.123456 gives ".12346".
     */
    private String printf(int digits_after_decimal, double d) {
        String pattern = "#.";
        for (int i = 0; i < digits_after_decimal; i++) {
            pattern += "#";
        }
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(d);
    }
}
