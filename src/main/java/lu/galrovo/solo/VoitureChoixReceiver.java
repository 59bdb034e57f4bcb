/*
 * Handles the answer to the new-address notification. Oui adopts the address as the car through
 * Voiture.choisir, and Non adds it to the declined addresses.
 */
package lu.galrovo.solo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Le oui/non quand une voiture réapparaît à une adresse nouvelle. */
public final class VoitureChoixReceiver extends BroadcastReceiver {
    static final String OUI = "lu.galrovo.solo.VOITURE_OUI";
    static final String NON = "lu.galrovo.solo.VOITURE_NON";
    static final String EXTRA_ADRESSE = "adresse";
    static final String EXTRA_NOM = "nom";

    @Override
    public void onReceive(Context context, Intent intention) {
        // Cancelled first, so the notification goes away even when the answer is then ignored.
        context.getSystemService(NotificationManager.class)
                .cancel(Voiture.NOTIFICATION_IDENTIFIANT);
        String adresse = intention.getStringExtra(EXTRA_ADRESSE);
        String nom = intention.getStringExtra(EXTRA_NOM);
        // The answer is ignored when an extra is missing or the saved car name no longer matches,
        // for example after the car was forgotten or replaced.
        if (adresse == null || nom == null || !nom.equals(Voiture.nom(context))) return;
        if (OUI.equals(intention.getAction())) {
            Voiture.choisir(context, adresse, nom);
        } else if (NON.equals(intention.getAction())) {
            Voiture.refuser(context, adresse);
        }
    }
}
