/*
 * Checks that the home-screen widget follows the session and the trip: with no trip the finish
 * button is hidden, and after a confirmed "pro" gesture and two GPS fixes it shows the distance
 * driven. Each test builds a new Essai, which resets static state and grants permissions.
 */
package lu.galrovo.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Le widget de l'écran d'accueil, sans trajet puis pendant un trajet. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test public void leWidgetMontreLeTrajetEnCoursEtSonBoutonTerminer() {
        Essai essai = new Essai().connecte();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(essai.app));
        int id = widgets.createWidget(GalrovoWidget.class, R.layout.widget);
        View vue = widgets.getViewFor(id);
        assertEquals(View.GONE, vue.findViewById(R.id.widget_terminer).getVisibility());
        assertEquals(View.VISIBLE, vue.findViewById(R.id.widget_pro).getVisibility());

        Robolectric.buildActivity(ConfirmationActivity.class, new Intent().setClassName(essai.app,
                "lu.galrovo.solo.Geste").setAction(ConfirmationActivity.GESTE_PRO)).setup();
        // The confirmation only queues an intent for the service; delivering it is what starts the
        // trip.
        essai.livrerAuService();
        // The two fixes are two seconds apart and 0.01° of latitude apart, about 1.1 km, which the
        // line should show as "1,1 km".
        essai.position(49.61, 6.11, 5);
        essai.position(49.62, 6.11, 5);
        // The view is fetched again to see the widget as it was last updated.
        vue = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, vue.findViewById(R.id.widget_terminer).getVisibility());
        assertTrue(((TextView) vue.findViewById(R.id.widget_pro)).getText().toString().endsWith("1,1 km"));
    }

    /**
     * Without connecte() no session is stored.
     */
    @Test public void sansSessionLeWidgetNeMontreQueLaConnexion() {
        Essai essai = new Essai();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(essai.app));
        View vue = widgets.getViewFor(widgets.createWidget(GalrovoWidget.class, R.layout.widget));
        assertEquals(View.VISIBLE, vue.findViewById(R.id.widget_connexion).getVisibility());
        assertEquals(View.GONE, vue.findViewById(R.id.widget_pro).getVisibility());
    }
}
