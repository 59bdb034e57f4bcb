/*
 * Holds an editor's state in final fields set once at construction. On each click it passes all of
 * that state, plus the clicked view, to the static MainActivity.surEnregistrementLieux, so the
 * listener itself decides nothing.
 */
package lu.galrovo.solo;

import android.view.View;
import android.widget.TextView;

/**
 * Le clic ENREGISTRER de l'éditeur des lieux : il garde le trajet, sa version et les champs du
 * moment où l'éditeur s'est ouvert.
 */
public final class EnregistrementLieux implements View.OnClickListener {
    public final MainActivity activity;
    public final Trajet trajet;
    /**
     * Set at construction and never re-read, so a click delivers this value even if the trajet has
     * been edited since the listener was built.
     */
    public final long version;
    public final MenuMotif menu;
    public final TextView retour;
    public final MainActivity.ChampLieu champDepart;
    public final MainActivity.ChampLieu champArrivee;

    public EnregistrementLieux(MainActivity activity, Trajet trajet, long version, MenuMotif menu, TextView retour, MainActivity.ChampLieu champDepart, MainActivity.ChampLieu champArrivee) {
        this.activity = activity;
        this.trajet = trajet;
        this.version = version;
        this.menu = menu;
        this.retour = retour;
        this.champDepart = champDepart;
        this.champArrivee = champArrivee;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.surEnregistrementLieux(
                this.activity,
                this.trajet,
                this.version,
                this.menu,
                this.retour,
                this.champDepart,
                this.champArrivee,
                view
        );
    }
}
