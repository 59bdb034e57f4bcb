package lu.galrovo.solo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;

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
        // Le journal se lit ici, dans les fichiers de cet essai : une suite tardive d'une activité
        // d'un essai précédent le relirait sinon dans les siens.
        Stockage.journal(app);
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

    /** Un geste de l'accueil ou du widget, confirmé comme sur le téléphone, livré au service. */
    void geste(String action) {
        Robolectric.buildActivity(ConfirmationActivity.class, new Intent().setClassName(app,
                "lu.galrovo.solo.Geste").setAction(action)).setup();
        livrerAuService();
    }

    /** Un badge de la plaque posé contre le téléphone, livré comme par le système, puis au service. */
    void badge(Mode mode, String numero) {
        Robolectric.buildActivity(ConfirmationActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(app, ConfirmationActivity.class).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                        new NdefMessage[] {Badges.message(mode, numero, app.getPackageName())})).setup();
        livrerAuService();
    }

    /** Un trajet terminé à envoyer, commencé à cet instant, long d'une demi-heure et de 12 km. */
    Trajet trajet(String id, Mode mode, long debut) {
        Trajet t = new Trajet(id, mode, debut);
        t.etat = Trajet.Etat.TERMINE;
        t.fin = debut + 1_800_000L;
        t.metres = 12_000;
        t.modifie(System.currentTimeMillis());
        Stockage.journal(app).ajouter(t);
        Stockage.enregistrer(app);
        return t;
    }

    /** La première vue, en profondeur, qui répond à ce critère ; null s'il n'y en a pas. */
    static View premiere(View vue, Predicate<View> critere) {
        if (critere.test(vue)) return vue;
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                View trouvee = premiere(((ViewGroup) vue).getChildAt(i), critere);
                if (trouvee != null) return trouvee;
            }
        }
        return null;
    }

    private static boolean porte(View vue, String libelle) {
        return vue instanceof TextView && libelle.equals(((TextView) vue).getText().toString());
    }

    private static boolean indique(View vue, String indication) {
        return vue instanceof TextView && ((TextView) vue).getHint() != null
                && indication.equals(((TextView) vue).getHint().toString());
    }

    /** Touche ce qui se touche et porte ce libellé, avant un titre de même texte, sinon le texte. */
    static void toucher(View racine, String libelle) {
        View vue = premiere(racine, v -> v.hasOnClickListeners() && porte(v, libelle));
        if (vue == null) vue = trouver(racine, libelle);
        if (vue == null) throw new AssertionError("pas de « " + libelle + " » à l'écran");
        vue.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** La vue qui porte ce texte, ou cette indication quand elle est vide. */
    static View trouver(View racine, String libelle) {
        return premiere(racine, v -> porte(v, libelle)
                || v instanceof TextView && ((TextView) v).getText().length() == 0 && indique(v, libelle));
    }

    /** Tous les textes visibles à l'écran, dans l'ordre, un par ligne. */
    static String ecran(View vue) {
        StringBuilder textes = new StringBuilder();
        premiere(vue, v -> {
            if (v instanceof TextView && v.isShown()) {
                textes.append(((TextView) v).getText()).append('\n');
            }
            return false;
        });
        return textes.toString();
    }

    /** Le champ qui porte cette indication, rempli ou non, vidé puis rempli de cette saisie. */
    static void saisir(View racine, String indication, String saisie) {
        View champ = premiere(racine, v -> v instanceof EditText && indique(v, indication));
        if (champ == null) throw new AssertionError("pas de champ « " + indication + " »");
        ((EditText) champ).setText(saisie);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
