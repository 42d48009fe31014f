package talnoRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class miRDeep_star_applicationTest {

    @Test
    void miR1TargetsOnTheShippedSampleRankedBySummedPct() {
        List<brief_result> targets = new miRDeep_star_application("miR-1", "9606", "hsa-miR-1", "UGGAAUGUAAAGAAGUAUGUAU").getTargets();
        // GENED has no site. GENEA's two separate sites are summed (8mer 0.9 in bin 10 + human-chimp
        // 7mer-m8 0.0499); GENEB's 8mer (0.8787) overlaps a 7mer-m8 (0.0447) and counts once;
        // GENEC's one human-only 7mer-1a spans no branch.
        assertEquals(3, targets.size());
        assertEquals(List.of("GENEA", "GENEB", "GENEC"), targets.stream().map(brief_result::getGeneSymbol).toList());
        assertEquals("NM_900001", targets.get(0).getNMName());
        assertEquals(0.9 + 0.0499, targets.get(0).getPCT_score(), 1e-9);
        assertEquals(0.8787, targets.get(1).getPCT_score(), 1e-9);
        assertEquals(0.0, targets.get(2).getPCT_score(), 1e-9);
    }

    @Test
    void miRNAWithNoSiteHasNoTargets() {
        assertTrue(new miRDeep_star_application("miR-none", "9606", "miR-none", "UCCCCCCCAAAAAAAAAA").getTargets().isEmpty());
    }
}
