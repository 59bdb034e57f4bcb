/*
 * Draws a monthly logbook with Android's PdfDocument onto pages of 595 by 842 points, which is A4,
 * and returns the file as bytes. The first page holds the title, a wrapped note, the distance
 * totals and the odometer readings, then the trips table. When a row would pass the lower limit, a
 * new page is started and the table header is drawn again. The footer is drawn only on the last
 * page, just before the document is written out and closed.
 */
package lu.galrovo.solo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZoneId;

/** Carnet de bord mensuel en PDF, gabarit d'essai sans valeur fiscale. */
final class PdfCarnet {
    private static final int LARGEUR = 595;
    private static final int HAUTEUR = 842;
    private static final int MARGE = 40;
    private static final int INTERLIGNE = 15;
    /** Abscisses des colonnes du tableau des trajets. */
    private static final int[] COLONNES = {40, 110, 150, 190, 290, 340, 430};

    private PdfCarnet() { }

    static byte[] fabriquer(Carnet carnet, ZoneId zone) throws IOException {
        PdfDocument document = new PdfDocument();
        Paint titre = pinceau(16, true);
        Paint sousTitre = pinceau(10, true);
        Paint texte = pinceau(10, false);

        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(
                LARGEUR, HAUTEUR, 1).create());
        Canvas canvas = page.getCanvas();

        // y is the text baseline, and every later step moves it down.
        int y = MARGE + 10;
        canvas.drawText(String.format("Carnet de bord : %s", Format.mois(carnet.mois)), MARGE, y, titre);
        y += 20;
        Paint note = pinceau(8, false);
        canvas.drawText("Essai : ce carnet n'a aucune valeur fiscale.", MARGE, y, sousTitre);
        y += 15;
        String reste = "Trajets enregistrés par l'appli du conducteur sur son "
                + "téléphone. Quand le trajet démarre au scan du badge de la plaque, le numéro de la "
                + "plaque et son côté (PRO ou PRIVÉ), rattachés au véhicule, sont inscrits avec le "
                + "trajet.";
        while (!reste.isEmpty()) {
            // breakText counts how many characters fit in 515 points, the page width less both
            // margins.
            int coupe = note.breakText(reste, true, LARGEUR - 2 * MARGE, null);
            // Stops if not even one character fits, which would otherwise loop forever.
            if (coupe <= 0) break;
            // Couper au dernier espace plutôt qu'au milieu d'un mot.
            if (coupe < reste.length() && reste.lastIndexOf(' ', coupe) > 0) {
                // The cut goes just after the space, and trim removes it from the drawn line.
                coupe = reste.lastIndexOf(' ', coupe) + 1;
            }
            canvas.drawText(reste.substring(0, coupe).trim(), MARGE, y, note);
            reste = reste.substring(coupe);
            // The note is in 8-point type, so its lines are 13 points apart instead of 15.
            y += INTERLIGNE - 2;
        }
        y += 10;
        y = ligne(canvas, y, "Professionnel", Format.km(carnet.metresPro) + " km", texte);
        y = ligne(canvas, y, "Privé enregistré", Format.km(carnet.metresPrive) + " km", texte);
        y = ligne(canvas, y, "dont domicile-travail", Format.km(carnet.metresDomicileTravail) + " km", texte);
        for (Releve releve : carnet.releves) {
            y = ligne(canvas, y, String.format("Relevé du %s", Format.date(releve.le, zone)),
                    releve.km + " km", texte);
        }
        if (carnet.releves.isEmpty()) {
            // A month with no readings still gets a Compteur line, so the section is never blank.
            y = ligne(canvas, y, "Compteur", "Aucun relevé ce mois-ci.", texte);
        }
        canvas.drawText("L'écart avec le compteur se calcule entre deux relevés : voir l'onglet Carnet.",
                MARGE, y, texte);
        y += 12 + INTERLIGNE;

        y = entete(canvas, y, sousTitre);
        int numero = 1;
        for (Trajet trajet : carnet.trajets) {
            // The limit is 842 - 40 - 30 = 772, which leaves room for a trip's two lines above the
            // bottom margin.
            if (y > HAUTEUR - MARGE - 30) {
                document.finishPage(page);
                // Pages are numbered from 1, and each new page gets the next number.
                page = document.startPage(new PdfDocument.PageInfo.Builder(LARGEUR, HAUTEUR, ++numero).create());
                canvas = page.getCanvas();
                y = entete(canvas, MARGE + 10, sousTitre);
            }
            String[] cases = Carnet.cases(trajet, zone);
            for (int col = 0; col < cases.length; col++) {
                // Each cell is as wide as its column less 4 points of gap: column 0 gets 110 - 40
                // - 4 = 66, and the last gets 555 - 430 - 4 = 121.
                int largeur = (col + 1 < COLONNES.length ? COLONNES[col + 1] : MARGE + LARGEUR - 2 * MARGE)
                        - COLONNES[col] - 4;
                // Text that does not fit is cut at the column width, not wrapped.
                int len = texte.breakText(cases[col], true, largeur, null);
                canvas.drawText(cases[col], 0, len, COLONNES[col], y, texte);
            }
            // Deuxième ligne : la source du trajet.
            canvas.drawText(Carnet.source(trajet), COLONNES[1], y + 13, note);
            // Each trip takes 28 points: the row plus its source line.
            y += 28;
        }
        // The footer sits on the bottom margin of the last page only.
        canvas.drawText("Mesuré par le GPS du téléphone, sans signature.", MARGE, HAUTEUR - MARGE,
                note);
        document.finishPage(page);

        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        try {
            // close runs in finally, so the document is released even if writing fails.
            document.writeTo(sortie);
        } finally {
            document.close();
        }
        return sortie.toByteArray();
    }

    private static int ligne(Canvas canvas, int y, String nom, String valeur, Paint texte) {
        canvas.drawText(nom, MARGE, y, texte);
        // Values start 260 points right of the margin, at x = 300.
        canvas.drawText(valeur, MARGE + 260, y, texte);
        return y + INTERLIGNE;
    }

    /** En-tête du tableau ; renvoie l'ordonnée de la première ligne. */
    private static int entete(Canvas canvas, int y, Paint gras) {
        String[] cases = Carnet.ENTETE;
        for (int col = 0; col < cases.length; col++) {
            canvas.drawText(cases[col], COLONNES[col], y, gras);
        }
        // The first row starts 18 points below the header baseline.
        return y + INTERLIGNE + 3;
    }

    private static Paint pinceau(float taille, boolean gras) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Opaque black, with alpha 0xFF.
        paint.setColor(0xFF000000);
        paint.setTextSize(taille);
        paint.setTypeface(gras ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return paint;
    }
}
