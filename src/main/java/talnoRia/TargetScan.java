package talnoRia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Finds the 8mer-1a, 7mer-m8 and 7mer-1a seed-match sites of one miRNA in every species of the UTR
 * alignment, groups the sites of a UTR whose alignment spans overlap, and writes one row per site
 * of the miRNA's own species. context_scores and BL_PCT read the output.
 */
public class TargetScan {

    String UTRfile;
    String outputFile;
    int groupNum;

    public TargetScan(String UTRfile, String outputFile) {
        this.UTRfile = UTRfile;
        this.outputFile = outputFile;
    }

    public void targets(miRNA_info miRNA) {
        String seed = miRNA.matureMiRNAseq.substring(1, 8).toUpperCase().replace("T", "U");
        // The UTR reads the seed's complement 3' to 5': match7 is p8..p2, and p8 must pair with nt 8.
        String match7 = reverseComplement(seed);
        try (BufferedReader br = new BufferedReader(new FileReader(UTRfile));
             BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
            bw.write("Gene_ID\tmiRNA_family_ID\tspecies_ID\tMSA_start\tMSA_end\tUTR_start\tUTR_end\tGroup_num\t"
                    + "Site_type\tmiRNA in this species\tGroup_type\tSpecies_in_this_group\tSpecies_in_this_group_with_this_site_type\n");
            br.readLine();
            String line, geneID = "";
            ArrayList<String[]> sites = new ArrayList<>();
            groupNum = 0;
            while ((line = br.readLine()) != null) {
                String[] f = line.split("\t");
                String new_geneID = f[2] + "_" + f[0];
                if (!new_geneID.equals(geneID)) {
                    writeGroups(bw, geneID, sites, miRNA);
                    sites.clear();
                    geneID = new_geneID;
                }
                findSites(f[3], f[4], match7, sites);
            }
            writeGroups(bw, geneID, sites, miRNA);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Adds {species, MSA start, MSA end, UTR start, UTR end, site type} for each site in one
     * species' aligned UTR. Coordinates are 1-based; UTR ones count the gapless UTR.
     */
    private void findSites(String species, String alignedUTR, String match7, ArrayList<String[]> sites) {
        String aligned = alignedUTR.toUpperCase().replace("T", "U");
        String utr = aligned.replace("-", "");
        ArrayList<Integer> column = new ArrayList<>();
        for (int c = 0; c < aligned.length(); c++) {
            if (aligned.charAt(c) != '-') {
                column.add(c + 1);
            }
        }
        String match6 = match7.substring(1);
        for (int i = 0; i + 6 <= utr.length(); i++) {
            boolean followedByA = i + 6 < utr.length() && utr.charAt(i + 6) == 'A';
            if (utr.startsWith(match7, i)) {
                boolean is8mer = i + 7 < utr.length() && utr.charAt(i + 7) == 'A';
                int end = is8mer ? i + 8 : i + 7;
                sites.add(site(species, column, i + 1, end, is8mer ? "8mer-1a" : "7mer-m8"));
            } else if (utr.startsWith(match6, i) && followedByA && (i == 0 || utr.charAt(i - 1) != match7.charAt(0))) {
                sites.add(site(species, column, i + 1, i + 7, "7mer-1a"));
            }
        }
    }

    private String[] site(String species, ArrayList<Integer> column, int start, int end, String type) {
        return new String[]{species, "" + column.get(start - 1), "" + column.get(end - 1), "" + start, "" + end, type};
    }

    /**
     * Sites whose MSA spans overlap form one group, numbered on through the whole output. Sorted
     * by MSA start, one species' sites are also in UTR order.
     */
    private void writeGroups(BufferedWriter bw, String geneID, ArrayList<String[]> sites, miRNA_info miRNA) throws IOException {
        sites.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
        int first = 0;
        while (first < sites.size()) {
            int last = first, groupEnd = Integer.parseInt(sites.get(first)[2]);
            while (last + 1 < sites.size() && Integer.parseInt(sites.get(last + 1)[1]) <= groupEnd) {
                last++;
                groupEnd = Math.max(groupEnd, Integer.parseInt(sites.get(last)[2]));
            }
            groupNum++;
            TreeSet<String> types = new TreeSet<>();
            TreeSet<String> groupSpecies = new TreeSet<>(new numberComparator());
            for (int s = first; s <= last; s++) {
                types.add(sites.get(s)[5]);
                groupSpecies.add(sites.get(s)[0]);
            }
            for (int s = first; s <= last; s++) {
                String[] site = sites.get(s);
                if (Integer.parseInt(site[0]) != Integer.parseInt(miRNA.speciesID)) {
                    continue;
                }
                TreeSet<String> typeSpecies = new TreeSet<>(new numberComparator());
                for (int t = first; t <= last; t++) {
                    if (sites.get(t)[5].equals(site[5])) {
                        typeSpecies.add(sites.get(t)[0]);
                    }
                }
                bw.write(geneID + "\t" + miRNA.miRNA_familyID + "\t" + site[0] + "\t" + site[1] + "\t" + site[2] + "\t"
                        + site[3] + "\t" + site[4] + "\t" + groupNum + "\t" + site[5] + "\tx\t" + String.join("+", types) + "\t"
                        + String.join(" ", groupSpecies) + "\t" + String.join(" ", typeSpecies) + "\n");
            }
            first = last + 1;
        }
    }

    private String reverseComplement(String seq) {
        StringBuilder sb = new StringBuilder();
        for (int i = seq.length() - 1; i >= 0; i--) {
            sb.append("UGCA".charAt("ACGU".indexOf(seq.charAt(i))));
        }
        return sb.toString();
    }
}
