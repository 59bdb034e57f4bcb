/*
 * Builds a reason picker: a dropdown of the given reasons, followed by a final "Autre" entry, plus
 * a free-text field that is shown only while "Autre" is selected. The constructor fills the
 * choices, restores the starting reason and then listens for changes, running the callback on each
 * new position. valeur() reads the result from the dropdown or the field.
 */
package lu.galrovo.solo;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Sélecteur de motif, avec une issue « Autre » qui dévoile un champ de
 * saisie libre.
 */
final class MenuMotif {
    final LinearLayout vue;
    private final Spinner menu;
    private final EditText autre;
    private final List<String> choix = new ArrayList<>();
    /** Libellé provisoire en tête, s'il n'y a pas de motif de départ. */
    private final boolean avecInvite;

    MenuMotif(Context contexte, List<String> motifs, String selectionne,
              EditText autre, Runnable surChangement) {
        this.autre = autre;
        // A null or blank starting reason counts as none. Any other value is trimmed before it is
        // matched against the list.
        String depart = selectionne == null || selectionne.isBlank()
                ? null : selectionne.trim();
        avecInvite = depart == null;
        if (avecInvite) {
            choix.add("Choisissez un motif");
        }
        choix.addAll(motifs);
        // Always appended last, so its index is choix.size() - 1, which estAutre relies on.
        choix.add("Autre");

        vue = Ui.colonne(contexte);
        menu = new Spinner(contexte);
        ArrayAdapter<String> liste = new ArrayAdapter<>(contexte,
                android.R.layout.simple_spinner_item, choix);
        liste.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        menu.setAdapter(liste);
        menu.setMinimumHeight(Ui.dp(contexte, 52));
        vue.addView(menu, Ui.pleineLargeur(contexte, 52, 6));
        vue.addView(autre, Ui.pleineLargeur(contexte, 52, 6));

        // Indices in motifs match choix here because the prompt is added only when depart is null.
        // Example: motifs [A, B] with start C give choix [A, B, Autre]. indexOf returns -1, so
        // Autre (index 2) is selected and C goes into the field.
        int position = depart == null ? 0 : motifs.indexOf(depart);
        if (depart != null && position < 0) {
            menu.setSelection(choix.size() - 1);
            autre.setText(depart);
        } else {
            menu.setSelection(depart == null ? 0 : position);
        }
        autre.setVisibility(estAutre() ? View.VISIBLE : View.GONE);

        /* Dernière position vue : une sélection inchangée est ignorée. */
        final int[] dernier = {menu.getSelectedItemPosition()};
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View vueItem, int position, long id) {
                // The listener is seeded with the initial position, so a callback reporting that
                // same position does not run surChangement.
                if (position == dernier[0]) {
                    return;
                }
                dernier[0] = position;
                autre.setVisibility(estAutre() ? View.VISIBLE : View.GONE);
                if (estAutre()) {
                    autre.requestFocus();
                }
                surChangement.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** L'issue « Autre », toujours en dernier, est-elle sélectionnée ? */
    private boolean estAutre() {
        return menu.getSelectedItemPosition() == choix.size() - 1;
    }

    /** Le motif saisi ou choisi, {@code null} tant qu'il n'y en a pas. */
    String valeur() {
        int position = menu.getSelectedItemPosition();
        // The prompt entry is not a reason. An empty or whitespace-only custom entry also yields
        // null.
        if (avecInvite && position == 0) {
            return null;
        }
        if (estAutre()) {
            String saisi = autre.getText().toString().trim();
            return saisi.isEmpty() ? null : saisi;
        }
        return choix.get(position);
    }
}
