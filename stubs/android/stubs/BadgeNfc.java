/*
 * Stand-in : un badge NFC posé contre le téléphone, que Robolectric n'a pas (Ndef y passe par le
 * service NFC du système). Une ombre de android.nfc.tech.Ndef inscrite dans robolectric.properties :
 * chaque badge fait par poser() garde ici sa mémoire (taille, message NDEF, verrou), que l'atelier
 * lit, écrit et verrouille comme sur une vraie puce.
 */
package stubs;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class BadgeNfc extends ShadowBasicTagTechnology {
    private static final Map<String, Memoire> BADGES = new HashMap<>();

    @RealObject private Ndef reel;

    private static final class Memoire {
        final int taille;
        NdefMessage message;
        boolean verrouille;

        Memoire(int taille) {
            this.taille = taille;
        }
    }

    /** Un badge neuf et vide de cette taille (octets NDEF), tel que le système le remet à l'appli. */
    public static Tag poser(int taille) {
        byte[] id = BigInteger.valueOf(BADGES.size() + 1L).toByteArray();
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, taille);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        BADGES.put(new BigInteger(id).toString(), new Memoire(taille));
        return Tag.createMockTag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0);
    }

    private Memoire memoire() {
        return BADGES.get(new BigInteger(reel.getTag().getId()).toString());
    }

    @Implementation protected NdefMessage getNdefMessage() {
        return memoire().message;
    }

    @Implementation protected NdefMessage getCachedNdefMessage() {
        return memoire().message;
    }

    @Implementation protected void writeNdefMessage(NdefMessage message) throws IOException {
        Memoire memoire = memoire();
        if (memoire.verrouille) throw new IOException("badge verrouillé");
        if (message.getByteArrayLength() > memoire.taille) throw new IOException("badge trop petit");
        memoire.message = message;
    }

    @Implementation protected boolean isWritable() {
        return !memoire().verrouille;
    }

    @Implementation protected int getMaxSize() {
        return memoire().taille;
    }

    @Implementation protected boolean canMakeReadOnly() {
        return true;
    }

    @Implementation protected boolean makeReadOnly() {
        memoire().verrouille = true;
        return true;
    }
}
