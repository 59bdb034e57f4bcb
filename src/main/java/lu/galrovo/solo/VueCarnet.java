package lu.galrovo.solo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Le carnet : tout le SPA Solo dans une WebView sans barre, servi depuis les ressources locales,
 * avec un pont natif pour le jeton de session. Seules les ressources locales, l'API Galrovo
 * (hors cadre principal) et les données incluses passent ; tout le reste est refusé.
 */
final class VueCarnet {

    /** Origine que la WebView reconnaît comme propre (les ressources locales et les liens). */
    private static final String ORIGINE = "https://localhost";

    private final Activity hote;
    private final Runnable perdue;
    private final Consumer<String> surAdresse;
    private final Runnable deconnexionVoulue;
    private final Uri api;

    private WebView vue;
    private boolean chargee;
    private boolean prete;
    private String routeEnAttente;
    private volatile String pageCourante = "";

    VueCarnet(Activity hote, Runnable perdue, Consumer<String> surAdresse, Runnable deconnexionVoulue) {
        this.hote = hote;
        this.perdue = perdue;
        this.surAdresse = surAdresse;
        this.deconnexionVoulue = deconnexionVoulue;
        this.api = Uri.parse(hote.getString(R.string.adresse_api));
        // Hors compte, aucun stockage web ne survit avant la première page.
        if (!Compte.connecte(hote)) {
            viderStockageWeb();
        }
        // This is a static switch, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        vue = new WebView(hote);
        vue.setBackgroundColor(Ui.couleur(hote, R.color.fond));
        WebSettings reglages = vue.getSettings();
        // JS et stockage DOM seulement ; fichiers, géoloc et popups sont coupés.
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        reglages.setAllowFileAccess(false);
        reglages.setAllowContentAccess(false);
        reglages.setGeolocationEnabled(false);
        reglages.setSupportMultipleWindows(false);
        reglages.setJavaScriptCanOpenWindowsAutomatically(false);
        // Les ressources locales viennent en https ; les appels API le sont tous. Rien de mixte.
        reglages.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        reglages.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The name must match the global read in solo-pont.js and the one removed in detruire.
        vue.addJavascriptInterface(new Jeton(), "GalrovoJetonNatif");
        vue.setWebViewClient(new Client());
        vue.setWebChromeClient(new Chrome());
    }

    WebView vue() {
        return vue;
    }

    /** Fait aller le SPA à une route ; hors saisie seulement, mémorise si la page n'est pas prête. */
    void aller(String route, Runnable saisieOuverte) {
        if (vue == null) return;
        // The first call loads the whole page with the route in the hash. pageCourante is set
        // before loading so the bridge answers even before onPageStarted fires.
        if (!chargee) {
            chargee = true;
            pageCourante = ORIGINE + "/";
            vue.loadUrl(ORIGINE + "/#" + route);
            return;
        }
        // Until onPageFinished, only the last requested route is kept; earlier ones are dropped.
        if (!prete) { routeEnAttente = route; return; }
        // Pendant une saisie on reste sur place ; sinon la même route est relue, une autre
        // remplace l'adresse sans ajouter d'historique.
        String script =
                "(document.querySelector('.voile') !== null) ? 'saisie' : "
                + "(location.hash === '#" + route + "' ? location.reload() : "
                + "(location.replace('#" + route + "'), "
                + "history.replaceState({ profondeur: 0 }, '')), 'ok')";
        vue.evaluateJavascript(script, resultat -> {
            if (vue == null) return;
            // evaluateJavascript passes the result JSON-encoded, so a string arrives with its
            // quotes.
            if ("\"saisie\"".equals(resultat)) saisieOuverte.run();
            else vue.clearHistory();
        });
    }

    /** Relit la page, sauf pendant une saisie. */
    void relire() {
        if (vue != null && chargee && prete) {
            // The boolean arrives as the JSON text "true".
            vue.evaluateJavascript("document.querySelector('.voile') !== null", resultat -> {
                if (vue != null && !"true".equals(resultat)) vue.reload();
            });
        }
    }

    /** Relit la page coûte que coûte. */
    void recharger() {
        if (vue != null && chargee) vue.reload();
    }

    /** Retour : rien pendant une saisie, sinon page précédente, sinon quitter. */
    void retour(Runnable quitter) {
        if (vue == null) { quitter.run(); return; }
        vue.evaluateJavascript("document.querySelector('.voile') !== null", resultat -> {
            // During a saisie the back press is swallowed, even if the view was destroyed
            // meanwhile.
            if ("true".equals(resultat)) return;
            if (vue == null) return;
            if (vue.canGoBack()) vue.goBack();
            else quitter.run();
        });
    }

    void reprendre() { if (vue != null) vue.onResume(); }
    void suspendre() { if (vue != null) vue.onPause(); }

