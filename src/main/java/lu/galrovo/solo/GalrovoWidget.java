/*
 * Draws the home-screen widget from the tracking service's current snapshot. With no snapshot,
 * sync enabled and no stored session, only the login button is shown. Otherwise the pro and
 * private buttons are shown, each styled by whether a trip of its mode is running. onUpdate and
 * the static mettreAJour both lead to dessiner, which builds one RemoteViews and pushes it to
 * every widget id in a single call. Each button starts an activity through an immutable
 * PendingIntent with its own request code.
 */
package lu.galrovo.solo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

/** Widget d'écran d'accueil : démarrage et fin de trajet. */
public final class GalrovoWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context contexte, AppWidgetManager gestionnaire, int[] identifiants) {
        dessiner(contexte, gestionnaire, identifiants);
    }

    /**
     * Lets other code redraw the widget outside a system update; it looks up this provider's ids
     * and draws nothing when no widget is placed.
     */
    static void mettreAJour(Context contexte) {
        AppWidgetManager gestionnaire = AppWidgetManager.getInstance(contexte);
        int[] identifiants = gestionnaire.getAppWidgetIds(
                new ComponentName(contexte, GalrovoWidget.class));
        if (identifiants.length > 0) dessiner(contexte, gestionnaire, identifiants);
    }

    private static void dessiner(Context contexte, AppWidgetManager gestionnaire,
            int[] identifiants) {
        // The view is rebuilt from scratch on each call, so every visibility, text, style and
        // listener is set again below.
        RemoteViews vue = new RemoteViews(contexte.getPackageName(), R.layout.widget);
        SuiviService.Instantane etat = SuiviService.etat();
        // Login mode needs all three conditions; a running trip keeps the trip buttons visible
        // even without a stored session.
        boolean connexion = etat == null && Api.synchroActive(contexte)
                && !Compte.sessionRangee(contexte);
        if (connexion) {
            // Sans session rangée, seul le bouton de connexion est montré.
            vue.setViewVisibility(R.id.widget_connexion, View.VISIBLE);
            vue.setViewVisibility(R.id.widget_pro, View.GONE);
            vue.setViewVisibility(R.id.widget_prive, View.GONE);
        } else {
            vue.setViewVisibility(R.id.widget_connexion, View.GONE);
            vue.setViewVisibility(R.id.widget_pro, View.VISIBLE);
            vue.setViewVisibility(R.id.widget_prive, View.VISIBLE);
        }
        // The login listener is attached even while the button is hidden; NEW_TASK is needed to
        // start an activity from a non-activity context.
        vue.setOnClickPendingIntent(R.id.widget_connexion,
                PendingIntent.getActivity(contexte, 13,
                        new Intent(contexte, MainActivity.class).putExtra("connexion", true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));

        bouton(contexte, vue, R.id.widget_pro, Mode.PRO, etat);
        bouton(contexte, vue, R.id.widget_prive, Mode.PRIVE, etat);
        // The finish button is shown only while a snapshot exists, that is while a trip is
        // running.
        vue.setViewVisibility(R.id.widget_terminer, etat == null ? View.GONE : View.VISIBLE);
        // Request codes 10, 11 and 12 differ from each other and from the 13 used for login.
        vue.setOnClickPendingIntent(R.id.widget_pro, geste(contexte, "lu.galrovo.solo.GESTE_PRO", 10));
        vue.setOnClickPendingIntent(R.id.widget_prive, geste(contexte, "lu.galrovo.solo.GESTE_PRIVE", 11));
        vue.setOnClickPendingIntent(R.id.widget_terminer,
                geste(contexte, "lu.galrovo.solo.GESTE_TERMINER", 12));
        gestionnaire.updateAppWidget(identifiants, vue);
    }

    /**
     * Styles one trip button from the snapshot. The running mode's button shows its label with the
     * distance on a second line. The other button gets the "eteint" background and text in its
     * mode color. With no snapshot, both buttons use the normal background and the ink color.
     */
    private static void bouton(Context contexte, RemoteViews vue, int identifiant,
            Mode mode, SuiviService.Instantane etat) {
        boolean pro = mode == Mode.PRO;
        String libelle = contexte.getString(pro ? R.string.widget_pro : R.string.widget_prive);
        CharSequence texte = libelle;
        boolean actif = etat != null && etat.mode == mode;
        boolean eteint = etat != null && !actif;
        CharSequence description;
        if (actif) {
            String distance = Format.km(etat.metres) + " km";
            SpannableString affichage = new SpannableString(libelle + "\n" + distance);
            // The span starts just after the label and its newline, so with label "Pro" it begins
            // at index 4 and shrinks only the distance line to 70%.
            affichage.setSpan(new RelativeSizeSpan(0.7f), libelle.length() + 1, affichage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            texte = affichage;
            // The content description states the running trip and its distance in words, since the
            // size span carries no meaning for accessibility.
            description = (pro ? "Trajet professionnel en cours" : "Trajet privé en cours")
                    + ", " + distance;
        } else {
            description = libelle;
        }
        vue.setTextViewText(identifiant, texte);
        vue.setContentDescription(identifiant, description);
        // RemoteViews calls the named view method with the int argument, so the method name string
        // is not checked at compile time.
        vue.setInt(identifiant, "setBackgroundResource", eteint
                ? (pro ? R.drawable.widget_pro_eteint : R.drawable.widget_prive_eteint)
                : (pro ? R.drawable.widget_pro : R.drawable.widget_prive));
        vue.setTextColor(identifiant, contexte.getColor(eteint
                ? (pro ? R.color.pro : R.color.prive) : R.color.encre));
    }

    /**
     * The target is lu.galrovo.solo.Geste, built from this class's name, so renaming this class
     * changes the target.
     */
    private static PendingIntent geste(Context contexte, String action, int code) {
        // FLAG_IMMUTABLE stops the launcher from filling in the intent, and NEW_TASK is required
        // because the start does not come from an activity.
        return PendingIntent.getActivity(contexte, code,
                new Intent().setClassName(contexte, GalrovoWidget.class.getName().replace(
                                "GalrovoWidget", "Geste"))
                        .setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
