/*
 * Keeps the chosen car's Bluetooth address and name, and the addresses the user declined, in
 * private preferences. It turns the VoitureReceiver component on when a car is chosen and off when
 * the car is forgotten. It builds the notifications on one channel: the departure offer with PRO
 * and PRIVÉ actions, the trip-end notice with a Reprendre action, and a yes/no offer for a new
 * address, whose answers go to VoitureChoixReceiver. connectes collects the addresses connected on
 * the headset and A2DP profiles and hands them over once, on the main thread.
 */
package lu.galrovo.solo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * La voiture dont l'appli guette la connexion Bluetooth.
 *
 * Le récepteur qui guette reste désactivé tant qu'aucune voiture n'a été choisie, et l'est
 * de nouveau quand on l'oublie.
 */
final class Voiture {
    /**
     * Used both as the channel id in creerCanal and in every Builder below, so a notification
     * always lands on the channel that was just created.
     */
    static final String CANAL = "voiture";
    /** La proposition de départ : pro ou privé. */
    static final int NOTIFICATION_DEPART = 3;
    /**
     * This id and NOTIFICATION_IDENTIFIANT are fixed ids, so posting again replaces the
     * notification already shown. oublier cancels all three by these ids.
     */
    static final int NOTIFICATION_FIN = 4;
    static final int NOTIFICATION_IDENTIFIANT = 6;
    private static final String PREFERENCES = "galrovo_solo_voiture";

    private Voiture() {
    }

    /**
     * Null until choisir stores an address, and null again after oublier clears the preferences.
     */
    static String adresse(Context context) {
        return preferences(context).getString("adresse", null);
    }

    static String nom(Context context) {
        return preferences(context).getString("nom", null);
    }

    /** Choisit la voiture et arme son guet. */
    static void choisir(Context context, String adresse, String nom) {
        // Saved before the receiver is enabled, so the first broadcast it gets already has an
        // address to compare against.
        preferences(context).edit().putString("adresse", adresse).putString("nom", nom).apply();
        activerRecepteur(context, true);
    }

    /** Les adresses qu'on a dit non : on ne repropose pas. */
    static Set<String> refusees(Context context) {
        // Copied into a new HashSet because the set that getStringSet returns must not be
        // modified. refuser relies on this copy to add to it.
        return new HashSet<>(preferences(context).getStringSet("refusees", Collections.emptySet()));
    }

    static void refuser(Context context, String adresse) {
        Set<String> refusees = refusees(context);
        // Stored upper-case with Locale.ROOT, so "aa:bb:cc:dd:ee:ff" is kept as
        // "AA:BB:CC:DD:EE:FF" whatever the device locale, the same form that connectes produces.
        refusees.add(adresse.toUpperCase(Locale.ROOT));
        preferences(context).edit().putStringSet("refusees", refusees).apply();
    }

