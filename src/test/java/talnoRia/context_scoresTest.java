/*
 * Tests context_scores by first running TargetScan on a UTR file to make the targets file it
 * reads, so each test relies on TargetScan's row format and on the data under targetScan_files/.
 * contextRows links the two steps and returns the scored rows split into fields, without the
 * header. The tests check 8mer score sums, percentile ranks, too_close rows, dropping of site
 * types that have no coefficients, a missing input file, and a window that runs past the 3' end.
 */
package talnoRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class context_scoresTest {

    static final miRNA_info MIR_1 = new miRNA_info("miR-1", "9606", "hsa-miR-1", "UGGAAUGUAAAGAAGUAUGUAU");

    static List<String[]> contextRows(Path dir, String utrFile) throws Exception {
        Path targets = dir.resolve("targets.txt");
        Path out = dir.resolve("context.txt");
        new TargetScan(utrFile, targets.toString()).targets(MIR_1);
        new context_scores(MIR_1, utrFile, targets.toString(), out.toString());
        // skip(1) drops the header; split without a limit drops trailing empty fields, so field
        // counts can differ between rows.
        return Files.readAllLines(out).stream().skip(1).map(l -> l.split("\t")).toList();
    }

    @Test
    void scoresPercentilesAndTooCloseOnTheShippedSample(@TempDir Path dir) throws Exception {
        List<String[]> rows = contextRows(dir, "targetScan_files/UTR_Sequences.txt");
        assertEquals(5, rows.size());
        int eightmers = 0, tooClose = 0;
        for (String[] f : rows) {
            double score = Double.parseDouble(f[11]);
            if (f[3].equals("8mer-1a")) {
                eightmers++;
                // Each 8mer-1a score is checked as -0.247 plus the values in fields 6 through 10.
                double sum = -0.247;
                for (int c = 6; c <= 10; c++) {
                    sum += Double.parseDouble(f[c]);
                }
                assertEquals(sum, score, 1e-9);
            }
            if (f[6].equals("too_close")) {
                tooClose++;
                assertEquals(3, Integer.parseInt(f[4]));
                assertEquals(-1.0, score);
            }
            // Ranked from the highest score down: the share of the miRNA's scores above this one.
            long higher = rows.stream().filter(g -> Double.parseDouble(g[11]) > score + 1e-4).count();
            // With 5 rows and 2 scores above this one, the rank is floor(100 x 2 / 5) = 40. The
            // 1e-4 margin makes nearly equal scores count as ties.
            assertEquals(Math.floor(100.0 * higher / rows.size()), Double.parseDouble(f[12]));
        }
        assertEquals(2, eightmers);
        assertEquals(1, tooClose);
    }

    @Test
    void siteTypesWithoutCoefficientsAreSkipped(@TempDir Path dir) throws Exception {
        String utr = "targetScan_files/UTR_Sequences.txt";
        Path targets = dir.resolve("targets.txt");
        Path out = dir.resolve("context.txt");
        new TargetScan(utr, targets.toString()).targets(MIR_1);
        List<String> lines = new ArrayList<>(Files.readAllLines(targets));
        // A copy of the first site, retyped as 6mer, is added to check that it yields no row.
        lines.add(lines.get(1).replace("\t8mer-1a\t", "\t6mer\t"));
        Files.write(targets, lines);
        new context_scores(MIR_1, utr, targets.toString(), out.toString());
        // The header and the sample's five rows; the 6mer copy of the first site adds none.
        assertEquals(6, Files.readAllLines(out).size());
    }

    @Test
    void missingTAandSPSFileStopsTheRun(@TempDir Path dir) throws Exception {
        Path taSps = Path.of("targetScan_files/TA_SPS_by_seed_region.txt");
        Path moved = dir.resolve("TA_SPS_by_seed_region.txt");
        // The shared data file is moved into the temp dir and put back in finally, so the other
        // tests reading that path still find it after a failure.
        Files.move(taSps, moved);
        try {
            assertThrows(UncheckedIOException.class, () -> contextRows(dir, "targetScan_files/UTR_Sequences.txt"));
        } finally {
            Files.move(moved, taSps);
        }
    }

    @Test
    void windowPastTheUTRsThreePrimeEndHoldsTheUTROnce(@TempDir Path dir) throws Exception {
        // 40 nt ending in a 7mer-m8: the window reaches one nt past the 3' end.
        String utr = "GAUCGAUCGAUCGAUCGA" + "CAUCGAUCGAUGCAUACAUUCC";
        Path file = dir.resolve("UTR_Sequences.txt");
        Files.write(file, List.of("Refseq\tGene\tSymbol\tSpecies\tUTR", "NM_1\t1\tG1\t9606\t" + utr));
        String[] row = contextRows(dir, file.toString()).get(0);
        assertEquals("7mer-m8", row[3]);
        // The closing N stands for the one position past the UTR's 3' end.
        assertEquals("NNCAUCGAUCGAUGCAUACAUUCCN", row[13]);
    }
}
