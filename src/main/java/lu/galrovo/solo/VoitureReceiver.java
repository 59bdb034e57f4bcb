package lu.galrovo.solo;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Veille la connexion Bluetooth : voiture branchée, on propose ou lance le départ, ou le
 * trajet en cours reprend ; débranchée, le suivi en est averti.
 */
public final class VoitureReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intention) {
        BluetoothDevice appareil = appareil(intention);
        // A broadcast without a device is ignored.
        if (appareil == null) {
            return;
        }
        // Un autre appareil : s'il porte le nom de notre voiture, on demande s'il faut
        // adopter sa nouvelle adresse.
        if (!RegleVoiture.estLaVoiture(Voiture.adresse(context), appareil.getAddress())) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intention.getAction())) {
                proposerSiMemeNom(context, appareil);
            }
            return;
        }
        // Read once, so both branches see the same state.
        boolean trajetEnCours = SuiviService.etat() != null;

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intention.getAction())) {
            if (RegleVoiture.surConnexion(trajetEnCours)
                    == RegleVoiture.Connexion.PROPOSER_DEPART) {
                // Un démarrage auto réglé le déclare tout seul ; sinon, on propose le départ.
                String idReprenable = SuiviService.idReprenable(context);
                if (idReprenable != null) {
                    // Un trajet encore reprenable : on propose de le reprendre.
                    Voiture.annoncerFin(context, idReprenable);
                } else if (!DemarrageAuto.demarrerALaConnexion(context)) {
                    Voiture.proposerDepart(context);
                }
            } else {
                // Trajet en cours : le suivi apprend que la voiture est revenue.
                context.startService(SuiviService.intention(context, "lu.galrovo.solo.VOITURE_REVENUE"));
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intention.getAction())) {
            // La proposition de départ n'a plus lieu d'être.
            context.getSystemService(NotificationManager.class).cancel(Voiture.NOTIFICATION_DEPART);
            if (trajetEnCours) {
                context.startService(SuiviService.intention(context, "lu.galrovo.solo.VOITURE_PARTIE"));
            }
        }
    }

    private static void proposerSiMemeNom(Context context, BluetoothDevice appareil) {
        try {
            // getName and getBondState may throw without the Bluetooth permission. Then nothing is
            // proposed.
            if (RegleVoiture.proposerNouvelleAdresse(Voiture.adresse(context), Voiture.nom(context),
                    appareil.getAddress(), appareil.getName(), appareil.getBondState() == BluetoothDevice.BOND_BONDED,
                    Voiture.refusees(context))) {
                Voiture.proposerNouvelleAdresse(context, appareil.getAddress(), Voiture.nom(context));
            }
        } catch (SecurityException ignore) {
        }
    }

    @SuppressWarnings("deprecation")
    private static BluetoothDevice appareil(Intent intention) {
        // From API 33 the typed overload is used. Before that, only the deprecated one exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intention.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                : intention.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }
}
