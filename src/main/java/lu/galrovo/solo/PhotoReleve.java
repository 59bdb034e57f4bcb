/*
 * A content provider and static helpers that handle one camera capture of the meter reading
 * through a single cache file built by fichier(). cible() recreates that file empty and returns
 * the content URI to hand to the camera. openFile() serves the same file to whoever writes through
 * that URI, and refuses every other name. preparer() then decodes the capture, downsamples and
 * scales it, rotates it from EXIF and re-encodes it as JPEG. It always deletes the file
 * afterwards, so cible() must come before each capture and preparer() consumes it exactly once.
 */
package lu.galrovo.solo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Photo du relevé de compteur : un fichier du cache que le fournisseur ci-dessous expose
 * à la caméra sous forme d'adresse du type content://, puis réduit à 1 600 pixels sur le
 * grand côté et réencodé en JPEG. Le fichier est recréé à chaque saisie, le précédent
 * supprimé.
 */
public final class PhotoReleve extends ContentProvider {

    /**
     * adresse() builds every URI with this authority, and openFile only sees the URIs the system
     * routes to this provider.
     */
    static final String AUTORITE = "lu.galrovo.solo.photo";

    private static final String NOM = "releve.jpg";
    /**
     * Target for the longest side in pixels, used both for the power-of-two sampling and for the
     * final exact scale.
     */
    static final int COTE_MAX = 1600;
    private static final int QUALITE = 80;
    /**
     * A JPEG longer than this many bytes is rejected with null by preparer rather than returned.
     */
    static final int TAILLE_MAX = 1_500_000;

    private static File fichier(Context context) {
        return new File(new File(context.getCacheDir(), "photo"), NOM);
    }

    /**
     * Crée un fichier vide et renvoie l'adresse content:// à transmettre à la caméra ;
     * le fichier reçoit le cliché, qui est préparé ensuite.
     */
    static Uri cible(Context context) throws IOException {
        File fichier = fichier(context);
        File dossier = fichier.getParentFile();
        if (dossier != null && !dossier.isDirectory() && !dossier.mkdirs())
            throw new IOException("dossier de la photo");
        // && binds tighter than ||, so this throws when an existing file cannot be deleted, or
        // else when createNewFile returns false; after a successful delete, createNewFile starts
        // from nothing.
        if (fichier.exists() && !fichier.delete() || !fichier.createNewFile())
            throw new IOException("fichier de la photo");
        return adresse();
    }

    static Uri adresse() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTORITE)
                .path(NOM).build();
    }

    /**
     * The delete result is ignored, so an already missing file is not an error.
     */
    static void effacer(Context context) {
        fichier(context).delete();
    }

    /**
     * Redimensionne, redresse selon l'orientation EXIF et réencode le cliché, puis l'efface.
     * Renvoie les octets JPEG, ou null : aucun cliché, image illisible, mémoire
     * insuffisante, ou cliché resté trop lourd après réduction.
     */
    static byte[] preparer(Context context) {
        File fichier = fichier(context);
        try {
            BitmapFactory.Options bornes = new BitmapFactory.Options();
            bornes.inJustDecodeBounds = true;
            // This first pass reads only the dimensions and allocates no pixels. When decoding
            // fails, outWidth and outHeight come back negative, for example if the camera was
            // cancelled and left the empty file from cible.
            BitmapFactory.decodeFile(fichier.getPath(), bornes);
            if (bornes.outWidth <= 0 || bornes.outHeight <= 0)
                return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the halved side still reaches COTE_MAX. Example: for a
            // 4000×3000 capture, 4000/2 = 2000 ≥ 1600 gives 2, then 4000/4 = 1000 stops, so
            // decoding yields about 2000×1500. A 3000-pixel side stays at 1 because 1500 < 1600.
            while (Math.max(bornes.outWidth, bornes.outHeight) / (options.inSampleSize * 2) >= COTE_MAX)
                options.inSampleSize *= 2;
            Bitmap echantillon = BitmapFactory.decodeFile(fichier.getPath(), options);
            if (echantillon == null)
                return null;

            // Le décodage a déjà ramené le cliché près des dimensions utiles ; le ratio
            // exact et l'orientation sont appliqués au réencodage.
            float ratio = Math.min(1f, COTE_MAX / (float) Math.max(
                    echantillon.getWidth(), echantillon.getHeight()));
            // Continuing the example, a 2000-pixel longest side gives 1600/2000 = 0.8 and so
            // 1600×1200. Any image already under 1600 keeps a ratio of 1 and is never enlarged.
            Matrix matrice = new Matrix();
            matrice.postScale(ratio, ratio);
            // Scaling is applied before rotation. createBitmap sizes its output from the
            // transformed bounds, so a 90° or 270° turn swaps width and height.
            matrice.postRotate(rotation(fichier));
            Bitmap mis = Bitmap.createBitmap(echantillon, 0, 0,
                    echantillon.getWidth(), echantillon.getHeight(), matrice, true);
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            mis.compress(Bitmap.CompressFormat.JPEG, QUALITE, sortie);
            // The size limit is checked only after compression, so an oversized result is dropped
            // and null returned.
            return sortie.size() <= TAILLE_MAX ? sortie.toByteArray() : null;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns, so calling preparer again
            // without a new cible finds no readable image and returns null.
            effacer(context);
        }
    }

    /**
     * Only the three plain rotations are mapped; mirrored or unknown orientations and unreadable
     * EXIF all give 0 degrees.
     */
    private static int rotation(File fichier) {
        try {
            int orientation = new ExifInterface(fichier.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Nothing to set up: the file is resolved from getContext() on each openFile call.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is checked, so any URI ending in the capture name reaches the
        // one file and nothing else.
        if (!NOM.equals(uri.getLastPathSegment())) throw new FileNotFoundException();
        // Le fichier doit déjà exister : il n'est jamais créé par ce biais.
        int modeFichier = ParcelFileDescriptor.parseMode(mode)
                & ~ParcelFileDescriptor.MODE_CREATE;
        // parseMode turns strings such as "w" or "rwt" into flags. With creation masked off, a
        // file never made by cible, or already consumed by preparer, makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(fichier(getContext()), modeFichier);
    }

    /**
     * Always reports JPEG, whatever the URI.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    /**
     * The table operations do nothing; the provider only serves the file through openFile.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
