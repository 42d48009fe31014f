package talnoRia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetScanTest {

    @Test
    void writesTheSitesOfTheMiRNAsSpeciesByGroup(@TempDir Path dir) throws Exception {
        Path utr = dir.resolve("UTR_Sequences.txt");
        Path out = dir.resolve("out.txt");
        Files.write(utr, List.of("Refseq\tGene\tSymbol\tSpecies\tUTR",
                "NM_1\t1\tG1\t9606\tUUACAUUCCAUU--GGACAUUCCGUUGGGGGUCAUUCCAGGGGGGGGGGGGGGG",
                "NM_1\t1\tG1\t9598\tUUACAUUCCAUUGGGGACAUACCGUUGGGGGACAUUCCAGGGGGACAUUCCAGG",
                "NM_2\t2\tG2\t9606\tGGACAUUCCAGG",
                "NM_2\t2\tG2\t9598\tGGACAUUCCAGG"));
        new TargetScan(utr.toString(), out.toString()).targets(new miRNA_info("miR-1", "9606", "hsa-miR-1", "UGGAAUGUAAAGAAGUAUGUAU"));

        List<String> rows = Files.readAllLines(out);
        assertEquals(5, rows.size());
        // 8mer in both species; 7mer-m8 in human alone, after a human gap; 7mer-1a beside a chimp 8mer;
        // group 4 is the chimp-only 8mer, which writes no row; numbering goes on in the next UTR.
        assertEquals("G1_NM_1\tmiR-1\t9606\t3\t10\t3\t10\t1\t8mer-1a\tx\t8mer-1a\t9598 9606\t9598 9606", rows.get(1));
        assertEquals("G1_NM_1\tmiR-1\t9606\t17\t23\t15\t21\t2\t7mer-m8\tx\t7mer-m8\t9606\t9606", rows.get(2));
        assertEquals("G1_NM_1\tmiR-1\t9606\t33\t39\t31\t37\t3\t7mer-1a\tx\t7mer-1a+8mer-1a\t9598 9606\t9606", rows.get(3));
        assertEquals("G2_NM_2\tmiR-1\t9606\t3\t10\t3\t10\t5\t8mer-1a\tx\t8mer-1a\t9598 9606\t9598 9606", rows.get(4));
    }
}
