/*
 * Stand-in : le carnet d'adresses du téléphone (le fournisseur de contacts d'Android), absent sous
 * Robolectric. Les essais y posent des adresses postales ; l'appli lit la ligne que le choix d'un
 * contact lui rend, par les colonnes qu'elle demande.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.HashMap;
import java.util.Map;

public final class CarnetContacts extends ContentProvider {
    private static final Map<String, Map<String, String>> ADRESSES = new HashMap<>();

    /** Une adresse postale de contact ; rend l'adresse de sa ligne, comme le choix d'un contact. */
    public static Uri poser(String nom, String rue, String ville) {
        Map<String, String> ligne = new HashMap<>();
        ligne.put(ContactsContract.Contacts.DISPLAY_NAME, nom);
        ligne.put(StructuredPostal.STREET, rue);
        ligne.put(StructuredPostal.CITY, ville);
        ligne.put(StructuredPostal.FORMATTED_ADDRESS, rue + "\n" + ville);
        String id = Integer.toString(ADRESSES.size() + 1);
        ADRESSES.put(id, ligne);
        return ContactsContract.Data.CONTENT_URI.buildUpon().appendPath(id).build();
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri adresse, String[] colonnes, String selection, String[] arguments,
            String ordre) {
        MatrixCursor resultat = new MatrixCursor(colonnes);
        Map<String, String> ligne = ADRESSES.get(adresse.getLastPathSegment());
        if (ligne == null) return resultat;
        Object[] valeurs = new Object[colonnes.length];
        for (int i = 0; i < colonnes.length; i++) valeurs[i] = ligne.get(colonnes[i]);
        resultat.addRow(valeurs);
        return resultat;
    }

    @Override public String getType(Uri adresse) {
        return StructuredPostal.CONTENT_ITEM_TYPE;
    }

    @Override public Uri insert(Uri adresse, ContentValues valeurs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri adresse, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri adresse, ContentValues valeurs, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
