package lu.galrovo.solo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

/**
 * Passerelle vers « mes signalements » : les réponses du serveur aux
 * signalements du compte.
 *
 * Cache chiffré réservé au compte inscrit. Relevé réseau à chaque forçage,
 * ou sinon quand le dernier relevé a plus de [DELAI_MS]. Les nouvelles
 * réponses relevées sans forçage font l'objet d'une notification (11).
 */
final class MesSignalements {

    static final String CHEMIN = "/api/signalements/miens";
    static final String CHEMIN_LUS = "/api/signalements/miens/lus";
    /** Intervalle minimal entre deux relevés non forcés. */
    static final long DELAI_MS = 15 * 60 * 1000L;
    /**
     * Also used as the PendingIntent request code. It is cancelled by oublier and after
     * marquerLus.
     */
    static final int NOTIFICATION = 11;

    private static final String FICHIER = "mes-signalements.v1";
    private static final String PREFERENCES = "galrovo_solo_signalements";
    private static final String DERNIER = "dernier";
    private static final String PROPRIETAIRE = "proprietaire";
    /** Identifiants des réponses déjà notifiées. */
    private static final String NOTIFIEES = "notifiees";

    /**
     * Valeur de [rafraichir] quand l'appel n'a pas abouti. Distincte de tout
     * code HTTP, pour ne pas confondre « pas de réseau » et une erreur serveur.
     */
    static final int HORS_LIGNE = -1;

    private static final Coffre COFFRE = new Coffre(
            () -> Cles.obtenir("galrovo_solo_journal_v1"), "galrovo-solo-signalements");
    /**
     * A single thread, so network calls run one at a time in submission order.
     */
    private static final ExecutorService RESEAU = Executors.newSingleThreadExecutor();
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    /** Résultat d'un rafraîchissement : code HTTP ou HORS_LIGNE, et liste fusionnée. */
    static final class Resultat {
        final int code;
        final ListeSignalements liste;

        Resultat(int code, ListeSignalements liste) {
            this.code = code;
            this.liste = liste;
        }
    }

    private static ListeSignalements enMemoire;
    /**
     * True with a null enMemoire means "read, nothing usable", which is not the same as "not read
     * yet".
     */
    private static boolean lue;
    /** Incrémenté à l'oubli : les réponses arrivées ensuite sont écartées. */
    private static int generation;
    /** Instant du dernier relevé réussi (SystemClock.elapsedRealtime). */
    private static long derniereLecture;
    /** Au-delà, marquerLus relit d'abord la liste. */
    static final long FRAICHEUR_MS = 5_000;
    /** Garde de réentrance. */
    private static boolean enCours;

    private MesSignalements() {
    }

    private static AtomicFile fichier(Context contexte) {
        return new AtomicFile(new File(contexte.getFilesDir(), FICHIER));
    }

