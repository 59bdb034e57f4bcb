/*
 * Exercises Carnet, the monthly view over a Journal, on the plain JVM. It builds trips at fixed
 * instants in March 2026 UTC and checks three things: which trips the month keeps, how their
 * distances are summed per category, and how a trip's remark and source are written as text.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

/** Le mois du carnet : ses totaux, ses remarques et la source de chaque trajet. */
public class CarnetTest {
    private static final ZoneId UTC = ZoneOffset.UTC;
    /**
     * Midnight UTC on 2 March 2026, in epoch milliseconds. Adding a few milliseconds keeps the
     * trips distinct and in order.
     */
    private static final long MARS = YearMonth.of(2026, 3).atDay(2).atStartOfDay(UTC).toInstant().toEpochMilli();

    /**
     * Marks the trip TERMINE, because unfinished trips are left out of the month.
     */
    private static Trajet trajet(String id, Mode mode, long debut, long metres) {
        Trajet t = new Trajet(id, mode, debut);
        t.etat = Trajet.Etat.TERMINE;
        t.metres = metres;
        return t;
    }

    @Test public void lesTotauxNeComptentQueLesTrajetsTerminesDuMois() {
        Journal journal = new Journal();
        journal.ajouter(trajet("pro", Mode.PRO, MARS, 10_000));
        Trajet domicileTravail = trajet("dt", Mode.PRIVE, MARS + 1, 4_000);
        domicileTravail.domicileTravail = true;
        journal.ajouter(domicileTravail);
        journal.ajouter(trajet("prive", Mode.PRIVE, MARS + 2, 1_000));
        journal.ajouter(new Trajet("en-cours", Mode.PRO, MARS + 3));
        // 40 days after 2 March is 11 April, which falls outside the month.
        journal.ajouter(trajet("avril", Mode.PRO, MARS + 40L * 86_400_000, 7_000));

        Carnet carnet = new Carnet(journal, YearMonth.of(2026, 3), UTC);
        // Three trips remain: pro, dt and prive. The trip still in progress and the April trip are
        // dropped.
        assertEquals(3, carnet.trajets.size());
        assertEquals(10_000, carnet.metresPro);
        // 5,000 is dt's 4,000 plus prive's 1,000. A home–work trip therefore counts as private and
        // is also totalled on its own.
        assertEquals(5_000, carnet.metresPrive);
        assertEquals(4_000, carnet.metresDomicileTravail);
    }

    @Test public void laRemarqueDitLaFinEtLaPositionSimulee() {
        Trajet t = trajet("t", Mode.PRO, MARS, 0);
        assertEquals("", Carnet.remarque(t));
        t.finAuto = true;
        t.simule = true;
        assertEquals("Fin : fin automatique ; " + Textes.REMARQUE_SIMULE, Carnet.remarque(t));
        // finAuto stays true here, yet only the interruption is reported, so INTERROMPU takes
        // precedence in the remark.
        t.etat = Trajet.Etat.INTERROMPU;
        t.simule = false;
        assertEquals("Fin : enregistrement interrompu", Carnet.remarque(t));
    }

    @Test public void laSourceDistingueLaPlaqueDuBadgeEtDesAutresDemarrages() {
        Trajet t = trajet("t", Mode.PRO, MARS, 0);
        t.demarrage = Trajet.DEMARRAGE_BADGE;
        t.badge = "TRG-123456-001-V";
        // A badge shaped like this one is shown as a plate without its last segment and with a
        // side label. A plain value such as 42 is shown as a badge.
        assertEquals("Téléphone, plaque TRG-123456-001, côté PRIVÉ", Carnet.source(t));
        t.badge = "42";
        assertEquals("Téléphone, badge 42", Carnet.source(t));
        t.badge = null;
        // With no badge, a badge start falls back to the phone text. A car start gives the car
        // text.
        assertEquals(Textes.SOURCE_TELEPHONE, Carnet.source(t));
        t.demarrage = Trajet.DEMARRAGE_VOITURE;
        assertEquals(Textes.SOURCE_VOITURE, Carnet.source(t));
    }
}
