package talnoRia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BL_PCTTest {

    static final String HEADER = "Gene_ID\tmiRNA_family_ID\tspecies_ID\tMSA_start\tMSA_end\tUTR_start\tUTR_end\tGroup_num\tSite_type\t"
            + "miRNA in this species\tGroup_type\tSpecies_in_this_group\tSpecies_in_this_group_with_this_site_type";

    static String row(String gene, int group, String type, String species) {
        return gene + "\tmiR-1\t9606\t10\t17\t10\t17\t" + group + "\t" + type + "\tx\t" + type + "\t" + species + "\t" + species;
    }

    static List<String[]> run(Path dir, String mature, String... rows) throws Exception {
        Path targets = dir.resolve("targets.txt");
        Path bins = dir.resolve("bins.txt");
        Path out = dir.resolve("pct.txt");
        Files.write(targets, (HEADER + "\n" + String.join("\n", rows) + "\n").getBytes());
        Files.write(bins, List.of("A_NM_1\t1.5\t5", "B_NM_2\t.6\t2"));
        new BL_PCT(new miRNA_info("miR-1", "9606", "hsa-miR-1", mature), targets.toString(), bins.toString(), out.toString());
        return Files.readAllLines(out).stream().skip(1).map(l -> l.split("\t", -1)).toList();
    }

    /** Pct of the shipped 8mer parameters for GGAAUGU (b0 0, b1 0.9, b2 2, b3 3), to 4 decimals. */
    static String pct8mer(double bl) {
        return new java.text.DecimalFormat("#.####").format(0.9 / (1 + Math.exp(-2.0 * bl + 3.0)));
    }

    @Test
    void branchLengthPctAndConservationFlagFromTheGenesBinTree(@TempDir Path dir) throws Exception {
        List<String[]> out = run(dir, "UGGAAUGUAAAGAAGUAUGUAU",
                row("A_NM_1", 1, "8mer-1a", "9544 9598 9606 10090"),
                row("B_NM_2", 2, "8mer-1a", "9544 9598 9606 10090"),
                row("B_NM_2", 3, "8mer-1a", "9606 9913"),
                row("C_NM_3", 4, "8mer-1a", "9544 9598 9606 9913 10090"),
                row("A_NM_1", 5, "7mer-m8", "9606"));
        // Bin 5 tree (the unbinned one): 9606-9598 0.1 each, their ancestor 0.2, 9544 0.3, that
        // ancestor 0.5, 10090 0.9: 0.1 + 0.1 + 0.2 + 0.3 + 0.5 + 0.9 = 2.1.
        assertEquals("2.1", out.get(0)[11]);
        assertEquals(pct8mer(2.1), out.get(0)[12]);
        assertEquals("x", out.get(0)[13]);
        // The bin 2 tree is the unbinned one scaled by 0.4, so the same species span 0.84, just
        // over the 8mer threshold of 0.8; {9606, 9913} spans 1.9 x 0.4 = 0.76, just under it.
        assertEquals("0.84", out.get(1)[11]);
        assertEquals("x", out.get(1)[13]);
        assertEquals("0.76", out.get(2)[11]);
        assertEquals("", out.get(2)[13]);
        // C_NM_3 has no bin, so the bin 1 tree (scaled by 0.2) is used: 3.2 x 0.2 = 0.64.
        assertEquals("0.64", out.get(3)[11]);
        // A site in one species spans no branch: length 0 and Pct 0.
        assertEquals("0", out.get(4)[11]);
        assertEquals("0", out.get(4)[12]);
    }

    @Test
    void eightmerInAMixedGroupTakesTheMoreConservedSiteType(@TempDir Path dir) throws Exception {
        // The 8mer-1a species span 0.2, under its threshold of 0.8; the 7mer-m8 species span 2.1,
        // over its threshold of 1.3, so the 8mer-1a row reports 7mer-m8 with 2.1 and the higher
        // Pct: 7mer-m8's 0.6 / (1 + e^(-1.5 x 2.1 + 3)) over 8mer's Pct at 0.2.
        List<String[]> out = run(dir, "UGGAAUGUAAAGAAGUAUGUAU",
                row("A_NM_1", 1, "8mer-1a", "9598 9606"),
                row("A_NM_1", 1, "7mer-m8", "9544 9598 9606 10090"));
        assertEquals(List.of("7mer-m8", "2.1", "0.3225", "x"), List.of(out.get(0)).subList(10, 14));
        assertEquals(List.of("7mer-m8", "2.1", "0.3225", "x"), List.of(out.get(1)).subList(10, 14));
    }

    @Test
    void seedWithoutParametersHasNoPct(@TempDir Path dir) throws Exception {
        List<String[]> out = run(dir, "UGAGGUAGUAGGUUGUAUAGUU", row("A_NM_1", 1, "8mer-1a", "9544 9598 9606 10090"));
        assertEquals("2.1", out.get(0)[11]);
        assertEquals("-99999", out.get(0)[12]);
    }
}
