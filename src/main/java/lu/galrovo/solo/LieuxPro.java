package lu.galrovo.solo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Propose les adresses de depart et d'arrivee d'un trajet PRO a partir des positions GPS,
 * des que la base d'adresses est prete.
 */
final class LieuxPro {

    /** Au-dela de ce delai apres le geste, une premiere position ne remplit plus le depart. */
    static final long DEPART_TARDIF_MS = 20_000L;
    static final float PRECISION_FIABLE_M = 30.0F;
    static final String ISSUE_PROPOSE = "propose";
    static final String ISSUE_DEJA_REMPLI = "deja_rempli";
    static final String ISSUE_RIEN = "rien_a_2_km";
    static final String ISSUE_ERREUR = "erreur_recherche";
    static final String ISSUE_SANS_POSITION = "sans_position";
    static final String ISSUE_DEPART_TARDIF = "depart_tardif";

    interface Proposeur {
        /** Vrai si un domicile est connu. */
        default boolean domicileConnu() {
            return false;
        }

        Adresses.Proposition proposer(double lat, double lon, double precision, boolean domicile);

        /** Lieu memorise proche de la position; null par defaut. */
        default LieuxMemorises.Connu lieuConnu(double lat, double lon, double precision) {
            return null;
        }

        /** Libere ce que le proposeur garde en memoire. */
        default void oublier() {
        }
    }

    /**
     * Recoit l'issue de chaque recherche, jamais les adresses. Le booleen vaut vrai
     * pour le depart, faux pour l'arrivee.
     */
    interface Notes {
        void noter(boolean domicile, String issue);
    }

    private final long gesteMs;
    private boolean departAChercher;
    /** Vrai quand la base n'etait pas prete a l'arret. */
    private boolean enAttente;
    private boolean basePrete;
    /** Vrai si la derniere recherche a leve une erreur. */
    private boolean erreurRecherche;
    private boolean aUneDerniere;
    private boolean aUnDepart;
    private boolean arriveeFaite;
    private double latFin = Double.NaN;
    private double lonFin = Double.NaN;
    private double precisionFin = Double.NaN;
    private double latDepart = Double.NaN;
    private double lonDepart = Double.NaN;
    private double precisionDepart = Double.NaN;
    private long instantDepart;
    private boolean regleDomicile;
    private final Supplier<Proposeur> source;
    private Proposeur utilise;
    private boolean versPrive;
    private boolean versPriveALArrivee;
    private Notes notes;
    /** Les notes d'un depart automatique attendent de savoir s'il restera prive. */
    private List<Object[]> notesGardees;
    LieuxMemorises.Connu lieuTrouve;

    private LieuxPro(long gesteMs, boolean departAChercher, Supplier<Proposeur> source) {
        this.gesteMs = gesteMs;
        this.departAChercher = departAChercher;
        this.source = source;
    }

    LieuxPro noter(Notes notes) {
        this.notes = notes;
        return this;
    }

    /**
     * While notesGardees is non-null, each issue is only buffered and nothing reaches notes until
     * ecrireNotesGardees runs. oublier empties the buffer, so the issues of a trip that turned
     * private are dropped.
     */
    private void note(boolean domicile, String issue) {
        if (notesGardees != null) {
            notesGardees.add(new Object[] {domicile, issue});
            return;
        }
        Notes n = notes;
        if (n == null) return;
        try {
            n.noter(domicile, issue);
        } catch (RuntimeException ignore) {
            // un carnet en erreur ne doit pas arreter un suivi.
        }
    }

    private void ecrireNotesGardees() {
        // The field is set to null before the replay so that note() forwards each entry to notes
        // instead of adding it back to the same list.
        List<Object[]> gardees = notesGardees;
        notesGardees = null;
        if (gardees == null) return;
        for (Object[] n : gardees) note((Boolean) n[0], (String) n[1]);
    }

    /** Traduit le resultat d'une recherche en issue pour les notes. */
    private static String issue(boolean erreur, Adresses.Proposition prop, boolean propose) {
        if (erreur) return ISSUE_ERREUR;
        if (prop == null) return ISSUE_RIEN;
        return propose ? ISSUE_PROPOSE : ISSUE_DEJA_REMPLI;
    }

