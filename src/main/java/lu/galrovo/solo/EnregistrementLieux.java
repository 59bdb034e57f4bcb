package lu.galrovo.solo;

import android.view.View;
import android.widget.TextView;

/**
 * Click listener that holds the values it was built with.
 */
public final class EnregistrementLieux implements View.OnClickListener {
    public final MainActivity activity;
    public final Trajet trajet;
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

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes them, in constructor order and with the clicked view last, to a static method of
        // MainActivity.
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
