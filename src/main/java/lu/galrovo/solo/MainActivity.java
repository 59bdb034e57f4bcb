package lu.galrovo.solo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.ZoneId;

/** L'appli : cinq onglets, l'accueil avec le trajet en cours, la connexion et les autorisations. */
public final class MainActivity extends Activity {
    private static final int DEMANDE_AUTORISATIONS = 1;
    /** L'accueil se redessine tant qu'il est à l'écran : km et durée du trajet en cours. */
    private static final long RAFRAICHISSEMENT_MS = 2_000;

    private final Handler fil = new Handler(Looper.getMainLooper());
    private final Runnable rafraichir = this::rafraichirAccueil;
    private FrameLayout contenu;
    private LinearLayout onglets;
    private int onglet;
    /** Le mode du trajet demandé en attendant les autorisations ; null sinon. */
    private Mode modeDemande;
    /** Le défi de connexion en attente de son code ; null sinon. */
    private String defi;
    private String courrielSaisi;
    private String message;

    @Override protected void onCreate(Bundle etatSauve) {
        super.onCreate(etatSauve);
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
        SuiviService.creerCanaux(this);
        BaseAdresses.prechauffer(this);
        traiter(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        traiter(intent);
    }

    private void traiter(Intent intent) {
        modeDemande = Mode.depuisCode(intent.getStringExtra("demande"));
        if (modeDemande != null) demanderAutorisations();
        montrer(0);
    }

    @Override protected void onResume() {
        super.onResume();
        if (onglet == 0) montrer(0);
    }

    @Override protected void onPause() {
        fil.removeCallbacks(rafraichir);
        super.onPause();
    }

    /** Affiche l'onglet demandé et la barre des onglets. */
    private void montrer(int numero) {
        onglet = numero;
        fil.removeCallbacks(rafraichir);
        onglets.removeAllViews();
        String[] libelles = {Textes.ONGLET_ACCUEIL, Textes.ONGLET_AUJOURDHUI, Textes.ONGLET_TRAJETS,
                Textes.ONGLET_CARNET, Textes.ONGLET_PLUS};
        int[] icones = {R.drawable.ic_onglet_accueil, R.drawable.ic_onglet_aujourdhui,
                R.drawable.ic_onglet_trajets, R.drawable.ic_onglet_carnet, R.drawable.ic_onglet_plus};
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
        } else {
            LinearLayout page = page();
            page.addView(Ui.texte(this, libelles[numero], 28, Ui.couleur(this, R.color.texte), true));
        }
    }

    /** Une page vide qui défile, à la place du contenu précédent. */
    private LinearLayout page() {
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
        if (onglet != 0) return;
        int texte = Ui.couleur(this, R.color.texte);
        // Synchro active sans session : on se connecte d'abord.
        if (Api.synchroActive(this) && !Compte.sessionRangee(this)) {
            connexion(texte);
            return;
        }
        LinearLayout page = page();
        page.addView(Ui.texte(this, Textes.ACCUEIL_TITRE, 28, texte, true));
        if (Stockage.incident) {
            page.addView(Ui.texte(this, Textes.JOURNAL_ILLISIBLE, 14, Ui.couleur(this, R.color.alerte),
                    false), Ui.pleineLargeur(this, 0, 12));
        }
        if (message != null) {
            page.addView(Ui.texte(this, message, 16, texte, false), Ui.pleineLargeur(this, 0, 12));
        }
        SuiviService.Instantane etat = SuiviService.etat();
        boolean boutons = getResources().getBoolean(R.bool.boutons_accueil);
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
        if (boutons) {
            LinearLayout rangee = Ui.ligne(this);
            rangee.addView(Ui.bouton(this, Textes.PRO_COURT, Ui.couleur(this, R.color.pro_fort),
                    Ui.couleur(this, R.color.encre), 24, v -> geste(ConfirmationActivity.GESTE_PRO)),
                    Ui.partage(this, 88, 6));
            rangee.addView(Ui.bouton(this, Textes.PRIVE_COURT, Ui.couleur(this, R.color.prive_fort),
                    Ui.couleur(this, R.color.encre), 24, v -> geste(ConfirmationActivity.GESTE_PRIVE)),
                    Ui.partage(this, 88, 6));
            page.addView(rangee, Ui.pleineLargeur(this, 0, 24));
        }
        fil.postDelayed(rafraichir, RAFRAICHISSEMENT_MS);
    }