    /** Ne cree le proposeur que pour une mission PRO; les trajets personnels restent intacts. */
    static LieuxPro pour(Mode mode, long gesteMs, boolean departAChercher,
                         Supplier<Proposeur> source) {
        // Callers get null for any mode other than PRO and must handle it.
        return mode == Mode.PRO ? new LieuxPro(gesteMs, departAChercher, source) : null;
    }

    /**
     * Pour un trajet demarre automatiquement: la regle du domicile s'applique,
     * et les notes attendent donc le verdict.
     */
    static LieuxPro pourDemarrageAuto(long gesteMs, Supplier<Proposeur> source) {
        LieuxPro p = new LieuxPro(gesteMs, true, source);
        p.regleDomicile = true;
        p.notesGardees = new ArrayList<>();
        return p;
    }

    void sansRegleDomicile() {
        regleDomicile = false;
    }

    /** Vrai si la regle du domicile a fait passer le trajet en prive. */
    boolean passeEnPrive() {
        return versPrive;
    }

    /** Vrai si le passage en prive s'est fait sans domicile connu. */
    private boolean domicileInconnu;

    boolean domicileInconnu() {
        return domicileInconnu;
    }

    /** Vrai si le passage en prive a eu lieu a l'arrivee. */
    boolean passeEnPriveALArrivee() {
        return versPriveALArrivee;
    }

    /** Vrai quand le depart n'est plus a chercher. */
    boolean departDecide() {
        return !departAChercher;
    }

    /**
     * Applique la regle du domicile d'un demarrage automatique: si elle tranche pour le prive,
     * les positions sont oubliees et le trajet passe en prive.
     */
    private boolean regleDuDomicile(Adresses.Proposition prop) {
        if (!regleDomicile || utilise == null) return false;
        boolean connu;
        try {
            // If domicileConnu throws, the home is treated as unknown.
            connu = utilise.domicileConnu();
        } catch (RuntimeException e) {
            connu = false;
        }
        // The stop counts as home only when the proposal's level is exactly "domicile". A null
        // proposal never counts.
        boolean chezSoi = prop != null && "domicile".equals(prop.niveau);
        if (!RegleDemarrageAuto.prive(connu, chezSoi)) return false;
        versPrive = true;
        domicileInconnu = !connu;
        oublier();
        return true;
    }

    /** Pour une reprise: seulement sans motif, et sans chercher le depart. */
    static LieuxPro pourReprise(Trajet t, long gesteMs, Supplier<Proposeur> source) {
        if (t.motif != null && !t.motif.isBlank()) return null;
        return pour(t.mode, gesteMs, false, source);
    }

    /** Retient une position fiable prise apres le geste; vrai si le depart vient d'etre rempli. */
    boolean position(Trajet t, double lat, double lon, float precision, long instant) {
        // Every reliable fix after the gesture replaces the arrival, even once the departure is
        // settled.
        if (t.mode != Mode.PRO || !fiable(precision) || instant < gesteMs) return false;
        aUneDerniere = true;
        latFin = lat;
        lonFin = lon;
        precisionFin = precision;
        if (!departAChercher) return false;
        // Si le premier GPS du depart arrive trop tard apres le geste,
        // la fin reste, mais elle ne remplit pas le depart.
        if (!aUnDepart && regleDomicile && instant - gesteMs > DEPART_TARDIF_MS) {
            departAChercher = false;
            note(true, ISSUE_DEPART_TARDIF);
            return false;
        }
        // Only the first reliable fix after the gesture is kept as the departure. Later fixes just
        // retry the lookup with those coordinates.
        if (!aUnDepart) {
            aUnDepart = true;
            latDepart = lat;
            lonDepart = lon;
            precisionDepart = precision;
            instantDepart = instant;
        }
        return chercherDepart(t);
    }