    void detruire() {
        WebView v = vue;
        if (v == null) return;
        // Nulling the field first makes pending callbacks and client events see the view as gone.
        vue = null;
        v.removeJavascriptInterface("GalrovoJetonNatif");
        // The view is detached from its parent before destroy.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        v.destroy();
    }

    /** Efface cookies et stockage web d'origine. */
    static void viderStockageWeb() {
        try {
            // Clearing is best effort: any RuntimeException is ignored.
            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(null);
        } catch (RuntimeException ignore) { }
    }

    /** Le pont ne répond qu'aux pages servies localement. */
    private boolean pageSure() {
        // pageCourante is volatile because bridge methods run on a WebView background thread, not
        // the UI thread.
        return pageCourante.startsWith(ORIGINE + "/");
    }

    private static boolean locale(Uri uri) {
        return "https".equals(uri.getScheme())
                && "localhost".equals(uri.getHost()) && uri.getPort() == -1;
    }

    private boolean versApi(Uri uri) {
        return "https".equals(uri.getScheme()) && api.getHost() != null
                && api.getHost().equals(uri.getHost())
                && api.getPort() == uri.getPort();
    }

    private void nouvelleAdresse(String adresse) {
        pageCourante = adresse == null ? "" : adresse;
        surAdresse.accept(pageCourante);
    }

    // ── ressources locales ──

