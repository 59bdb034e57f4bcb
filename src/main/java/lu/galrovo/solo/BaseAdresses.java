package lu.galrovo.solo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Le paquet d'adresses livré dans l'appli : lu une fois, hors du fil principal, puis gardé. Il
 * sert aux lieux proposés des trajets Pro, au domicile et au lieu de travail.
 */
final class BaseAdresses {
    /** Le paquet, dans les ressources de l'appli (assets). */
    static final String PAQUET = "adresses.trga";

    private static final ExecutorService CHARGEMENT = Executors.newSingleThreadExecutor();
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    /** Ce qui attend le paquet : fait sur le fil principal dès qu'il est lu. */
    private static final List<Runnable> QUAND_PRET = new ArrayList<>();

    private static volatile Adresses paquet;
    private static boolean chargementLance;
    /** Les points du domicile et du travail, gardés sous la clé de l'adresse qui les a donnés. */
    private static final PointsDuLieu DOMICILE = new PointsDuLieu();
    private static final PointsDuLieu TRAVAIL = new PointsDuLieu();

    private BaseAdresses() {
    }

    /** Lance la lecture du paquet s'il n'est pas déjà là ni en cours de lecture. */
    static void prechauffer(Context context) {
        Context contexte = context.getApplicationContext();
        synchronized (BaseAdresses.class) {
            if (paquet != null || chargementLance) return;
            chargementLance = true;
        }
        CHARGEMENT.execute(() -> {
            Adresses lu = null;
            try (InputStream entree = contexte.getAssets().open(PAQUET)) {
                lu = Adresses.lire(entree.readAllBytes(), Adresses.EMPREINTE_ZONE);
            } catch (IOException | IllegalArgumentException illisible) {
                // Paquet absent ou altéré : pas de lieux proposés, un prochain appel réessaie.
            }
            List<Runnable> enAttente;
            synchronized (BaseAdresses.class) {
                paquet = lu;
                chargementLance = false;
                enAttente = lu == null ? new ArrayList<>() : new ArrayList<>(QUAND_PRET);
                if (lu != null) QUAND_PRET.clear();
            }
            for (Runnable suite : enAttente) PRINCIPAL.post(suite);
        });
    }

    /** Fait ceci dès que le paquet est lu : tout de suite s'il l'est déjà, sinon après sa lecture. */
    static void quandPret(Context context, Runnable suite) {
        boolean attendre;
        synchronized (BaseAdresses.class) {
            attendre = paquet == null;
            if (attendre) QUAND_PRET.add(suite);
        }
        if (attendre) prechauffer(context);
        else suite.run();
    }

    /** Le paquet lu, ou null tant qu'il ne l'est pas. */
    static Adresses paquetPret() {
        return paquet;
    }

    /** Vrai si le domicile choisi n'a aucun point dans le paquet ; faux tant que le paquet manque. */
    static boolean domicileIntrouvable(Context context) {
        return Domicile.etat(context) == Domicile.Etat.CHOISI && paquet != null
                && domicile(context) == null;
    }

    static synchronized void oublierDomicile() {
        DOMICILE.cle = null;
    }

    static synchronized void oublierTravail() {
        TRAVAIL.cle = null;
    }

    /** Les points du domicile choisi, ou null (pas de domicile, paquet absent ou adresse inconnue). */
    static synchronized List<double[]> domicile(Context context) {
        if (Domicile.etat(context) != Domicile.Etat.CHOISI) return null;
        return DOMICILE.points(Domicile.cle(context), Domicile.numero(context),
                Domicile.rue(context), Domicile.localite(context));
    }

    /** Les points du lieu de travail choisi, ou null. */
    static synchronized List<double[]> travail(Context context) {
        if (!LieuTravail.choisi(context)) return null;
        return TRAVAIL.points(LieuTravail.cle(context), LieuTravail.numero(context),
                LieuTravail.rue(context), LieuTravail.localite(context));
    }

    /** Les points d'une adresse du paquet, relus seulement quand l'adresse change. */
    private static final class PointsDuLieu {
        String cle;
        List<double[]> points;

        List<double[]> points(String nouvelle, String numero, String rue, String localite) {
            Adresses base = paquet;
            if (base == null) return null;
            if (!nouvelle.equals(cle)) {
                points = base.domicile(numero, rue, localite);
                cle = nouvelle;
            }
            return points;
        }
    }

    /** Le proposeur des lieux d'un trajet Pro ; null tant que le paquet n'est pas lu. */
    static LieuxPro.Proposeur proposeur(Context context) {
        Context contexte = context.getApplicationContext();
        Adresses base = paquet;
        return base == null ? null : new Proposeur(contexte, base, domicile(contexte));
    }

    /** Les propositions du paquet, le domicile d'abord, et les lieux connus du conducteur. */
    private static final class Proposeur implements LieuxPro.Proposeur {
        private final Context contexte;
        private final Adresses base;
        private final List<double[]> domicile;

        Proposeur(Context contexte, Adresses base, List<double[]> domicile) {
            this.contexte = contexte;
            this.base = base;
            this.domicile = domicile;
        }

        @Override public boolean domicileConnu() {
            return domicile != null;
        }

        @Override public Adresses.Proposition proposer(double lat, double lon, double precision,
                boolean avecDomicile) {
            return base.proposer(lat, lon, precision, true, avecDomicile ? domicile : null);
        }

        /** Le lieu mémorisé ou de l'employeur le plus proche de la position. */
        @Override public LieuxMemorises.Connu lieuConnu(double lat, double lon, double precision) {
            List<LieuxMemorises.Candidat> candidats = new ArrayList<>();
            for (LieuxMemorises.Entree entree : MemoireLieux.entrees(contexte)) {
                List<double[]> points = base.pointsDuLieu(entree.texte);
                if (points != null) candidats.add(new LieuxMemorises.Candidat(LieuxMemorises.connu(entree), points));
            }
            for (LieuxEmployeur.Lieu lieu : ListeEmployeur.lieux(contexte)) {
                if (lieu.aUnPoint()) {
                    List<double[]> point = new ArrayList<>();
                    point.add(new double[] {lieu.lat, lieu.lon});
                    candidats.add(new LieuxMemorises.Candidat(lieu.connu(), point));
                }
            }
            LieuxMemorises.Candidat proche = LieuxMemorises.plusProche(lat, lon, precision, candidats,
                    LieuxMemorises.RAYON_M);
            return proche == null ? null : proche.lieu;
        }

        @Override public void oublier() {
            base.oublierCarreaux();
        }
    }
}
