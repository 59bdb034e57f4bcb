/*
 * Stand-in : la partie native du PdfDocument d'Android, absente sous Robolectric (startPage y lève
 * « document is closed! »). Une ombre enregistrée dans robolectric.properties : chaque page reçoit
 * un Canvas qui retient le texte dessiné, et writeTo en écrit un petit PDF réel (PDF 1.4, police
 * Helvetica), un texte par appel de drawText, à sa place sur la page.
 */
package stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class DocumentPdf {
    @RealObject private PdfDocument reel;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Feuille> feuilles = new ArrayList<>();
    private boolean ferme;

    /** Une page : le texte dessiné, avec sa position et sa taille. */
    static final class Feuille extends Canvas {
        final int largeur, hauteur;
        final List<String> traits = new ArrayList<>();

        Feuille(int largeur, int hauteur) {
            this.largeur = largeur;
            this.hauteur = hauteur;
        }

        @Override public void drawText(String texte, float x, float y, Paint pinceau) {
            traits.add(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                    pinceau.getTextSize(), x, hauteur - y, echapper(texte)));
        }

        @Override public void drawText(String texte, int debut, int fin, float x, float y, Paint pinceau) {
            drawText(texte.substring(debut, fin), x, y, pinceau);
        }
    }

    private static String echapper(String texte) {
        StringBuilder sortie = new StringBuilder();
        for (char c : texte.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') sortie.append('\\');
            sortie.append(c < 256 ? c : '?');
        }
        return sortie.toString();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (ferme) throw new IllegalStateException("document is closed!");
        Feuille feuille = new Feuille(info.getPageWidth(), info.getPageHeight());
        pages.add(info);
        feuilles.add(feuille);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, feuille), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (ferme) throw new IllegalStateException("document is closed!");
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        ferme = true;
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(reel, "mCloseGuard"), "close");
    }

    /** Catalogue, arbre des pages, police, puis chaque page et son contenu ; la table des renvois. */
    @Implementation
    protected void writeTo(OutputStream flux) throws IOException {
        if (ferme) throw new IllegalStateException("document is closed!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> positions = new ArrayList<>();
        ecrire(pdf, "%PDF-1.4\n");
        StringBuilder enfants = new StringBuilder();
        for (int i = 0; i < feuilles.size(); i++) enfants.append(4 + 2 * i).append(" 0 R ");
        objet(pdf, positions, "<< /Type /Catalog /Pages 2 0 R >>");
        objet(pdf, positions, "<< /Type /Pages /Kids [" + enfants + "] /Count " + feuilles.size() + " >>");
        objet(pdf, positions, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < feuilles.size(); i++) {
            Feuille feuille = feuilles.get(i);
            objet(pdf, positions, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + feuille.largeur + " "
                    + feuille.hauteur + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            String contenu = String.join("", feuille.traits);
            objet(pdf, positions, "<< /Length " + contenu.getBytes(StandardCharsets.ISO_8859_1).length
                    + " >>\nstream\n" + contenu + "endstream");
        }
        int renvois = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (positions.size() + 1) + "\n0000000000 65535 f \n");
        for (int position : positions) table.append(String.format(Locale.ROOT, "%010d 00000 n \n", position));
        table.append("trailer\n<< /Size ").append(positions.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(renvois).append("\n%%EOF\n");
        ecrire(pdf, table.toString());
        pdf.writeTo(flux);
    }

    private static void objet(ByteArrayOutputStream pdf, List<Integer> positions, String corps) {
        positions.add(pdf.size());
        ecrire(pdf, (positions.size()) + " 0 obj\n" + corps + "\nendobj\n");
    }

    private static void ecrire(ByteArrayOutputStream pdf, String texte) {
        pdf.writeBytes(texte.getBytes(StandardCharsets.ISO_8859_1));
    }
}
