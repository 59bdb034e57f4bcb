/*
 * Static helpers that build views in code, with no XML layouts. They convert dp to pixels, make
 * rounded backgrounds, text views and buttons, and create vertical or horizontal linear layouts
 * with their layout params. Another helper pads a root view for the system bars, the display
 * cutout and the keyboard.
 */
package lu.galrovo.solo;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Aides d'interface communes, sans logique métier. */
final class Ui {
    private Ui() {
    }

    /**
     * Rounds to the nearest pixel; 12 dp at density 2.0 gives 24 px.
     */
    static int dp(Context context, float valeur) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valeur,
                context.getResources().getDisplayMetrics()));
    }

    static int couleur(Context context, int ressource) {
        return context.getColor(ressource);
    }

    /**
     * The radius is in pixels, so callers convert it with dp first.
     */
    static GradientDrawable fond(int couleur, float rayon) {
        GradientDrawable forme = new GradientDrawable();
        forme.setColor(couleur);
        forme.setCornerRadius(rayon);
        return forme;
    }

    /**
     * The stroke is drawn around the rounded fill; the width is in pixels.
     */
    static GradientDrawable cadre(int fond, int trait, int epaisseur, float rayon) {
        GradientDrawable forme = fond(fond, rayon);
        forme.setStroke(epaisseur, trait);
        return forme;
    }

    /**
     * The size is given in sp, so it follows the user's font scale.
     */
    static TextView texte(Context context, String valeur, float sp, int couleur, boolean gras) {
        TextView etiquette = new TextView(context);
        etiquette.setText(valeur);
        etiquette.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        etiquette.setTextColor(couleur);
        if (gras) etiquette.setTypeface(Typeface.DEFAULT_BOLD);
        return etiquette;
    }

    /**
     * Keeps the label's case, uses 12 dp corners, and drops the press elevation animation by
     * clearing the state list animator.
     */
    static Button bouton(Context context, String etiquette, int fond, int texte, float sp,
            View.OnClickListener action) {
        Button bouton = new Button(context);
        bouton.setText(etiquette);
        bouton.setAllCaps(false);
        bouton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        bouton.setTypeface(Typeface.DEFAULT_BOLD);
        bouton.setTextColor(texte);
        bouton.setBackground(fond(fond, dp(context, 12)));
        bouton.setStateListAnimator(null);
        bouton.setOnClickListener(action);
        return bouton;
    }

    static LinearLayout colonne(Context context) {
        LinearLayout colonne = new LinearLayout(context);
        colonne.setOrientation(LinearLayout.VERTICAL);
        return colonne;
    }

    static LinearLayout ligne(Context context) {
        LinearLayout ligne = new LinearLayout(context);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(Gravity.CENTER_VERTICAL);
        return ligne;
    }

    /**
     * A height of 0 or less means wrap content; the top margin is given in dp.
     */
    static LinearLayout.LayoutParams pleineLargeur(Context context, int hauteurDp, int margeHaut) {
        LinearLayout.LayoutParams parametres = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                hauteurDp > 0 ? dp(context, hauteurDp) : ViewGroup.LayoutParams.WRAP_CONTENT);
        parametres.topMargin = dp(context, margeHaut);
        return parametres;
    }

    /**
     * A width of 0 with weight 1 makes siblings built this way share the row equally.
     */
    static LinearLayout.LayoutParams partage(Context context, int hauteurDp, int margeLateraleDp) {
        LinearLayout.LayoutParams parametres = new LinearLayout.LayoutParams(
                0, dp(context, hauteurDp), 1);
        parametres.setMargins(dp(context, margeLateraleDp), 0, dp(context, margeLateraleDp), 0);
        return parametres;
    }

    /** Ajoute à la marge les barres système, l'encoche et le clavier. */
    static void respecterBarres(View racine, int marge) {
        // The margin is converted once; the listener adds it to the insets on every pass.
        int padding = dp(racine.getContext(), marge);
        racine.setOnApplyWindowInsetsListener((vue, inserts) -> {
            // The keyboard is included, so the bottom padding grows while it is open.
            Insets zones = inserts.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            vue.setPadding(zones.left + padding, zones.top + padding,
                    zones.right + padding, zones.bottom + padding);
            // Returns CONSUMED so child views get no insets to apply a second time.
            return WindowInsets.CONSUMED;
        });
    }
}