    /** Cherche le depart; sans base prete, il reste a chercher. */
    private boolean chercherDepart(Trajet t) {
        // This flag goes to proposer as its last argument. It is true when the kept fix came at
        // most 20 s after the gesture, for example 15000 ms after gesteMs. It can only be false
        // when the domicile rule is off.
        boolean urgent = instantDepart - gesteMs <= DEPART_TARDIF_MS;
        Adresses.Proposition prop = chercher(latDepart, lonDepart, precisionDepart, urgent);
        // chercher clears basePrete on every call. Without a ready base, the position stays kept
        // and the lookup is retried on the next fix or in terminer.
        if (!basePrete) return false;
        // Once the base answered, the departure is settled and its coordinates are erased before
        // the domicile rule can act.
        departAChercher = false;
        oublierDepart();
        // If the trip turns private, the departure is not filled and no issue is noted. oublier
        // has already emptied the buffered notes.
        if (regleDuDomicile(prop)) return false;
        boolean p = remplirDepart(t, prop);
        note(true, issue(erreurRecherche, prop, p));
        return p;
    }

    /** Ne retourne true que si un champ encore vide vient d'etre rempli. */
    boolean terminer(Trajet t) {
        // terminer can be called again while the base is not ready. enAttente is recomputed on
        // each call, and positions and buffered notes are kept until it is false.
        enAttente = false;
        if (versPrive) {
            // Deja passe en prive: on oublie ce qui reste en memoire.
            oublier();
            return false;
        }
        boolean propose = false;
        if (t.mode == Mode.PRO && departAChercher && aUnDepart) {
            propose = chercherDepart(t);
            // Base pas encore prete: le depart reste a chercher.
            enAttente = departAChercher;
            // The trip went private on its departure, so the arrival is neither looked up nor
            // noted.
            if (versPrive) return false;
        } else if (t.mode == Mode.PRO && departAChercher) {
            departAChercher = false;
            // Aucune position pour le depart.
            note(true, ISSUE_SANS_POSITION);
        }
        // arriveeFaite keeps a repeated terminer call from noting the missing arrival twice.
        if (t.mode == Mode.PRO && !aUneDerniere && !arriveeFaite) {
            // Aucune position pour l'arrivee.
            arriveeFaite = true;
            note(false, ISSUE_SANS_POSITION);
        }
        if (aUneDerniere && t.mode == Mode.PRO) {
            Adresses.Proposition prop = chercher(latFin, lonFin, precisionFin, true);
            // basePrete here reflects the arrival lookup just made, not the departure lookup.
            if (basePrete && regleDuDomicile(prop)) {
                versPriveALArrivee = true;
                return false;
            }
            if (basePrete) {
                boolean p = remplirArrivee(t, prop);
                propose |= p;
                arriveeFaite = true;
                note(false, issue(erreurRecherche, prop, p));
                try {
                    lieuTrouve = utilise == null
                            ? null : utilise.lieuConnu(latFin, lonFin, precisionFin);
                } catch (RuntimeException e) {
                    lieuTrouve = null;
                }
                // Clearing this stops a later terminer call from looking up the same arrival
                // again.
                aUneDerniere = false;
            } else {
                enAttente = true;
            }
        }
        if (!enAttente) {
            ecrireNotesGardees();
            oublier();
        }
        return propose;
    }

    /** Vrai quand la base d'adresses n'etait pas prete au moment de l'arret. */
    boolean enAttenteDeLaBase() {
        return enAttente;
    }

    /** Note le motif d'abandon pour chaque recherche encore ouverte, puis oublie tout. */
    void abandonner(String motif) {
        if (departAChercher && aUnDepart) {
            note(true, motif);
        }
        if (aUneDerniere) {
            note(false, motif);
        }
        ecrireNotesGardees();
        oublier();
    }

    private void oublierDepart() {
        aUnDepart = false;
        latDepart = Double.NaN;
        lonDepart = Double.NaN;
        precisionDepart = Double.NaN;
    }