    /** Le geste passe par l'écran de confirmation, comme celui du widget. */
    private void geste(String action) {
        message = null;
        startActivity(new Intent().setClassName(this, getPackageName() + ".Geste").setAction(action));
    }

    /** Connexion : courriel et mot de passe, puis le code quand le serveur le demande. */
    private void connexion(int texte) {
        LinearLayout page = page();
        page.addView(Ui.texte(this, Textes.CONNEXION_TITRE, 28, texte, true));
        page.addView(Ui.texte(this, Textes.CONNEXION_POUR_TRAJETS, 16, texte, false),
                Ui.pleineLargeur(this, 0, 8));
        TextView retour = Ui.texte(this, message == null ? "" : message, 14,
                Ui.couleur(this, R.color.alerte), false);
        if (defi == null) {
            EditText courriel = champ(Textes.COURRIEL,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText motDePasse = champ(Textes.MOT_DE_PASSE,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            page.addView(courriel, Ui.pleineLargeur(this, 0, 16));
            page.addView(motDePasse, Ui.pleineLargeur(this, 0, 8));
            page.addView(envoi(Textes.SE_CONNECTER, retour, suite -> {
                courrielSaisi = courriel.getText().toString();
                Compte.connecter(this, courrielSaisi, motDePasse.getText().toString(), suite);
            }), Ui.pleineLargeur(this, 56, 16));
        } else {
            EditText code = champ(Textes.CODE_RECU, InputType.TYPE_CLASS_NUMBER);
            page.addView(code, Ui.pleineLargeur(this, 0, 16));
            page.addView(envoi(Textes.SE_CONNECTER, retour,
                    suite -> Compte.verifier(this, defi, code.getText().toString(),
                            courrielSaisi.trim(), suite)), Ui.pleineLargeur(this, 56, 16));
        }
        page.addView(retour, Ui.pleineLargeur(this, 0, 12));
    }

    private interface Appel {
        void lancer(Compte.Suite suite);
    }

    /** Le bouton d'une étape de connexion : il se grise pendant l'appel et affiche son issue. */
    private Button envoi(String libelle, TextView retour, Appel appel) {
        return Ui.bouton(this, libelle, Ui.couleur(this, R.color.bouton_fond),
                Ui.couleur(this, R.color.bouton_texte), 18, v -> {
            v.setEnabled(false);
            retour.setText(Textes.CONNEXION_EN_COURS);
            appel.lancer(resultat -> {
                message = resultat.message;
                if (resultat.etape == Compte.Resultat.Etape.CODE) defi = resultat.defi;
                if (resultat.etape == Compte.Resultat.Etape.SESSION) {
                    defi = null;
                    SynchroJob.planifier(this);
                    GalrovoWidget.mettreAJour(this);
                }
                if (onglet == 0) montrer(0);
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
        message = Textes.PERMISSION_TEXTE;
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                DEMANDE_AUTORISATIONS);
    }

    @Override public void onRequestPermissionsResult(int code, String[] autorisations, int[] reponses) {
        super.onRequestPermissionsResult(code, autorisations, reponses);
        if (code != DEMANDE_AUTORISATIONS || modeDemande == null) return;
        Mode mode = modeDemande;
        modeDemande = null;
        if (!SuiviService.autorise(this) || !SuiviService.notificationsVisibles(this)) {
            message = Textes.PERMISSION_REFUSEE;
        } else if (!getSystemService(LocationManager.class).isLocationEnabled()) {
            message = Textes.POSITION_COUPEE;
        } else {
            // Tout est là : le trajet demandé part, par le même chemin qu'un geste.
            geste(mode == Mode.PRO ? ConfirmationActivity.GESTE_PRO : ConfirmationActivity.GESTE_PRIVE);
        }
        montrer(0);
    }

    @Override protected void onDestroy() {
        fil.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
