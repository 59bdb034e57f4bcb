package lu.galrovo.solo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Collections;

/**
 * Le réglage du démarrage automatique d'un trajet Pro à la connexion de la voiture, et ce qu'il lui
 * faut pour tenir : un domicile choisi, la position « Toujours » et une appli prête à suivre un
 * trajet. Quand l'un d'eux manque, le réglage se coupe et laisse un avertissement.
 */
final class DemarrageAuto {
    private static final String PREFERENCES = "galrovo_demarrage_auto";
    private static final String ACTIF = "actif";
    private static final String AVERTIR = "avertir";
    private static final String DEMANDES = "demandes";
    /**
     * volatile, so a write from one thread is visible to others without locking.
     */
    static volatile String priveALArrivee;

    private DemarrageAuto() {
    }

    static boolean actif(Context context) {
        return preferences(context).getBoolean(ACTIF, false);
    }

    /** Nombre de demandes déjà faites. */
    static int demandes(Context context) {
        return preferences(context).getInt(DEMANDES, 0);
    }

    static void noterDemande(Context context) {
        // apply() writes asynchronously. Each call adds one to the stored count.
        preferences(context).edit().putInt(DEMANDES, demandes(context) + 1).apply();
    }

    static boolean toujours(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean batterieNonRestreinte(Context context) {
        var puissance = context.getSystemService(PowerManager.class);
        return puissance != null && puissance.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Tout ce qu'il faut pour lancer un trajet, hors position « Toujours » et exemption
     * d'économie d'énergie.
     */
    static boolean pretPourUnTrajet(Context context) {
        var localisation = context.getSystemService(LocationManager.class);
        return SuiviService.autorise(context)
                && localisation != null && localisation.isLocationEnabled()
                && SuiviService.notificationsVisibles(context)
                && (!Api.synchroActive(context) || Compte.sessionRangee(context))
                && !PremierReleve.requis(context);
    }

    /** Active le réglage et efface l'avertissement en attente. */
    static void activer(Context context) {
        // Switching on clears any warning, so a warning from before is not shown again.
        preferences(context).edit().putBoolean(ACTIF, true).remove(AVERTIR).apply();
    }

    /** Coupe le réglage et rend l'autorisation « Toujours » au système si possible. */
    static boolean couper(Context context) {
        // The flag is cleared even when nothing can be handed back.
        preferences(context).edit().putBoolean(ACTIF, false).apply();
        return rendreToujours(context);
    }

    /** Rend l'autorisation « Toujours » au système quand elle est encore tenue (API 33 et plus).
     *  Le drapeau ne bouge pas. Renvoie si l'autorisation vient d'être rendue. */
    private static boolean rendreToujours(Context context) {
        // revokeSelfPermissionsOnKill exists from API 33 on, and it takes effect only once the
        // process is killed. true means the request was made, not that the permission is already
        // gone.
        if (Build.VERSION.SDK_INT >= 33 && toujours(context)) {
            try {
                context.revokeSelfPermissionsOnKill(
                        Collections.singletonList(
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION));
                return true;
            } catch (RuntimeException ignore) {
            }
        }
        return false;
    }

    /**
     * Coupe le réglage, pose l'avertissement et rend l'autorisation. Ne fait rien si le réglage
     * n'est pas actif.
     */
    static void eteindre(Context context, String motif) {
        // A setting that is already off gets no warning, so a user who switched it off is not
        // alerted.
        if (!actif(context)) {
            return;
        }
        preferences(context).edit()
                .putBoolean(ACTIF, false)
                .putString(AVERTIR, motif)
                .apply();
        rendreToujours(context);
    }

    static String avertissement(Context context) {
        return preferences(context).getString(AVERTIR, null);
    }

    static void avertissementVu(Context context) {
        preferences(context).edit().remove(AVERTIR).apply();
    }

    /** Le domicile a été retiré : le réglage s'éteint, s'il était actif. */
    static void domicileRetire(Context context) {
        eteindre(context, "Démarrage automatique coupé : votre domicile n'est plus indiqué,"
                + " ou n'est pas trouvé dans la base d'adresses. "
                + "Indiquez-le, puis réactivez l'option dans Plus > Ma voiture.");
    }

    /**
     * Contrôle les prérequis du réglage actif : il s'éteint, avec avertissement, si le domicile
     * manque ou est introuvable, ou si « Toujours » a été retiré.
     */
    static void verifier(Context context) {
        if (!actif(context)) {
            return;
        }
        // The home address is checked before "Toujours". When both are missing, only the home
        // warning is kept.
        if (Domicile.etat(context) != Domicile.Etat.CHOISI || BaseAdresses.domicileIntrouvable(context)) {
            eteindre(context, "Démarrage automatique coupé : votre domicile n'est plus indiqué,"
                    + " ou n'est pas trouvé dans la base d'adresses. "
                    + "Indiquez-le, puis réactivez l'option dans Plus > Ma voiture.");
            return;
        }
        if (!toujours(context)) {
            eteindre(context, "Démarrage automatique coupé : l'autorisation de la position"
                    + " « Toujours » a été retirée. Vous pouvez la redemander une fois"
                    + " dans Plus > Ma voiture.");
        }
    }

    /** Efface tout le réglage, et rend « Toujours » s'il était actif. */
    static void oublier(Context context) {
        boolean etaitActif = actif(context);
        // clear() also erases the warning and the request count.
        preferences(context).edit().clear().apply();
        if (etaitActif) {
            rendreToujours(context);
        }
    }

    /**
     * À la connexion de la voiture, démarre un trajet Pro si la règle le permet, ou coupe le
     * réglage s'il n'est plus tenable.
     *
     * @return {@code true} si le démarrage a été demandé au service
     */
    static boolean demarrerALaConnexion(Context context) {
        var decision = RegleDemarrageAuto.surConnexion(
                actif(context),
                Domicile.etat(context) == Domicile.Etat.CHOISI,
                toujours(context),
                pretPourUnTrajet(context),
                batterieNonRestreinte(context),
                false);
        if (decision == RegleDemarrageAuto.Connexion.ETEINDRE_ET_PROPOSER) {
            // The message depends only on the home state. Every other cause gets the "Toujours"
            // text.
            eteindre(context, Domicile.etat(context) != Domicile.Etat.CHOISI
                    ? "Démarrage automatique coupé : votre domicile n'est plus indiqué,"
                            + " ou n'est pas trouvé dans la base d'adresses."
                            + " Indiquez-le, puis réactivez l'option dans Plus > Ma voiture."
                    : "Démarrage automatique coupé : l'autorisation de la position « Toujours »"
                            + " a été retirée. Vous pouvez la redemander une fois dans Plus > Ma voiture.");
            return false;
        }
        if (decision == RegleDemarrageAuto.Connexion.DEMARRER
                && !RegleDemarrageAuto.justeApresAllumage(SystemClock.elapsedRealtime())) {
            var demarrage = SuiviService.intention(context, "lu.galrovo.solo.DEMARRER")
                    .putExtra("mode", Mode.PRO.code)
                    .putExtra("demarrage", "voiture");
            try {
                // A start refused by the system throws; it is swallowed, and false is returned.
                context.startForegroundService(demarrage);
                return true;
            } catch (RuntimeException ignore) {
            }
        }
        return false;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