    /** Propose, par une notification, l'adresse inconnue qui porte le nom de notre voiture. */
    static void proposerNouvelleAdresse(Context context, String adresse, String nom) {
        // Created before each notify. Creating a channel that already exists leaves it in place.
        creerCanal(context);
        Notification notification = new Notification.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ma voiture")
                .setStyle(new Notification.BigTextStyle().bigText(String.format(
                        "Votre voiture « %s » semble avoir changé d'identifiant Bluetooth : "
                                + "l'utiliser désormais ?", nom)))
                .setContentText(String.format("Votre voiture « %s » semble avoir changé "
                        + "d'identifiant Bluetooth : l'utiliser désormais ?", nom))
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "Oui", choix(
                        context, VoitureChoixReceiver.OUI, adresse, nom, 25)).build())
                .addAction(new Notification.Action.Builder(null, "Non", choix(
                        context, VoitureChoixReceiver.NON, adresse, nom, 26)).build())
                .build();
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_IDENTIFIANT, notification);
    }

    /**
     * The request code together with the action keeps the Oui and Non intents apart. With
     * FLAG_UPDATE_CURRENT, a later offer replaces the address and name extras of an earlier
     * pending intent that has the same code.
     */
    private static PendingIntent choix(Context context, String action, String adresse,
                                       String nom, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, VoitureChoixReceiver.class).setAction(action)
                        .putExtra(VoitureChoixReceiver.EXTRA_ADRESSE, adresse)
                        .putExtra(VoitureChoixReceiver.EXTRA_NOM, nom),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Les adresses des appareils connectés (casque et audio), rendues une seule fois sur le
     * fil principal, au plus tard après une seconde.
     */
    static void connectes(final Context context, final Consumer<Set<String>> quand) {
        // State shared by the callbacks: adresses is filled by the listener, attendus counts the
        // profiles still expected (headset and A2DP), and fait allows only one delivery. They are
        // one-element arrays so the lambda and the anonymous class can change them.
        final Handler fil = new Handler(Looper.getMainLooper());
        final Set<String> adresses = new HashSet<>();
        final int[] attendus = {2};
        final boolean[] fait = {false};
        // rendre can be posted twice: once when the last profile answers and once by the timer.
        // Whichever runs first delivers, and the second does nothing.
        final Runnable rendre = () -> {
            if (!fait[0]) {
                fait[0] = true;
                quand.accept(adresses);
            }
        };
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adaptateur = manager == null ? null : manager.getAdapter();
        // With no Bluetooth adapter, an empty set is still delivered through the main-thread
        // handler rather than directly.
        if (adaptateur == null) {
            fil.post(rendre);
            return;
        }
        BluetoothProfile.ServiceListener ecouteur = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profil, BluetoothProfile proxy) {
                try {
                    for (BluetoothDevice appareil : proxy.getConnectedDevices()) {
                        adresses.add(appareil.getAddress().toUpperCase(Locale.ROOT));
                    }
                } catch (SecurityException ignore) {
                }
                // Each proxy is closed as soon as its connected devices have been read.
                adaptateur.closeProfileProxy(profil, proxy);
                // When the last expected profile has answered, delivery is posted right away
                // instead of waiting for the timer.
                if (--attendus[0] == 0) fil.post(rendre);
            }

            public void onServiceDisconnected(int profil) {
            }
        };
        // A profile whose getProfileProxy returns false will never call back, so it is taken off
        // the count. A SecurityException on the first call also leaves lance2 false, which removes
        // both profiles.
        boolean lance1 = false, lance2 = false;
        try {
            lance1 = adaptateur.getProfileProxy(context, ecouteur, BluetoothProfile.HEADSET);
            lance2 = adaptateur.getProfileProxy(context, ecouteur, BluetoothProfile.A2DP);
        } catch (SecurityException ignore) {
        }
        if (!lance1) attendus[0]--;
        if (!lance2) attendus[0]--;
        // If both profiles failed, attendus is 0 and the empty set is delivered at once. Otherwise
        // the timer delivers whatever has been collected after 1000 ms, if the callbacks have not
        // delivered first.
        fil.postDelayed(rendre, attendus[0] == 0 ? 0 : 1000);
    }

    /** Oublie la voiture, coupe le guet, oublie les démarrages auto et retire les notifications. */
    static void oublier(Context context) {
        // clear also removes the declined addresses, so a car chosen later starts with no
        // refusals.
        preferences(context).edit().clear().apply();
        activerRecepteur(context, false);
        DemarrageAuto.oublier(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancel(NOTIFICATION_DEPART);
        notifications.cancel(NOTIFICATION_FIN);
        notifications.cancel(NOTIFICATION_IDENTIFIANT);
    }

    /**
     * True only when the BLUETOOTH_CONNECT runtime permission has been granted.
     */
    static boolean autorise(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void activerRecepteur(Context context, boolean actif) {
        // DONT_KILL_APP keeps the app process running while the component's state changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, VoitureReceiver.class),
                actif ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static void creerCanal(Context context) {
        // IMPORTANCE_HIGH lets these notifications appear as heads-up alerts.
        NotificationChannel canal = new NotificationChannel(CANAL, "Ma voiture",
                NotificationManager.IMPORTANCE_HIGH);
        context.getSystemService(NotificationManager.class).createNotificationChannel(canal);
    }

    /**
     * Tapping the body opens MainActivity. PRO and PRIVÉ start the Geste activity with request
     * codes 21 and 22. setOnlyAlertOnce keeps a re-post under the same id silent while the offer
     * is still shown.
     */
    static void proposerDepart(Context context) {
        creerCanal(context);
        Notification notification = new Notification.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Tu prends la route ?")
                .setContentText("Touchez PRO ou PRIVÉ pour lancer le trajet.")
                .setContentIntent(PendingIntent.getActivity(context, 20,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, "PRO",
                        geste(context, "lu.galrovo.solo.GESTE_PRO", null, 21)).build())
                .addAction(new Notification.Action.Builder(null, "PRIVÉ",
                        geste(context, "lu.galrovo.solo.GESTE_PRIVE", null, 22)).build())
                .build();
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_DEPART, notification);
    }

    static void annoncerFin(Context context, String idReprise) {
        creerCanal(context);
        // The timeout is the remaining resume window from SuiviService, with a floor of 1000 ms. A
        // remainder of 0 or -500 ms still keeps the notice for one second.
        Notification notification = new Notification.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Trajet terminé")
                .setContentText("La voiture s'est déconnectée. Le trajet continue ? "
                        + "Touchez Reprendre dans les 15 minutes.")
                .setContentIntent(PendingIntent.getActivity(context, 23,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setTimeoutAfter(Math.max(1_000L, SuiviService.repriseRestanteMs(context)))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(null, "Reprendre",
                        geste(context, "lu.galrovo.solo.GESTE_REPRENDRE", idReprise, 24)).build())
                .build();
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_FIN, notification);
    }

    /**
     * The target class comes from replacing "Voiture" in this class's name, so
     * lu.galrovo.solo.Voiture becomes lu.galrovo.solo.Geste. NEW_TASK lets it start from a
     * notification, outside any activity. The "id" extra is added only when there is a trip to
     * resume.
     */
    static Intent intentionGeste(Context context, String action, String idReprise) {
        Intent intention =
                new Intent()
                        .setClassName(context, Voiture.class.getName().replace("Voiture", "Geste"))
                        .setAction(action)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (idReprise != null) intention.putExtra("id", idReprise);
        return intention;
    }

    /**
     * Request codes 21, 22 and 24 keep the three gesture intents apart. FLAG_UPDATE_CURRENT
     * refreshes the id carried by an earlier Reprendre.
     */
    private static PendingIntent geste(Context context, String action, String idReprise,
                                       int requestCode) {
        return PendingIntent.getActivity(context, requestCode,
                intentionGeste(context, action, idReprise),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
