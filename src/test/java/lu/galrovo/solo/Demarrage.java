package lu.galrovo.solo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.MagasinClesAndroid;

/**
 * Le démarrage de l'appli sous Robolectric (la commande de démarrage du README), avec le serveur
 * de remplacement : MainActivity s'ouvre comme au lanceur, sur la connexion ; le compte d'essai
 * s'y connecte avec le code que le serveur « envoie », passe l'assistant, et l'accueil s'affiche.
 * Chaque écran est écrit en PNG sous target/ et ses textes sont affichés.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Demarrage {
    @Test public void demarrer() throws Exception {
        MagasinClesAndroid.installer();
        ServeurEssai.demarrer();
        Activity appli = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View ecran = appli.getWindow().getDecorView();
        montrer(ecran, "connexion");
        ServeurEssai.formulaire(ecran, "alice@exemple.lu", "alice-mot-de-passe");
        ServeurEssai.attendre(() -> Essai.trouver(ecran, Textes.CONNEXION_TITRE) == null);
        // L'assistant de la première connexion : chaque étape passée par son bouton.
        ServeurEssai.attendre(() -> Essai.trouver(ecran, Textes.CONFIG_VEHICULE_OUI) != null);
        montrer(ecran, "assistant");
        Essai.toucher(ecran, Textes.CONFIG_VEHICULE_OUI);
        while (Configuration.enCours(appli)) {
            afficher(ecran);
            boolean plusTard = Essai.trouver(ecran, Textes.CONFIG_PLUS_TARD) != null;
            boolean pasMaintenant = Essai.trouver(ecran, Textes.CONFIG_PAS_MAINTENANT) != null;
            Essai.toucher(ecran, plusTard ? Textes.CONFIG_PLUS_TARD
                    : pasMaintenant ? Textes.CONFIG_PAS_MAINTENANT : Textes.CONFIG_CONTINUER);
        }
        montrer(ecran, "accueil");
    }

    private static void montrer(View ecran, String nom) throws IOException {
        Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
        ecran.draw(new Canvas(image));
        File png = new File("target/ecran-" + nom + ".png");
        try (FileOutputStream sortie = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("Écran enregistré : " + png.getAbsolutePath());
        afficher(ecran);
    }

    private static void afficher(View vue) {
        if (vue instanceof TextView && vue.getVisibility() == View.VISIBLE) {
            CharSequence texte = ((TextView) vue).getText();
            CharSequence indication = ((TextView) vue).getHint();
            if (texte.length() > 0) System.out.println("  " + texte);
            else if (indication != null) System.out.println("  [" + indication + "]");
        }
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) afficher(((ViewGroup) vue).getChildAt(i));
        }
    }
}