    private static SharedPreferences preferences(Context contexte) {
        return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Liste, chargée une fois ; {@code null} : jamais relevée ou illisible. */
    static synchronized ListeSignalements copie(Context contexte) {
        /* Cache d'un autre compte : on oublie tout. */
        String enregistre = preferences(contexte).getString(PROPRIETAIRE, null);
        String maintenant = MemoireLieux.proprietaire(contexte);
        // Same rule as MemoireLieux: only two non-empty, different fingerprints trigger
        // forgetting.
        if (enregistre != null && !maintenant.isEmpty() && !enregistre.equals(maintenant)) {
            oublier(contexte);
        }
        if (lue) {
            return enMemoire;
        }
        AtomicFile fichier = fichier(contexte);
        if (!fichier.getBaseFile().exists()) {
            lue = true;
            return null;
        }
        try (FileInputStream entree = fichier.openRead()) {
            int taille = (int) fichier.getBaseFile().length();
            byte[] octets = new byte[taille];
            int lu = 0;
            while (lu < taille) {
                int n = entree.read(octets, lu, taille - lu);
                if (n < 0) {
                    break;
                }
                lu += n;
            }
            enMemoire = ListeSignalements.depuisTexte(COFFRE.dechiffrer(
                    new String(octets, 0, lu, StandardCharsets.UTF_8)));
            // Purged with wall-clock time on load, but not written back here.
            enMemoire.purger(System.currentTimeMillis());
            lue = true;
        } catch (AEADBadTagException | IllegalArgumentException donneesIllisibles) {
            /* Fichier illisible : on le jette et on repart de rien. */
            fichier.delete();
            lue = true;
            enMemoire = null;
        } catch (IOException | GeneralSecurityException | RuntimeException incident) {
            // lue stays false and the file is kept, so the next call retries.
            return null;
        }
        return enMemoire;
    }

    /** Nombre de réponses non lues. */
    static synchronized int nonLus(Context contexte) {
        // Without a stored session the count is 0 and the cache is not read.
        if (!Compte.sessionRangee(contexte)) {
            return 0;
        }
        ListeSignalements liste = copie(contexte);
        return liste == null ? 0 : liste.nonLus();
    }

    private static void ecrire(Context contexte, ListeSignalements neuve) {
        // The cache is updated first, so memory holds the new list even if the file write fails.
        enMemoire = neuve;
        lue = true;
        AtomicFile fichier = fichier(contexte);
        FileOutputStream sortie = null;
        try {
            byte[] octets = COFFRE.chiffrer(neuve.versTexte()).getBytes(StandardCharsets.UTF_8);
            sortie = fichier.startWrite();
            sortie.write(octets);
            fichier.finishWrite(sortie);
            /* Le propriétaire n'est inscrit qu'après une écriture réussie. */
            preferences(contexte).edit()
                    .putString(PROPRIETAIRE, MemoireLieux.proprietaire(contexte)).apply();
        } catch (IOException | GeneralSecurityException | RuntimeException incident) {
            if (sortie != null) {
                fichier.failWrite(sortie);
            }
        }
    }

    /**
     * Efface tout le local du compte : cache, notifiées, date du dernier
     * relevé et notification affichée.
     */
    static synchronized void oublier(Context contexte) {
        // Responses in flight captured the old generation and are discarded when they land.
        generation++;
        enMemoire = null;
        // The deleted file is not read again. copie returns null until the next write.
        lue = true;
        fichier(contexte).delete();
        preferences(contexte).edit().clear().apply();
        contexte.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    }

    /**
     * Relit la liste depuis le serveur, sauf relevé de moins de [DELAI_MS]
     * sans forçage. La suite reçoit {@code null} si rien n'a été tenté ou si
     * le compte a changé entre-temps.
     */
    static void rafraichir(Context contexte, boolean force, Suite suite) {
        Context app = contexte.getApplicationContext();
        String jeton = Compte.lire(app, "session");
        long maintenant = System.currentTimeMillis();
        final int g;
        synchronized (MesSignalements.class) {
            long depuis = preferences(app).getLong(DERNIER, 0L);
            /* Relevé de moins d'un quart d'heure : rien à faire sans forçage. */
            boolean recent = depuis > 0 && maintenant >= depuis
                    && maintenant - depuis < DELAI_MS;
            if (!Api.synchroActive(app) || jeton == null || enCours
                    || (!force && recent)) {
                if (suite != null) {
                    // Skipped calls still answer on the main thread, so suite always runs there.
                    PRINCIPAL.post(() -> suite.fin(null));
                }
                return;
            }
            enCours = true;
            g = generation;
        }
        RESEAU.execute(() -> {
            int code = HORS_LIGNE;
            ListeSignalements recue = null;
            try {
                Api.Reponse reponse = Api.get(app, CHEMIN, jeton, null, Api.TAILLE_MAX_LISTE);
                code = reponse.code;
                if (code == HttpURLConnection.HTTP_OK) {
                    // If parsing throws, the catch turns the 200 into HORS_LIGNE.
                    recue = ListeSignalements.lire(reponse.corps);
                }
            } catch (IOException | RuntimeException incident) {
                code = HORS_LIGNE;
            }
            final int codeFinal = code;
            final ListeSignalements finale = recue;
            PRINCIPAL.post(() -> {
                final ListeSignalements neuves;
                final int codeRendu;
                synchronized (MesSignalements.class) {
                    // Cleared before any early return, so a forgotten account or a closed session
                    // does not block later refreshes.
                    enCours = false;
                    if (g != generation || !Compte.sessionRangee(app)) {
                        if (suite != null) {
                            suite.fin(null);
                        }
                        return;
                    }
                    /* Toute réponse HTTP horodate le relevé ; une panne réseau non. */
                    if (codeFinal != HORS_LIGNE) {
                        // Stores the time the request started, not when the answer arrived.
                        preferences(app).edit().putLong(DERNIER, maintenant).apply();
                    }
                    if (finale != null) {
                        derniereLecture = SystemClock.elapsedRealtime();
                        neuves = ListeSignalements.fusionner(finale, copie(app), maintenant);
                        ecrire(app, neuves);
                        // Forced refreshes record the ids as notified without alerting, so those
                        // replies never alert later.
                        notifier(app, neuves, !force);
                    } else {
                        neuves = null;
                    }
                    /* Réponse 200 au corps illisible : traitée comme hors ligne. */
                    codeRendu = finale != null ? HttpURLConnection.HTTP_OK
                            : (codeFinal == HttpURLConnection.HTTP_OK
                                    ? HORS_LIGNE : codeFinal);
                }
                // Called outside the lock.
                if (suite != null) {
                    suite.fin(new Resultat(codeRendu, neuves));
                }
            });
        });
    }

    /** Notifie les réponses que cet appareil n'a pas encore signalées. */
    private static void notifier(Context contexte, ListeSignalements liste,
                                 boolean avecAlerte) {
        // Copied because the set returned by getStringSet must not be modified.
        HashSet<String> deja = new HashSet<>(preferences(contexte)
                .getStringSet(NOTIFIEES, new HashSet<>()));
        List<String> nouvelles = ListeSignalements.aNotifier(liste.elements, deja);
        // The stored set is the ids kept by notifieesGardees plus the new ones. It is written even
        // when no alert follows.
        Set<String> termines = ListeSignalements.notifieesGardees(deja, liste.elements);
        termines.addAll(nouvelles);
        preferences(contexte).edit().putStringSet(NOTIFIEES, termines).apply();
        if (nouvelles.isEmpty() || !avecAlerte || !MotifReceiver.actif(contexte)) {
            return;
        }
        SuiviService.creerCanaux(contexte);
        Intent ouvrir = new Intent(contexte, MainActivity.class)
                .setAction("lu.galrovo.solo.SIGNALEMENTS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require an explicit mutability flag here.
        PendingIntent auToucher = PendingIntent.getActivity(contexte, NOTIFICATION, ouvrir,
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder construction = new Notification.Builder(
                contexte, "info")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Réponse à votre signalement")
                .setContentIntent(auToucher)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // With VISIBILITY_PRIVATE, this title-only version is what a locked screen shows.
        construction.setPublicVersion(new Notification.Builder(
                contexte, "info")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Réponse à votre signalement")
                .build());
        contexte.getSystemService(NotificationManager.class)
                .notify(NOTIFICATION, construction.build());
    }

    /**
     * Marque toutes les réponses lues auprès du serveur, puis localement,
     * avant d'appeler {@code suite}.
     */
    static void marquerLus(Context contexte, Runnable suite) {
        Context app = contexte.getApplicationContext();
        String jeton = Compte.lire(app, "session");
        final int g;
        synchronized (MesSignalements.class) {
            g = generation;
        }
        // Returns without calling suite when sync is off or there is no session.
        if (!Api.synchroActive(app) || jeton == null) {
            return;
        }
        /* Liste pas assez fraîche : relire d'abord, puis recommencer s'il
         * reste des réponses non lues. */
        long maintenantReseau = SystemClock.elapsedRealtime();
        boolean frais;
        synchronized (MesSignalements.class) {
            frais = derniereLecture > 0
                    && maintenantReseau - derniereLecture <= FRAICHEUR_MS;
        }
        if (!frais) {
            // A forced refresh comes first. marquerLus is called again only on a 200 with unread
            // replies left, and that call finds the list fresh. If nothing is unread, suite is
            // never called.
            rafraichir(app, true, resultat -> {
                if (resultat != null && resultat.code == HttpURLConnection.HTTP_OK
                        && resultat.liste != null && resultat.liste.nonLus() > 0) {
                    marquerLus(app, suite);
                }
            });
            return;
        }
        RESEAU.execute(() -> {
            boolean ok = false;
            try {
                ok = Api.post(app, CHEMIN_LUS, "{}", jeton, null).code == HttpURLConnection.HTTP_OK;
            } catch (IOException | RuntimeException incident) {
                ok = false;
            }
            final boolean fait = ok;
            PRINCIPAL.post(() -> {
                synchronized (MesSignalements.class) {
                    // A failed post or a forgotten account changes nothing locally and skips
                    // suite.
                    if (!fait || g != generation) {
                        return;
                    }
                    ListeSignalements liste = copie(app);
                    if (liste != null) {
                        // The server accepted before the local list is marked, so local state
                        // never claims more than the server.
                        liste.marquerLus(System.currentTimeMillis());
                        ecrire(app, liste);
                    }
                    app.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
                }
                if (suite != null) {
                    suite.run();
                }
            });
        });
    }

    /** Suite d'un rafraîchissement, appelée sur le fil principal. */
    interface Suite {
        void fin(Resultat resultat);
    }
}
