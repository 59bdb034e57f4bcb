/*
 * Builds and reads the NDEF messages of NFC badges: an external-type mode record, an optional
 * external number record with its URI, then an Android application record. Reading returns, as a
 * Lecture, the first message that carries a recognised mode record, whether the messages come from
 * parcelled extras or from a tag's current content. Writing formats a blank tag or overwrites a
 * writable one, and locking happens only after re-reading the tag and matching it against an
 * expected Lecture. Tag operations close the technology in finally and report failures through
 * Resultat or null instead of throwing.
 */
package lu.galrovo.solo;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/** Messages NDEF écrits sur les badges, et lectures des badges posés sur le téléphone. */
final class Badges {
    static final String DOMAINE = "badge.example";
    static final String TYPE = "mode";
    static final String TYPE_NUMERO = "badge";
    /** Adresse d'un badge, suivie de son numéro. */
    static final String ADRESSE = "https://" + DOMAINE + "/b#";

    /**
     * createExternal stores the type as "domain:type" in lowercase, so these bytes are what the
     * reader compares record types against.
     */
    private static final byte[] TYPE_COMPLET = (DOMAINE + ":" + TYPE).getBytes(StandardCharsets.US_ASCII);
    private static final byte[] TYPE_NUMERO_COMPLET = (DOMAINE + ":" + TYPE_NUMERO).getBytes(StandardCharsets.US_ASCII);
    /**
     * A plate such as TRG-123456-001 has 14 characters, so with its two-character suffix it still
     * fits in the 24 allowed.
     */
    private static final Pattern NUMERO = Pattern.compile("^[A-Z0-9-]{1,24}$");
    private static final Pattern PLAQUE = Pattern.compile("^TRG-[0-9]{6}-[0-9]{3}$");

    private Badges() {
    }

    /** Forme canonique d'un numéro : espaces ôtés, majuscules, 1 à 24 caractères A-Z, 0-9 ou tiret. */
    static String numero(String brut) {
        if (brut == null) {
            return null;
        }
        // Only plain spaces are removed, so " trg-123456-001 " gives "TRG-123456-001", while a
        // blank input or one with "_" gives null.
        String norme = brut.replace(" ", "").toUpperCase(Locale.ROOT);
        return NUMERO.matcher(norme).matches() ? norme : null;
    }

    /** Rend obligatoire la lettre de mode sur une plaque, tout en laissant libres les autres numéros. */
    static String numeroPourMode(String brut, Mode mode) {
        String numero = numero(brut);
        if (numero == null) {
            return null;
        }
        // For example, "TRG-123456-001" in PRO gives "TRG-123456-001-P", and "TRG-123456-001-V" in
        // PRO gives null because its prefix is a plate with the wrong letter. "ABC" is returned
        // unchanged, and any mode other than PRO gets "-V".
        String suffixe = mode == Mode.PRO ? "-P" : "-V";
        if (PLAQUE.matcher(numero).matches()) {
            return numero + suffixe;
        }
        if (numero.length() > 2 && PLAQUE.matcher(numero.substring(0, numero.length() - 2)).matches()) {
            // Plaque déjà suffixée : acceptée si la lettre correspond au mode, refusée sinon.
            return numero.endsWith(suffixe) ? numero : null;
        }
        return numero;
    }

    /**
     * The mode record always comes first and the application record last. The number is written as
     * ASCII and is read back only if it still matches NUMERO, so callers pass a canonical number.
     */
    static NdefMessage message(Mode mode, String numero, String paquet) {
        NdefRecord modeEnregistre = NdefRecord.createExternal(DOMAINE, TYPE, mode.code.getBytes(StandardCharsets.US_ASCII));
        NdefRecord android = NdefRecord.createApplicationRecord(paquet);
        if (numero == null) {
            return new NdefMessage(modeEnregistre, android);
        }
        return new NdefMessage(
            modeEnregistre,
            NdefRecord.createExternal(DOMAINE, TYPE_NUMERO, numero.getBytes(StandardCharsets.US_ASCII)),
            NdefRecord.createUri(ADRESSE + numero),
            android);
    }

    /**
     * numero is null when the badge has no number or an invalid one. modifiable comes from
     * isWritable for tag reads and is false for parcelled messages.
     */
    static final class Lecture {
        final Mode mode;
        final String numero;
        final boolean modifiable;

        Lecture(Mode mode, String numero, boolean modifiable) {
            this.mode = mode;
            this.numero = numero;
            this.modifiable = modifiable;
        }

        /**
         * Compares mode and number but not modifiable, so a writable and a locked copy of the same
         * content count as equal, and a null other gives false.
         */
        boolean meme(Lecture autre) {
            return autre != null && mode == autre.mode && (numero == null ? autre.numero == null : numero.equals(autre.numero));
        }
    }

    static Lecture lire(Parcelable[] messages) {
        return lire(messages, false);
    }