    /** Efface les positions gardees et libere le proposeur. */
    void oublier() {
        if (utilise != null) {
            try {
                utilise.oublier();
            } catch (RuntimeException ignore) {
                // l'effacement local continue quoi qu'il arrive.
            }
            utilise = null;
        }
        aUneDerniere = false;
        departAChercher = false;
        enAttente = false;
        if (notesGardees != null) notesGardees.clear();
        oublierDepart();
        latFin = Double.NaN;
        lonFin = Double.NaN;
        precisionFin = Double.NaN;
    }

    /** Vrai tant qu'une position est encore en memoire. */
    boolean gardeUnePosition() {
        // The NaN checks also catch coordinates that are still set after their flag was cleared.
        return aUneDerniere || aUnDepart
                || !Double.isNaN(latFin) || !Double.isNaN(lonFin) || !Double.isNaN(latDepart);
    }

    private Adresses.Proposition chercher(double lat, double lon, double precision, boolean domicile) {
        // Both flags describe only the latest call. A throw from source.get() leaves basePrete
        // false, so it counts as a base not ready, not as a search error.
        basePrete = false;
        erreurRecherche = false;
        try {
            Proposeur p = source == null ? null : source.get();
            // Sans proposeur, la base n'est pas prete.
            basePrete = p != null;
            if (p == null) return null;
            // The last proposeur obtained is kept so that oublier can release it.
            utilise = p;
            return p.proposer(lat, lon, precision, domicile);
        } catch (RuntimeException e) {
            erreurRecherche = basePrete;
            return null;
        }
    }

    /** Ne remplace jamais un domicile ou un texte deja saisi. */
    static boolean remplirDepart(Trajet t, Adresses.Proposition prop) {
        if (prop == null || t.mode != Mode.PRO
                || t.departDomicile || !vide(t.depart)) return false;
        // A home proposal sets the flag and clears the text, so only one of the two is ever set by
        // this method.
        if ("domicile".equals(prop.niveau)) {
            t.departDomicile = true;
            t.depart = null;
        } else {
            String texte = borner(prop.texte);
            // If the text is empty after borner, nothing is filled and departPropose stays
            // unchanged.
            if (texte == null) return false;
            t.depart = texte;
        }
        t.departPropose = true;
        return true;
    }

    /** Ne remplace jamais un domicile ou une arrivee deja saisie. */
    static boolean remplirArrivee(Trajet t, Adresses.Proposition prop) {
        if (prop == null || t.mode != Mode.PRO
                || t.arriveeDomicile || !vide(t.arrivee)) return false;
        if ("domicile".equals(prop.niveau)) {
            t.arriveeDomicile = true;
            t.arrivee = null;
        } else {
            String texte = borner(prop.texte);
            if (texte == null) return false;
            t.arrivee = texte;
        }
        t.arriveePropose = true;
        return true;
    }

    /** Le simple fait de revoir la fiche confirme tacitement l'adresse; ce n'est pas une correction. */
    static boolean consulter(Trajet t) {
        if (!t.departPropose && !t.arriveePropose) return false;
        t.departPropose = false;
        t.arriveePropose = false;
        return true;
    }

    /** Ouvrir la fiche d'un trajet termine et non reprenable vaut consultation. */
    static boolean ouvrirFiche(Journal journal, Trajet t, String proprietaire,
                               long maintenant, boolean chargee) {
        // Short-circuit order matters: consulter clears the proposed flags, so it runs only after
        // every other check passes. The journal must hold this very object, not an equal one.
        return chargee && t.etat != Trajet.Etat.EN_COURS
                && !reprenable(t, proprietaire, maintenant)
                && journal.trouver(t.id) == t && consulter(t);
    }

    /** Reprenable si c'est le trajet indique ou s'il a fini depuis moins d'une minute. */
    static boolean reprenable(Trajet t, String proprietaire, long maintenant) {
        // For example, with maintenant 100000, a trip ending at 40001 can be resumed, but one
        // ending at 40000 cannot.
        return t.id.equals(proprietaire) || t.fin > maintenant - Lot.DELAI_ANNULATION_MS;
    }

