/*
 * Runs the whole driver app in one activity that rebuilds a FrameLayout for each screen instead of
 * opening new activities. montrer records the tab and rebuilds the bottom bar, but shows the setup
 * assistant or the first odometer reading first when they are pending. Each screen is then built
 * with page, ecrire and action. page bumps ecranNumero, and asynchronous callbacks compare a copy
 * they captured, so a late answer does not redraw a screen the user has left. Answers from the
 * system come back through onActivityResult and onRequestPermissionsResult, matched by request
 * code and by fields such as moisExporte, typeExporte, modeDemande or atelier that were set before
 * the request.
 */
package lu.galrovo.solo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/** L'appli : cinq onglets, l'accueil avec le trajet en cours, la connexion et les autorisations. */
public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult (2, 3, 4) and requestPermissions (1, 5, 6, 7, 8).
     * Within each kind the values differ, which is what lets the two result methods tell the
     * answers apart.
     */
    private static final int DEMANDE_AUTORISATIONS = 1;
    private static final int DEMANDE_CONTACT = 2;
    private static final int DEMANDE_PHOTO = 3;
    /** Le relevé du compteur, hors des onglets : onResume ne le redessine pas. */
    private static final int RELEVE = 5;
    /**
     * Tab numbers kept in onglet, with 0 for the home tab. They reuse values from the request
     * codes, but the two sets are never compared with each other.
     */
    private static final int AUJOURDHUI = 1;
    private static final int TRAJETS = 2;
    private static final int CARNET = 3;
    private static final int PLUS = 4;
    private static final int DEMANDE_EXPORT = 4;
    private static final int DEMANDE_PROXIMITE = 5;
    private static final int DEMANDE_POSITION_AUTO = 6;
    private static final int DEMANDE_TOUJOURS = 7;
    private static final int DEMANDE_CONFIG = 8;
    /** Une déconnexion venue du carnet pendant un trajet : la question attend sa fin. */
    private static final String QUESTION_APRES_TRAJET = "question_apres_trajet";
    private static final String PREFERENCES = "galrovo_solo_appli";
    private static final String NOUVEAUTES_VUES = "nouveautes_vues";
    /** L'accueil se redessine tant qu'il est à l'écran : km et durée du trajet en cours. */
    private static final long RAFRAICHISSEMENT_MS = 2_000;

    /** La recherche de rues, hors du fil principal. */
    private static final ExecutorService RECHERCHE = Executors.newSingleThreadExecutor();

    /**
     * Main-thread handler for the two-second home redraw and for search results posted back from
     * RECHERCHE.
     */
    private final Handler fil = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can drop the exact pending redraw.
     */
    private final Runnable rafraichir = this::rafraichirAccueil;
    /**
     * Holds one screen at a time; every page removes whatever was there before.
     */
    private FrameLayout contenu;
    private LinearLayout onglets;
    /**
     * The tab shown, or RELEVE while an odometer screen is up. onResume and several callbacks read
     * it to decide whether to redraw.
     */
    private int onglet;
    /** Le mode du trajet demandé en attendant les autorisations ; null sinon. */
    private Mode modeDemande;
    /** Le défi de connexion en attente de son code ; null sinon. */
    private String defi;
    /** Le défi de la première connexion en attente de son code ; null sinon. */
    private String defiPremiere;
    /** Croît à chaque écran : une réponse arrivée après qu'on l'a quitté ne le redessine pas. */
    private int ecranNumero;
    /**
     * The email typed at the first step. Later redraws no longer show that field, so the code
     * check and the account creation read it from here, trimmed.
     */
    private String courrielSaisi;
    /** Le carnet web, gardé pour la vie de l'activité ; null avant la première ouverture ou perdu. */
    private VueCarnet carnet;
    /** L'adresse de la page du carnet : l'écran d'un signalement écrit depuis cet onglet. */
    private String adresseCarnet = "";
    /** Le mois à exporter en attendant le fichier choisi. */
    private YearMonth moisExporte;
    /** Le type MIME du fichier demandé pour l'export : PDF ou CSV. */
    private String typeExporte;
    /** Ce qu'attend le prochain badge posé dans l'atelier ; null hors de l'atelier. */
    private enum Attente { LIRE, ECRIRE, RELIRE, RELU, VERROUILLER }
    /**
     * Current step of the badge workshop; badgePose switches on it.
     */
    private Attente atelier;
    /**
     * Message built by preparerBadge, written to the next badge placed in the ECRIRE step.
     */
    private NdefMessage aEcrire;
    /**
     * What the badge being written should read back as. The reread check, the lock and the
     * descriptions in the workshop texts all use it.
     */
    private Badges.Lecture attendu;
    /** Le lecteur NFC de l'atelier est allumé. */
    private boolean lecteur;
    /**
     * One-off notice shown on the home or login screen, set just before montrer(0) or a redraw.
     */
    private String message;

    @Override protected void onCreate(Bundle etatSauve) {
        super.onCreate(etatSauve);
        // The root column puts contenu above the tab bar. Its height of 0 with weight 1 gives
        // contenu all the space the 64 dp bar leaves.
        LinearLayout racine = Ui.colonne(this);
        racine.setBackgroundColor(Ui.couleur(this, R.color.fond));
        Ui.respecterBarres(racine, 0);
        contenu = new FrameLayout(this);
        racine.addView(contenu, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        onglets = Ui.ligne(this);
        onglets.setBackgroundColor(Ui.couleur(this, R.color.surface));
        racine.addView(onglets, Ui.pleineLargeur(this, 64, 0));
        setContentView(racine);
        // Notification channels are created before anything can post a notification. prechauffer
        // starts reading the address pack now, so later screens are more likely to find it ready.
        SuiviService.creerCanaux(this);
        BaseAdresses.prechauffer(this);
        traiter(getIntent());
        // etatSauve is null only on a fresh start, so the news screen does not come back after the
        // activity is recreated.
        if (etatSauve == null) nouveautesAuLancement();
        // RELEVE is mapped to 0 because montrer sends every number other than 0, 1, 2 and 4 to the
        // carnet branch.
        if (Compte.connecte(this)) PremierReleve.verifier(this, () -> montrer(onglet == RELEVE ? 0 : onglet));
        // The callback only rebuilds the screen when the home tab is still the one shown.
        VehiculesSociete.rafraichirSiAncien(this, () -> {
            if (onglet == 0) montrer(0);
        });
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // created the activity.
        setIntent(intent);
        traiter(intent);
    }

    private void traiter(Intent intent) {
        // A mode code in the "demande" extra asks for the permissions first; the mode waits in
        // modeDemande until onRequestPermissionsResult.
        modeDemande = Mode.depuisCode(intent.getStringExtra("demande"));
        if (modeDemande != null) demanderAutorisations();
        String action = intent.getAction();
        if ("lu.galrovo.solo.MOTIFS".equals(action)) {
            montrer(TRAJETS);
            motifs();
        } else if ("lu.galrovo.solo.RELEVE".equals(action)) {
            montrer(0);
            // If the first reading is required, montrer(0) has already opened it and pageReleve
            // has set onglet to RELEVE, so this check avoids building it a second time.
            if (onglet == 0) releve();
        } else if ("lu.galrovo.solo.CARNET".equals(action)) {
            montrer(CARNET);
        } else if ("lu.galrovo.solo.SIGNALEMENTS".equals(action)) {
            montrer(PLUS);
            signalements();
        } else if (intent.getBooleanExtra("connexion", false)) {
            montrer(PLUS);
            compte(null);
        } else if ("lu.galrovo.solo.FICHE".equals(action)) {
            montrer(TRAJETS);
            // String.valueOf turns a missing extra into the text "null" instead of a null
            // reference.
            String id = String.valueOf(intent.getStringExtra("trajet"));
            // Sans adresse, c'est la notification « Trajet Pro ? » : sa question a pu expirer.
            fiche(id, intent.getData() == null && MemoireLieux.signal(id) == null
                    ? Textes.SIGNAL_EXPIRE : null);
        } else {
            montrer(0);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Lists from the server, the auto-start check and the journal upkeep run on every return,
        // because any amount of time may have passed while the app was away.
        ListeEmployeur.rafraichir(this, false);
        ListeMotifs.rafraichir(this, null);
        BaseAdresses.quandPret(this, () -> ListeEmployeur.completerLaCopie(this));
        DemarrageAuto.verifier(this);
        entretenirJournal();
        // onPause turns reader mode off without clearing lecteur, so the reader is turned back on
        // here while the workshop is still open.
        if (lecteur) allumerLecteur();
        // Only the home tab is rebuilt. Other tabs, and the odometer screens with onglet set to
        // RELEVE, keep their views and any text typed in them.
        if (onglet == 0) montrer(0);
        // The kept web view is resumed and reloaded when the carnet tab is shown again.
        if (onglet == CARNET && carnet != null) {
            carnet.reprendre();
            carnet.relire();
        }
    }

    @Override protected void onPause() {
        // Stops the two-second home redraw while the activity is not in front.
        fil.removeCallbacks(rafraichir);
        if (carnet != null) carnet.suspendre();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (lecteur && nfc != null) nfc.disableReaderMode(this);
        super.onPause();
    }

    @Override public void onBackPressed() {
        // Hands the activity's default back action to carnet.retour instead of running it here.
        if (onglet == CARNET && carnet != null) carnet.retour(super::onBackPressed);
        else super.onBackPressed();
    }

    /** Le journal en ordre, au lancement et au retour : trajets jamais partis trop vieux, lieux, signalements. */
    private void entretenirJournal() {
        Journal journal = Stockage.journal(this);
        long maintenant = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        // retires counts only the trips purgerPerimes removed, because the size is taken around
        // that call alone. For example, 5 before and 3 after gives 2 and the plural text.
        int avant = journal.trajets.size();
        boolean change = journal.purgerPerimes(maintenant, zone);
        int retires = avant - journal.trajets.size();
        if (change) message = retires == 1 ? Textes.PERIME_UN : String.format(Textes.PERIMES, retires);
        // `|=` lets every purge run and saves the journal once if any of them changed it.
        change |= journal.purgerLieux(maintenant, zone);
        change |= journal.purgerSignalements(maintenant);
        if (change) Stockage.enregistrer(this);
    }

    /** Affiche l'onglet demandé et la barre des onglets. */
    private void montrer(int numero) {
        // onglet is set first, so the screens built below and any callback fired meanwhile see the
        // new tab.
        onglet = numero;
        fil.removeCallbacks(rafraichir);
        onglets.removeAllViews();
        // L'assistant, puis le premier relevé, passent avant les onglets.
        if (Configuration.etape(this) == 5 && !PremierReleve.requis(this)) Configuration.suivante(this);
        boolean assistant = Configuration.enCours(this);
        boolean premier = PremierReleve.requis(this);
        // While setup or the first reading is shown, the bar is hidden, so they cannot be left
        // through the tabs.
        onglets.setVisibility(assistant || premier ? View.GONE : View.VISIBLE);
        if (assistant) {
            configuration(null);
            return;
        }
        if (premier) {
            releve();
            return;
        }
        String[] libelles = {Textes.ONGLET_ACCUEIL, Textes.ONGLET_AUJOURDHUI, Textes.ONGLET_TRAJETS,
                Textes.ONGLET_CARNET, Textes.ONGLET_PLUS};
        int[] icones = {R.drawable.ic_onglet_accueil, R.drawable.ic_onglet_aujourdhui,
                R.drawable.ic_onglet_trajets, R.drawable.ic_onglet_carnet, R.drawable.ic_onglet_plus};
        // One button per tab, with the selected one in ink colour and bold. Each click calls
        // montrer with its own index, captured in cible.
        for (int i = 0; i < libelles.length; i++) {
            final int cible = i;
            TextView bouton = Ui.texte(this, libelles[i], 12,
                    Ui.couleur(this, i == numero ? R.color.encre : R.color.discret), i == numero);
            bouton.setGravity(Gravity.CENTER);
            Drawable icone = getDrawable(icones[i]);
            icone.setBounds(0, 0, Ui.dp(this, 24), Ui.dp(this, 24));
            bouton.setCompoundDrawables(null, icone, null, null);
            bouton.setOnClickListener(v -> montrer(cible));
            onglets.addView(bouton, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        if (numero == 0) {
            rafraichirAccueil();
        } else if (numero == AUJOURDHUI) {
            aujourdhui();
        } else if (numero == TRAJETS) {
            trajets(null);
        } else if (numero == PLUS) {
            plus();
        } else {
            // This branch covers CARNET and any other number, RELEVE included.
            carnet();
        }
    }

    /** L'onglet Carnet : les pages de l'appli dans une vue web, ouvertes sur le mois. */
    private void carnet() {
        // This screen is not built through page(), so the refresh is cancelled and ecranNumero
        // bumped here by hand.
        fil.removeCallbacks(rafraichir);
        if (carnet == null) {
            try {
                // The web view is built once and kept. A RuntimeException while building it leaves
                // carnet null and shows a notice, so the next visit tries again.
                carnet = new VueCarnet(this, this::carnetPerdu, adresse -> adresseCarnet = adresse,
                        this::deconnexionVoulue);
            } catch (RuntimeException sansWebView) {
                ecrire(page(Textes.ONGLET_CARNET, null), Textes.CARNET_INDISPONIBLE, 16, false);
                return;
            }
        }
        ecranNumero++;
        contenu.removeAllViews();
        LinearLayout colonne = Ui.colonne(this);
        WebView vue = carnet.vue();
        // A view can have only one parent, so the kept web view is taken out of the previous
        // screen's column before going into the new one.
        if (vue.getParent() instanceof ViewGroup) ((ViewGroup) vue.getParent()).removeView(vue);
        colonne.addView(vue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView signaler = Ui.texte(this, Textes.SIGNALER, 14, Ui.couleur(this, R.color.discret), false);
        signaler.setGravity(Gravity.CENTER);
        // The report carries the last page address the carnet passed back, so it says where it was
        // written.
        signaler.setOnClickListener(v -> signaler(adresseCarnet));
        colonne.addView(signaler, Ui.pleineLargeur(this, 40, 0));
        contenu.addView(colonne);
        carnet.aller("/mois", () -> Toast.makeText(this, Textes.SAISIE_EN_COURS, Toast.LENGTH_LONG).show());
    }

    /** La vue web du carnet est tombée : une neuve, si l'onglet est à l'écran. */
    private void carnetPerdu() {
        // Dropping the reference makes the next carnet() build a new view: now if the tab is
        // shown, otherwise on the next visit.
        carnet = null;
        if (onglet == CARNET) carnet();
    }

    /** Le carnet a fermé la session et l'a dit au serveur : le reste de la déconnexion. */
    private void deconnexionVoulue() {
        GalrovoWidget.mettreAJour(this);
        // Clears the local account data after the carnet ended the session, the same way as a
        // sign-out from the Compte screen.
        oublierLeCompte();
        if (trajetEnCours()) {
            // During a trip the question waits. rafraichirAccueil sees this flag on the first home
            // redraw with no trip running and then calls apresDeconnexion.
            getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(QUESTION_APRES_TRAJET, true).apply();
            page(Textes.SE_DECONNECTER, Textes.DECONNEXION_CARNET_TRAJET_EN_COURS);
        } else if (enAttente(Textes.DECONNECTE_ATTENTE_UN, Textes.DECONNECTE_ATTENTE,
                Textes.DECONNECTE_SIGNALEMENTS) != null) {
            // The keep-or-erase question only appears when trips or reports are still waiting.
            // With nothing waiting, the current screen stays as it is.
            apresDeconnexion();
        }
    }

    /** Une page vide qui défile, à la place du contenu précédent. */
    private LinearLayout page() {
        // Each new screen bumps the counter, which turns away callbacks that captured an older
        // value.
        ecranNumero++;
        // Leaving any screen turns off the workshop reader; badges() turns it back on after
        // building its page.
        eteindreLecteur();
        contenu.removeAllViews();
        ScrollView defilement = new ScrollView(this);
        LinearLayout page = Ui.colonne(this);
        int marge = Ui.dp(this, 20);
        page.setPadding(marge, marge, marge, marge);
        defilement.addView(page);
        contenu.addView(defilement);
        return page;
    }

    private void rafraichirAccueil() {
        // A redraw posted earlier does nothing once another tab has been chosen.
        if (onglet != 0) return;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // The flag set by deconnexionVoulue is cleared before asking, so the question is asked
        // once.
        if (preferences.getBoolean(QUESTION_APRES_TRAJET, false) && !trajetEnCours()) {
            preferences.edit().remove(QUESTION_APRES_TRAJET).apply();
            apresDeconnexion();
            return;
        }
        int texte = Ui.couleur(this, R.color.texte);
        // Synchro active sans session : on se connecte d'abord.
        if (Api.synchroActive(this) && !Compte.sessionRangee(this)) {
            connexion(texte);
            return;
        }
        LinearLayout page = page();
        page.addView(Ui.texte(this, Textes.ACCUEIL_TITRE, 28, texte, true));
        // A warning about auto-start, if there is one, stays until OK marks it seen and redraws
        // the home tab.
        String arret = DemarrageAuto.avertissement(this);
        if (arret != null) {
            ecrire(page, arret, 14, false);
            action(page, Textes.OK, v -> {
                DemarrageAuto.avertissementVu(this);
                montrer(0);
            });
        }
        if (Vacances.actif(this)) ecrire(page, Textes.VACANCES_BANDEAU, 16, true);
        // Set by Stockage when the journal could not be read; shown in the alert colour.
        if (Stockage.incident) {
            page.addView(Ui.texte(this, Textes.JOURNAL_ILLISIBLE, 14, Ui.couleur(this, R.color.alerte),
                    false), Ui.pleineLargeur(this, 0, 12));
        }
        if (message != null) {
            page.addView(Ui.texte(this, message, 16, texte, false), Ui.pleineLargeur(this, 0, 12));
        }
        cartesDesLieux(page);
        etatEnvoi(page);
        accueilReleve(page);
        SuiviService.Instantane etat = SuiviService.etat();
        // A resource boolean decides whether the home tab carries the end-trip and Pro/Private
        // buttons.
        boolean boutons = getResources().getBoolean(R.bool.boutons_accueil);
        // With a trip being tracked, the screen shows its mode banner, start time and distance;
        // otherwise a plain notice.
        if (etat != null) {
            boolean pro = etat.mode == Mode.PRO;
            TextView mode = Ui.texte(this, pro ? Textes.PRO_LONG : Textes.PRIVE_LONG, 36,
                    Ui.couleur(this, R.color.encre), true);
            mode.setGravity(Gravity.CENTER);
            mode.setBackground(Ui.fond(Ui.couleur(this, pro ? R.color.pro_fort : R.color.prive_fort),
                    Ui.dp(this, 12)));
            page.addView(mode, Ui.pleineLargeur(this, 96, 16));
            page.addView(Ui.texte(this, String.format(Textes.EN_COURS_DUREE,
                    Format.heure(etat.debut, ZoneId.systemDefault())), 18, texte, false),
                    Ui.pleineLargeur(this, 0, 12));
            page.addView(Ui.texte(this, Format.km(etat.metres) + " km", 40, texte, true),
                    Ui.pleineLargeur(this, 0, 8));
            if (boutons) {
                page.addView(Ui.bouton(this, Textes.TERMINER_LE_TRAJET,
                        Ui.couleur(this, R.color.surface), Ui.couleur(this, R.color.encre), 20,
                        v -> geste(ConfirmationActivity.GESTE_TERMINER)), Ui.pleineLargeur(this, 64, 24));
            }
        } else {
            page.addView(Ui.texte(this, Textes.CONFIRM_RIEN, 18, Ui.couleur(this, R.color.discret),
                    false), Ui.pleineLargeur(this, 0, 16));
        }
        if (boutons) boutonsDeMode(page);
        Switch vacances = new Switch(this);
        vacances.setText(Textes.VACANCES_INTERRUPTEUR);
        vacances.setTextColor(texte);
        vacances.setChecked(Vacances.actif(this));
        // Turning holidays on starts them today. Either way a notice is set and the home tab is
        // rebuilt, so the banner follows the switch.
        vacances.setOnCheckedChangeListener((bouton, actif) -> {
            if (actif) Vacances.activer(this, LocalDate.now());
            else Vacances.couper(this);
            message = actif ? Textes.VACANCES_ACTIVE : Textes.VACANCES_COUPE;
            montrer(0);
        });
        page.addView(vacances, Ui.pleineLargeur(this, 0, 16));
        ecrire(page, Textes.VACANCES_AIDE, 14, false);
        // Re-posted at each build, so the home tab redraws every two seconds while shown. montrer,
        // page(titre, avis), carnet, onPause and onDestroy cancel it.
        fil.postDelayed(rafraichir, RAFRAICHISSEMENT_MS);
    }

    /** Sur l'accueil, connecté : les trajets en retard et l'état de l'envoi. */
    private void etatEnvoi(LinearLayout page) {
        // Nothing about sending is shown when signed out.
        if (!Compte.connecte(this)) return;
        Journal journal = Stockage.journal(this);
        // One late trip gets the singular text; more get the count.
        int retard = journal.enRetard(System.currentTimeMillis());
        if (retard > 0) {
            ecrire(page, retard == 1 ? Textes.TRAJET_EN_RETARD : String.format(Textes.TRAJETS_EN_RETARD, retard),
                    14, false);
        }
        if (!Api.synchroActive(this)) return;
        int deposes = 0;
        int refuses = 0;
        // A trip can count as both deposited and refused.
        for (Trajet t : journal.trajets) {
            if (t.depose()) deposes++;
            if (t.refus != null) refuses++;
        }
        ecrire(page, String.format(Textes.ETAT_ENVOI, deposes, journal.enAttente(), refuses), 14, false);
        // Schedules the sync and rebuilds the home tab with ENVOI_DEMANDE.
        action(page, Textes.ENVOYER, v -> {
            SynchroJob.planifier(this, 0);
            message = Textes.ENVOI_DEMANDE;
            montrer(0);
        });
    }

    /** Ce qui manque encore à l'accueil : le domicile, puis le lieu de travail. */
    private void cartesDesLieux(LinearLayout page) {
        // At most one card shows, in this order: home not yet given, home not found in the pack,
        // then workplace missing once home is chosen.
        if (Domicile.etat(this) == Domicile.Etat.NON_DIT) {
            ecrire(page, Textes.RAPPEL_DOMICILE, 14, false);
            action(page, Textes.INDIQUER_DOMICILE, v -> {
                montrer(PLUS);
                domicile(null);
            });
        } else if (BaseAdresses.domicileIntrouvable(this)) {
            ecrire(page, Textes.LIEUX_DOMICILE_INTROUVABLE, 14, false);
        } else if (Domicile.etat(this) == Domicile.Etat.CHOISI && !LieuTravail.choisi(this)) {
            ecrire(page, Textes.TRAVAIL_RAPPEL_ACCUEIL, 14, false);
            action(page, Textes.TRAVAIL_INDIQUER, v -> {
                montrer(PLUS);
                travail(null);
            });
        }
    }

    /** Le geste passe par l'écran de confirmation, comme celui du widget. */
    private void geste(String action) {
        message = null;
        // The intent names the component as the package plus ".Geste", the same route the widget
        // takes. message is cleared so the home tab shows no older notice afterwards.
        startActivity(new Intent().setClassName(this, getPackageName() + ".Geste").setAction(action));
    }

    /** Connexion : courriel et mot de passe, puis le code quand le serveur le demande. */
    private void connexion(int texte) {
        LinearLayout page = page(Textes.CONNEXION_TITRE, null);
        ecrire(page, Textes.CONNEXION_POUR_TRAJETS, 16, false);
        ecrire(page, Textes.COMPTE_AIDE, 14, false);
        // After a redraw, retour shows message, which holds the outcome of the previous attempt.
        TextView retour = Ui.texte(this, message == null ? "" : message, 14,
                Ui.couleur(this, R.color.alerte), false);
        Runnable redessiner = () -> connexion(texte);
        // defi is null until the server asks for a code. Until then the screen shows email and
        // password; after that, only the code field.
        if (defi == null) {
            EditText courriel = champ(Textes.COURRIEL,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText motDePasse = champ(Textes.MOT_DE_PASSE,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            page.addView(courriel, Ui.pleineLargeur(this, 0, 16));
            page.addView(motDePasse, Ui.pleineLargeur(this, 0, 8));
            page.addView(envoi(Textes.SE_CONNECTER, retour, suite -> {
                courrielSaisi = courriel.getText().toString();
                // The email is kept because the code step that follows no longer shows this field.
                Compte.connecter(this, courrielSaisi, motDePasse.getText().toString(), suite);
            }, false, redessiner), Ui.pleineLargeur(this, 56, 16));
            page.addView(retour, Ui.pleineLargeur(this, 0, 12));
            action(page, Textes.PREMIERE_CONNEXION, v -> {
                message = null;
                premiere();
            });
            ecrire(page, Textes.MOT_DE_PASSE_OUBLIE_AIDE, 14, false);
            action(page, Textes.MOT_DE_PASSE_OUBLIE, v -> ouvrirAdresse(Api.adresseMotDePasseOublie(
                    getString(R.string.adresse_api)), retour, Textes.MOT_DE_PASSE_OUBLIE_SANS_NAVIGATEUR));
        } else {
            EditText code = champ(Textes.CODE_RECU, InputType.TYPE_CLASS_NUMBER);
            page.addView(code, Ui.pleineLargeur(this, 0, 16));
            // The code is sent with the challenge and the email kept from the first step.
            page.addView(envoi(Textes.SE_CONNECTER, retour,
                    suite -> Compte.verifier(this, defi, code.getText().toString(),
                            courrielSaisi.trim(), suite), false, redessiner), Ui.pleineLargeur(this, 56, 16));
            page.addView(retour, Ui.pleineLargeur(this, 0, 12));
            // Après trois codes faux, le serveur oublie le défi : on repart du courriel.
            action(page, Textes.RETOUR, v -> {
                // Dropping defi brings back the email and password form.
                defi = null;
                message = null;
                connexion(texte);
            });
        }
    }

    /** Première connexion : le courriel, puis le code reçu, le nom et le mot de passe choisis. */
    private void premiere() {
        LinearLayout page = page(Textes.PREMIERE_CONNEXION, null);
        ecrire(page, Textes.PREMIERE_AIDE, 14, false);
        TextView retour = Ui.texte(this, message == null ? "" : message, 14,
                Ui.couleur(this, R.color.alerte), false);
        if (defiPremiere == null) {
            EditText courriel = champ(Textes.PREMIERE_COURRIEL,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            page.addView(courriel, Ui.pleineLargeur(this, 0, 16));
            page.addView(envoi(Textes.PREMIERE_ENVOYER_CODE, retour, suite -> {
                courrielSaisi = courriel.getText().toString();
                // The wrapper swaps the server's message for PREMIERE_CODE_PARTI only when a code
                // step comes back, keeping the step and challenge. Any other result goes through
                // as it came.
                Compte.demanderPremiereConnexion(this, courrielSaisi, r -> suite.apres(
                        r.etape == Compte.Resultat.Etape.CODE ? new Compte.Resultat(r.etape, r.defi,
                                Textes.PREMIERE_CODE_PARTI) : r));
            }, true, this::premiere), Ui.pleineLargeur(this, 56, 16));
        } else {
            EditText code = champ(Textes.PREMIERE_CODE, InputType.TYPE_CLASS_NUMBER);
            EditText prenom = champ(Textes.PREMIERE_PRENOM, InputType.TYPE_CLASS_TEXT);
            EditText nom = champ(Textes.PREMIERE_NOM, InputType.TYPE_CLASS_TEXT);
            EditText motDePasse = champ(Textes.PREMIERE_MOT_DE_PASSE,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            EditText bis = champ(Textes.PREMIERE_MOT_DE_PASSE_BIS,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            for (EditText champ : new EditText[] {code, prenom, nom, motDePasse}) {
                page.addView(champ, Ui.pleineLargeur(this, 0, 8));
            }
            ecrire(page, Textes.PREMIERE_MOT_DE_PASSE_AIDE, 14, false);
            page.addView(bis, Ui.pleineLargeur(this, 0, 8));
            page.addView(envoi(Textes.PREMIERE_CREER, retour, suite -> {
                // Code and names are trimmed; the password is kept as typed and compared with the
                // confirmation as typed.
                String[] saisies = {code.getText().toString().trim(), prenom.getText().toString().trim(),
                        nom.getText().toString().trim(), motDePasse.getText().toString()};
                // A local refusal comes back as a CODE result with the same challenge. envoi then
                // keeps defiPremiere and redraws the form with the message, without calling the
                // server.
                for (String saisie : saisies) {
                    if (saisie.isEmpty()) {
                        suite.apres(new Compte.Resultat(Compte.Resultat.Etape.CODE, defiPremiere,
                                Textes.PREMIERE_CHAMPS));
                        return;
                    }
                }
                // saisies[3] is the password.
                if (!saisies[3].equals(bis.getText().toString())) {
                    suite.apres(new Compte.Resultat(Compte.Resultat.Etape.CODE, defiPremiere,
                            Textes.PREMIERE_DIFFERENTS));
                    return;
                }
                // The account is created with the challenge, the four entries and the email from
                // the first step.
                Compte.creerCompte(this, defiPremiere, saisies[0], saisies[1], saisies[2], saisies[3],
                        courrielSaisi.trim(), suite);
            }, true, this::premiere), Ui.pleineLargeur(this, 56, 16));
            // The resend answer gets PREMIERE_CODE_RENVOYE in place of the server's message when
            // it is a code step.
            page.addView(envoi(Textes.PREMIERE_RENVOYER, retour, suite -> Compte.renvoyerPremiereConnexion(
                    this, defiPremiere, r -> suite.apres(r.etape == Compte.Resultat.Etape.CODE
                            ? new Compte.Resultat(r.etape, r.defi, Textes.PREMIERE_CODE_RENVOYE) : r)),
                    true, this::premiere), Ui.pleineLargeur(this, 56, 8));
        }
        page.addView(retour, Ui.pleineLargeur(this, 0, 12));
        ecrire(page, Textes.PREMIERE_DEJA_COMPTE, 14, false);
        action(page, Textes.PREMIERE_RETOUR_CONNEXION, v -> {
            // Going back to the login drops the first-connection challenge, so a later visit
            // starts again from the email.
            defiPremiere = null;
            message = null;
            connexion(Ui.couleur(this, R.color.texte));
        });
        ecrire(page, Textes.PREMIERE_DONNEES, 14, true);
        ecrire(page, Textes.PERMISSION_TEXTE, 14, false);
    }

    /**
     * Lets envoi start any account call and handle its result the same way.
     */
    private interface Appel {
        void lancer(Compte.Suite suite);
    }

    /**
     * Le bouton d'une étape de connexion : il se grise pendant l'appel et affiche son issue. Une
     * session ouvre l'accueil ; sinon l'étape se redessine, avec le défi reçu.
     */
    private Button envoi(String libelle, TextView retour, Appel appel, boolean premiere, Runnable redessiner) {
        return Ui.bouton(this, libelle, Ui.couleur(this, R.color.bouton_fond),
                Ui.couleur(this, R.color.bouton_texte), 18, v -> {
            // The button stays disabled. Both branches of the callback rebuild the screen, which
            // replaces the button with a new one.
            v.setEnabled(false);
            retour.setText(Textes.CONNEXION_EN_COURS);
            appel.lancer(resultat -> {
                message = resultat.message;
                // A CODE result stores its challenge in the field of the flow that asked, so the
                // redraw shows the code form.
                if (resultat.etape == Compte.Resultat.Etape.CODE) {
                    if (premiere) defiPremiere = resultat.defi;
                    else defi = resultat.defi;
                }
                // With a session, both challenges are dropped, the lost-session flag is cleared,
                // sync is scheduled, the widget and carnet are refreshed and setup is started
                // before the home tab is shown.
                if (resultat.etape == Compte.Resultat.Etape.SESSION) {
                    defi = null;
                    defiPremiere = null;
                    SynchroJob.sessionPerdue = false;
                    SynchroJob.planifier(this);
                    GalrovoWidget.mettreAJour(this);
                    // Its callback shows the home tab again once the first-reading check answers.
                    PremierReleve.verifier(this, () -> montrer(0));
                    Configuration.demarrer(this);
                    if (carnet != null) carnet.recharger();
                    montrer(0);
                } else {
                    redessiner.run();
                }
            });
        });
    }

    private EditText champ(String indication, int type) {
        EditText champ = new EditText(this);
        champ.setHint(indication);
        champ.setInputType(type);
        champ.setTextColor(Ui.couleur(this, R.color.texte));
        champ.setHintTextColor(Ui.couleur(this, R.color.discret));
        return champ;
    }

    /** Demande la position exacte et les notifications qui manquent au trajet demandé. */
    private void demanderAutorisations() {
        // PERMISSION_TEXTE shows on the home tab while the system dialog is open. The answer
        // replaces it or clears it.
        message = Textes.PERMISSION_TEXTE;
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                DEMANDE_AUTORISATIONS);
    }

    @Override public void onRequestPermissionsResult(int code, String[] autorisations, int[] reponses) {
        super.onRequestPermissionsResult(code, autorisations, reponses);
        // Only the first answer is read: fine location for the location pair, or the single
        // permission of the other requests.
        boolean accorde = reponses.length > 0 && reponses[0] == PackageManager.PERMISSION_GRANTED;
        // Each code leads back to the screen that asked: car list, auto-start, or the setup step.
        if (code == DEMANDE_PROXIMITE) {
            if (accorde) voitures();
            else voiture(Textes.VOITURE_PERMISSION_REFUSEE);
        } else if (code == DEMANDE_POSITION_AUTO) {
            if (SuiviService.autorise(this)) demandeAuto(false);
            else auto(Textes.AUTO_REFUSE);
        } else if (code == DEMANDE_TOUJOURS) {
            if (DemarrageAuto.toujours(this)) toujoursAccorde();
            else auto(Textes.AUTO_REFUSE);
        } else if (code == DEMANDE_CONFIG) {
            // Accordée, la proximité laisse ensuite choisir la voiture à la même étape.
            if (!accorde) autorisationSuivante(Textes.CONFIG_REFUSEE);
            else if (Configuration.autorisation(this) != 2) autorisationSuivante(null);
            else montrerConfiguration(null);
        }
        // The rest is for a trip asked through the "demande" extra. modeDemande is cleared before
        // use, so a second answer does not start the trip again.
        if (code != DEMANDE_AUTORISATIONS || modeDemande == null) return;
        Mode mode = modeDemande;
        modeDemande = null;
        // Location and visible notifications come first, then location services; the trip starts
        // only when all three hold.
        if (!SuiviService.autorise(this) || !SuiviService.notificationsVisibles(this)) {
            message = Textes.PERMISSION_REFUSEE;
        } else if (!getSystemService(LocationManager.class).isLocationEnabled()) {
            message = Textes.POSITION_COUPEE;
        } else {
            // Tout est là : le trajet demandé part, par le même chemin qu'un geste.
            geste(mode == Mode.PRO ? ConfirmationActivity.GESTE_PRO : ConfirmationActivity.GESTE_PRIVE);
        }
        // The home tab is rebuilt in every case, showing whatever message was set.
        montrer(0);
    }

    // ---- trajets : aujourd'hui, récents, motifs, fiche, lieux, ajout ----

    private TextView ecrire(LinearLayout page, String valeur, float sp, boolean gras) {
        // A text line in the body colour with a 12 dp top margin. Callers keep the returned view
        // to change its text later.
        TextView vue = Ui.texte(this, valeur, sp, Ui.couleur(this, R.color.texte), gras);
        page.addView(vue, Ui.pleineLargeur(this, 0, 12));
        return vue;
    }

    /**
     * A full-width 52 dp button below the previous view.
     */
    private Button action(LinearLayout page, String libelle, View.OnClickListener clic) {
        Button bouton = Ui.bouton(this, libelle, Ui.couleur(this, R.color.bouton_fond),
                Ui.couleur(this, R.color.bouton_texte), 16, clic);
        page.addView(bouton, Ui.pleineLargeur(this, 52, 12));
        return bouton;
    }

    /** Une page de l'onglet, avec son titre et l'avis laissé par l'action précédente. */
    private LinearLayout page(String titre, String avis) {
        // Also cancels the home redraw, since any titled page replaces the home tab.
        fil.removeCallbacks(rafraichir);
        LinearLayout page = page();
        page.addView(Ui.texte(this, titre, 28, Ui.couleur(this, R.color.texte), true));
        if (avis != null) ecrire(page, avis, 16, true);
        return page;
    }

    /** Les trajets d'une liste, sauf celui que la voiture peut encore reprendre. */
    private void lister(LinearLayout page, List<Trajet> trajets) {
        // The trip the car can still resume is not clickable. Its line gives the time until which
        // it can be resumed: now plus the remaining delay.
        String reprenable = SuiviService.idReprenable(this);
        for (Trajet t : trajets) {
            if (t.id.equals(reprenable)) {
                ecrire(page, String.format(Textes.ACCUEIL_REPRISE, Format.heure(System.currentTimeMillis()
                        + SuiviService.repriseRestanteMs(this), ZoneId.systemDefault())), 14, false);
                continue;
            }
            TextView ligne = ecrire(page, resume(t), 16, false);
            ligne.setBackground(Ui.fond(Ui.couleur(this, R.color.surface), Ui.dp(this, 8)));
            ligne.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
            // A tap opens the trip's sheet with no notice.
            ligne.setOnClickListener(v -> fiche(t.id, null));
        }
    }

    private String resume(Trajet t) {
        ZoneId zone = ZoneId.systemDefault();
        // Mode, start and end (or "en cours" for a running trip), then km. The remark, then the
        // refusal or deposited mark, follow on their own lines.
        StringBuilder ligne = new StringBuilder(t.mode == Mode.PRO ? Textes.PRO_LONG : Textes.PRIVE_LONG)
                .append(", ").append(Format.heure(t.debut, zone)).append(" – ")
                .append(t.etat == Trajet.Etat.EN_COURS ? Textes.EN_COURS : Format.heure(t.fin, zone))
                .append(", ").append(Format.km(t.metres)).append(' ').append(Textes.KM);
        String remarque = Carnet.remarque(t);
        if (!remarque.isEmpty()) ligne.append('\n').append(remarque);
        // A refusal is shown instead of the deposited mark when both apply.
        if (t.refus != null) ligne.append('\n').append(String.format(Textes.REFUS_TRAJET, raison(t.refus)));
        else if (t.depose()) ligne.append('\n').append(Textes.DEPOSE);
        return ligne.toString();
    }

    /** Le refus du serveur en mots ; un code inconnu reste tel quel. */
    private static String raison(String code) {
        // Known server codes get a sentence; an unknown code is shown as it came, so new codes
        // still show something.
        switch (code) {
            case Lot.PLAQUE_AUTRE_SOCIETE: return Textes.REFUS_PLAQUE;
            case Lot.VEHICULE_INDETERMINE: return Textes.REFUS_VEHICULE;
            case Lot.MOIS_VALIDE: return Textes.REFUS_MOIS_VALIDE;
            case Lot.CHEVAUCHEMENT: return Textes.REFUS_CHEVAUCHEMENT;
            case "correction_refusee": return Textes.CORRECTION_REFUSEE;
            default: return code;
        }
    }

    private void aujourdhui() {
        LinearLayout page = page(Textes.ONGLET_AUJOURDHUI, null);
        List<Trajet> trajets = Stockage.journal(this).duJour(LocalDate.now(), ZoneId.systemDefault());
        // With no trip today, lister adds nothing after the notice.
        if (trajets.isEmpty()) ecrire(page, Textes.RIEN_AUJOURD_HUI, 16, false);
        lister(page, trajets);
        action(page, Textes.TRAJETS_PRECEDENTS, v -> montrer(TRAJETS));
    }

    private void trajets(String avis) {
        LinearLayout page = page(Textes.ONGLET_TRAJETS, avis);
        ecrire(page, Textes.RECENTS_AIDE, 14, false);
        action(page, Textes.AJOUT_TITRE, v -> ajout(null));
        action(page, Textes.MOTIFS_TITRE, v -> motifs());
        List<Trajet> recents = Stockage.journal(this).proRecents(System.currentTimeMillis(),
                ZoneId.systemDefault());
        if (recents.isEmpty()) ecrire(page, Textes.RECENTS_AUCUN, 16, false);
        lister(page, recents);
        // Once the list reaches Journal.RECENTS_MAXI trips, the RECENTS_BORNE note is added.
        if (recents.size() >= Journal.RECENTS_MAXI) ecrire(page, Textes.RECENTS_BORNE, 14, false);
    }

    /** Les trajets Pro sans motif, hors des mois validés : ceux du rappel. */
    private void motifs() {
        LinearLayout page = page(Textes.MOTIFS_TITRE, null);
        ecrire(page, Textes.MOTIFS_AIDE, 14, false);
        ZoneId zone = ZoneId.systemDefault();
        Journal journal = Stockage.journal(this);
        String valide = RappelJob.moisDitValide(this);
        List<Trajet> sans = new ArrayList<>();
        // Keeps recent Pro trips without a motive whose month, taken from the start in the local
        // zone, is not validated.
        for (Trajet t : journal.proRecents(System.currentTimeMillis(), zone)) {
            if (RappelMotif.sansMotif(t) && !journal.moisValide(
                    YearMonth.from(Journal.jourDe(t.debut, zone)), zone, valide)) sans.add(t);
        }
        if (sans.isEmpty()) ecrire(page, Textes.MOTIFS_AUCUN, 16, false);
        lister(page, sans);
    }

    private String lieu(String adresse, boolean domicile, boolean propose, String absent) {
        // The home flag wins over any text. A missing address gives the caller's fallback; a
        // proposed one is wrapped in LIEU_PROPOSE.
        if (domicile) return Textes.FICHE_DOMICILE;
        if (adresse == null) return absent;
        return propose ? String.format(Textes.LIEU_PROPOSE, adresse) : adresse;
    }

    /** La fiche d'un trajet : lieux, motif, source, et ce qui s'y change. */
    private void fiche(String id, String avis) {
        Journal journal = Stockage.journal(this);
        Trajet t = journal.trouver(id);
        // An unknown id, such as the "null" text from traiter, gets a page with a notice.
        if (t == null) {
            page(Textes.TRAJET_TITRE, Textes.FICHE_INTROUVABLE);
            return;
        }
        // Opening the sheet may change the trip; a true result means it did, and the journal is
        // saved.
        if (LieuxPro.ouvrirFiche(journal, t, SuiviService.idReprenable(this),
                System.currentTimeMillis(), true)) Stockage.enregistrer(this);
        ZoneId zone = ZoneId.systemDefault();
        LinearLayout page = page(Textes.TRAJET_TITRE, avis);
        ecrire(page, String.format(Textes.FICHE_RESUME, Format.jour(t.debut, zone), Format.heure(t.debut, zone),
                Format.heure(t.fin, zone), Format.km(t.metres)), 16, false);
        ecrire(page, resume(t), 14, false);
        ecrire(page, Carnet.source(t), 14, false);
        // A trip frozen by the server shows no actions, only AJOUT_FIGE, and no suggested arrival.
        boolean fige = t.figeParLeServeur();
        if (t.mode == Mode.PRO) {
            ecrire(page, String.format(Textes.FICHE_DEPART, lieu(t.depart, t.departDomicile, t.departPropose,
                    Textes.DEPART_NON_TROUVE)), 16, false);
            ecrire(page, String.format(Textes.FICHE_ARRIVEE, lieu(t.arrivee, t.arriveeDomicile,
                    t.arriveePropose, Textes.ARRIVEE_NON_TROUVEE)), 16, false);
            if (t.departPropose || t.arriveePropose) ecrire(page, Textes.LIEUX_PROPOSES_FICHE, 14, false);
            if (t.depart == null && t.arrivee == null && !t.departDomicile && !t.arriveeDomicile) {
                ecrire(page, Textes.LIEUX_NON_TROUVES, 14, false);
            }
            ecrire(page, Textes.FICHE_MOTIF + " : " + (t.motif == null ? "—" : t.motif), 16, false);
            // A known place matching the arrival is offered only while the trip can still be
            // changed.
            LieuxMemorises.Connu connu = MemoireLieux.arrivee(t.id);
            if (connu != null && !fige) lieuConnu(page, t, connu);
        } else {
            ecrire(page, Textes.MOTIF_PRIVE, 16, false);
            // A private trip with a pending "Trajet Pro ?" signal shows the question.
            LieuxMemorises.Connu signal = MemoireLieux.signal(t.id);
            if (signal != null) trajetPro(page, t, signal);
        }
        if (fige) {
            ecrire(page, Textes.AJOUT_FIGE, 14, false);
        } else if (t.etat != Trajet.Etat.EN_COURS) {
            // A running trip gets neither actions nor the frozen notice. A finished Pro trip can
            // be edited or made private; a private one can be made Pro.
            if (t.mode == Mode.PRO) {
                action(page, Textes.FICHE_MODIFIER, v -> editeur(t));
                action(page, Textes.CHANGER_EN_PRIVE, v -> passerEnPrive(t, false));
            } else {
                action(page, Textes.CHANGER_EN_PRO, v -> passerEnPro(t, null));
            }
        }
    }

    /** L'arrivée reconnue parmi les lieux mémorisés ou ceux de l'employeur. */
    private void lieuConnu(LinearLayout page, Trajet t, LieuxMemorises.Connu connu) {
        ecrire(page, connu.employeur ? Textes.MEMOIRE_LISTE_PROPOSEE : Textes.MEMOIRE_PROPOSEE, 16, true);
        ecrire(page, connu.libelle == null ? connu.texte : connu.libelle + " — " + connu.texte, 16, false);
        if (connu.motif != null) ecrire(page, String.format(Textes.LIEU_MOTIF_ACTUEL, connu.motif), 14, false);
        action(page, Textes.MEMOIRE_UTILISER, v -> {
            // Using the place removes the suggestion, sets the bounded arrival, clears the home
            // and proposed flags, takes the place's motive, notes the use, saves, then reopens the
            // sheet.
            MemoireLieux.retirerArrivee(t.id);
            t.arrivee = LieuxPro.borner(connu.texte);
            t.arriveeDomicile = false;
            t.arriveePropose = false;
            LieuxPro.motifDuLieu(t, connu);
            MemoireLieux.utiliser(this, connu.id);
            sauver(t);
            fiche(t.id, Textes.FICHE_ENREGISTREE);
        });
        // Ignoring only drops the suggestion and redraws the sheet.
        action(page, Textes.MEMOIRE_IGNORER, v -> {
            MemoireLieux.retirerArrivee(t.id);
            fiche(t.id, null);
        });
    }

    /** « Trajet Pro ? » : un trajet privé fini à un lieu connu. */
    private void trajetPro(LinearLayout page, Trajet t, LieuxMemorises.Connu lieu) {
        String nom = lieu.libelle == null ? lieu.texte : lieu.libelle;
        ecrire(page, Textes.SIGNAL_TITRE, 18, true);
        ecrire(page, String.format(lieu.employeur ? Textes.SIGNAL_MESSAGE_LISTE : Textes.SIGNAL_MESSAGE, nom),
                16, false);
        action(page, Textes.SIGNAL_OUI, v -> {
            String refus = refusPro(t);
            // The signal is removed before the refusal check, so a refused change does not ask
            // again.
            MemoireLieux.retirerSignal(t.id);
            if (refus != null) {
                fiche(t.id, refus);
                return;
            }
            t.mode = Mode.PRO;
            t.typeNonFixe = false;
            t.domicileTravail = false;
            t.arrivee = LieuxPro.borner(lieu.texte);
            t.arriveeDomicile = false;
            // The arrival stays marked as proposed, so the sheet labels it as a suggestion.
            t.arriveePropose = true;
            LieuxPro.motifDuLieu(t, lieu);
            sauver(t);
            fiche(t.id, Textes.SIGNAL_RECLASSE);
        });
        action(page, Textes.SIGNAL_NON, v -> {
            MemoireLieux.retirerSignal(t.id);
            fiche(t.id, null);
        });
    }

    /** Un trajet déjà déposé ou en cours d'envoi ne passe pas en Pro. */
    private static String refusPro(Trajet t) {
        // A deposited trip is refused first; then one whose id is in SynchroJob.EN_VOL.
        if (t.depose()) return Textes.SIGNAL_DEJA_DEPOSE;
        if (SynchroJob.EN_VOL.contains(t.id)) return Textes.ENVOI_EN_COURS;
        return null;
    }

    /** Une nouvelle version du trajet, enregistrée et envoyée ; faux si l'écriture a échoué. */
    private boolean sauver(Trajet t) {
        // modifie gets the time of the change before the write.
        t.modifie(System.currentTimeMillis());
        // The flag is reset first, so only a failure of this write counts.
        Stockage.echecEcriture = false;
        Stockage.enregistrer(this);
        if (Stockage.echecEcriture) return false;
        // Sync, the motive notification and the reminder check run only after a successful write.
        SynchroJob.planifier(this);
        MotifReceiver.actualiser(this, t);
        MotifReceiver.verifierRappel(this);
        return true;
    }

    private void passerEnPrive(Trajet t, boolean confirme) {
        // A first call shows the question; OUI calls again with true and makes the change.
        if (!confirme) {
            LinearLayout page = page(Textes.CHANGER_EN_PRIVE, null);
            ecrire(page, Textes.FICHE_PASSER_PRIVE_CONFIRMER, 16, false);
            action(page, Textes.OUI, v -> passerEnPrive(t, true));
            action(page, Textes.NON, v -> fiche(t.id, null));
            return;
        }
        RegleDemarrageAuto.passerEnPrive(t);
        // A trip not yet deposited loses its motive; a deposited one keeps it.
        if (!t.depose()) t.motif = null;
        t.typeNonFixe = false;
        // Déjà déposé en Pro : le serveur doit le corriger (Lot.corrections).
        t.correctionPrive = t.depose();
        // The reclassification is passed on to the remembered places.
        MemoireLieux.trajetReclasse(this, t, true);
        MotifReceiver.retirer(this, t.id);
        // sauver runs before fiche, and its result picks the notice.
        fiche(t.id, sauver(t) ? Textes.PASSE_EN_PRIVE : Textes.ECRITURE_ECHOUEE);
    }

    private void passerEnPro(Trajet t, String avis) {
        LinearLayout page = page(Textes.PASSER_PRO_TITRE, avis);
        ecrire(page, Textes.PASSER_PRO_AIDE, 14, false);
        // Both fields start empty with the home box unchecked, since a private trip has no places.
        ChampLieu depart = new ChampLieu(page, null, false, Textes.LIEU_DOMICILE_DEPART);
        ChampLieu arrivee = new ChampLieu(page, null, false, Textes.LIEU_DOMICILE_ARRIVEE);
        MenuMotif menu = menuMotif(page, null);
        action(page, Textes.PASSER_PRO_VALIDER, v -> {
            String refus = refusPro(t);
            // `&&` binds tighter than `||`. A refusal comes when either side has neither text nor
            // the home box; for example, departure typed and arrival empty and unchecked gives
            // PASSER_PRO_LIEUX. A refusal rebuilds the screen with empty fields.
            if (refus == null && (depart.texte() == null && !depart.domicile()
                    || arrivee.texte() == null && !arrivee.domicile())) refus = Textes.PASSER_PRO_LIEUX;
            if (refus != null) {
                passerEnPro(t, refus);
                return;
            }
            t.mode = Mode.PRO;
            t.domicileTravail = false;
            t.typeNonFixe = false;
            // false sits where enregistrerLieux passes whether the trip can be resumed.
            LieuxPro.enregistrer(t, false, depart.texte(), depart.domicile(), arrivee.texte(),
                    arrivee.domicile(), LieuxPro.borner(menu.valeur()));
            fiche(t.id, sauver(t) ? Textes.PASSE_EN_PRO : Textes.ECRITURE_ECHOUEE);
        });
    }

    private MenuMotif menuMotif(LinearLayout page, String motif) {
        EditText autre = champ(Textes.FICHE_MOTIF_INDICE, InputType.TYPE_CLASS_TEXT);
        ecrire(page, Textes.FICHE_MOTIF, 14, true);
        // The empty Runnable means nothing else reacts when the choice changes.
        MenuMotif menu = new MenuMotif(this, ListeMotifs.lire(this), motif, autre, () -> { });
        page.addView(menu.vue, Ui.pleineLargeur(this, 0, 4));
        return menu;
    }

    /** L'éditeur des lieux et du motif d'un trajet Pro. */
    private void editeur(Trajet t) {
        LinearLayout page = page(Textes.LIEUX_TITRE, null);
        ecrire(page, Textes.LIEUX_AIDE, 14, false);
        if (BaseAdresses.domicileIntrouvable(this)) {
            ecrire(page, Textes.LIEUX_DOMICILE_INTROUVABLE, 14, false);
        } else if (Domicile.etat(this) == Domicile.Etat.NON_DIT) {
            ecrire(page, Textes.LIEUX_SANS_DOMICILE_ENVOI, 14, false);
        }
        ChampLieu depart = new ChampLieu(page, t.depart, t.departDomicile, Textes.LIEU_DOMICILE_DEPART);
        ChampLieu arrivee = new ChampLieu(page, t.arrivee, t.arriveeDomicile, Textes.LIEU_DOMICILE_ARRIVEE);
        MenuMotif menu = menuMotif(page, t.motif);
        TextView retour = ecrire(page, "", 14, false);
        // EnregistrementLieux keeps the trip's version from the moment the editor opened, so the
        // save can notice a trip changed since.
        action(page, Textes.ENREGISTRER, new EnregistrementLieux(this, t, t.version,
                menu, retour, depart, arrivee));
        action(page, Textes.RETOUR, v -> fiche(t.id, null));
    }

    /** ENREGISTRER de l'éditeur des lieux, avec les valeurs du moment où il s'est ouvert. */
    static void surEnregistrementLieux(MainActivity activite, Trajet trajet, long version,
            MenuMotif menu, TextView retour, ChampLieu depart, ChampLieu arrivee, View vue) {
        // Bridge called by EnregistrementLieux; the clicked view is not used.
        activite.enregistrerLieux(trajet, version, menu, retour, depart, arrivee);
    }

    private void enregistrerLieux(Trajet ouvert, long version, MenuMotif menu, TextView retour,
            ChampLieu depart, ChampLieu arrivee) {
        ZoneId zone = ZoneId.systemDefault();
        long maintenant = System.currentTimeMillis();
        Journal journal = Stockage.journal(this);
        // The trip is looked up again by id, so the checks see the journal's current copy rather
        // than the one the editor opened on.
        Trajet t = journal.trouver(ouvert.id);
        // moisValide is computed only when the trip exists; otherwise false is passed.
        String refus = RappelMotif.refus(t, version, maintenant, zone, t != null && journal.moisValide(
                YearMonth.from(Journal.jourDe(t.debut, zone)), zone, RappelJob.moisDitValide(this)));
        // A missing trip overrides everything. A refusal is replaced by LIEUX_TRAJET_CHANGE when
        // the trip is no longer Pro, is running, or has a new version; otherwise RappelMotif's own
        // text stays.
        if (t == null) {
            refus = Textes.FICHE_INTROUVABLE;
        } else if (refus != null && (t.mode != Mode.PRO || t.etat == Trajet.Etat.EN_COURS
                || t.version != version)) {
            refus = Textes.LIEUX_TRAJET_CHANGE;
        }
        String motif = LieuxPro.borner(menu.valeur());
        // Emptying the motive is checked last, only when nothing else refused.
        if (refus == null && t.vidageDuMotifRefuse(motif)) refus = Textes.MOTIF_NON_VIDABLE;
        if (refus != null) {
            retour.setText(refus);
            return;
        }
        // Whether the trip can still be resumed is worked out at save time.
        LieuxPro.enregistrer(t, LieuxPro.reprenable(t, SuiviService.idReprenable(this), maintenant),
                depart.texte(), depart.domicile(), arrivee.texte(), arrivee.domicile(), motif);
        if (!sauver(t)) {
            retour.setText(Textes.ECRITURE_ECHOUEE);
            return;
        }
        // L'arrivée est retenue pour la prochaine fois, jamais près du domicile (MEMOIRE_AIDE).
        Adresses base = BaseAdresses.paquetPret();
        // points is null when the pack is not ready or there is no arrival. presDuDomicile then
        // answers false, and memoriserDepuis gets null points.
        List<double[]> points = base == null || t.arrivee == null ? null : base.pointsDuLieu(t.arrivee);
        if (!presDuDomicile(points)) MemoireLieux.memoriserDepuis(this, t, points);
        MemoireLieux.retirerArrivee(t.id);
        fiche(t.id, Textes.FICHE_ENREGISTREE);
    }

    /** Un des points est à moins de Adresses.DOMICILE_M du domicile. */
    private boolean presDuDomicile(List<double[]> points) {
        // Without a home or without points, nothing counts as near.
        List<double[]> domicile = BaseAdresses.domicile(this);
        if (points == null || domicile == null) return false;
        // Every point is compared with every home point, and the first pair within
        // Adresses.DOMICILE_M returns true. For example, a point 30 m from a home point counts
        // when that limit is 30 m or more.
        for (double[] point : points) {
            for (double[] maison : domicile) {
                if (Adresses.distance(point[0], point[1], maison[0], maison[1]) <= Adresses.DOMICILE_M) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Chaque changement du champ, une fois fait. */
    private static void quandSaisi(EditText champ, Consumer<String> suite) {
        // Only afterTextChanged is used, and it also fires when code calls setText on the field.
        champ.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int debut, int avant, int apres) { }

            @Override public void onTextChanged(CharSequence s, int debut, int avant, int apres) { }

            @Override public void afterTextChanged(Editable s) {
                suite.accept(s.toString());
            }
        });
    }

    /** Un lieu à saisir : l'adresse, la case du domicile et les suggestions. */
    final class ChampLieu {
        private final EditText adresse;
        private final CheckBox domicile;
        private final LinearLayout suggestions;
        private final Button sansNumero;

        ChampLieu(LinearLayout page, String texte, boolean chezSoi, String caseDomicile) {
            adresse = champ(Textes.FICHE_LIEU_INDICE, InputType.TYPE_CLASS_TEXT);
            // Typed text is capped at Trajet.LONGUEUR_LIEU characters.
            adresse.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Trajet.LONGUEUR_LIEU)});
            if (texte != null) adresse.setText(texte);
            page.addView(adresse, Ui.pleineLargeur(MainActivity.this, 0, 16));
            domicile = new CheckBox(MainActivity.this);
            domicile.setText(caseDomicile);
            domicile.setTextColor(Ui.couleur(MainActivity.this, R.color.texte));
            domicile.setChecked(chezSoi);
            page.addView(domicile, Ui.pleineLargeur(MainActivity.this, 0, 4));
            sansNumero = Ui.bouton(MainActivity.this, Textes.RETIRER_LE_NUMERO,
                    Ui.couleur(MainActivity.this, R.color.surface), Ui.couleur(MainActivity.this, R.color.texte),
                    14, v -> adresse.setText(LieuxPro.sansNumero(adresse.getText().toString())));
            page.addView(sansNumero, Ui.pleineLargeur(MainActivity.this, 0, 4));
            suggestions = Ui.colonne(MainActivity.this);
            page.addView(suggestions, Ui.pleineLargeur(MainActivity.this, 0, 4));
            // The first call sets the remove-number button for a prefilled address. Suggestions
            // need focus, so none show yet.
            quandSaisi(adresse, this::suggerer);
            suggerer(adresse.getText().toString());
        }

        /** L'adresse saisie, bornée ; null si vide ou si c'est le domicile. */
        String texte() {
            return domicile.isChecked() ? null : LieuxPro.borner(adresse.getText().toString());
        }

        boolean domicile() {
            return domicile.isChecked();
        }

        private void suggerer(String saisie) {
            // The remove-number button shows only while the text starts with a number.
            sansNumero.setVisibility(LieuxPro.commenceParUnNumero(saisie) ? View.VISIBLE : View.GONE);
            suggestions.removeAllViews();
            // No suggestions without focus or with fewer than 2 characters after trimming; " a "
            // counts as 1.
            if (!adresse.hasFocus() || saisie.trim().length() < 2) return;
            String cherche = Adresses.normaliser(saisie);
            String travail = LieuTravail.texte(MainActivity.this);
            // Matching compares normalised texts by containment. The workplace comes first, then
            // remembered places, then pack streets.
            if (travail != null && Adresses.normaliser(travail).contains(cherche)) {
                proposer(travail, Textes.LIEU_DE_TRAVAIL);
            }
            for (String connu : MemoireLieux.textes(MainActivity.this)) {
                if (Adresses.normaliser(connu).contains(cherche)) proposer(connu, Textes.SUGGESTION_MES_LIEUX);
            }
            Adresses base = BaseAdresses.paquetPret();
            // Without the pack, a loading line shows, and the search reruns on the field's current
            // text once the pack is read.
            if (base == null) {
                suggestions.addView(Ui.texte(MainActivity.this, Textes.ADRESSES_CHARGEMENT, 14,
                        Ui.couleur(MainActivity.this, R.color.discret), false));
                BaseAdresses.quandPret(MainActivity.this, () -> suggerer(adresse.getText().toString()));
                return;
            }
            // The number is split off before searching and put back in front of each street found.
            String[] numeroEtRue = Adresses.numeroEtRue(saisie);
            // The single-thread executor runs searches one after another off the main thread; at
            // most 5 streets come back.
            RECHERCHE.execute(() -> {
                base.preparerRecherche();
                List<String> rues = new ArrayList<>();
                for (int rue : base.chercherRues(numeroEtRue[1], 5)) {
                    rues.add((numeroEtRue[0].isEmpty() ? "" : numeroEtRue[0] + " ") + base.nomRue(rue)
                            + ", " + base.localiteDeLaRue(rue));
                }
                fil.post(() -> {
                    // A result is dropped if the field text changed since the search started.
                    if (!saisie.equals(adresse.getText().toString())) return;
                    for (String rue : rues) proposer(rue, Textes.SUGGESTION_BASE);
                });
            });
        }

        private void proposer(String texte, String origine) {
            TextView suggestion = Ui.texte(MainActivity.this, texte + " (" + origine + ")", 14,
                    Ui.couleur(MainActivity.this, R.color.encre), false);
            suggestion.setPadding(0, Ui.dp(MainActivity.this, 6), 0, Ui.dp(MainActivity.this, 6));
            suggestion.setOnClickListener(v -> {
                // A tap copies the text with the cursor at the end, unchecks the home box and
                // clears the list.
                adresse.setText(texte);
                adresse.setSelection(adresse.length());
                domicile.setChecked(false);
                suggestions.removeAllViews();
            });
            suggestions.addView(suggestion);
        }
    }

    /** Un trajet saisi à la main, une fois le téléphone hors de la voiture. */
    private void ajout(String avis) {
        LinearLayout page = page(Textes.AJOUT_TITRE, avis);
        ecrire(page, Textes.AJOUT_AIDE, 14, false);
        // A one-element array lets the mode buttons' lambdas change the chosen mode.
        Mode[] mode = {Mode.PRO};
        LinearLayout modes = Ui.ligne(this);
        page.addView(modes, Ui.pleineLargeur(this, 0, 12));
        EditText date = etiquete(page, Textes.AJOUT_DATE, InputType.TYPE_CLASS_DATETIME);
        // The date is prefilled in ISO form, the form LocalDate.parse expects.
        date.setText(LocalDate.now().toString());
        EditText heureDepart = etiquete(page, Textes.AJOUT_HEURE_DEPART, InputType.TYPE_CLASS_DATETIME);
        EditText heureArrivee = etiquete(page, Textes.AJOUT_HEURE_ARRIVEE, InputType.TYPE_CLASS_DATETIME);
        EditText km = etiquete(page, Textes.AJOUT_KM,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        List<VehiculesSociete.Vehicule> vehicules = VehiculesSociete.societe(this);
        Spinner vehicule = new Spinner(this);
        if (!vehicules.isEmpty()) {
            ecrire(page, Textes.AJOUT_VEHICULE, 14, true);
            List<String> noms = new ArrayList<>();
            // Preselects the last vehicle driven, else the assigned one. indexOf(null) gives -1,
            // which Math.max turns into 0, the first vehicle.
            String prevu = VehiculesSociete.dernier(this) != null ? VehiculesSociete.dernier(this)
                    : VehiculesSociete.affecte(this);
            for (VehiculesSociete.Vehicule v : vehicules) noms.add(v.nom());
            vehicule.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, noms));
            vehicule.setSelection(Math.max(0, vehicules.indexOf(trouverVehicule(vehicules, prevu))));
            page.addView(vehicule, Ui.pleineLargeur(this, 52, 4));
        }
        // Refreshes the fleet in the background; nothing waits for it.
        VehiculesSociete.rafraichirSiAncien(this, null);
        LinearLayout pro = Ui.colonne(this);
        // Departure, arrival and motive sit in this column, hidden when Private is chosen; the
        // save still reads them.
        page.addView(pro, Ui.pleineLargeur(this, 0, 0));
        EditText depart = etiquete(pro, Textes.AJOUT_DEPART, InputType.TYPE_CLASS_TEXT);
        EditText arrivee = etiquete(pro, Textes.AJOUT_ARRIVEE, InputType.TYPE_CLASS_TEXT);
        EditText motif = etiquete(pro, Textes.AJOUT_MOTIF, InputType.TYPE_CLASS_TEXT);
        for (Mode m : new Mode[] {Mode.PRO, Mode.PRIVE}) {
            modes.addView(Ui.bouton(this, m == Mode.PRO ? Textes.PRO_COURT : Textes.PRIVE_COURT,
                    Ui.couleur(this, m == Mode.PRO ? R.color.pro_fort : R.color.prive_fort),
                    Ui.couleur(this, R.color.encre), 18, v -> {
                        mode[0] = m;
                        pro.setVisibility(m == Mode.PRO ? View.VISIBLE : View.GONE);
                    }), Ui.partage(this, 52, 6));
        }
        TextView retour = ecrire(page, "", 14, false);
        action(page, Textes.AJOUT_ENREGISTRER, v -> {
            ZoneId zone = ZoneId.systemDefault();
            long maintenant = System.currentTimeMillis();
            long debut;
            long fin;
            try {
                // Times such as 08:30 are taken on the same day in the local zone. Any parse error
                // stops with AJOUT_ERREUR_HEURES.
                LocalDate jour = LocalDate.parse(date.getText().toString().trim());
                debut = jour.atTime(LocalTime.parse(heureDepart.getText().toString().trim()))
                        .atZone(zone).toInstant().toEpochMilli();
                fin = jour.atTime(LocalTime.parse(heureArrivee.getText().toString().trim()))
                        .atZone(zone).toInstant().toEpochMilli();
            } catch (DateTimeParseException illisible) {
                retour.setText(Textes.AJOUT_ERREUR_HEURES);
                return;
            }
            Long metres = TrajetMain.metres(km.getText().toString());
            // The vehicle comes from the spinner position, only when the employer has vehicles.
            String choisi = vehicules.isEmpty() ? null
                    : vehicules.get(vehicule.getSelectedItemPosition()).id;
            Journal journal = Stockage.journal(this);
            // The fourth argument is true only for a Pro trip when the employer has vehicles.
            String erreur = TrajetMain.erreur(debut, fin, metres, mode[0] == Mode.PRO && !vehicules.isEmpty(),
                    choisi, maintenant);
            // Input errors come first, then an overlap, then a validated month; the first one
            // found is shown.
            if (erreur == null && TrajetMain.chevauche(journal, debut, fin, choisi)) {
                erreur = Textes.AJOUT_ERREUR_CHEVAUCHE;
            }
            if (erreur == null && journal.moisValide(YearMonth.from(Journal.jourDe(debut, zone)), zone,
                    RappelJob.moisDitValide(this))) erreur = Textes.AJOUT_ERREUR_MOIS_VALIDE;
            if (erreur != null) {
                retour.setText(erreur);
                return;
            }
            journal.ajouter(TrajetMain.creer(mode[0], debut, fin, metres, choisi, depart.getText().toString(),
                    arrivee.getText().toString(), motif.getText().toString(), maintenant));
            // The flag is reset so only this write's failure stops the save.
            Stockage.echecEcriture = false;
            Stockage.enregistrer(this);
            if (Stockage.echecEcriture) {
                retour.setText(Textes.ECRITURE_ECHOUEE);
                return;
            }
            SynchroJob.planifier(this);
            // montrer(TRAJETS) draws the tab, then trajets redraws it with the notice.
            montrer(TRAJETS);
            trajets(Textes.AJOUT_TRAJET_FAIT);
        });
    }

    private static VehiculesSociete.Vehicule trouverVehicule(List<VehiculesSociete.Vehicule> liste, String id) {
        // A null id matches no vehicle.
        for (VehiculesSociete.Vehicule v : liste) if (v.id.equals(id)) return v;
        return null;
    }

    private EditText etiquete(LinearLayout page, String libelle, int type) {
        EditText champ = champ(libelle, type);
        page.addView(champ, Ui.pleineLargeur(this, 0, 8));
        return champ;
    }

    // ---- Plus : compte, assistance ----

    /** Une rangée de Plus : son titre et son résumé, un toucher ouvre son écran. */
    private void rangee(LinearLayout page, String titre, String resume, View.OnClickListener clic) {
        LinearLayout rangee = Ui.colonne(this);
        int marge = Ui.dp(this, 12);
        rangee.setPadding(marge, marge, marge, marge);
        rangee.setBackground(Ui.fond(Ui.couleur(this, R.color.surface), Ui.dp(this, 8)));
        TextView nom = Ui.texte(this, titre, 18, Ui.couleur(this, R.color.texte), true);
        TextView detail = Ui.texte(this, resume, 14, Ui.couleur(this, R.color.discret), false);
        rangee.addView(nom);
        rangee.addView(detail);
        // The listener is on the row and both texts, so a touch on either text opens the screen
        // too.
        for (View vue : new View[] {rangee, nom, detail}) vue.setOnClickListener(clic);
        page.addView(rangee, Ui.pleineLargeur(this, 0, 8));
    }

    private void section(LinearLayout page, String titre) {
        page.addView(Ui.texte(this, titre, 14, Ui.couleur(this, R.color.encre), true),
                Ui.pleineLargeur(this, 0, 24));
    }

    private void plus() {
        LinearLayout page = page(Textes.ONGLET_PLUS, null);
        section(page, Textes.SECTION_VOITURE);
        // The odometer row appears only with sync; signed out, it leads to the account screen.
        if (Api.synchroActive(this)) {
            boolean connecte = Compte.connecte(this);
            rangee(page, Textes.PLUS_COMPTEUR, connecte ? etatReleve() : Textes.COMPTEUR_HORS_LIGNE, v -> {
                if (connecte) releve();
                else compte(null);
            });
        }
        String voiture = Voiture.nom(this);
        rangee(page, Textes.PLUS_VOITURE, voiture != null ? String.format(Textes.VOITURE_CHOISIE, voiture)
                : Textes.PLUS_AUCUNE_VOITURE, v -> voiture(null));
        rangee(page, Textes.AUTO_TITRE, DemarrageAuto.actif(this) ? Textes.AUTO_RESUME_ACTIF
                : Textes.AUTO_RESUME_COUPE, v -> auto(null));
        rangee(page, Textes.PLUS_SANS_PLAQUE, Textes.PRO_COURT + " · " + Textes.PRIVE_COURT, v -> sansPlaque());
        section(page, Textes.SECTION_LIEUX);
        List<Trajet> recents = Stockage.journal(this).proRecents(System.currentTimeMillis(), ZoneId.systemDefault());
        rangee(page, Textes.PLUS_RECENTS, recents.isEmpty() ? Textes.RECENTS_AUCUN : resume(recents.get(0)),
                v -> montrer(TRAJETS));
        boolean domicile = Domicile.etat(this) == Domicile.Etat.CHOISI;
        String resumeDomicile = domicile ? Textes.PLUS_DOMICILE_INDIQUE : Textes.PLUS_DOMICILE_ABSENT;
        rangee(page, Textes.PLUS_DOMICILE, resumeDomicile, v -> domicile(null));
        rangee(page, Textes.TRAVAIL_TITRE, LieuTravail.choisi(this) ? String.format(Textes.TRAVAIL_ACTUEL,
                LieuTravail.texte(this)) : Textes.TRAVAIL_A_INDIQUER, v -> travail(null));
        rangee(page, Textes.PLUS_MEMOIRE, String.format(Textes.PLUS_LIEUX_RESUME, resumeDomicile,
                MemoireLieux.entrees(this).size()), v -> memoire(null));
        int motifs = ListeMotifs.lire(this).size();
        rangee(page, Textes.LISTE_MOTIFS_TITRE, String.format(motifs == 1 ? Textes.LISTE_MOTIFS_RESUME_UN
                : Textes.LISTE_MOTIFS_RESUME, motifs), v -> listeMotifs(null, true));
        rangee(page, Textes.PLUS_RAPPELS_MOTIF, Textes.PLUS_RAPPELS_MOTIF_RESUME, v -> startActivity(
                new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, SuiviService.CANAL_MOTIF)));
        section(page, Textes.SECTION_COMPTE);
        int attente = Stockage.journal(this).enAttente();
        rangee(page, Textes.PLUS_COMPTE, !Compte.connecte(this) ? Textes.PLUS_NON_CONNECTE
                : attente > 0 ? String.format(Textes.PLUS_EN_ATTENTE, attente) : Textes.PLUS_TOUT_ENVOYE,
                v -> compte(null));
        section(page, Textes.SECTION_ASSISTANCE);
        rangee(page, Textes.SIGNALER, Textes.SIGNALER_TITRE, v -> signaler(Textes.ONGLET_PLUS));
        int nonLus = MesSignalements.nonLus(this);
        rangee(page, Textes.SIGNALEMENTS_TITRE, nonLus == 0 ? Textes.SIGNALEMENTS_RESUME : nonLus == 1
                ? Textes.SIGNALEMENTS_NON_LUS_UN : String.format(Textes.SIGNALEMENTS_NON_LUS, nonLus),
                v -> signalements());
        rangee(page, Textes.NOUVEAUTES_TITRE, Textes.NOUVEAUTES_RESUME, v -> nouveautes());
        rangee(page, Textes.PLUS_LICENCES, Textes.LICENCES_TITRE, v -> licences());
        section(page, Textes.SECTION_EXPORTS);
        rangee(page, Textes.PLUS_MOIS, Textes.EXPORTS_SOUS_TITRE, v -> exports(null));
        if (getResources().getBoolean(R.bool.atelier_badges)) {
            section(page, Textes.SECTION_ATELIER);
            rangee(page, Textes.PLUS_BADGES, Textes.BADGES_AIDE, v -> {
                atelier = Attente.LIRE;
                badges(null);
            });
        }
        // The Plus screen is redrawn only if the report list came back with HTTP 200 and the user
        // is still on this same screen.
        int numero = ecranNumero;
        MesSignalements.rafraichir(this, false, resultat -> {
            if (resultat != null && resultat.code == HttpURLConnection.HTTP_OK && numero == ecranNumero) plus();
        });
    }

    /** Plus > Démarrer sans plaque : le mode du trajet, par le même geste que l'accueil. */
    private void sansPlaque() {
        LinearLayout page = page(Textes.PLUS_SANS_PLAQUE, null);
        ecrire(page, Textes.SANS_PLAQUE_TEXTE, 16, false);
        boutonsDeMode(page);
    }

    /** PRO et PRIVÉ : le geste passe par l'alias, comme le widget. */
    private void boutonsDeMode(LinearLayout page) {
        LinearLayout rangee = Ui.ligne(this);
        rangee.addView(Ui.bouton(this, Textes.PRO_COURT, Ui.couleur(this, R.color.pro_fort),
                Ui.couleur(this, R.color.encre), 24, v -> geste(ConfirmationActivity.GESTE_PRO)),
                Ui.partage(this, 88, 6));
        rangee.addView(Ui.bouton(this, Textes.PRIVE_COURT, Ui.couleur(this, R.color.prive_fort),
                Ui.couleur(this, R.color.encre), 24, v -> geste(ConfirmationActivity.GESTE_PRIVE)),
                Ui.partage(this, 88, 6));
        page.addView(rangee, Ui.pleineLargeur(this, 0, 24));
    }

    /** Plus > Exports : un mois du journal en PDF ou en CSV, dans le fichier que le conducteur choisit. */
    private void exports(String avis) {
        LinearLayout page = page(Textes.EXPORTS_TITRE, avis);
        ecrire(page, Textes.EXPORTS_AIDE, 14, false);
        ZoneId zone = ZoneId.systemDefault();
        TreeSet<YearMonth> mois = new TreeSet<>();
        // Months of every trip, from its start in the local zone. TreeSet sorts and merges them,
        // and the list shows newest first.
        for (Trajet t : Stockage.journal(this).trajets) mois.add(YearMonth.from(Instant.ofEpochMilli(t.debut).atZone(zone)));
        // Each row holds the section title, the button label, the MIME type, and the file name
        // pattern filled with the month's ISO text.
        String[][] formats = {{Textes.EXPORT_PDF_MOIS, Textes.EXPORT_PDF, "application/pdf", "carnet-%s.pdf"},
                {Textes.EXPORT_CSV_MOIS, Textes.EXPORT_CSV, "text/csv", "trajets-%s.csv"}};
        for (String[] format : formats) {
            section(page, format[0]);
            if (mois.isEmpty()) ecrire(page, Textes.RIEN_CE_MOIS, 14, false);
            for (YearMonth m : mois.descendingSet()) {
                ecrire(page, Format.mois(m), 16, true);
                action(page, format[1], v -> {
                    // Month and type wait in fields, because the chosen file arrives later in
                    // onActivityResult.
                    moisExporte = m;
                    typeExporte = format[2];
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(format[2])
                            .putExtra(Intent.EXTRA_TITLE, String.format(format[3], m)), DEMANDE_EXPORT);
                });
            }
        }
    }

    private void exporter(Uri fichier) {
        ZoneId zone = ZoneId.systemDefault();
        try (OutputStream sortie = getContentResolver().openOutputStream(fichier)) {
            // A null stream is treated as a failed export.
            if (sortie == null) throw new IOException("fichier fermé");
            Carnet carnet = new Carnet(Stockage.journal(this), moisExporte, zone);
            // CSV is written as UTF-8 text; otherwise the PDF bytes.
            sortie.write("text/csv".equals(typeExporte) ? carnet.enCsv(zone).getBytes(StandardCharsets.UTF_8)
                    : PdfCarnet.fabriquer(carnet, zone));
            exports(Textes.EXPORT_FAIT);
        } catch (IOException echec) {
            exports(Textes.EXPORT_ECHEC);
        }
    }

    /** Plus > Compte : l'état de la session, les drapeaux de l'envoi et la déconnexion. */
    private void compte(String avis) {
        // Same redirect to login as the home tab when sync is on without a session.
        if (Api.synchroActive(this) && !Compte.sessionRangee(this)) {
            connexion(Ui.couleur(this, R.color.texte));
            return;
        }
        LinearLayout page = page(Textes.COMPTE_TITRE, avis);
        if (!Api.synchroActive(this)) {
            ecrire(page, Textes.COMPTE_FERME, 16, false);
            return;
        }
        String courriel = Compte.lire(this, Compte.COURRIEL);
        ecrire(page, courriel == null ? Textes.CONNECTE_PAR_LE_CARNET
                : String.format(Textes.CONNECTE, courriel), 16, false);
        if (SynchroJob.sessionPerdue) ecrire(page, Textes.SESSION_PERDUE, 14, false);
        if (SynchroJob.compteSuspendu) ecrire(page, Textes.COMPTE_SUSPENDU, 14, false);
        // Trips from another account can be erased, then sync is scheduled and the screen redrawn.
        if (SynchroJob.autreCompte) {
            ecrire(page, Textes.AUTRE_COMPTE, 14, false);
            action(page, Textes.EFFACER_CES_TRAJETS, v -> {
                Stockage.vider(this);
                SynchroJob.planifier(this);
                compte(null);
            });
        }
        action(page, Textes.SE_DECONNECTER, v -> deconnexion(false));
    }

    /** Ce qui n'est pas encore parti : trajets et signalements ; null s'il n'y a rien. */
    private String enAttente(String un, String plusieurs, String signalements) {
        Journal journal = Stockage.journal(this);
        int trajets = journal.enAttente();
        boolean aussi = journal.signalementsEnAttente() > 0;
        // For example, 3 trips and pending reports give the plural text with 3 plus
        // DECONNEXION_SIGNALEMENTS_AUSSI. No trips with reports gives the reports text; nothing
        // pending gives null.
        if (trajets == 0) return aussi ? signalements : null;
        return (trajets == 1 ? un : String.format(plusieurs, trajets))
                + (aussi ? Textes.DECONNEXION_SIGNALEMENTS_AUSSI : "");
    }

    private boolean trajetEnCours() {
        // A trip counts as running when tracking is on or when one can still be resumed.
        return SuiviService.etat() != null || SuiviService.idReprenable(this) != null;
    }

    private void deconnexion(boolean quandMeme) {
        // Sign-out is refused during a trip.
        if (trajetEnCours()) {
            compte(Textes.DECONNEXION_TRAJET_EN_COURS);
            return;
        }
        String attente = enAttente(Textes.DECONNEXION_ATTENTE_UN, Textes.DECONNEXION_ATTENTE,
                Textes.DECONNEXION_SIGNALEMENTS);
        // Pending items are asked about first; DECONNECTER_QUAND_MEME calls again with true to
        // skip this.
        if (!quandMeme && attente != null) {
            LinearLayout page = page(Textes.SE_DECONNECTER, attente);
            action(page, Textes.ENVOYER_D_ABORD, v -> {
                SynchroJob.planifier(this);
                compte(Textes.ENVOI_DEMANDE);
            });
            action(page, Textes.DECONNECTER_QUAND_MEME, v -> deconnexion(true));
            return;
        }
        // The server sign-out comes first, then web storage and the carnet, the widget, the local
        // data, and last the question about the journal.
        Compte.deconnecter(this);
        VueCarnet.viderStockageWeb();
        if (carnet != null) carnet.recharger();
        GalrovoWidget.mettreAJour(this);
        oublierLeCompte();
        apresDeconnexion();
    }

    /** Les données du conducteur déconnecté ; le journal suit la question d'après. */
    private void oublierLeCompte() {
        // La voiture avant le domicile : oublier le domicile coupe aussi le démarrage auto.
        Voiture.oublier(this);
        Domicile.oublier(this);
        LieuTravail.oublier(this);
        VehiculesSociete.oublier(this);
        MemoireLieux.oublierPropositions();
        MesSignalements.oublier(this);
        ListeEmployeur.oublier(this);
        PremierReleve.oublier(this);
        Configuration.oublier(this);
        RappelQuotidien.oublier(this);
        RappelJob.oublier(this);
        MotifReceiver.oublier(this);
        PhotoReleve.effacer(this);
        JournalRecherches.effacer(this);
    }

    /** Déconnecté : ce qui n'est pas parti se garde pour la reconnexion ou s'efface. */
    private void apresDeconnexion() {
        String attente = enAttente(Textes.DECONNECTE_ATTENTE_UN, Textes.DECONNECTE_ATTENTE,
                Textes.DECONNECTE_SIGNALEMENTS);
        // With nothing pending, the home tab is shown straight away.
        if (attente == null) {
            montrer(0);
            return;
        }
        LinearLayout page = page(Textes.SE_DECONNECTER, attente);
        action(page, Textes.GARDER_POUR_RECONNECTER, v -> montrer(0));
        action(page, Textes.EFFACER_DU_TELEPHONE, v -> {
            // Erasing empties the journal on this phone.
            Stockage.vider(this);
            montrer(0);
        });
    }

    /** Un signalement à l'assistance, écrit depuis cet écran. */
    private void signaler(String ecran) {
        LinearLayout page = page(Textes.SIGNALER_TITRE, null);
        ecrire(page, Textes.SIGNALER_AIDE, 14, false);
        RadioGroup categories = new RadioGroup(this);
        for (Signalement.Categorie categorie : Signalement.Categorie.values()) {
            RadioButton choix = new RadioButton(this);
            // Ids are the ordinal plus 1; the send reads the checked id minus 1 back into the
            // enum. check(1) preselects the first category.
            choix.setId(categorie.ordinal() + 1);
            choix.setText(categorie == Signalement.Categorie.BUG ? Textes.SIGNALER_BUG : Textes.SIGNALER_AMELIORATION);
            choix.setTextColor(Ui.couleur(this, R.color.texte));
            categories.addView(choix);
        }
        categories.check(1);
        page.addView(categories, Ui.pleineLargeur(this, 0, 12));
        EditText texte = champ(Textes.SIGNALER_TEXTE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        texte.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Signalement.LONGUEUR_TEXTE)});
        page.addView(texte, Ui.pleineLargeur(this, 0, 12));
        TextView retour = ecrire(page, "", 14, false);
        action(page, Textes.SIGNALER_ENVOYER, v -> {
            String saisi = texte.getText().toString().trim();
            if (saisi.isEmpty()) {
                retour.setText(Textes.SIGNALER_VIDE);
                return;
            }
            // The report is stored in the journal and saved. When signed in, sync sends it;
            // otherwise it waits and the user is told.
            Stockage.journal(this).signalements.add(new Signalement(UUID.randomUUID().toString(),
                    Signalement.Categorie.values()[categories.getCheckedRadioButtonId() - 1], saisi, ecran,
                    versionAppli(), System.currentTimeMillis()));
            Stockage.enregistrer(this);
            texte.setText("");
            if (Compte.connecte(this)) {
                SynchroJob.planifier(this);
                retour.setText(Textes.SIGNALER_MERCI);
            } else {
                retour.setText(Textes.SIGNALER_HORS_LIGNE);
            }
        });
    }

    private PackageInfo paquet() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException impossible) {
            // The lookup is for this app's own package; a failure becomes an unchecked exception.
            throw new IllegalStateException(impossible);
        }
    }

    private String versionAppli() {
        PackageInfo paquet = paquet();
        // Version name and long version code, sent with a report.
        return String.format(Textes.VERSION_APPLI, paquet.versionName, paquet.getLongVersionCode());
    }

    /** Mes signalements : la copie gardée, puis la liste relue sur le serveur. */
    private void signalements() {
        LinearLayout page = page(Textes.SIGNALEMENTS_TITRE, null);
        action(page, Textes.SIGNALER, v -> signaler(Textes.SIGNALEMENTS_TITRE));
        TextView etat = ecrire(page, Textes.SIGNALEMENTS_CHARGEMENT, 14, false);
        LinearLayout liste = Ui.colonne(this);
        page.addView(liste, Ui.pleineLargeur(this, 0, 0));
        // The saved copy shows first; a good answer from the server replaces it.
        ListeSignalements copie = MesSignalements.copie(this);
        if (copie != null) lister(liste, copie);
        int numero = ecranNumero;
        MesSignalements.rafraichir(this, true, resultat -> {
            if (numero != ecranNumero) return;
            // null means no session; 401 a lost session; offline or 5xx a network or server
            // problem; any other code not 200 a closed service; 200 the list.
            if (resultat == null) {
                etat.setText(Textes.SIGNALEMENTS_SANS_SESSION);
            } else if (resultat.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                etat.setText(Textes.SIGNALEMENTS_SESSION);
            } else if (resultat.code == MesSignalements.HORS_LIGNE || resultat.code >= 500) {
                etat.setText(Textes.SIGNALEMENTS_HORS_LIGNE);
            } else if (resultat.code != HttpURLConnection.HTTP_OK) {
                etat.setText(Textes.SIGNALEMENTS_FERME);
            } else {
                etat.setText(resultat.liste.elements.isEmpty() ? Textes.SIGNALEMENTS_VIDE : "");
                liste.removeAllViews();
                lister(liste, resultat.liste);
                // Unread answers are marked read, then the list is redrawn from the copy if the
                // screen is still the same.
                if (resultat.liste.nonLus() > 0) {
                    MesSignalements.marquerLus(this, () -> {
                        if (numero == ecranNumero) {
                            liste.removeAllViews();
                            lister(liste, MesSignalements.copie(this));
                        }
                    });
                }
            }
        });
    }

    private void lister(LinearLayout liste, ListeSignalements signalements) {
        ZoneId zone = ZoneId.systemDefault();
        for (ListeSignalements.Element e : signalements.elements) {
            ecrire(liste, String.format(Textes.SIGNALEMENTS_ENVOYE_LE, Format.date(e.creeLe, zone),
                    Format.heure(e.creeLe, zone)), 14, true);
            if (e.nonLu) ecrire(liste, Textes.SIGNALEMENTS_NOUVELLE, 14, true);
            ecrire(liste, e.texte, 16, false);
            if (e.reponse != null) {
                ecrire(liste, e.reponduLe > 0 ? String.format(Textes.SIGNALEMENTS_REPONSE_DU,
                        Format.date(e.reponduLe, zone)) : Textes.SIGNALEMENTS_REPONSE, 14, true);
                ecrire(liste, e.reponse, 16, false);
            }
        }
    }

    /** Les nouveautés livrées avec l'appli ; null si elles sont illisibles. */
    private List<Nouveautes.Entree> lireNouveautes() {
        try (InputStream entree = getAssets().open("nouveautes.json")) {
            // A read failure or bad content gives null, and callers show a notice or nothing.
            return Nouveautes.lire(new String(entree.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException illisibles) {
            return null;
        }
    }

    private void nouveautes() {
        LinearLayout page = page(Textes.NOUVEAUTES_TITRE, null);
        List<Nouveautes.Entree> entrees = lireNouveautes();
        if (entrees == null) {
            ecrire(page, Textes.NOUVEAUTES_INDISPONIBLES, 16, false);
            return;
        }
        for (Nouveautes.Entree entree : entrees) {
            ecrire(page, String.format(Textes.NOUVEAUTES_VERSION, entree.version, entree.date), 18, true);
            for (String phrase : entree.conducteur) ecrire(page, "• " + phrase, 16, false);
        }
    }

    /** Au lancement, les nouveautés d'une version pas encore vue, une fois. */
    private void nouveautesAuLancement() {
        PackageInfo paquet = paquet();
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        List<Nouveautes.Entree> entrees = lireNouveautes();
        // Nouveautes.montrer decides from the current version, the last version seen, and whether
        // this is a fresh install (first install time equal to last update time).
        if (entrees != null && Nouveautes.montrer(paquet.versionName, preferences.getString(NOUVEAUTES_VUES, null),
                paquet.firstInstallTime == paquet.lastUpdateTime, entrees)) {
            montrer(PLUS);
            nouveautes();
        }
        // The version is stored in every case, so the news shows at most once per version.
        preferences.edit().putString(NOUVEAUTES_VUES, paquet.versionName).apply();
    }

    /** Les licences du paquet d'adresses livré dans l'appli. */
    private void licences() {
        LinearLayout page = page(Textes.LICENCES_TITRE, null);
        ecrire(page, Textes.LICENCES_AIDE, 14, false);
        ecrire(page, Textes.LICENCES_RECHERCHE, 14, false);
        Adresses base = BaseAdresses.paquetPret();
        if (base == null) {
            ecrire(page, Textes.ADRESSES_CHARGEMENT, 16, false);
            // The screen is redrawn once the pack is read, if the user is still on it.
            int numero = ecranNumero;
            BaseAdresses.quandPret(this, () -> {
                if (numero == ecranNumero) licences();
            });
            return;
        }
        // Each pair is a label and the pack key whose text follows it.
        String[][] champs = {{Textes.LICENCES_SOURCE, "source"}, {Textes.LICENCES_ATTRIBUTION, "attribution"},
                {Textes.LICENCES_LICENCE, "licence"}, {Textes.LICENCES_ZONE, "zone"},
                {Textes.LICENCES_NOMBRE, "nombre"}, {Textes.LICENCES_DATE, "date"}};
        for (String[] champ : champs) ecrire(page, champ[0] + " : " + base.texte(champ[1]), 16, false);
        String licence = base.texte("licence");
        // A link is offered only for a licence Licences.nom knows.
        if (Licences.nom(licence) != null) {
            TextView retour = ecrire(page, "", 14, false);
            action(page, String.format(Textes.LICENCES_TEXTE, Licences.nom(licence)),
                    v -> ouvrirAdresse(Licences.lien(licence), retour, Textes.LICENCES_SANS_NAVIGATEUR));
        }
    }

    /** Ouvre une adresse dans le navigateur ; sans navigateur, l'écrit pour un autre appareil. */
    private void ouvrirAdresse(String adresse, TextView retour, String sansNavigateur) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adresse)));
        } catch (ActivityNotFoundException aucun) {
            // Without a browser, the address is written out so it can be opened on another device.
            retour.setText(String.format(sansNavigateur, adresse));
        }
    }

    // ---- Plus : domicile, lieu de travail, lieux mémorisés, motifs ----

    /** Une question avant d'effacer : oui fait l'action, Annuler revient. */
    private void confirmer(String titre, String question, String oui, Runnable action, Runnable annuler) {
        LinearLayout page = page(titre, null);
        ecrire(page, question, 16, false);
        action(page, oui, v -> action.run());
        action(page, Textes.ANNULER, v -> annuler.run());
    }

    /** Le paquet d'adresses, ou null : l'écran dit qu'il se charge et se redessine une fois prêt. */
    private Adresses paquetOuAttente(LinearLayout page, Runnable redessiner) {
        Adresses base = BaseAdresses.paquetPret();
        // A ready pack is returned. Otherwise a loading line shows, and the screen is redrawn once
        // the pack is read, if still shown.
        if (base != null) return base;
        ecrire(page, Textes.ADRESSES_CHARGEMENT, 16, false);
        int numero = ecranNumero;
        BaseAdresses.quandPret(this, () -> {
            if (numero == ecranNumero) redessiner.run();
        });
        return null;
    }

    /** La recherche d'une rue du paquet, puis son numéro. */
    private final class ChoixRue {
        private final Adresses base;
        private final EditText saisie;
        private final LinearLayout resultats;
        private final LinearLayout choisie;
        private final TextView nom;
        private final EditText numero;
        /**
         * -1 means no street is chosen yet.
         */
        private int rue = -1;
        /** La dernière recherche n'a rien trouvé. */
        private boolean rien;

        ChoixRue(LinearLayout page, Adresses base, String aideNumero) {
            this.base = base;
            saisie = champ(Textes.ADRESSE_RECHERCHE, InputType.TYPE_CLASS_TEXT);
            page.addView(saisie, Ui.pleineLargeur(MainActivity.this, 0, 12));
            resultats = Ui.colonne(MainActivity.this);
            page.addView(resultats, Ui.pleineLargeur(MainActivity.this, 0, 4));
            choisie = Ui.colonne(MainActivity.this);
            nom = ecrire(choisie, "", 16, true);
            // Another street clears the choice and brings back an empty search field.
            action(choisie, Textes.DOMICILE_AUTRE_RUE, v -> {
                rue = -1;
                choisie.setVisibility(View.GONE);
                saisie.setVisibility(View.VISIBLE);
                saisie.setText("");
            });
            numero = champ(Textes.DOMICILE_NUMERO, InputType.TYPE_CLASS_TEXT);
            choisie.addView(numero, Ui.pleineLargeur(MainActivity.this, 0, 8));
            if (aideNumero != null) ecrire(choisie, aideNumero, 14, false);
            choisie.setVisibility(View.GONE);
            page.addView(choisie, Ui.pleineLargeur(MainActivity.this, 0, 4));
            quandSaisi(saisie, this::chercher);
        }

        private void chercher(String texte) {
            resultats.removeAllViews();
            // Same 2-character threshold as ChampLieu; at most 8 streets come back.
            if (texte.trim().length() < 2) return;
            String[] numeroEtRue = Adresses.numeroEtRue(texte);
            RECHERCHE.execute(() -> {
                base.preparerRecherche();
                List<Integer> rues = base.chercherRues(numeroEtRue[1], 8);
                fil.post(() -> {
                    // A result is used only if the field still holds the searched text.
                    if (texte.equals(saisie.getText().toString())) trouvees(rues, numeroEtRue[0]);
                });
            });
        }

        private void trouvees(List<Integer> rues, String numeroSaisi) {
            resultats.removeAllViews();
            rien = rues.isEmpty();
            if (rien) {
                ecrire(resultats, Textes.DOMICILE_RIEN, 14, false);
            } else if (rues.size() == 1) {
                choisir(rues.get(0), numeroSaisi);
            } else {
                for (int trouvee : rues) {
                    TextView ligne = ecrire(resultats, base.nomRue(trouvee) + ", " + base.localiteDeLaRue(trouvee),
                            16, false);
                    ligne.setOnClickListener(v -> choisir(trouvee, numeroSaisi));
                }
                ecrire(resultats, Textes.DOMICILE_PRECISER, 14, false);
            }
        }

        private void choisir(int trouvee, String numeroSaisi) {
            rue = trouvee;
            resultats.removeAllViews();
            nom.setText(String.format(Textes.DOMICILE_CHOISIE, base.nomRue(rue) + ", " + base.localiteDeLaRue(rue)));
            numero.setText(numeroSaisi);
            saisie.setVisibility(View.GONE);
            choisie.setVisibility(View.VISIBLE);
        }

        /** Le numéro tel que le paquet l'écrit, "" sans numéro, null s'il n'y est pas. */
        String numeroConnu() {
            String saisi = numero.getText().toString().trim();
            // An empty number gives "" (no number). Otherwise the pack's spelling, or null when
            // the pack lacks it.
            return saisi.isEmpty() ? "" : base.numeroConnu(rue, saisi);
        }

        /** « n rue, localité », comme les lieux du paquet. */
        String texte() {
            String connu = numeroConnu();
            // For example, number 12 gives "12 street, town". An empty or unknown number gives
            // "street, town".
            return (connu == null || connu.isEmpty() ? "" : connu + " ") + base.nomRue(rue) + ", "
                    + base.localiteDeLaRue(rue);
        }
    }

    /** Domicile et lieu de travail se choisissent de la même façon. */
    private interface Choix {
        void enregistrer(String numero, String rue, String localite);
    }

    private void lieuDuConducteur(LinearLayout page, TextView retour, String aideNumero, String enregistrer,
            Runnable redessiner, Choix choix) {
        Adresses base = paquetOuAttente(page, redessiner);
        if (base == null) return;
        ChoixRue recherche = new ChoixRue(page, base, aideNumero);
        page.addView(retour);
        action(page, enregistrer, v -> {
            // A click does nothing until a street is chosen. An unknown number is refused; "" is
            // allowed as no number.
            if (recherche.rue < 0) return;
            String numero = recherche.numeroConnu();
            if (numero == null) {
                retour.setText(Textes.DOMICILE_NUMERO_INCONNU);
                return;
            }
            choix.enregistrer(numero, base.nomRue(recherche.rue), base.localiteDeLaRue(recherche.rue));
        });
    }

    /** La page d'un lieu du conducteur ; à son étape de l'assistant, avec le texte de l'étape et la suite. */
    private LinearLayout pageLieu(int etape, String titreAssistant, String texteAssistant, String titre, String avis) {
        // Outside setup, or at another step, this is a plain page. At its own step the page adds
        // the step number, the step text and a continue button.
        if (!Configuration.enCours(this) || Configuration.etape(this) != etape) return page(titre, avis);
        LinearLayout page = page(titreAssistant, avis);
        ecrire(page, String.format(Textes.CONFIG_ETAPE, etape), 14, false);
        ecrire(page, texteAssistant, 16, false);
        action(page, Textes.CONFIG_CONTINUER, v -> etapeSuivante());
        return page;
    }

    private void domicile(String avis) {
        LinearLayout page = pageLieu(2, Textes.CONFIG_DOMICILE_TITRE, Textes.CONFIG_DOMICILE_TEXTE,
                Textes.DOMICILE_TITRE, avis);
        ecrire(page, Textes.DOMICILE_AIDE, 14, false);
        Domicile.Etat etat = Domicile.etat(this);
        if (etat == Domicile.Etat.CHOISI) {
            ecrire(page, String.format(Textes.DOMICILE_ACTUEL, Domicile.texte(this)), 16, true);
            ecrire(page, Textes.DOMICILE_NOTE, 14, false);
        } else {
            ecrire(page, etat == Domicile.Etat.AUCUN ? Textes.DOMICILE_AUCUN : Textes.DOMICILE_NON_DIT, 16, false);
        }
        if (BaseAdresses.domicileIntrouvable(this)) ecrire(page, Textes.DOMICILE_INTROUVABLE, 14, false);
        TextView retour = Ui.texte(this, "", 14, Ui.couleur(this, R.color.alerte), false);
        lieuDuConducteur(page, retour, Textes.DOMICILE_NUMERO_AIDE, Textes.DOMICILE_ENREGISTRER,
                () -> domicile(avis), (numero, rue, localite) -> {
                    Domicile.choisir(this, numero, rue, localite);
                    domicile(Textes.DOMICILE_ENREGISTRE);
                });
        // "No home" asks first; Continue records it, Cancel comes back.
        action(page, Textes.DOMICILE_PAS_DE_DOMICILE, v -> confirmer(Textes.DOMICILE_TITRE,
                Textes.DOMICILE_PAS_CONFIRMER, Textes.CONTINUER, () -> {
                    Domicile.aucun(this);
                    domicile(null);
                }, () -> domicile(null)));
        if (etat == Domicile.Etat.CHOISI) {
            action(page, Textes.DOMICILE_EFFACER, v -> confirmer(Textes.DOMICILE_TITRE,
                    Textes.DOMICILE_EFFACER_CONFIRMER, Textes.DOMICILE_EFFACER, () -> {
                        Domicile.oublier(this);
                        domicile(null);
                    }, () -> domicile(null)));
        }
    }

    private void travail(String avis) {
        LinearLayout page = pageLieu(3, Textes.CONFIG_TRAVAIL_TITRE, Textes.CONFIG_TRAVAIL_TEXTE,
                Textes.TRAVAIL_TITRE, avis);
        ecrire(page, Textes.TRAVAIL_AIDE, 14, false);
        boolean choisi = LieuTravail.choisi(this);
        ecrire(page, choisi ? String.format(Textes.TRAVAIL_ACTUEL, LieuTravail.texte(this))
                : Textes.TRAVAIL_NON_DIT, 16, choisi);
        ecrire(page, Textes.TRAVAIL_NOTE, 14, false);
        TextView retour = Ui.texte(this, "", 14, Ui.couleur(this, R.color.alerte), false);
        lieuDuConducteur(page, retour, Textes.TRAVAIL_NUMERO_AIDE, Textes.TRAVAIL_ENREGISTRER,
                () -> travail(avis), (numero, rue, localite) -> {
                    LieuTravail.choisir(this, numero, rue, localite);
                    travail(Textes.TRAVAIL_ENREGISTRE);
                });
        if (choisi) {
            action(page, Textes.TRAVAIL_EFFACER, v -> confirmer(Textes.TRAVAIL_TITRE,
                    Textes.TRAVAIL_EFFACER_CONFIRMER, Textes.TRAVAIL_EFFACER, () -> {
                        LieuTravail.oublier(this);
                        travail(null);
                    }, () -> travail(null)));
        }
    }

    /** Mes lieux mémorisés, et en lecture seule ceux de l'employeur. */
    private void memoire(String avis) {
        LinearLayout page = page(Textes.PLUS_MEMOIRE, avis);
        ecrire(page, Textes.MEMOIRE_AIDE, 14, false);
        if (MemoireLieux.memoire(this) == null) {
            ecrire(page, Textes.MEMOIRE_ILLISIBLE, 16, false);
        } else {
            // A copy of the entries is drawn from.
            List<LieuxMemorises.Entree> entrees = new ArrayList<>(MemoireLieux.entrees(this));
            if (entrees.isEmpty()) ecrire(page, Textes.MEMOIRE_VIDE, 16, false);
            for (LieuxMemorises.Entree entree : entrees) {
                if (entree.libelle != null) ecrire(page, entree.libelle, 16, true);
                ecrire(page, entree.texte, 16, false);
                // The origin text says whether the user added the place, took it from a contact,
                // or it was kept from a trip with its last use.
                ecrire(page, LieuxMemorises.ORIGINE_VOUS.equals(entree.origine) ? Textes.LIEU_AJOUTE
                        : LieuxMemorises.ORIGINE_CONTACT.equals(entree.origine) ? Textes.LIEU_CONTACT
                        : String.format(Textes.LIEU_RETENU, entree.dernierUsage), 14, false);
                ecrire(page, entree.motif == null ? Textes.LIEU_SANS_MOTIF
                        : String.format(Textes.LIEU_MOTIF_ACTUEL, entree.motif), 14, false);
                action(page, Textes.LIEU_CHOISIR_MOTIF, v -> motifDuLieu(entree));
                action(page, Textes.MEMOIRE_SUPPRIMER, v -> {
                    MemoireLieux.supprimer(this, entree.id);
                    memoire(null);
                });
            }
            action(page, Textes.AJOUTER_UN_LIEU, v -> ajoutLieu(null));
            action(page, Textes.MEMOIRE_AJOUTER_CONTACT, v -> contact(null));
            if (!entrees.isEmpty()) {
                action(page, Textes.MEMOIRE_TOUT_EFFACER, v -> confirmer(Textes.PLUS_MEMOIRE,
                        Textes.MEMOIRE_TOUT_EFFACER_CONFIRMER, Textes.MEMOIRE_TOUT_EFFACER, () -> {
                            MemoireLieux.toutEffacer(this);
                            memoire(null);
                        }, () -> memoire(null)));
            }
        }
        // The employer's list is refreshed and shown read-only below the user's places.
        ListeEmployeur.rafraichir(this, true);
        List<LieuxEmployeur.Lieu> employeur = ListeEmployeur.lieux(this);
        if (!employeur.isEmpty()) {
            ecrire(page, String.format(Textes.MEMOIRE_LISTE, employeur.size()), 14, true);
            for (LieuxEmployeur.Lieu lieu : employeur) {
                ecrire(page, lieu.libelle + " — " + lieu.texte + (lieu.motif == null ? ""
                        : " — " + String.format(Textes.LIEU_MOTIF_ACTUEL, lieu.motif)), 14, false);
            }
        }
    }

    private void motifDuLieu(LieuxMemorises.Entree entree) {
        LinearLayout page = page(String.format(Textes.LIEU_MOTIF_TITRE,
                entree.libelle != null ? entree.libelle : entree.texte), null);
        MenuMotif menu = menuMotif(page, entree.motif);
        action(page, Textes.ENREGISTRER, v -> {
            MemoireLieux.changerMotif(this, entree.id, menu.valeur());
            memoire(null);
        });
    }

    /** Un lieu ne se mémorise pas sans domicile connu, ni près de lui. */
    private boolean memorisable(String texte, Adresses base) {
        // A place needs points in the pack, none of them near home; without a home presDuDomicile
        // finds none near.
        List<double[]> points = base.pointsDuLieu(texte);
        return points != null && !presDuDomicile(points);
    }

    private void ajoutLieu(String avis) {
        LinearLayout page = page(Textes.AJOUTER_UN_LIEU, avis);
        // Adding a place is refused until a home is chosen.
        if (Domicile.etat(this) != Domicile.Etat.CHOISI) {
            ecrire(page, Textes.MEMOIRE_SANS_DOMICILE, 16, false);
            return;
        }
        Adresses base = paquetOuAttente(page, () -> ajoutLieu(avis));
        if (base == null) return;
        EditText nom = champ(Textes.AJOUT_NOM, InputType.TYPE_CLASS_TEXT);
        page.addView(nom, Ui.pleineLargeur(this, 0, 12));
        ecrire(page, Textes.AJOUT_NOM_AIDE, 14, false);
        ecrire(page, Textes.AJOUT_ADRESSE, 14, true);
        ChoixRue recherche = new ChoixRue(page, base, null);
        TextView retour = ecrire(page, "", 14, false);
        action(page, Textes.AJOUT_VALIDER, v -> {
            // Checks in order: a name, a street, then distance from home.
            if (nom.getText().toString().trim().isEmpty()) {
                retour.setText(Textes.AJOUT_SANS_NOM);
            } else if (recherche.rue < 0) {
                retour.setText(recherche.rien ? Textes.AJOUT_AUCUNE_ADRESSE : Textes.AJOUT_CHOISIR_ADRESSE);
            } else if (!memorisable(recherche.texte(), base)) {
                retour.setText(Textes.AJOUT_PRES_DU_DOMICILE);
            } else {
                MemoireLieux.ajouter(this, nom.getText().toString().trim(), recherche.texte(),
                        LieuxMemorises.ORIGINE_VOUS);
                memoire(Textes.AJOUT_FAIT);
            }
        });
    }

    /** L'adresse d'un contact, choisie dans le carnet d'adresses du téléphone. */
    private void contact(String avis) {
        LinearLayout page = page(Textes.MEMOIRE_AJOUTER_CONTACT, avis);
        if (Domicile.etat(this) != Domicile.Etat.CHOISI) {
            ecrire(page, Textes.MEMOIRE_SANS_DOMICILE, 16, false);
            return;
        }
        ecrire(page, Textes.MEMOIRE_CONTACT_AVERTISSEMENT, 14, false);
        action(page, Textes.MEMOIRE_CONTACT_CHOISIR, v -> {
            try {
                // Le choix donne accès à cette seule adresse : pas besoin de READ_CONTACTS.
                startActivityForResult(new Intent(Intent.ACTION_PICK)
                        .setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE), DEMANDE_CONTACT);
            } catch (ActivityNotFoundException aucun) {
                // Without a contacts app, the screen comes back with a notice.
                contact(Textes.MEMOIRE_CONTACT_INDISPONIBLE);
            }
        });
    }

    @Override protected void onActivityResult(int demande, int resultat, Intent donnees) {
        super.onActivityResult(demande, resultat, donnees);
        // The photo answer is handled whatever its result code; the export needs OK, a file and a
        // month.
        if (demande == DEMANDE_PHOTO) photoPrise(resultat);
        if (demande == DEMANDE_EXPORT && resultat == RESULT_OK && donnees != null && donnees.getData() != null
                && moisExporte != null) {
            exporter(donnees.getData());
        }
        if (demande != DEMANDE_CONTACT || resultat != RESULT_OK || donnees == null || donnees.getData() == null) {
            return;
        }
        // Set to PLUS because the screens built below belong to that tab.
        onglet = PLUS;
        String[] colonnes = {ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS};
        String[] valeurs = new String[colonnes.length];
        // The columns are read in order into valeurs, which stay null when there is no row.
        try (Cursor ligne = getContentResolver().query(donnees.getData(), colonnes, null, null, null)) {
            if (ligne != null && ligne.moveToFirst()) {
                for (int i = 0; i < colonnes.length; i++) valeurs[i] = ligne.getString(i);
            }
        }
        // Street and town come from the contact's street, city and formatted address.
        String[] rueEtVille = LieuxMemorises.rueEtVille(valeurs[1], valeurs[2], valeurs[3]);
        Adresses base = BaseAdresses.paquetPret();
        if (rueEtVille == null) {
            contact(Textes.MEMOIRE_CONTACT_SANS_ADRESSE);
            return;
        }
        String[] dansLaBase = base == null ? null : base.adresseDeLaBase(rueEtVille[0], rueEtVille[1]);
        // The address is kept only when the pack finds it, its second field is "1", and it is
        // memorisable.
        if (dansLaBase == null || !"1".equals(dansLaBase[1]) || !memorisable(dansLaBase[0], base)) {
            contact(Textes.MEMOIRE_CONTACT_HORS_BASE);
            return;
        }
        MemoireLieux.ajouter(this, valeurs[0], dansLaBase[0], LieuxMemorises.ORIGINE_CONTACT);
        memoire(Textes.MEMOIRE_CONTACT_AJOUTE);
    }

    /** Mes motifs : la liste du menu, la même que sur l'espace web. */
    private void listeMotifs(String avis, boolean relire) {
        LinearLayout page = page(Textes.LISTE_MOTIFS_TITRE, avis);
        ecrire(page, Textes.LISTE_MOTIFS_AIDE, 14, false);
        ecrire(page, Textes.LISTE_MOTIFS_NOTE, 14, false);
        List<String> motifs = ListeMotifs.lire(this);
        for (int i = 0; i < motifs.size(); i++) {
            int rang = i;
            ecrire(page, motifs.get(i), 16, true);
            LinearLayout boutons = Ui.ligne(this);
            boutons.addView(Ui.bouton(this, Textes.RENOMMER, Ui.couleur(this, R.color.surface),
                    Ui.couleur(this, R.color.texte), 14, v -> nomDeMotif(Textes.RENOMMER_MOTIF, motifs.get(rang),
                            nom -> {
                                // Rename, remove and add each build a new copy of the list and
                                // send it. The shown list changes only when the answer redraws it.
                                List<String> liste = new ArrayList<>(motifs);
                                liste.set(rang, nom);
                                return liste;
                            })), Ui.partage(this, 44, 4));
            boutons.addView(Ui.bouton(this, Textes.RETIRER, Ui.couleur(this, R.color.surface),
                    Ui.couleur(this, R.color.texte), 14, v -> {
                        List<String> liste = new ArrayList<>(motifs);
                        liste.remove(rang);
                        envoyerMotifs(liste);
                    }), Ui.partage(this, 44, 4));
            page.addView(boutons, Ui.pleineLargeur(this, 0, 4));
        }
        action(page, Textes.AJOUTER_MOTIF, v -> nomDeMotif(Textes.AJOUTER_MOTIF, "", nom -> {
            List<String> liste = new ArrayList<>(motifs);
            liste.add(nom);
            return liste;
        }));
        int numero = ecranNumero;
        if (relire) {
            // The server is asked once. A change redraws with relire false, so the redraw does not
            // ask again.
            ListeMotifs.rafraichir(this, change -> {
                if (change && numero == ecranNumero) listeMotifs(avis, false);
            });
        }
    }

    /** Le nom d'un motif à ajouter ou à renommer ; nouvelle en fait la liste à envoyer. */
    private void nomDeMotif(String titre, String actuel, Function<String, List<String>> nouvelle) {
        LinearLayout page = page(titre, null);
        EditText nom = champ(Textes.MOTIF_NOM, InputType.TYPE_CLASS_TEXT);
        nom.setText(actuel);
        page.addView(nom, Ui.pleineLargeur(this, 0, 12));
        action(page, Textes.ENREGISTRER, v -> {
            String saisi = nom.getText().toString().trim();
            // Un motif vide n'est pas envoyé : la liste reste telle quelle.
            if (saisi.isEmpty()) listeMotifs(null, false);
            else envoyerMotifs(nouvelle.apply(saisi));
        });
        action(page, Textes.ANNULER, v -> listeMotifs(null, false));
    }

    private void envoyerMotifs(List<String> liste) {
        // The answer redraws the list with a success notice or the error.
        ListeMotifs.enregistrer(this, liste, erreur -> listeMotifs(erreur == null
                ? Textes.LISTE_MOTIFS_ENREGISTREE : erreur, false));
    }

    // ---- ma voiture et le démarrage automatique ----

    /** Les réglages de l'appli dans Android : autorisations, batterie. */
    private void reglagesAppli() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /** Plus > Ma voiture : le Bluetooth de la voiture, qui propose ou démarre le trajet. */
    private void voiture(String avis) {
        LinearLayout page = page(Textes.PLUS_VOITURE, avis);
        // After a refused permission, a button opens the app's settings.
        if (Textes.VOITURE_PERMISSION_REFUSEE.equals(avis)) action(page, Textes.OUVRIR_REGLAGES, v -> reglagesAppli());
        ecrire(page, Textes.VOITURE_AIDE, 14, false);
        String nom = Voiture.nom(this);
        ecrire(page, nom != null ? String.format(Textes.VOITURE_CHOISIE, nom) : Textes.VOITURE_AUCUNE, 16, true);
        if (!SuiviService.notificationsVisibles(this)) ecrire(page, Textes.VOITURE_NOTIFS_COUPEES, 14, false);
        action(page, nom == null ? Textes.VOITURE_CHOISIR : Textes.VOITURE_CHANGER, v -> choisirVoiture());
        if (nom != null) {
            action(page, Textes.VOITURE_OUBLIER, v -> {
                Voiture.oublier(this);
                voiture(null);
            });
        }
    }

    /** La liste des appareils appairés, après l'autorisation « Appareils à proximité ». */
    private void choisirVoiture() {
        // The permission answer comes back in onRequestPermissionsResult under DEMANDE_PROXIMITE.
        if (Voiture.autorise(this)) voitures();
        else requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, DEMANDE_PROXIMITE);
    }

    /** Les appareils appairés, ceux connectés d'abord ; un toucher choisit la voiture. */
    private void voitures() {
        LinearLayout page = page(Textes.VOITURE_CHOISIR, null);
        sortieAssistant(page);
        List<String[]> appareils = new ArrayList<>();
        BluetoothManager bluetooth = getSystemService(BluetoothManager.class);
        BluetoothAdapter adaptateur = bluetooth == null ? null : bluetooth.getAdapter();
        try {
            if (adaptateur != null) {
                for (BluetoothDevice appareil : adaptateur.getBondedDevices()) {
                    appareils.add(new String[] {appareil.getName(), appareil.getAddress()});
                }
            }
        } catch (SecurityException refus) {
            // A SecurityException while reading paired devices empties the list, so the no-device
            // notice shows.
            appareils.clear();
        }
        if (appareils.isEmpty()) {
            ecrire(page, Textes.VOITURE_AUCUN_APPAIRE, 16, false);
            return;
        }
        // The connected list arrives later; it is used only if the screen is still the same.
        int numero = ecranNumero;
        Voiture.connectes(this, connectes -> {
            if (numero != ecranNumero) return;
            List<String> noms = new ArrayList<>();
            // Each row gives an index into appareils and the label to show.
            for (String[] rang : RegleVoiture.libelles(appareils, connectes)) {
                String[] appareil = appareils.get(Integer.parseInt(rang[0]));
                // When a name was already listed, a note about same-named devices comes before the
                // second one.
                if (noms.contains(appareil[0])) ecrire(page, Textes.VOITURE_HOMONYMES, 14, false);
                noms.add(appareil[0]);
                action(page, rang[1], v -> {
                    // A device without a name is stored with its address as the name.
                    Voiture.choisir(this, appareil[1], appareil[0] == null ? appareil[1] : appareil[0]);
                    // During setup, choosing the car moves to the next permission.
                    if (Configuration.enCours(this)) autorisationSuivante(null);
                    else voiture(null);
                });
            }
        });
    }

    /** Plus > Démarrage automatique : l'état de l'option, puis l'activer ou la couper. */
    private void auto(String avis) {
        // During setup, this screen is replaced by the next permission step, keeping the notice.
        if (Configuration.enCours(this)) {
            autorisationSuivante(avis);
            return;
        }
        LinearLayout page = page(Textes.AUTO_TITRE, avis);
        if (Textes.AUTO_PLUS_DE_DEMANDE.equals(avis)) action(page, Textes.OUVRIR_REGLAGES, v -> reglagesAppli());
        if (DemarrageAuto.actif(this)) {
            ecrire(page, Textes.AUTO_RESUME_ACTIF, 16, true);
            if (!DemarrageAuto.pretPourUnTrajet(this)) ecrire(page, Textes.AUTO_MANQUE_CONDITIONS, 14, false);
            if (!DemarrageAuto.batterieNonRestreinte(this)) {
                ecrire(page, Textes.AUTO_MANQUE_BATTERIE, 14, false);
                action(page, Textes.AUTO_REGLER_BATTERIE, v -> reglagesAppli());
            }
            ecrire(page, Textes.AUTO_REGLE, 14, false);
            // A true answer from couper shows AUTO_COUPE_RENDUE.
            action(page, Textes.AUTO_COUPER, v -> auto(DemarrageAuto.couper(this) ? Textes.AUTO_COUPE_RENDUE : null));
        } else {
            ecrire(page, Textes.AUTO_RESUME_COUPE, 16, true);
            // With "Always" still granted after turning off, the user is told to remove it in
            // settings, unless the notice just said so.
            if (DemarrageAuto.toujours(this) && !Textes.AUTO_COUPE_RENDUE.equals(avis)) {
                ecrire(page, Textes.AUTO_RETIRER_DANS_REGLAGES, 14, false);
            }
            action(page, Textes.AUTO_ACTIVER, v -> activerAuto());
        }
    }

    /** Activer : la voiture, puis le domicile, puis ce que l'option fait de la position. */
    private void activerAuto() {
        // activation picks the next thing missing: the car, then the home, else the information
        // page.
        switch (RegleDemarrageAuto.activation(Voiture.adresse(this) != null,
                Domicile.etat(this) == Domicile.Etat.CHOISI, false)) {
            case CHOISIR_VOITURE:
                choisirVoiture();
                break;
            case INDIQUER_DOMICILE: {
                LinearLayout page = page(Textes.AUTO_TITRE, Textes.AUTO_DOMICILE_D_ABORD);
                action(page, Textes.INDIQUER_DOMICILE, v -> domicile(null));
                sortieAssistant(page);
                break;
            }
            default: {
                LinearLayout page = page(Textes.AUTO_TITRE, null);
                ecrire(page, Textes.AUTO_INFO, 16, false);
                action(page, Textes.CONFIG_CONTINUER, v -> demandeAuto(false));
                action(page, Textes.AUTO_PAS_MAINTENANT, v -> demandeAuto(true));
            }
        }
    }

    /** La position, puis la position « Toujours » : deux demandes au plus, puis les réglages. */
    private void demandeAuto(boolean pasMaintenant) {
        // « Toujours » déjà accordée, dans les réglages par exemple : rien à demander.
        if (!pasMaintenant && SuiviService.autorise(this) && DemarrageAuto.toujours(this)) {
            toujoursAccorde();
            return;
        }
        // demande decides from the location permission, "not now", and how many requests were
        // already made.
        switch (RegleDemarrageAuto.demande(SuiviService.autorise(this), pasMaintenant, DemarrageAuto.demandes(this))) {
            case POSITION:
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, DEMANDE_POSITION_AUTO);
                break;
            case TOUJOURS: {
                LinearLayout page = page(Textes.AUTO_TITRE, null);
                ecrire(page, Textes.AUTO_ECRAN_SUIVANT, 16, false);
                CharSequence libelle = getPackageManager().getBackgroundPermissionOptionLabel();
                if (libelle != null && libelle.length() > 0) {
                    ecrire(page, String.format(Textes.AUTO_LIBELLE_SYSTEME, libelle), 14, false);
                }
                action(page, Textes.CONFIG_CONTINUER, v -> {
                    // The request is counted before the system dialog opens.
                    DemarrageAuto.noterDemande(this);
                    requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, DEMANDE_TOUJOURS);
                });
                sortieAssistant(page);
                break;
            }
            case REGLAGES:
                auto(Textes.AUTO_PLUS_DE_DEMANDE);
                break;
            default:
                auto(null);
        }
    }

    private void toujoursAccorde() {
        DemarrageAuto.activer(this);
        // Activated; a battery notice shows when the app is restricted.
        auto(DemarrageAuto.batterieNonRestreinte(this) ? null : Textes.AUTO_BATTERIE);
    }

    // ---- l'assistant de configuration ----

    private void etapeSuivante() {
        Configuration.suivante(this);
        // montrer(0) then shows the next step, or the tabs after the last one.
        montrer(0);
    }

    /** L'étape de l'assistant en cours ; après la dernière, les onglets. */
    private void montrerConfiguration(String avis) {
        if (!Configuration.enCours(this)) montrer(0);
        else configuration(avis);
    }

    private void configuration(String avis) {
        // 1 vehicle, 2 home, 3 workplace; any other step shows the permissions.
        switch (Configuration.etape(this)) {
            case 1: configVehicule(); break;
            case 2: domicile(avis); break;
            case 3: travail(avis); break;
            default: configAutorisation(avis);
        }
    }

    /** Étape 1 : le véhicule que l'employeur a prévu, lu sur le serveur. */
    private void configVehicule() {
        LinearLayout page = page(Textes.CONFIG_VEHICULE_TITRE, null);
        ecrire(page, String.format(Textes.CONFIG_ETAPE, 1), 14, false);
        int numero = ecranNumero;
        // The callback draws only if the screen is still the same.
        VehiculesSociete.rafraichir(this, () -> {
            if (numero != ecranNumero) return;
            VehiculesSociete.Vehicule prevu = trouverVehicule(VehiculesSociete.societe(this),
                    VehiculesSociete.affecte(this));
            if (prevu == null) {
                ecrire(page, Textes.CONFIG_VEHICULE_AUCUN, 16, false);
                action(page, Textes.CONFIG_CONTINUER, v -> etapeSuivante());
                return;
            }
            ecrire(page, String.format(Textes.CONFIG_VEHICULE_PREVU, prevu.nom()), 16, true);
            action(page, Textes.CONFIG_VEHICULE_OUI, v -> etapeSuivante());
            // Saying no shows a notice; the step still moves on.
            action(page, Textes.CONFIG_VEHICULE_NON, v -> {
                LinearLayout suite = page(Textes.CONFIG_VEHICULE_TITRE, Textes.CONFIG_VEHICULE_PAS_LE_BON);
                ecrire(suite, String.format(Textes.CONFIG_ETAPE, 1), 14, false);
                action(suite, Textes.CONFIG_CONTINUER, w -> etapeSuivante());
            });
        });
    }

    /** Dans l'assistant, une page de la voiture ou de l'option garde son chemin vers la suite. */
    private void sortieAssistant(LinearLayout page) {
        if (Configuration.enCours(this)) action(page, Textes.CONFIG_PAS_MAINTENANT, v -> autorisationSuivante(null));
    }

    private void autorisationSuivante(String avis) {
        // Moves to the next permission, then shows it, or the tabs after the last.
        Configuration.autorisationSuivante(this);
        montrerConfiguration(avis);
    }

    /** Étape 4 : les autorisations, une à une. */
    private void configAutorisation(String avis) {
        LinearLayout page = page(Textes.CONFIG_AUTORISATIONS_TITRE, avis);
        ecrire(page, String.format(Textes.CONFIG_ETAPE, 4), 14, false);
        if (Textes.CONFIG_REFUSEE.equals(avis)) action(page, Textes.CONFIG_OUVRIR_REGLAGES, v -> reglagesAppli());
        // 0 location, 1 notifications, 2 proximity then the car, 3 "Always" location through
        // activerAuto, 4 NFC, anything after the battery.
        switch (Configuration.autorisation(this)) {
            case 0:
                demandeConfig(page, Textes.CONFIG_POSITION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case 1:
                demandeConfig(page, Textes.CONFIG_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);
                break;
            case 2:
                // The car list needs the proximity permission first.
                if (!Voiture.autorise(this)) {
                    demandeConfig(page, Textes.CONFIG_PROXIMITE, Manifest.permission.BLUETOOTH_CONNECT);
                    break;
                }
                ecrire(page, Textes.CONFIG_BLUETOOTH, 16, false);
                action(page, Textes.CONFIG_BLUETOOTH_CHOISIR, v -> voitures());
                action(page, Textes.CONFIG_PAS_MAINTENANT, v -> autorisationSuivante(null));
                break;
            case 3:
                ecrire(page, Textes.CONFIG_POSITION_TOUJOURS, 16, false);
                action(page, Textes.CONFIG_AUTORISER, v -> activerAuto());
                action(page, Textes.CONFIG_PAS_MAINTENANT, v -> autorisationSuivante(null));
                break;
            case 4: {
                NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
                ecrire(page, nfc == null ? Textes.CONFIG_NFC_ABSENT : Textes.CONFIG_NFC, 16, false);
                if (nfc != null && !nfc.isEnabled()) {
                    action(page, Textes.CONFIG_NFC_OUVRIR, v -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)));
                }
                action(page, Textes.CONFIG_CONTINUER, v -> autorisationSuivante(null));
                break;
            }
            default:
                ecrire(page, Textes.CONFIG_BATTERIE, 16, false);
                if (!DemarrageAuto.batterieNonRestreinte(this)) {
                    action(page, Textes.CONFIG_BATTERIE_OUVRIR, v -> reglagesAppli());
                }
                action(page, Textes.CONFIG_CONTINUER, v -> autorisationSuivante(null));
        }
    }

    private void demandeConfig(LinearLayout page, String texte, String... autorisations) {
        ecrire(page, texte, 16, false);
        action(page, Textes.CONFIG_AUTORISER, v -> requestPermissions(autorisations, DEMANDE_CONFIG));
        action(page, Textes.CONFIG_PLUS_TARD, v -> autorisationSuivante(null));
    }

    // ---- l'atelier des badges ----

    /** Tant que l'atelier est à l'écran, un badge posé ne démarre aucun trajet. */
    private void allumerLecteur() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null) return;
        // The reader callback does not run on the main thread, so views are touched through
        // runOnUiThread. All four NFC technologies are read.
        nfc.enableReaderMode(this, badge -> runOnUiThread(() -> badgePose(badge)), NfcAdapter.FLAG_READER_NFC_A
                | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        lecteur = true;
    }

    private void eteindreLecteur() {
        if (!lecteur) return;
        // The flag is cleared before turning the reader off; with no adapter, only the flag
        // changes.
        lecteur = false;
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) nfc.disableReaderMode(this);
    }

    private static String picto(Mode mode) {
        return mode == Mode.PRO ? Textes.PICTO_PRO : Textes.PICTO_PRIVE;
    }

    private static String description(Badges.Lecture lecture) {
        String cote = lecture.mode == Mode.PRO ? Textes.PRO_COURT : Textes.PRIVE_COURT;
        return lecture.numero != null ? String.format(Textes.BADGE_DESCRIPTION, cote, lecture.numero)
                : String.format(Textes.BADGE_DESCRIPTION_SANS_NUMERO, cote);
    }

    /** Plus > Badges NFC : écrire, relire et verrouiller un badge de la plaque. */
    private void badges(String avis) {
        LinearLayout page = page(Textes.PLUS_BADGES, avis);
        ecrire(page, Textes.BADGES_AIDE, 14, false);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc == null) {
            ecrire(page, Textes.NFC_ABSENT, 16, true);
            return;
        }
        // With NFC off, a notice shows but the reader is still armed.
        if (!nfc.isEnabled()) ecrire(page, Textes.NFC_COUPE, 16, true);
        allumerLecteur();
        EditText numero = champ(Textes.BADGE_NUMERO, InputType.TYPE_CLASS_TEXT);
        page.addView(numero, Ui.pleineLargeur(this, 0, 12));
        action(page, Textes.BADGE_ECRIRE_PRO, v -> preparerBadge(numero, Mode.PRO));
        action(page, Textes.BADGE_ECRIRE_PRIVE, v -> preparerBadge(numero, Mode.PRIVE));
        // Locking is offered only after a successful reread.
        if (atelier == Attente.RELU) {
            action(page, Textes.BADGE_VERROUILLER, v -> confirmer(Textes.PLUS_BADGES,
                    String.format(Textes.BADGE_VERROUILLER_QUESTION, description(attendu), picto(attendu.mode)),
                    Textes.BADGE_VERROUILLER_OUI, () -> {
                        atelier = Attente.VERROUILLER;
                        badges(String.format(Textes.BADGE_APPROCHER_VERROU, picto(attendu.mode), description(attendu)));
                    }, () -> badges(null)));
        }
    }

    private void preparerBadge(EditText champ, Mode mode) {
        String saisie = champ.getText().toString().trim();
        String numero = null;
        // An empty number writes a badge without a number, with a trial note; a typed one must
        // pass numeroPourMode.
        if (!saisie.isEmpty()) {
            numero = Badges.numeroPourMode(saisie, mode);
            if (numero == null) {
                badges(Textes.BADGE_NUMERO_INVALIDE);
                return;
            }
        }
        atelier = Attente.ECRIRE;
        aEcrire = Badges.message(mode, numero, getPackageName());
        // The expected reading is a modifiable badge of this mode and number.
        attendu = new Badges.Lecture(mode, numero, true);
        String approcher = String.format(Textes.BADGE_APPROCHER, picto(mode));
        badges(saisie.isEmpty() ? Textes.BADGE_SANS_NUMERO_ESSAI + "\n" + approcher : approcher);
    }

    /** Un badge posé : ce que l'atelier attendait de lui. */
    private void badgePose(Tag badge) {
        // Outside the workshop, placed badges are ignored here.
        if (atelier == null) return;
        switch (atelier) {
            case ECRIRE: {
                Badges.Ecriture ecriture = Badges.ecrire(badge, aEcrire);
                // A good write moves to RELIRE; a failure goes back to LIRE with its reason.
                atelier = ecriture.resultat == Badges.Resultat.ECRIT ? Attente.RELIRE : Attente.LIRE;
                badges(ecriture.resultat == Badges.Resultat.ECRIT ? Textes.BADGE_ECRIT_A_RELIRE : texteBadge(ecriture));
                break;
            }
            case RELIRE:
                // On a mismatch the step stays RELIRE, so the badge can be read again.
                if (attendu.meme(Badges.lireBadge(badge))) {
                    atelier = Attente.RELU;
                    badges(String.format(Textes.BADGE_ECRIT_A_VERIFIER, description(attendu), picto(attendu.mode)));
                } else {
                    badges(Textes.BADGE_RELU_DIFFERENT);
                }
                break;
            case VERROUILLER: {
                Badges.Ecriture verrou = Badges.verrouiller(badge, attendu);
                // Back to LIRE whatever the lock result.
                atelier = Attente.LIRE;
                badges(verrou.resultat == Badges.Resultat.VERROUILLE
                        ? String.format(Textes.BADGE_VERROUILLE, description(attendu)) : texteBadge(verrou));
                break;
            }
            default: {
                // LIRE and RELU read the badge and describe it.
                Badges.Lecture lu = Badges.lireBadge(badge);
                badges(lu == null ? Textes.BADGE_INCONNU : String.format(lu.modifiable
                        ? Textes.BADGE_LU_MODIFIABLE : Textes.BADGE_LU_VERROUILLE, description(lu)));
            }
        }
    }

    private String texteBadge(Badges.Ecriture ecriture) {
        switch (ecriture.resultat) {
            case NON_VERROUILLABLE: return Textes.BADGE_NON_VERROUILLABLE;
            // An unknown existing content shows as "?".
            case DIFFERENT: return String.format(Textes.BADGE_DIFFERENT,
                    ecriture.existant == null ? "?" : description(ecriture.existant), description(attendu));
            case VERROUILLE_DEJA: return Textes.BADGE_VERROUILLE_DEJA;
            case TROP_PETIT: return Textes.BADGE_TROP_PETIT;
            case INCOMPATIBLE: return Textes.BADGE_INCOMPATIBLE;
            default: return Textes.BADGE_ECHEC;
        }
    }

    // ---- relevé du compteur ----

    /** Un relevé est connu : sur ce téléphone ou pour un de mes véhicules. */
    private boolean releveConnu() {
        // A reading is known when the journal has one or any of the user's vehicles has km.
        if (Stockage.journal(this).dernierReleve() != null) return true;
        for (VehiculesSociete.Vehicule v : VehiculesSociete.miens(this)) if (v.km != null) return true;
        return false;
    }

    /** Où en est le relevé : le premier à faire, celui du jour, ou les jours qui restent. */
    private String etatReleve() {
        ZoneId zone = ZoneId.systemDefault();
        long jours = EcheanceReleve.joursRestants(LocalDate.now(zone));
        // First reading to do, then reading due today, then days left: 0 done, 1 tomorrow, or the
        // count, such as 3.
        return !releveConnu() ? Textes.COMPTEUR_PREMIER_A_FAIRE
                : RappelQuotidien.releveDu(this, zone) ? Textes.RELEVE_BOUTON_A_FAIRE
                : jours == 0 ? Textes.RELEVE_BOUTON_FAIT : jours == 1 ? Textes.RELEVE_BOUTON_DEMAIN
                : String.format(Textes.RELEVE_BOUTON_JOURS, jours);
    }

    /** Sur l'accueil : le bouton du relevé, le véhicule conduit et les trajets qui l'attendent. */
    private void accueilReleve(LinearLayout page) {
        // Shown only when signed in with sync on.
        if (!Api.synchroActive(this) || !Compte.connecte(this)) return;
        action(page, etatReleve(), v -> releve());
        List<VehiculesSociete.Vehicule> flotte = VehiculesSociete.societe(this);
        if (flotte.isEmpty()) return;
        String id = VehiculesSociete.dernier(this) != null ? VehiculesSociete.dernier(this)
                : VehiculesSociete.affecte(this);
        VehiculesSociete.Vehicule conduit = trouverVehicule(flotte, id);
        if (conduit != null) ecrire(page, conduit.nom(), 16, true);
        action(page, Textes.CHOISIR_VEHICULE, v -> vehicules());
        // Trips refused for an undetermined vehicle wait for a choice.
        int attente = sansVehicule().size();
        if (attente > 0) {
            ecrire(page, attente == 1 ? Textes.SANS_VEHICULE_UN : String.format(Textes.SANS_VEHICULE, attente),
                    14, false);
            action(page, Textes.SANS_VEHICULE_CHOISIR, v -> vehicules());
        }
    }

    /** Les trajets refusés faute de véhicule. */
    private List<Trajet> sansVehicule() {
        List<Trajet> trajets = new ArrayList<>();
        for (Trajet t : Stockage.journal(this).trajets) {
            if (Lot.VEHICULE_INDETERMINE.equals(t.refus)) trajets.add(t);
        }
        return trajets;
    }

    /** Le véhicule conduit ; les trajets qui l'attendaient le prennent. */
    private void vehicules() {
        LinearLayout page = page(Textes.CHOISIR_VEHICULE, null);
        for (VehiculesSociete.Vehicule vehicule : VehiculesSociete.societe(this)) {
            action(page, vehicule.nom(), v -> {
                VehiculesSociete.choisir(this, vehicule.id);
                List<Trajet> attente = sansVehicule();
                // The choice goes to the waiting trips, and the journal is saved only if there
                // were any.
                for (Trajet t : attente) t.vehicule = vehicule.id;
                if (!attente.isEmpty()) Stockage.enregistrer(this);
                montrer(0);
            });
        }
    }

    private LinearLayout pageReleve(int etape, String titre, String avis) {
        // onglet becomes RELEVE, so onResume does not rebuild the home tab over this screen.
        onglet = RELEVE;
        // The setup header shows at step 5 while the first reading is required; otherwise the
        // first-reading title, else the given one.
        boolean assistant = Configuration.etape(this) == 5 && PremierReleve.requis(this);
        LinearLayout page = page(assistant ? Textes.CONFIG_RELEVE_TITRE
                : PremierReleve.requis(this) ? Textes.PREMIER_RELEVE_TITRE : titre, avis);
        if (assistant) {
            ecrire(page, String.format(Textes.CONFIG_ETAPE, 5), 14, false);
            ecrire(page, Textes.CONFIG_RELEVE_TEXTE, 14, false);
        }
        ecrire(page, String.format(Textes.RELEVE_ETAPE, etape), 14, false);
        return page;
    }

    /** Ouvre le relevé : la saisie, ou le relevé encore corrigeable. */
    private void releve() {
        Releve dernier = Stockage.journal(this).dernierReleve();
        // A reading still correctable opens step 3 for a correction; otherwise entry.
        if (dernier != null && dernier.corrigeable(System.currentTimeMillis())) releveFait(null);
        else releveSaisie(null);
    }

    private static Long kmSaisis(EditText champ) {
        String saisie = champ.getText().toString().trim();
        // 1 to 9 digits. "0" passes; "-5", "1 000", an empty field and 10 digits are refused. 9
        // digits fit in a long.
        if (!saisie.matches("[0-9]{1,9}")) return null;
        return Long.parseLong(saisie);
    }

    /** Étape 1 : le kilométrage, et le véhicule quand l'employeur en a. */
    private void releveSaisie(String avis) {
        ZoneId zone = ZoneId.systemDefault();
        long maintenant = System.currentTimeMillis();
        LinearLayout page = pageReleve(1, String.format(Textes.RELEVE_DU, Format.jour(maintenant, zone)), avis);
        if (PremierReleve.requis(this)) ecrire(page, Textes.PREMIER_RELEVE_AIDE, 14, false);
        ecrire(page, Textes.COMPTEUR_AIDE, 14, false);
        Releve dernier = Stockage.journal(this).dernierReleve();
        ecrire(page, dernier == null ? Textes.COMPTEUR_PREMIER : String.format(Textes.COMPTEUR_DERNIER,
                dernier.km, Format.date(dernier.le, zone), Format.heure(dernier.le, zone)), 14, false);
        List<VehiculesSociete.Vehicule> flotte = VehiculesSociete.societe(this);
        RadioGroup vehicules = new RadioGroup(this);
        if (!flotte.isEmpty()) {
            ecrire(page, Textes.CHOISIR_VEHICULE_RELEVE, 16, true);
            List<VehiculesSociete.Vehicule> miens = VehiculesSociete.miens(this);
            for (int i = 0; i < flotte.size(); i++) {
                VehiculesSociete.Vehicule vehicule = flotte.get(i);
                VehiculesSociete.Vehicule releve = trouverVehicule(miens, vehicule.id);
                RadioButton choix = new RadioButton(this);
                // Ids are the index plus 1; the assigned vehicle is pre-checked.
                choix.setId(i + 1);
                choix.setText(releve == null || releve.km == null ? vehicule.nom() : vehicule.nom() + "\n"
                        + String.format(Textes.RELEVE_DERNIER_VEHICULE, releve.km, releve.le));
                choix.setTextColor(Ui.couleur(this, R.color.texte));
                vehicules.addView(choix);
                if (vehicule.id.equals(VehiculesSociete.affecte(this))) vehicules.check(i + 1);
            }
            page.addView(vehicules, Ui.pleineLargeur(this, 0, 8));
        }
        EditText km = champ(Textes.RELEVE_KM, InputType.TYPE_CLASS_NUMBER);
        page.addView(km, Ui.pleineLargeur(this, 0, 12));
        if (getResources().getBoolean(R.bool.photo_releve)) ecrire(page, Textes.RELEVE_ENSUITE_PHOTO, 14, false);
        TextView retour = ecrire(page, "", 14, false);
        action(page, Textes.COMPTEUR_ENVOYER, v -> {
            Long saisis = kmSaisis(km);
            if (saisis == null) {
                retour.setText(Textes.COMPTEUR_INVALIDE);
                return;
            }
            // The button stays disabled; every outcome redraws the screen.
            v.setEnabled(false);
            retour.setText(Textes.COMPTEUR_ENVOI);
            // No checked button gives -1 and no vehicle; id 3 gives flotte.get(2).
            int choisi = vehicules.getCheckedRadioButtonId();
            EnvoiReleve.deposer(this, saisis, choisi > 0 ? flotte.get(choisi - 1).id : null, resultat -> {
                if (resultat.issue != EnvoiReleve.Issue.ACQUITTE) {
                    // Any outcome other than acknowledged redraws entry with its text.
                    releveSaisie(issueReleve(resultat.issue, false));
                    return;
                }
                // L'étape du premier relevé avance d'abord : un requis entre-temps la fermerait.
                PremierReleve.releveAcquitte(this);
                // The local reading takes the server's id, the km and the current time.
                Releve nouveau = new Releve(resultat.id, saisis, System.currentTimeMillis());
                Stockage.journal(this).poserReleve(nouveau);
                Stockage.enregistrer(this);
                VehiculesSociete.rafraichir(this, null);
                // Step 2 for the photo when possible, else step 3.
                if (photoPossible(nouveau)) photo(null);
                else releveFait(null);
            });
        });
    }

    private static String issueReleve(EnvoiReleve.Issue issue, boolean correction) {
        switch (issue) {
            case INFERIEUR: return Textes.COMPTEUR_INFERIEUR;
            case RECENT: return Textes.COMPTEUR_RECENT;
            case ECART: return Textes.COMPTEUR_ECART;
            case DELAI: return Textes.COMPTEUR_DELAI;
            case INTROUVABLE: return Textes.COMPTEUR_INTROUVABLE;
            case SUSPENDU: return Textes.COMPTEUR_SUSPENDU;
            case VEHICULE_INDETERMINE: return Textes.COMPTEUR_SANS_VEHICULE;
            // Only network and server issues have correction texts.
            case RESEAU: return correction ? Textes.COMPTEUR_CORRECTION_RESEAU : Textes.COMPTEUR_RESEAU;
            case SERVEUR: return correction ? Textes.COMPTEUR_CORRECTION_SERVEUR : Textes.COMPTEUR_SERVEUR;
            case SESSION_PERDUE: return Textes.COMPTEUR_HORS_LIGNE;
            default: return Textes.COMPTEUR_REFUSE;
        }
    }

    private boolean photoPossible(Releve releve) {
        // The resource allows photos, the reading is still correctable, and no photo is attached
        // yet.
        return getResources().getBoolean(R.bool.photo_releve) && releve.corrigeable(System.currentTimeMillis())
                && releve.photoLe == 0;
    }

    /** Étape 2 : la photo du compteur, jointe au relevé. */
    private void photo(String avis) {
        LinearLayout page = pageReleve(2, Textes.RELEVE_PHOTO_TITRE, avis);
        ecrire(page, Textes.COMPTEUR_PHOTO_CONSIGNE, 14, false);
        action(page, Textes.RELEVE_PHOTO_REPRENDRE, v -> {
            try {
                // Pas de resolveActivity : la visibilité des paquets le cacherait à tort.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, PhotoReleve.cible(this))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), DEMANDE_PHOTO);
            } catch (IOException | ActivityNotFoundException impossible) {
                // A failure preparing the target file, or no camera app, shows a notice.
                photo(Textes.COMPTEUR_PHOTO_IMPOSSIBLE);
            }
        });
        action(page, Textes.RELEVE_PHOTO_PLUS_TARD, v -> {
            // "Later" marks the first reading done without a photo.
            PremierReleve.fait(this);
            releveFait(null);
        });
    }

    private void photoPrise(int resultat) {
        // Set to RELEVE because this runs on return from the camera.
        onglet = RELEVE;
        if (resultat != RESULT_OK) {
            // A cancelled photo's file is removed.
            PhotoReleve.effacer(this);
            photo(null);
            return;
        }
        byte[] octets = PhotoReleve.preparer(this);
        Releve dernier = Stockage.journal(this).dernierReleve();
        if (octets == null) {
            photo(Textes.COMPTEUR_PHOTO_ILLISIBLE);
        } else if (dernier == null || !dernier.corrigeable(System.currentTimeMillis())) {
            // Past the correction delay, the photo cannot be attached.
            releveFait(Textes.COMPTEUR_PHOTO_DELAI);
        } else {
            photo(Textes.COMPTEUR_PHOTO_ENVOI);
            EnvoiReleve.photo(this, dernier.id, octets, envoi -> {
                // Accepted, refused or closed lead to step 3; invalid or not sent return to the
                // photo step.
                switch (envoi.issue) {
                    case PHOTO_ACCEPTEE:
                        dernier.photoLe = System.currentTimeMillis();
                        Stockage.enregistrer(this);
                        releveFait(Textes.COMPTEUR_PHOTO_FAITE);
                        break;
                    case PHOTO_INTERDITE: releveFait(Textes.COMPTEUR_PHOTO_NON_JOINTE); break;
                    case PHOTO_FERMEE: releveFait(Textes.COMPTEUR_PHOTO_FERMEE); break;
                    case INVALIDE: photo(Textes.COMPTEUR_PHOTO_REFUSEE); break;
                    default: photo(Textes.COMPTEUR_PHOTO_PAS_PARTIE);
                }
            });
        }
    }

    /** Étape 3 : le relevé enregistré, corrigeable pendant quinze minutes. */
    private void releveFait(String avis) {
        ZoneId zone = ZoneId.systemDefault();
        LinearLayout page = pageReleve(3, Textes.RELEVE_FAIT_TITRE, avis);
        Releve dernier = Stockage.journal(this).dernierReleve();
        if (dernier != null) {
            // A reading without a server id is saved but not correctable.
            ecrire(page, dernier.id != null ? Textes.COMPTEUR_ENREGISTRE_CORRIGEABLE : Textes.COMPTEUR_ENREGISTRE,
                    16, false);
        }
        if (dernier != null && dernier.id != null && dernier.corrigeable(System.currentTimeMillis())) {
            // The deadline is the reading time plus Releve.CORRECTION_MS.
            ecrire(page, String.format(Textes.RELEVE_FAIT_CORRIGER,
                    Format.heure(dernier.le + Releve.CORRECTION_MS, zone)), 14, false);
            EditText km = champ(Textes.RELEVE_KM, InputType.TYPE_CLASS_NUMBER);
            page.addView(km, Ui.pleineLargeur(this, 0, 8));
            TextView retour = ecrire(page, "", 14, false);
            action(page, Textes.COMPTEUR_CORRIGER, v -> {
                Long saisis = kmSaisis(km);
                if (saisis == null) {
                    retour.setText(Textes.COMPTEUR_INVALIDE);
                    return;
                }
                EnvoiReleve.corriger(this, dernier.id, saisis, resultat -> {
                    if (resultat.issue == EnvoiReleve.Issue.CORRIGE) {
                        // The local km changes only after the server confirms.
                        dernier.km = saisis;
                        Stockage.enregistrer(this);
                        releveFait(Textes.COMPTEUR_CORRIGE);
                    } else {
                        releveFait(issueReleve(resultat.issue, true));
                    }
                });
            });
        }
        action(page, Textes.RELEVE_RETOUR_ACCUEIL, v -> montrer(0));
    }

    @Override protected void onDestroy() {
        // Drops every pending post, refresh and search results alike, so none runs on a destroyed
        // activity.
        fil.removeCallbacksAndMessages(null);
        if (carnet != null) carnet.detruire();
        super.onDestroy();
    }
}
