package lu.galrovo.solo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.MagasinClesAndroid;

/** Le téléphone des essais : autorisations, session, GPS, et le système qui livre les intents. */
final class Essai {
    final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SuiviService> service;

    /** Un téléphone neuf : magasin de clés, état des classes remis à zéro, tout autorisé. */
    Essai() {
        MagasinClesAndroid.installer();
        // Robolectric garde les classes d'un essai à l'autre : leur état aussi.
        remettre(Stockage.class, "journal", null);
        remettre(Stockage.class, "incident", false);
        remettre(SuiviService.class, "etat", null);
        remettre(MemoireLieux.class, "memoire", null);
        remettre(ListeEmployeur.class, "lue", false);
        remettre(ListeEmployeur.class, "enMemoire", null);
        remettre(BaseAdresses.class, "chargementLance", false);
        remettre(ListeEmployeur.class, "enCours", false);
        remettre(ListeEmployeur.class, "sessionPerdue", false);
        remettre(MesSignalements.class, "lue", false);
        remettre(MesSignalements.class, "enMemoire", null);
        remettre(MesSignalements.class, "enCours", false);
        remettre(MesSignalements.class, "derniereLecture", 0L);
        remettre(SynchroJob.class, "enCours", false);
        SynchroJob.sessionPerdue = false;
        SynchroJob.compteSuspendu = false;
        SynchroJob.autreCompte = false;
        SynchroJob.EN_VOL.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    static void remettre(Class<?> classe, String champ, Object valeur) {
        try {
            Field f = classe.getDeclaredField(champ);
            f.setAccessible(true);
            f.set(null, valeur);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** La valeur d'un drapeau statique privé, pour attendre la fin d'un appel au serveur. */
    static boolean drapeau(Class<?> classe, String champ) {
        try {
            Field f = classe.getDeclaredField(champ);
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Une session rangée, comme après une connexion. */
    Essai connecte() {
        Compte.ecrire(app, Compte.SESSION, "jeton-essai");
        return this;
    }

    /** L'activité que le dernier startActivity a demandée, lancée comme le ferait Android. */
    Intent activiteDemandee() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Livre au service tous les intents qu'on lui a envoyés, dans l'ordre. */
    void livrerAuService() {
        Intent intention;
        while ((intention = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(SuiviService.class, intention).create();
            service.withIntent(intention).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Une position GPS reçue deux secondes après la précédente. */
    void position(double lat, double lon, float precision) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location lieu = new Location(LocationManager.GPS_PROVIDER);
        lieu.setLatitude(lat);
        lieu.setLongitude(lon);
        lieu.setAccuracy(precision);
        lieu.setTime(System.currentTimeMillis());
        lieu.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(lieu);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touche le premier bouton ou texte qui porte ce libellé. */
    static void toucher(View racine, String libelle) {
        View vue = bouton(racine, libelle);
        if (vue == null) vue = trouver(racine, libelle);
        if (vue == null) throw new AssertionError("pas de « " + libelle + " » à l'écran");
        vue.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ce qui se touche et porte ce libellé : il passe avant un titre de même texte. */
    private static View bouton(View vue, String libelle) {
        if (vue instanceof TextView && vue.hasOnClickListeners()
                && libelle.equals(((TextView) vue).getText().toString())) return vue;
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                View trouve = bouton(((ViewGroup) vue).getChildAt(i), libelle);
                if (trouve != null) return trouve;
            }
        }
        return null;
    }

    /** Tous les textes à l'écran, dans l'ordre, un par ligne. */
    static String ecran(View vue) {
        StringBuilder textes = new StringBuilder();
        if (vue instanceof TextView && vue.getVisibility() == View.VISIBLE) {
            textes.append(((TextView) vue).getText()).append('\n');
        }
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                textes.append(ecran(((ViewGroup) vue).getChildAt(i)));
            }
        }
        return textes.toString();
    }

    /** Le champ qui porte cette indication, rempli ou non, vidé puis rempli de cette saisie. */
    static void saisir(View racine, String indication, String saisie) {
        android.widget.EditText champ = champ(racine, indication);
        if (champ == null) throw new AssertionError("pas de champ « " + indication + " »");
        champ.setText(saisie);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.widget.EditText champ(View vue, String indication) {
        if (vue instanceof android.widget.EditText && ((TextView) vue).getHint() != null
                && indication.equals(((TextView) vue).getHint().toString())) return (android.widget.EditText) vue;
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                android.widget.EditText trouve = champ(((ViewGroup) vue).getChildAt(i), indication);
                if (trouve != null) return trouve;
            }
        }
        return null;
    }

    /** La vue qui porte ce texte, ou cette indication quand elle est vide. */
    static View trouver(View vue, String libelle) {
        if (vue instanceof TextView && (libelle.equals(((TextView) vue).getText().toString())
                || ((TextView) vue).getText().length() == 0 && ((TextView) vue).getHint() != null
                && libelle.equals(((TextView) vue).getHint().toString()))) return vue;
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                View trouvee = trouver(((ViewGroup) vue).getChildAt(i), libelle);
                if (trouvee != null) return trouvee;
            }
        }
        return null;
    }
}
