package lu.galrovo.solo;

import android.view.View;
import android.widget.TextView;

/**
 * Click listener that holds the values it was built with.
 */
public final class MainActivity$$ExternalSyntheticLambda142 implements View.OnClickListener {
    public final MainActivity activity;
    public final Trajet trajet;
    public final long temps;
    public final MenuMotif menu;
    public final TextView texte;
    public final MainActivity.ChampLieu champDepart;
    public final MainActivity.ChampLieu champArrivee;

    public MainActivity$$ExternalSyntheticLambda142(MainActivity activity, Trajet trajet, long temps, MenuMotif menu, TextView texte, MainActivity.ChampLieu champDepart, MainActivity.ChampLieu champArrivee) {
        this.activity = activity;
        this.trajet = trajet;
        this.temps = temps;
        this.menu = menu;
        this.texte = texte;
        this.champDepart = champDepart;
        this.champArrivee = champArrivee;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes them, in constructor order and with the clicked view last, to a static method of
        // MainActivity.
        MainActivity.$r8$lambda$ZMMRn0X_fwZR2FrNzapijFcIU1Q(
                this.activity,
                this.trajet,
                this.temps,
                this.menu,
                this.texte,
                this.champDepart,
                this.champArrivee,
                view
        );
    }
}