    private WebResourceResponse ressource(String chemin) {
        // A null path, "" or "/" serves index.html. "/app.js" becomes "app.js".
        String nom = chemin == null || chemin.length() <= 1 ? "index.html" : chemin.substring(1);
        // The bridge script is produced in code and checked before the path filter and the assets.
        if (nom.equals("solo-pont.js")) {
            // Le pont expose GalrovoJeton au SPA comme un plugin Capacitor.
            return reponse(200, "OK", "text/javascript", (
                    "(() => {\n"
                    + "  const n = globalThis.GalrovoJetonNatif;\n"
                    + "  if (!n) return;\n"
                    + "  const jeton = Object.freeze({\n"
                    + "    lire: async ({ cle }) => ({ valeur: n.lire(String(cle)) ?? null }),\n"
                    + "    ecrire: async ({ cle, valeur }) => {\n"
                    + "      if (!n.ecrire(String(cle), String(valeur))) throw new Error(\""
                    + "Le téléphone n'a pas pu garder la connexion. Réessayez.\");\n"
                    + "    },\n"
                    + "    effacer: async ({ cle, deconnexion }) => "
                    + "{ n.effacer(String(cle), deconnexion === true); },\n"
                    + "  });\n"
                    + "  globalThis.Capacitor = Object.freeze({ Plugins: Object.freeze({ GalrovoJeton: jeton }) });\n"
                    + "})();\n").getBytes(StandardCharsets.UTF_8));
        }
        // Paths that could leave www/ are answered with 404.
        if (nom.contains("..") || nom.contains("\\") || nom.startsWith("/")) {
            return reponse(404, "Not Found", "text/plain", new byte[0]);
        }
        try (InputStream flux = hote.getAssets().open("www/" + nom)) {
            byte[] octets = lireTout(flux);
            if (nom.equals("index.html")) {
                // Le pont est chargé juste avant la fin de <head>.
                String html = new String(octets, StandardCharsets.UTF_8)
                        .replaceFirst("</head>", "<script src=\"solo-pont.js\"></script>\n</head>");
                octets = html.getBytes(StandardCharsets.UTF_8);
            }
            return reponse(200, "OK", type(nom), octets);
        } catch (IOException inconnue) {
            return reponse(404, "Not Found", "text/plain", new byte[0]);
        }
    }

    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html", "js", "text/javascript", "mjs", "text/javascript",
            "css", "text/css", "svg", "image/svg+xml", "png", "image/png",
            "woff2", "font/woff2", "json", "application/json");

    private static String type(String nom) {
        // A name with no dot has lastIndexOf -1, so the whole name is taken as the extension. It
        // usually falls back to octet-stream.
        String ext = nom.substring(nom.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(ext, "application/octet-stream");
    }

    private static WebResourceResponse reponse(int code, String message, String mime, byte[] octets) {
        Map<String, String> entetes = new HashMap<>();
        entetes.put("Permissions-Policy", "geolocation=(), camera=(), microphone=()");
        entetes.put("X-Content-Type-Options", "nosniff");
        entetes.put("Cache-Control", "no-store");
        // Only text types get a utf-8 charset; binary types get null.
        boolean texte = mime.startsWith("text/") || mime.equals("image/svg+xml")
                || mime.equals("application/json");
        return new WebResourceResponse(mime, texte ? "utf-8" : null, code, message, entetes,
                new ByteArrayInputStream(octets));
    }

    private static byte[] lireTout(InputStream flux) throws IOException {
        ByteArrayOutputStream tout = new ByteArrayOutputStream();
        byte[] bloc = new byte[8192];
        int lu;
        while ((lu = flux.read(bloc)) > 0) tout.write(bloc, 0, lu);
        return tout.toByteArray();
    }

    // ── le pont JS (GalrovoJeton) ──

    /**
     * Pont du jeton : seules les clés « session » et « appareil », et seulement pour une page
     * locale. lire renvoie null si refusé ou absent ; ecrire renvoie false si la valeur n'a pas
     * été gardée (la page lance alors une erreur).
     */
    private final class Jeton {
        /**
         * This runs on a WebView background thread, hence runOnUiThread for UI work below.
         */
        @JavascriptInterface
        public String lire(String cle) {
            if (!pageSure() || !permis(cle)) return null;
            return Compte.lire(hote.getApplicationContext(), cle);
        }

        @JavascriptInterface
        public boolean ecrire(String cle, String valeur) {
            // The value must be 1 to 4096 characters; otherwise false makes the page throw.
            if (!pageSure() || !permis(cle) || valeur == null || valeur.isEmpty()
                    || valeur.length() > 4096) return false;
            boolean ok = Compte.ecrire(hote.getApplicationContext(), cle, valeur);
            // Nouvelle session : le courriel gardé part et la synchro est replanifiée.
            if (ok && "session".equals(cle)) {
                Compte.effacer(hote.getApplicationContext(), "courriel");
                // The flag is reset before the job is rescheduled.
                SynchroJob.sessionPerdue = false;
                hote.runOnUiThread(() -> SynchroJob.planifier(hote));
            }
            return ok;
        }

        @JavascriptInterface
        public void effacer(String cle, boolean deconnexion) {
            if (!pageSure() || !permis(cle)) return;
            Compte.effacer(hote.getApplicationContext(), cle);
            // Déconnexion voulue par l'utilisateur : l'hôte est prévenu.
            if ("session".equals(cle) && deconnexion) hote.runOnUiThread(deconnexionVoulue);
            // Fin de session : plus aucune trace web.
            if ("session".equals(cle)) hote.runOnUiThread(() -> {
                viderStockageWeb();
                if (vue != null) vue.clearCache(true);
            });
        }

        private boolean permis(String cle) {
            return "session".equals(cle) || "appareil".equals(cle);
        }
    }

    // ── clients de la WebView ──

    private final class Client extends WebViewClient {
        /**
         * Returning true cancels the load, so any non-local link never opens in the view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView vue, WebResourceRequest requete) {
            // Seules les adresses locales se chargent dans la vue.
            return !locale(requete.getUrl());
        }

        @Override
        public void onPageStarted(WebView vue, String url, Bitmap icone) {
            nouvelleAdresse(url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView vue, String url, boolean rechargement) {
            // Les changements de route du SPA (history.replaceState) n'ouvrent pas de page.
            nouvelleAdresse(url);
        }

        @Override
        public void onPageFinished(WebView vue, String url) {
            // Only the first finished load counts, and only for the current view. A destroyed or
            // replaced view is ignored.
            if (prete || vue != VueCarnet.this.vue) return;
            prete = true;
            // The history is cleared so that back from the first route quits.
            vue.clearHistory();
            if (routeEnAttente != null) {
                String route = routeEnAttente;
                routeEnAttente = null;
                // No saisie can be open yet, so the callback does nothing.
                aller(route, () -> {});
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView vue, WebResourceRequest requete) {
            Uri uri = requete.getUrl();
            if (locale(uri)) return ressource(uri.getPath());
            // A null return lets the WebView fetch API calls from scripts itself. A top-level
            // navigation to the API gets 403.
            if (versApi(uri) && !requete.isForMainFrame()) return null;   // l'API
            if ("data".equals(uri.getScheme())) return null;              // données incluses, sans réseau
            return reponse(403, "Forbidden", "text/plain", new byte[0]);
        }

        @Override
        public boolean onRenderProcessGone(WebView vue, RenderProcessGoneDetail info) {
            // Returning true keeps the app process alive. The dead view is destroyed and the host
            // is told through perdue.
            if (vue == VueCarnet.this.vue) detruire();
            else vue.destroy();   // une vue qui n'est plus la nôtre
            perdue.run();
            return true;
        }
    }

    private static final class Chrome extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origine,
                                                       GeolocationPermissions.Callback autorisation) {
            // The request is denied and not remembered, so each later request is denied again.
            autorisation.invoke(origine, false, false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest requete) {
            requete.deny();
        }

        @Override
        public boolean onShowFileChooser(WebView vue, ValueCallback<Uri[]> annulation,
                                         FileChooserParams params) {
            // Passing null cancels the chooser. The callback must be answered or later choosers
            // will not open.
            annulation.onReceiveValue(null);
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Returning true swallows console messages.
            return true;
        }
    }
}
