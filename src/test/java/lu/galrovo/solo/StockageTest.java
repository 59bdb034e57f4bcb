/*
 * Checks that the trip journal written by Stockage survives a reload without leaving trip ids
 * readable on disk, and that a damaged file is set aside under a separate name rather than loaded.
 * It also checks that Coffre rejects text sealed under another context label or text not in its
 * expected form. Reloads are forced by clearing Stockage's cached journal with Essai.remettre.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le journal chiffré sur le téléphone, et le coffre qui le chiffre. */
@RunWith(RobolectricTestRunner.class)
public class StockageTest {
    private Essai essai;

    @Before public void telephone() {
        essai = new Essai();
    }

    @Test public void leJournalSurvitAUnRechargementEtResteChiffre() throws Exception {
        Trajet t = new Trajet("trajet-secret", Mode.PRO, 1_000);
        t.etat = Trajet.Etat.TERMINE;
        t.metres = 4_200;
        Stockage.journal(essai.app).ajouter(t);
        Stockage.enregistrer(essai.app);

        // The file is read as UTF-8 text only to search for the trip id; finding it would mean the
        // id was written in clear.
        String disque = new String(Files.readAllBytes(new File(essai.app.getFilesDir(), "journal.v1").toPath()),
                StandardCharsets.UTF_8);
        assertFalse(disque.contains("trajet-secret"));
        // Clearing the cached journal makes the next Stockage.journal call read the file back, so
        // the 4_200 metres must come through decryption.
        Essai.remettre(Stockage.class, "journal", null);
        assertEquals(4_200, Stockage.journal(essai.app).trouver("trajet-secret").metres);
    }

    @Test public void unJournalAltereEstMisDeCote() throws Exception {
        Stockage.journal(essai.app).ajouter(new Trajet("t", Mode.PRIVE, 1_000));
        Stockage.enregistrer(essai.app);
        File fichier = new File(essai.app.getFilesDir(), "journal.v1");
        byte[] octets = Files.readAllBytes(fichier.toPath());
        // Changes one byte to a different letter: 'A' becomes 'B' and anything else becomes 'A',
        // so the content always differs; the file must be longer than 20 bytes.
        octets[20] = (byte) (octets[20] == 'A' ? 'B' : 'A');
        Files.write(fichier.toPath(), octets);

        Essai.remettre(Stockage.class, "journal", null);
        // An unreadable file yields an empty journal and raises Stockage.incident, and exactly one
        // copy is kept under a name starting with journal.v1.illisible-.
        assertTrue(Stockage.journal(essai.app).trajets.isEmpty());
        assertTrue(Stockage.incident);
        String[] misDeCote = essai.app.getFilesDir().list((d, nom) -> nom.startsWith("journal.v1.illisible-"));
        assertNotNull(misDeCote);
        assertEquals(1, misDeCote.length);
    }

    @Test public void leCoffreRefuseUnAutreContexteEtUnTexteMalForme() throws Exception {
        Coffre journal = new Coffre(() -> Cles.obtenir("essai"), "journal");
        Coffre lieux = new Coffre(() -> Cles.obtenir("essai"), "lieux");
        String chiffre = journal.chiffrer("bonjour");
        assertEquals("bonjour", journal.dechiffrer(chiffre));
        // Both coffres take the same key from Cles, so only the different context label makes the
        // authentication check fail.
        assertThrows(AEADBadTagException.class, () -> lieux.dechiffrer(chiffre));
        // Text that is not Base64, and well-formed Base64 of only three bytes, both end in
        // IllegalArgumentException rather than a tag error.
        assertThrows(IllegalArgumentException.class, () -> journal.dechiffrer("pas du base64 !"));
        assertThrows(IllegalArgumentException.class, () -> journal.dechiffrer("AAAA"));
    }
}
