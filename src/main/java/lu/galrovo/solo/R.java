package lu.galrovo.solo;

/** Identifiants des ressources de l'application. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_lanceur_avant = 0x7f030000;
        public static int ic_notification = 0x7f030001;
        public static int ic_onglet_accueil = 0x7f030002;
        public static int ic_onglet_aujourdhui = 0x7f030003;
        public static int ic_onglet_carnet = 0x7f030004;
        public static int ic_onglet_plus = 0x7f030005;
        public static int ic_onglet_trajets = 0x7f030006;
        public static int widget_fond = 0x7f030007;
        public static int widget_prive = 0x7f030008;
        public static int widget_prive_eteint = 0x7f030009;
        public static int widget_pro = 0x7f03000a;
        public static int widget_pro_eteint = 0x7f03000b;
        public static int widget_terminer = 0x7f03000c;
        private drawable() {}
    }

    public static final class layout {
        public static int widget = 0x7f050000;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Galrovo = 0x7f080000;
        private style() {}
    }

    public static final class xml {
        public static int regles_extraction = 0x7f090000;
        public static int widget_info = 0x7f090001;
        private xml() {}
    }

    public static final class string {
        public static int adresse_api = 0x7f070000;
        public static int app_name = 0x7f070001;
        public static int widget_connexion = 0x7f070002;
        public static int widget_description = 0x7f070003;
        public static int widget_prive = 0x7f070004;
        public static int widget_pro = 0x7f070005;
        public static int widget_terminer = 0x7f070006;
        private string() {}
    }

    public static final class color {
        public static int alerte = 0x7f020000;
        public static int bouton_fond = 0x7f020001;
        public static int bouton_texte = 0x7f020002;
        public static int discret = 0x7f020003;
        public static int encre = 0x7f020004;
        public static int filet = 0x7f020005;
        public static int fond = 0x7f020006;
        public static int icone_fond = 0x7f020007;
        public static int prive = 0x7f020008;
        public static int prive_fort = 0x7f020009;
        public static int pro = 0x7f02000a;
        public static int pro_fort = 0x7f02000b;
        public static int surface = 0x7f02000c;
        public static int texte = 0x7f02000d;
        private color() {}
    }

    public static final class bool {
        public static int atelier_badges = 0x7f010000;
        public static int boutons_accueil = 0x7f010001;
        public static int envoyer_cause_fin = 0x7f010002;
        public static int envoyer_demarrage = 0x7f010003;
        public static int envoyer_demarrage_voiture = 0x7f010004;
        public static int envoyer_lieux_proposes = 0x7f010005;
        /** Photo demandée pour le premier relevé de compteur. */
        public static int photo_releve = 0x7f010006;
        public static int synchro_active = 0x7f010007;
        public static int transmettre_prive = 0x7f010008;
        private bool() {}
    }

    public static final class id {
        public static int widget_connexion = 0x7f040000;
        public static int widget_prive = 0x7f040001;
        public static int widget_pro = 0x7f040002;
        public static int widget_terminer = 0x7f040003;
        private id() {}
    }
}
