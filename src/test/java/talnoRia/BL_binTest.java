package talnoRia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BL_binTest {

    // Per reference column, the unbinned tree's length spanned by the species sharing the human nt:
    // A all three 1.8, C {9598, 9606} 0.2, G all 1.8, U {9606, 10090} 1.7; the fifth column is a
    // human gap and is skipped. The median of 0.2, 1.7, 1.8, 1.8 is (1.7 + 1.8) / 2 = 1.75, which
    // lies in bin 5 (over 1.59294, not over 1.76514).
    static final String[][] ROWS = {{"9606", "ACGU-"}, {"9598", "ACGA-"}, {"10090", "AGGUC"}};

    @Test
    void medianBranchLengthAndBinPerUTR(@TempDir Path dir) throws Exception {
        Path utr = dir.resolve("UTR_Sequences.txt");
        Path out = dir.resolve("bins.txt");
        StringBuilder file = new StringBuilder("Refseq\tGene\tSymbol\tSpecies\tUTR\n");
        for (String[] r : ROWS) {
            file.append("NM_1\t1\tU1\t").append(r[0]).append("\t").append(r[1]).append("\n");
        }
        // A second UTR, all species alike: every column spans the whole subtree, 1.8, bin 6.
        for (String[] r : ROWS) {
            file.append("NM_2\t2\tU2\t").append(r[0]).append("\tACGUA\n");
        }
        Files.write(utr, file.toString().getBytes());
        new BL_bin(utr.toString(), out.toString());
        assertEquals(List.of("U1_NM_1\t1.75\t5", "U2_NM_2\t1.8\t6"), Files.readAllLines(out));
    }

    @Test
    void everyUTRIsBinnedPastTenThousandLines(@TempDir Path dir) throws Exception {
        Path utr = dir.resolve("UTR_Sequences.txt");
        Path out = dir.resolve("bins.txt");
        StringBuilder file = new StringBuilder("Refseq\tGene\tSymbol\tSpecies\tUTR\n");
        for (int u = 1; u <= 3334; u++) {
            for (String[] r : ROWS) {
                file.append("NM_").append(u).append("\t").append(u).append("\tU").append(u).append("\t").append(r[0]).append("\t").append(r[1]).append("\n");
            }
        }
        Files.write(utr, file.toString().getBytes());
        new BL_bin(utr.toString(), out.toString());
        List<String> bins = Files.readAllLines(out);
        assertEquals(3334, bins.size());
        // The last UTR's rows are data lines 10000 to 10002.
        assertEquals("U3334_NM_3334\t1.75\t5", bins.get(3333));
    }

    @Test
    void sampleFileHasNoHeaderAndThreeColumns(@TempDir Path dir) throws Exception {
        Path utr = dir.resolve("UTR_sample.txt");
        Path out = dir.resolve("bins.txt");
        StringBuilder file = new StringBuilder();
        for (String[] r : ROWS) {
            file.append("U1\t").append(r[0]).append("\t").append(r[1]).append("\n");
        }
        Files.write(utr, file.toString().getBytes());
        new BL_bin(utr.toString(), out.toString());
        assertEquals(List.of("U1\t1.75\t5"), Files.readAllLines(out));
    }
}