    /** Le drapeau propose ne survit qu'a une saisie identique a la proposition. */
    static void enregistrer(Trajet t, boolean propose,
                            String depart, boolean departDomicile,
                            String arrivee, boolean arriveeDomicile,
                            String motif) {
        if (departDomicile) depart = null;
        if (arriveeDomicile) arrivee = null;
        // The comparison uses the stored values, so it must run before they are overwritten below.
        // The flag survives only if the caller passes propose, it was already set, and the new
        // entry equals the stored one.
        t.departPropose = propose && t.departPropose && (departDomicile
                ? t.departDomicile
                : depart != null && depart.equals(t.depart));
        t.arriveePropose = propose && t.arriveePropose && (arriveeDomicile
                ? t.arriveeDomicile
                : arrivee != null && arrivee.equals(t.arrivee));
        t.departDomicile = departDomicile;
        t.arriveeDomicile = arriveeDomicile;
        t.depart = depart;
        t.arrivee = arrivee;
        t.motif = motif;
    }

    /** Retire l'arrivee seulement si elle a ete proposee. */
    static void retirerArriveeProposee(Trajet t) {
        if (!t.arriveePropose) return;
        t.arrivee = null;
        t.arriveeDomicile = false;
        t.arriveePropose = false;
    }

    /** Retire seulement les lieux proposes, pas ceux saisis a la main. */
    static void retirerPropositions(Trajet t) {
        if (t.departPropose) {
            t.depart = null;
            t.departDomicile = false;
            t.departPropose = false;
        }
        retirerArriveeProposee(t);
    }

    /** Pour un trajet passe en prive: sans depot, tous les lieux sont retires. */
    static void retirerLieuxPourPrive(Trajet t) {
        retirerPropositions(t);
        if (!t.depose()) {
            t.depart = null;
            t.arrivee = null;
            t.departDomicile = false;
            t.arriveeDomicile = false;
        }
    }

    /** Un numero en tete, suivi d'un espace et du reste de l'adresse. */
    private static final Pattern NUMERO_EN_TETE =
            Pattern.compile("^\\d[0-9A-Za-z-]*\\s+(\\S.*)$");

    /** Vrai si l'adresse commence par un numero suivi d'un espace. */
    static boolean commenceParUnNumero(String adresse) {
        return adresse != null && NUMERO_EN_TETE.matcher(adresse.trim()).matches();
    }

    /** L'adresse sans son numero de tete; inchangee si elle n'en a pas. */
    static String sansNumero(String adresse) {
        if (adresse == null) return null;
        Matcher m = NUMERO_EN_TETE.matcher(adresse.trim());
        // When there is no match, the original string is returned untrimmed.
        return m.matches() ? m.group(1) : adresse;
    }

    private static boolean vide(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Reprend le motif d'un lieu connu quand le trajet PRO n'en a pas encore. */
    static boolean motifDuLieu(Trajet t, LieuxMemorises.Connu lieu) {
        // lieu must not be null. An existing motif, even one set by hand, is never replaced.
        if (t.mode != Mode.PRO || lieu.motif == null || lieu.motif.isBlank()
                || (t.motif != null && !t.motif.isBlank())) return false;
        t.motif = borner(lieu.motif);
        return true;
    }

    /** Remplace les caracteres de controle et coupe a 120 caracteres; null si vide. */
    static String borner(String brut) {
        if (brut == null) return null;
        StringBuilder propre = new StringBuilder(brut.length());
        for (int i = 0; i < brut.length(); i++) {
            char c = brut.charAt(i);
            propre.append(Character.isISOControl(c) ? ' ' : c);
        }
        String s = propre.toString().trim();
        // The text is trimmed again after the cut, so a 130-character text yields at most 120
        // characters.
        if (s.length() > Trajet.LONGUEUR_LIEU) s = s.substring(0, Trajet.LONGUEUR_LIEU).trim();
        return s.isEmpty() ? null : s;
    }

    /** Precision strictement positive et d'au plus 30 m. */
    static boolean fiable(float precision) {
        // NaN fails both comparisons, so it is unreliable, as is 0. Exactly 30 is accepted.
        return precision > 0F && precision <= PRECISION_FIABLE_M;
    }

}