    private static Lecture lire(Parcelable[] messages, boolean modifiable) {
        if (messages == null) {
            return null;
        }
        // Entries that are not NdefMessage are skipped, and within a message a later record of the
        // same type overrides an earlier one. A message is used only if a mode was found, with a
        // null from Mode.depuisCode counting as none, even when it holds a valid number.
        for (Parcelable message : messages) {
            if (!(message instanceof NdefMessage)) {
                continue;
            }
            Mode mode = null;
            String numero = null;
            for (NdefRecord enregistrement : ((NdefMessage) message).getRecords()) {
                if (enregistrement.getTnf() != NdefRecord.TNF_EXTERNAL_TYPE) {
                    continue;
                }
                if (Arrays.equals(enregistrement.getType(), TYPE_COMPLET)) {
                    mode = Mode.depuisCode(new String(enregistrement.getPayload(), StandardCharsets.US_ASCII));
                } else if (Arrays.equals(enregistrement.getType(), TYPE_NUMERO_COMPLET)) {
                    numero = new String(enregistrement.getPayload(), StandardCharsets.US_ASCII);
                    // An invalid number is dropped without rejecting the mode.
                    if (!NUMERO.matcher(numero).matches()) {
                        numero = null;
                    }
                }
            }
            if (mode != null) {
                return new Lecture(mode, numero, modifiable);
            }
        }
        return null;
    }

    /** Lit un badge déjà posé sur le téléphone, s'il en est un. */
    static Lecture lireBadge(Tag badge) {
        // A tag without NDEF support, an empty tag and a read error all give null, the same as no
        // badge.
        Ndef ndef = Ndef.get(badge);
        if (ndef == null) {
            return null;
        }
        try {
            ndef.connect();
            NdefMessage message = ndef.getNdefMessage();
            return message == null ? null : lire(new Parcelable[]{message}, ndef.isWritable());
        } catch (IOException | FormatException | RuntimeException badgeIllisible) {
            return null;
        } finally {
            fermer(ndef);
        }
    }

    static Ecriture ecrire(Tag badge, NdefMessage message) {
        Ndef ndef = Ndef.get(badge);
        if (ndef == null) {
            // A non-NDEF tag is written by formatting it with the message. When it cannot be
            // formatted the result is INCOMPATIBLE.
            NdefFormatable formatable = NdefFormatable.get(badge);
            if (formatable == null) {
                return new Ecriture(Resultat.INCOMPATIBLE, null);
            }
            try {
                formatable.connect();
                formatable.format(message);
                return new Ecriture(Resultat.ECRIT, null);
            } catch (IOException | FormatException | RuntimeException ignore) {
                return new Ecriture(Resultat.ECHEC, null);
            } finally {
                fermer(formatable);
            }
        }
        try {
            // Both checks use the data gathered when the tag was discovered, before connect, and a
            // locked tag returns its cached content with modifiable false.
            if (!ndef.isWritable()) {
                NdefMessage existant = ndef.getCachedNdefMessage();
                return new Ecriture(Resultat.VERROUILLE_DEJA, existant == null ? null : lire(new Parcelable[]{existant}, false));
            }
            if (ndef.getMaxSize() < message.getByteArrayLength()) {
                return new Ecriture(Resultat.TROP_PETIT, null);
            }
            ndef.connect();
            ndef.writeNdefMessage(message);
            return new Ecriture(Resultat.ECRIT, null);
        } catch (IOException | FormatException | RuntimeException ignore) {
            return new Ecriture(Resultat.ECHEC, null);
        } finally {
            fermer(ndef);
        }
    }

    /**
     * Checks run in a fixed order: read current content, then already locked, then mismatch with
     * attendu, then lockability. Only then is makeReadOnly called, which is permanent, so attendu
     * must not be null.
     */
    static Ecriture verrouiller(Tag badge, Lecture attendu) {
        Ndef ndef = Ndef.get(badge);
        if (ndef == null) {
            return new Ecriture(Resultat.INCOMPATIBLE, null);
        }
        try {
            ndef.connect();
            NdefMessage actuel = ndef.getNdefMessage();
            Lecture lecture = actuel == null ? null : lire(new Parcelable[]{actuel}, ndef.isWritable());
            if (!ndef.isWritable()) {
                return new Ecriture(Resultat.VERROUILLE_DEJA, lecture);
            }
            // An empty tag gives a null lecture, which meme treats as different.
            if (!attendu.meme(lecture)) {
                return new Ecriture(Resultat.DIFFERENT, lecture);
            }
            if (!ndef.canMakeReadOnly()) {
                return new Ecriture(Resultat.NON_VERROUILLABLE, lecture);
            }
            return new Ecriture(ndef.makeReadOnly() ? Resultat.VERROUILLE : Resultat.ECHEC, lecture);
        } catch (IOException | FormatException | RuntimeException ignore) {
            // After an exception the existing content is not reported, even if it was read.
            return new Ecriture(Resultat.ECHEC, null);
        } finally {
            fermer(ndef);
        }
    }

    /**
     * A close error is swallowed so that the finally blocks never replace the result already
     * chosen.
     */
    private static void fermer(Closeable ressource) {
        try {
            ressource.close();
        } catch (IOException ignore) {
            // Une erreur à la fermeture est ignorée.
        }
    }

    enum Resultat { ECRIT, VERROUILLE, NON_VERROUILLABLE, DIFFERENT, VERROUILLE_DEJA, TROP_PETIT, INCOMPATIBLE, ECHEC }

    static final class Ecriture {
        final Resultat resultat;
        final Lecture existant;

        Ecriture(Resultat resultat, Lecture existant) {
            this.resultat = resultat;
            this.existant = existant;
        }
    }
}
