/*
 * Holds the French interface text of the app as package-private constants: button labels, dialog
 * and error messages, notification titles and long help paragraphs. No code runs here; other
 * classes in the same package read the fields by name. Some entries are plain labels and others
 * are java.util.Formatter patterns with %s or %d slots that the reader fills before display.
 * Several messages come as a singular form with the count 1 written in and a plural form that
 * takes %d. Each field is a constant variable, so javac copies its value into every class that
 * reads it, and an edited text only shows once those classes are recompiled.
 */
package lu.galrovo.solo;

/**
 * Chaines de l'interface, en francais.
 */
final class Textes {
    /**
     * The constructor is private and empty, and the class is final, so no instance or subclass can
     * exist outside this class. The type is only a namespace for the static fields. Every field
     * below is a static final String set from a literal, with no computed values and no static
     * initializer, so reading any of them has no side effects and needs no ordering.
     */
    private Textes() {}

    /**
     * Generic one-word button labels. Each word has its own field even where the text repeats:
     * CONTINUER, RELEVE_CONTINUER, CONFIG_CONTINUER and NOTIF_ARRET_CONTINUER all hold
     * "Continuer". Because the values are separate, rewording one button never changes the others.
     * Two equal literals are still interned to the same String object, but nothing here relies on
     * that.
     */
    static final String OUI = "Oui";
    static final String NON = "Non";
    static final String OK = "OK";
    static final String ANNULER = "Annuler";
    static final String CONFIRMER = "Confirmer";
    static final String VALIDER = "Valider";
    static final String FERMER = "Fermer";
    static final String RETOUR = "Retour";
    static final String QUITTER = "Quitter";
    static final String RESTER = "Rester";
    static final String ENREGISTRER = "Enregistrer";
    static final String RENOMMER = "Renommer";
    static final String RETIRER = "Retirer";
    static final String CONTINUER = "Continuer";
    static final String PLUS_TARD = "Plus tard";
    /**
     * A question asked before typed input is dropped. It pairs naturally with QUITTER and RESTER
     * as answers. There is an ordinary space before the question mark, as in most French text in
     * this class. MOT_DE_PASSE_OUBLIE instead uses U+00A0, which keeps the mark on the same line
     * as the word before it.
     */
    static final String ABANDONNER_SAISIE = "Abandonner ce que vous avez saisi ?";
    static final String SAISIE_EN_COURS = "Une saisie est encore ouverte : terminez-la d'abord.";
    /**
     * Bare fragments with no spaces or punctuation around them. Any code that joins them to a
     * number or a place name has to add the separating spaces itself. For example, "12" + " " + KM
     * gives "12 km".
     */
    static final String KM = "km";
    static final String VERS = "vers";
    /**
     * The help text for the badge workshop describes a fixed sequence. First enter the number and
     * tap a write button. The badge is then written and reread but left unlocked. The user checks
     * the pictogram, and only then locks it, which is permanent. The BADGE_ECRIT_A_RELIRE,
     * BADGE_ECRIT_A_VERIFIER and BADGE_VERROUILLER_QUESTION messages follow the same steps, so a
     * change to the procedure means editing all of these texts together.
     */
    static final String BADGES_AIDE = "Atelier des badges de la plaque. Saisissez le numéro du badge, touchez Écrire PRO ou Écrire PRIVÉ, puis approchez la plaque du dos du téléphone, le badge visé contre l'appareil. Le badge est écrit puis relu, sans être verrouillé : vérifiez qu'il est sous le bon pictogramme, puis verrouillez-le (définitif). Un badge posé ici sans autre geste est seulement lu.";

    /**
     * Explains what leaves the phone once a driver account is connected: hours, km, and for Pro
     * trips the places entered. It also states that no position leaves the device. The same
     * promise is repeated in PERMISSION_TEXTE, CONFIG_POSITION and AUTO_INFO, so these texts need
     * to stay consistent with each other.
     */
    static final String COMPTE_AIDE = "Connectez-vous avec le compte conducteur que votre gestionnaire vous a envoyé. Vos trajets terminés partent alors vers l'espace de l'employeur et de la fiduciaire : heures, km, et en Pro les lieux saisis. Aucune position ne quitte le téléphone.";
    static final String CONNEXION_TITRE = "Connexion";
    static final String COURRIEL = "Adresse e-mail";
    static final String MOT_DE_PASSE = "Mot de passe";
    static final String PREMIERE_CONNEXION = "Première connexion";
    static final String MOT_DE_PASSE_OUBLIE = "Mot de passe oublié\u00a0?";
    static final String MOT_DE_PASSE_OUBLIE_AIDE = "Choisissez un nouveau mot de passe sur le site, puis revenez vous connecter ici.";
    /**
     * A Formatter pattern with one %s, for the address the user has to open by hand. If it is
     * formatted with no argument, String.format throws MissingFormatArgumentException. If it is
     * shown without formatting, the literal "%s" appears on screen.
     */
    static final String MOT_DE_PASSE_OUBLIE_SANS_NAVIGATEUR = "Aucun navigateur n'est installé pour ouvrir le site. Ouvrez cette adresse sur un autre appareil : %s";
    static final String SE_CONNECTER = "Se connecter";
    static final String DECONNECTER_QUAND_MEME = "Se déconnecter quand même";
    /**
     * These strings, up to PREMIERE_ECHEC, belong to the first-connection flow. The steps are:
     * enter the e-mail address, receive a code, then fill in the code, first name, last name and
     * the password twice. PREMIERE_CODE_PARTI and PREMIERE_CODE_RENVOYE both start with "Si votre
     * compte est prêt", so the message is the same whether or not the address is known.
     */
    static final String PREMIERE_AIDE = "Votre compte a été préparé pour votre employeur ? Saisissez l'adresse e-mail qu'il a indiquée : un code vous sera envoyé.";
    static final String PREMIERE_COURRIEL = "Adresse e-mail";
    static final String PREMIERE_ENVOYER_CODE = "Recevoir un code";
    static final String PREMIERE_CODE_PARTI = "Si votre compte est prêt, un code vient de partir à cette adresse. Rien reçu ? Parlez-en à votre employeur.";
    static final String PREMIERE_RENVOYER = "Renvoyer le code";
    static final String PREMIERE_CODE_RENVOYE = "Si votre compte est prêt, un nouveau code vient de partir à cette adresse. Rien reçu ? Parlez-en à votre employeur.";
    /**
     * The label tells the user the code has 6 digits. Nothing in this constant enforces that
     * length. If the accepted code length changes, this text has to be edited by hand. CODE_RECU
     * further down is a shorter label for the same code without the digit count.
     */
    static final String PREMIERE_CODE = "Code reçu par e-mail (6 chiffres)";
    static final String PREMIERE_PRENOM = "Prénom";
    static final String PREMIERE_NOM = "Nom";
    static final String PREMIERE_MOT_DE_PASSE = "Mot de passe";
    static final String PREMIERE_CREER = "Créer mon compte";
    static final String PREMIERE_DEJA_COMPTE = "Vous avez déjà un compte ? Connectez-vous avec votre mot de passe, ou touchez « Mot de passe oublié ».";
    static final String PREMIERE_RETOUR_CONNEXION = "J'ai déjà un compte";
    static final String PREMIERE_DONNEES = "Ce que Galrovo fait de vos données :";
    static final String PREMIERE_CHAMPS = "Remplissez le code, votre prénom, votre nom et votre mot de passe.";
    static final String PREMIERE_MOT_DE_PASSE_BIS = "Mot de passe, une seconde fois";
    /**
     * The text promises a minimum of 12 characters. The number is literal text only: changing the
     * real password rule does not update this help, and editing the help does not change the rule.
     */
    static final String PREMIERE_MOT_DE_PASSE_AIDE = "Au moins 12 caractères. Il vous servira à vous reconnecter, ici comme sur le site.";
    static final String PREMIERE_HORS_LIGNE = "Pas de réseau pour l'instant : réessayez dans un moment.";
    /**
     * Takes one integral argument. For example, formatting it with 2 gives "Code incorrect. Essais
     * restants : 2.". An Integer or Long works. A String argument makes %d throw
     * IllegalFormatConversionException, and there is no grouping separator unless the pattern uses
     * %,d.
     */
    static final String PREMIERE_CODE_INCORRECT = "Code incorrect. Essais restants : %d.";
    static final String PREMIERE_CODE_EXPIRE = "Ce code a expiré ou a servi trop de fois : demandez-en un nouveau.";
    static final String PREMIERE_TROP = "Trop de tentatives : réessayez dans un moment.";
    static final String PREMIERE_DIFFERENTS = "Les deux mots de passe ne sont pas les mêmes.";
    static final String PREMIERE_ECHEC = "Le compte n'a pas pu être créé : parlez-en à votre employeur.";
    /**
     * Ends with the single ellipsis character U+2026, as do ADRESSES_CHARGEMENT,
     * SIGNALEMENTS_CHARGEMENT and MOTIF_AUTRE_SAISIR. COMPTEUR_ENVOI and COMPTEUR_PHOTO_ENVOI
     * instead end with three ASCII periods. The two forms compare unequal if a text is ever
     * matched against another.
     */
    static final String CONNEXION_EN_COURS = "Connexion…";
    static final String CONNEXION_REFUSEE = "Connexion refusée.";
    static final String CONNEXION_RESEAU = "Serveur injoignable : vérifiez le réseau (et Tailscale pour l'essai).";
    static final String CONNEXION_TOTP = "Ce compte sert au back-office de Norvane et ne se connecte pas ici : connectez-vous avec votre compte de conducteur.";
    static final String CONNEXION_COFFRE = "La connexion n'a pas pu être rangée en sécurité sur le téléphone : réessayez.";
    static final String SE_DECONNECTER = "Se déconnecter";
    static final String PREMIER_RELEVE_AIDE = "Avant votre premier trajet, relevez le kilométrage de votre voiture. C'est le point de départ de votre carnet ; le reste de l'appli s'ouvre ensuite.";
    /**
     * The text states two time rules for the user. Unsent trips wait while the employer account is
     * suspended, and a trip still unsent two months after it ends is removed. TRAJET_EN_RETARD,
     * TRAJETS_EN_RETARD, PERIMES and PERIME_UN repeat the same two-month figure.
     */
    static final String COMPTE_SUSPENDU = "Le compte de votre employeur est suspendu : rien n'est envoyé pour l'instant. Vos trajets sont gardés sur le téléphone et partiront dès sa réactivation. Un trajet toujours pas parti deux mois après sa fin est retiré du téléphone.";
    static final String DECONNEXION_CARNET_TRAJET_EN_COURS = "Vous êtes déconnecté. Un trajet est en cours ou vient de se terminer : il reste sur le téléphone. Après le trajet, l'appli vous demandera quoi faire de ce qui n'est pas encore parti.";
    static final String COMPTEUR_PENDANT_TRAJET = "Un trajet est en cours ou vient de finir : relevez le compteur dans quelques minutes, une fois le trajet clos.";
    static final String PREMIER_RELEVE_TITRE = "Premier relevé du compteur";
    static final String CODE_RECU = "Code reçu par e-mail";
    static final String COMPTE_FERME = "L'envoi vers l'espace de l'employeur n'est pas encore ouvert dans cette version d'essai. Vos trajets restent sur le téléphone.";
    /**
     * Offers two ways out, which EFFACER_CES_TRAJETS and a logout action name. The text warns that
     * trips recorded since the current login are erased as well. The warning is part of the
     * message itself, so removing it would hide that consequence from the user.
     */
    static final String AUTRE_COMPTE = "Ce téléphone garde des trajets enregistrés sous un autre compte Galrovo : ils ne partiront jamais sur le vôtre. Effacez-les pour reprendre l'envoi (ceux enregistrés depuis votre connexion seront effacés aussi), ou déconnectez-vous pour que l'autre personne se reconnecte.";
    static final String EFFACER_CES_TRAJETS = "Effacer ces trajets";
    static final String ENVOYER_D_ABORD = "Envoyer d'abord";
    /**
     * The plural form takes %d, and DECONNEXION_ATTENTE_UN is its count-one twin with "1" written
     * in. For example, 3 gives "3 trajets ne sont pas encore partis : ils seront perdus…". A count
     * of 1 belongs to the _UN field, because the plural wording would read "1 trajets ne sont pas
     * encore partis".
     */
    static final String DECONNEXION_ATTENTE = "%d trajets ne sont pas encore partis : ils seront perdus si vous vous déconnectez maintenant.";
    /**
     * This is the message shown after logout, paired with DECONNECTE_ATTENTE_UN for a single trip.
     * It names the two choices whose button labels are GARDER_POUR_RECONNECTER and
     * EFFACER_DU_TELEPHONE. Renaming either button would leave this sentence pointing at a label
     * that no longer exists.
     */
    static final String DECONNECTE_ATTENTE = "Vous êtes déconnecté. %d trajets ne sont pas encore partis : gardez-les pour les envoyer en vous reconnectant, ou effacez-les du téléphone.";
    static final String DECONNEXION_ATTENTE_UN = "1 trajet n'est pas encore parti : il sera perdu si vous vous déconnectez maintenant.";
    static final String DECONNECTE_ATTENTE_UN = "Vous êtes déconnecté. 1 trajet n'est pas encore parti : gardez-le pour l'envoyer en vous reconnectant, ou effacez-le du téléphone.";
    static final String GARDER_POUR_RECONNECTER = "Garder pour me reconnecter";
    static final String EFFACER_DU_TELEPHONE = "Effacer du téléphone";
    static final String DECONNEXION_TRAJET_EN_COURS = "Un trajet est en cours ou vient de se terminer : terminez-le, puis réessayez dans deux minutes.";
    /**
     * Pending-report messages, separate from the pending-trip counts above and without a number.
     * DECONNEXION_SIGNALEMENTS is a standalone sentence. DECONNECTE_SIGNALEMENTS is its
     * after-logout form.
     */
    static final String DECONNEXION_SIGNALEMENTS = "Des signalements ne sont pas encore partis : ils seront perdus si vous vous déconnectez maintenant.";
    /**
     * Starts with a space and has no capital at the beginning of the clause, so it is built to be
     * appended to a sentence ending in a period. For example, DECONNEXION_ATTENTE_UN +
     * DECONNEXION_SIGNALEMENTS_AUSSI reads "…maintenant. Les signalements pas encore partis le
     * seront aussi." Trimming the leading space would glue the two sentences together.
     */
    static final String DECONNEXION_SIGNALEMENTS_AUSSI = " Les signalements pas encore partis le seront aussi.";
    static final String DECONNECTE_SIGNALEMENTS = "Vous êtes déconnecté. Des signalements ne sont pas encore partis : gardez-les pour les envoyer en vous reconnectant, ou effacez-les du téléphone.";
    static final String CONNEXION_POUR_TRAJETS = "Connectez-vous pour enregistrer vos trajets.";
    /**
     * One %s slot, filled with whatever identifies the connected account. A null argument prints
     * the text "null" rather than throwing.
     */
    static final String CONNECTE = "Connecté : %s";
    static final String CONNECTE_PAR_LE_CARNET = "Connecté depuis les écrans du carnet.";
    // Onglets et navigation.
    static final String ONGLET_ACCUEIL = "Accueil";
    static final String ONGLET_AUJOURDHUI = "Aujourd'hui";
    static final String ONGLET_TRAJETS = "Trajets";
    static final String ONGLET_CARNET = "Carnet";
    static final String ONGLET_PLUS = "Plus";
    static final String ACCUEIL_TITRE = "Accueil";
    // Page Accueil et mode Vacances.
    static final String VACANCES_INTERRUPTEUR = "Mode vacances";
    static final String VACANCES_AIDE = "Activé, tous vos trajets sont enregistrés en Priv\u00E9, sans aucun lieu. Un rappel vous le redit tous les 3 jours.";
    static final String VACANCES_ACTIVE = "Mode vacances activé.";
    /**
     * VACANCES_COUPEES_PRO and VACANCES_COUPE differ only by the second sentence. One confirms
     * that holiday mode was turned off and a Pro trip started. The other confirms only the
     * switch-off. VACANCES_COUPER_PRO is the matching action label.
     */
    static final String VACANCES_COUPEES_PRO = "Mode vacances coupé. Trajet Pro démarré.";
    static final String VACANCES_COUPE = "Mode vacances coupé.";
    static final String VACANCES_COUPER_PRO = "Couper les vacances et passer en Pro";
    static final String VACANCES_BANDEAU = "Mode vacances activé : vos trajets sont enregistrés en Priv\u00E9.";
    static final String VACANCES_BADGE_EN_COURS = "Mode vacances : le trajet en cours reste Priv\u00E9. Pour un trajet Pro, coupez le mode vacances.";
    static final String VACANCES_BADGE_PRO = "Mode vacances : ce trajet est enregistré en Priv\u00E9. Pour un trajet Pro, coupez le mode vacances.";
    static final String RAPPEL_VACANCES_TITRE = "Mode vacances toujours activé";
    static final String RAPPEL_VACANCES_TEXTE = "Vos trajets sont enregistrés en Priv\u00E9. De retour au travail ? Coupez le mode vacances sur l'Accueil.";
    /**
     * The singular form has the count 1 written in. TRAJETS_EN_RETARD takes %d for two or more.
     * Both state 45 days as the late threshold and two months for removal, and both figures are
     * plain text.
     */
    static final String TRAJET_EN_RETARD = "1 trajet n'est pas parti depuis plus de 45 jours : connectez-vous ou signalez-le. Deux mois après sa fin, il est retiré du téléphone.";
    static final String TRAJETS_EN_RETARD = "%d trajets ne sont pas partis depuis plus de 45 jours : connectez-vous ou signalez-les. Deux mois après leur fin, ils sont retirés du téléphone.";
    static final String VOITURE_PERMISSION_REFUSEE = "Sans l'autorisation « Appareils à proximité », Android ne prévient pas l'appli quand la voiture se connecte. Vous pouvez l'accorder dans les réglages de l'appli.";
    static final String VOITURE_NOTIFS_COUPEES = "Les notifications de l'appli sont coupées : le rappel « Tu prends la route ? » ne peut pas s'afficher.";
    static final String VOITURE_CANAL = "Ma voiture";
    static final String VOITURE_DEPART_TITRE = "Tu prends la route ?";
    static final String VOITURE_DEPART_TEXTE = "Touchez PRO ou PRIV\u00C9 pour lancer le trajet.";
    static final String VOITURE_FIN_TITRE = "Trajet terminé";
    /**
     * Says the trip can be resumed for 15 minutes after the car disconnects. The figure is literal
     * text. VOITURE_AIDE and ACCUEIL_REPRISE also describe the resume window, so an edit to the
     * window means reviewing all three.
     */
    static final String VOITURE_FIN_TEXTE = "La voiture s'est déconnectée. Le trajet continue ? Touchez Reprendre dans les 15 minutes.";
    static final String VOITURE_IDENTIFIANT_TITRE = "Ma voiture";
    static final String VOITURE_IDENTIFIANT_TEXTE = "Votre voiture \u00AB %s \u00BB semble avoir changé d'identifiant Bluetooth : l'utiliser désormais ?";
    static final String VOITURE_HOMONYMES = "Plusieurs appareils portent le nom de votre voiture ? Celui qui est connecté apparaît en premier. Supprimez les anciens dans les réglages Bluetooth du téléphone pour ne garder que le bon.";
    static final String VOITURE_SAMSUNG = "Sur Samsung : pour que la notification arrive même appli fermée, mettez Galrovo App dans \u00AB Applis jamais en veille \u00BB (Paramètres, Batterie, Limites d'utilisation en arrière-plan) et la batterie de l'appli sur \u00AB Non restreinte \u00BB.";
    static final String RAPPEL_ATTENTE = "demandes en attente de votre employeur";
    static final String TOTAL_PRO = "Professionnel";
    static final String TOTAL_DOMICILE = "dont domicile-travail";
    static final String TOTAL_PRIVE = "Privé enregistré";
    /**
     * The plural pattern takes %d, and SANS_VEHICULE_UN is its count-one form. For example, 4
     * gives "4 trajets attendent leur véhicule : aucun ne vous est affecté." SANS_VEHICULE_CHOISIR
     * is the action label offered with either form.
     */
    static final String SANS_VEHICULE = "%d trajets attendent leur véhicule : aucun ne vous est affecté.";
    static final String SANS_VEHICULE_UN = "1 trajet attend son véhicule : aucun ne vous est affecté.";
    static final String SANS_VEHICULE_CHOISIR = "Choisir le véhicule";
    static final String SANS_PLAQUE_TEXTE = "Le trajet démarre normalement au scan du badge de la plaque. Sans la plaque, choisissez le mode du trajet : le carnet note qu'il a démarré depuis l'appli.";
    static final String RAPPEL_PRET = "Votre carnet est complet : validez-le le dernier jour du mois.";
    static final String RAPPEL_RELEVE = "relevé du compteur à faire";
    /**
     * Both fields keep a %d slot. Unlike the _UN pairs elsewhere, the singular does not have 1
     * written in. For example, 1 through RAPPEL_MOTIF gives "1 motif à compléter", and 4 through
     * RAPPEL_MOTIFS gives "4 motifs à compléter". Passing 0 to either still formats without error.
     */
    static final String RAPPEL_MOTIFS = "%d motifs à compléter";
    static final String RAPPEL_MOTIF = "%d motif à compléter";
    static final String RAPPEL_ECARTS = "kilomètres à déclarer";
    static final String RAPPEL_TITRE = "Fin du mois : votre carnet";
    static final String RAPPEL_GENERIQUE = "Vérifiez votre carnet, puis validez-le le dernier jour du mois.";
    static final String RAPPEL_PUIS_VALIDER = "Le carnet se valide le dernier jour du mois.";
    /**
     * SANS_SIGNATURE and PDF_PIED hold the same sentence as two separate fields. The screen
     * wording and the PDF footer can therefore diverge by editing just one of them.
     */
    static final String SANS_SIGNATURE = "Mesuré par le GPS du téléphone, sans signature.";
    /**
     * One %s slot for what follows "Carnet de bord :" in the PDF title. TITRE further down holds
     * the bare "Carnet de bord" without a slot.
     */
    static final String PDF_TITRE = "Carnet de bord : %s";
    static final String PDF_PIED = "Mesuré par le GPS du téléphone, sans signature.";
    static final String ECART_SUR_LE_SERVEUR = "L'écart avec le compteur se calcule entre deux relevés : voir l'onglet Carnet.";
    static final String COMPTEUR_AIDE = "Une fois par mois, le jour qui vous convient, recopiez le kilométrage affiché au tableau de bord. Galrovo le rapproche des trajets enregistrés depuis le relevé précédent : les km parcourus sans trajet comptent en privé tant que vous ne les avez pas déclarés dans l'onglet Carnet. Le relevé part tout de suite et il est daté à sa réception.";
    /**
     * Three conversions in this order: %d for the reading in km, then two %s filled after "le" and
     * "à". For example, with 48210 as the first argument the text starts "Dernier relevé : 48210
     * km, le". The digits come out ungrouped because the pattern uses %d, not %,d. Swapping the
     * arguments so a String reaches %d throws IllegalFormatConversionException.
     */
    static final String COMPTEUR_DERNIER = "Dernier relevé : %d km, le %s à %s";
    static final String COMPTEUR_PREMIER = "Aucun relevé sur ce téléphone. Le premier sert de point de départ.";
    static final String COMPTEUR_ENVOYER = "Envoyer le relevé";
    static final String COMPTEUR_ENVOI = "Envoi du relevé...";
    static final String COMPTEUR_CORRIGER = "Corriger le relevé";
    /**
     * One %s for the time until which the reading can still be corrected. RELEVE_FAIT_CORRIGER
     * carries the same idea with its own wording. COMPTEUR_ENREGISTRE_CORRIGEABLE and
     * COMPTEUR_DELAI state the 15-minute window as plain text.
     */
    static final String COMPTEUR_CORRIGER_JUSQUA = "Faute de frappe ? Le relevé se corrige jusqu'à %s.";
    static final String COMPTEUR_CORRIGE = "Relevé corrigé.";
    static final String COMPTEUR_ENREGISTRE_CORRIGEABLE = "Relevé enregistré. Vous pouvez le corriger pendant 15 minutes.";
    static final String COMPTEUR_ENREGISTRE = "Relevé enregistré.";
    // Photo du compteur : preuve facultative jointe au relevé déjà enregistré.
    static final String COMPTEUR_PHOTO = "Photographier le compteur";
    /**
     * The consent text for the meter photo. It asks the user to frame only the odometer, says the
     * photo is not kept on the phone, and says who can see it. RELEVE_ENSUITE_PHOTO repeats the
     * framing rule in shorter form, so the two need matching edits.
     */
    static final String COMPTEUR_PHOTO_CONSIGNE = "Cadrez le compteur kilométrique seulement : ni personne, ni plaque, ni papier. La photo n'est pas gardée sur le téléphone : elle part avec le relevé, puis elle est effacée. Votre gestionnaire et vous pouvez la voir.";
    static final String COMPTEUR_PHOTO_PRENDRE = "Prendre la photo";
    static final String COMPTEUR_PHOTO_FAITE = "Photo du compteur envoyée.";
    /**
     * These photo outcomes, down to COMPTEUR_PHOTO_IMPOSSIBLE, each tell the user that the numeric
     * reading is already stored whatever happened to the photo. Most say "Le relevé (le nombre)
     * est bien enregistré". Keeping that clause prevents a failed photo from reading as a failed
     * reading.
     */
    static final String COMPTEUR_PHOTO_PAS_PARTIE = "La photo n'est pas partie : reprenez-la dans les 15 minutes. Le relevé (le nombre) est bien enregistré.";
    static final String COMPTEUR_PHOTO_REFUSEE = "Cette photo n'a pas pu être envoyée. Reprenez-la ou envoyez le relevé sans photo.";
    static final String COMPTEUR_PHOTO_FERMEE = "La photo du compteur n'est pas disponible pour l'instant. Votre kilométrage est bien envoyé.";
    static final String COMPTEUR_PHOTO_NON_JOINTE = "La photo n'a pas pu être jointe. Votre kilométrage est bien envoyé.";
    static final String COMPTEUR_PHOTO_ENVOI = "Envoi de la photo...";
    static final String COMPTEUR_PHOTO_ILLISIBLE = "La photo n'a pas pu être lue : elle est effacée, reprenez-la. Le relevé (le nombre) est bien enregistré.";
    static final String COMPTEUR_PHOTO_DELAI = "Les 15 minutes sont passées : la photo ne s'ajoute plus. Le relevé (le nombre) est bien enregistré.";
    static final String COMPTEUR_PHOTO_IMPOSSIBLE = "L'appareil photo n'a pas pu s'ouvrir : seul le nombre est enregistré.";
    static final String COMPTEUR_SANS_VEHICULE = "Ce véhicule ne vous est pas affecté et vous n'y avez encore fait aucun trajet : voyez avec votre gestionnaire.";
    /**
     * Covers a reading lower than the car's previous one. It sends a changed meter to the manager
     * instead of offering an in-app path. COMPTEUR_INVALIDE is the separate message for input that
     * is not a whole number.
     */
    static final String COMPTEUR_INFERIEUR = "Ce nombre est plus petit que le relevé précédent de cette voiture : vérifiez le compteur. Si le compteur a été changé, voyez avec votre gestionnaire.";
    static final String COMPTEUR_INVALIDE = "Saisissez un nombre de kilomètres entier.";
    static final String COMPTEUR_SUSPENDU = "Le compte de votre employeur est suspendu : ce relevé n'est pas enregistré. Refaites-le après la réactivation du compte.";
    /**
     * These strings, down to COMPTEUR_DELAI, split server outcomes into separate texts. A missing
     * answer may have been received, which is COMPTEUR_RESEAU or COMPTEUR_CORRECTION_RESEAU. A
     * server unavailable means nothing was sent, which is COMPTEUR_SERVEUR or
     * COMPTEUR_CORRECTION_SERVEUR. There are also texts for a refusal, an unknown reading, a
     * too-recent reading, an existing gap and an expired window. Each reading message has a
     * correction counterpart where the wording differs.
     */
    static final String COMPTEUR_HORS_LIGNE = "Le relevé se fait en ligne : connectez-vous d'abord (Plus, Compte et envoi).";
    static final String COMPTEUR_RESEAU = "Pas de réponse du serveur : le relevé n'a peut-être pas été reçu. Renvoyez-le une fois connecté, il ne sera pas compté deux fois.";
    static final String COMPTEUR_CORRECTION_RESEAU = "Pas de réponse du serveur : la correction n'a peut-être pas été reçue. Renvoyez-la dans les 15 minutes.";
    static final String COMPTEUR_SERVEUR = "Le serveur ne répond pas pour l'instant : le relevé n'est pas parti. Réessayez dans quelques minutes.";
    static final String COMPTEUR_CORRECTION_SERVEUR = "Le serveur ne répond pas pour l'instant : la correction n'est pas passée. Réessayez dans quelques minutes.";
    static final String COMPTEUR_REFUSE = "Le relevé a été refusé : vérifiez le nombre saisi.";
    static final String COMPTEUR_INTROUVABLE = "Ce relevé est introuvable sur le serveur.";
    static final String COMPTEUR_RECENT = "Un relevé vient d'être enregistré : rouvrez cet écran pour le corriger.";
    static final String COMPTEUR_ECART = "Un écart est déjà constaté sur ce relevé : il se déclare dans l'onglet Carnet.";
    static final String COMPTEUR_DELAI = "Les 15 minutes sont passées : le relevé ne se corrige plus. Un écart éventuel se déclare dans l'onglet Carnet.";
    // Relevé du compteur au fil du mois : un bouton rappelle l'état, un flux
    // en trois écrans l'enregistre.
    static final String RELEVE_BOUTON_A_FAIRE = "Relevé du compteur : à faire aujourd'hui";
    /**
     * RELEVE_BOUTON_A_FAIRE, RELEVE_BOUTON_DEMAIN and RELEVE_BOUTON_FAIT have fixed text. Only
     * RELEVE_BOUTON_JOURS takes %d, for example 5 giving "Relevé du compteur dans 5 jours". Day 0
     * and day 1 read better through the two fixed forms.
     */
    static final String RELEVE_BOUTON_DEMAIN = "Relevé du compteur demain";
    static final String RELEVE_BOUTON_JOURS = "Relevé du compteur dans %d jours";
    static final String RELEVE_BOUTON_FAIT = "Relevé du compteur fait";
    static final String RELEVE_CONTINUER = "Continuer";
    /**
     * Only the current step is a slot, and the total of 3 is written in. For example, 2 gives
     * "Étape 2 sur 3". CONFIG_ETAPE uses the same shape with a written total of 5.
     */
    static final String RELEVE_ETAPE = "Étape %d sur 3";
    static final String RELEVE_KM = "Kilométrage affiché au tableau de bord";
    static final String RELEVE_DU = "Relevé du %s";
    /**
     * Unlike COMPTEUR_DERNIER, the km value here fills a %s. It therefore accepts an already
     * formatted string, for example "48 210", as well as a number. The second %s follows "le".
     */
    static final String RELEVE_DERNIER_VEHICULE = "Dernier relevé : %s km, le %s";
    static final String RELEVE_FAIT_TITRE = "Relevé envoyé";
    static final String RELEVE_FAIT_CORRIGER = "Une faute de frappe ? Vous pouvez le corriger jusqu'à %s.";
    static final String RELEVE_PHOTO_TITRE = "Photo du compteur";
    static final String RELEVE_ENSUITE_PHOTO = "Ensuite, l'appareil photo s'ouvre : cadrez le compteur seulement, ni personne, ni plaque, ni papier.";
    static final String RELEVE_PHOTO_REPRENDRE = "Ouvrir l'appareil photo";
    static final String RELEVE_PHOTO_PLUS_TARD = "Envoyer sans photo";
    static final String RELEVE_RETOUR_ACCUEIL = "Retour à l'accueil";
    /**
     * A leave-without-saving question that matches QUITTER and RESTER as answers. It names the
     * reading specifically, unlike the general ABANDONNER_SAISIE.
     */
    static final String QUITTER_SANS_ENREGISTRER = "Quitter sans envoyer le relevé ?";
    static final String RELEVE_TRAJET_FINI = "Mon trajet est fini";
    static final String RELEVE_REPRISE_POSSIBLE = "Votre dernier trajet peut encore être repris pendant quelques minutes. S'il est fini, dites-le pour relever le compteur maintenant.";
    static final String RAPPEL_RELEVE_TITRE = "Relevé du compteur";
    static final String RAPPEL_RELEVE_TEXTE = "C'est le moment de relever le compteur de votre voiture : touchez ici pour le faire.";
    /**
     * Names the Android WebView component in the message. This is the platform's own embedded
     * browser.
     */
    static final String CARNET_INDISPONIBLE = "Le carnet ne peut pas s'ouvrir : le composant WebView d'Android est indisponible (mise à jour en cours ?). Réessayez dans un moment.";
    static final String MOIS_PRIVE = "Privé";
    static final String MOIS_PRO = "Pro";
    static final String MOIS_VALIDE_LECTURE = "Mois validé : pour corriger, voyez votre employeur.";
    static final String SIGNALEMENTS_TITRE = "Mes signalements";
    static final String SIGNALEMENTS_RESUME = "Vos signalements et les réponses de l'assistance";
    /**
     * The plural takes %d and SIGNALEMENTS_NON_LUS_UN has 1 written in. For example, 3 gives "3
     * réponses non lues".
     */
    static final String SIGNALEMENTS_NON_LUS = "%d réponses non lues";
    static final String SIGNALEMENTS_NON_LUS_UN = "1 réponse non lue";
    static final String SIGNALEMENTS_NOTIF = "Réponse à votre signalement";
    static final String SIGNALEMENTS_CHARGEMENT = "Lecture de vos signalements…";
    static final String SIGNALEMENTS_VIDE = "Vous n'avez encore envoyé aucun signalement. Pour en écrire un, touchez « Signaler ».";
    /**
     * SIGNALEMENTS_SESSION through SIGNALEMENTS_SANS_SESSION each describe one reason the report
     * list cannot be shown: an expired session, a closed company account, no network or server, or
     * no account. A display has to pick the one that matches.
     */
    static final String SIGNALEMENTS_SESSION = "Votre session a expiré : reconnectez-vous dans Plus > Compte pour voir vos signalements.";
    static final String SIGNALEMENTS_FERME = "Le compte de votre société est fermé : vos signalements ne peuvent plus être lus.";
    static final String SIGNALEMENTS_HORS_LIGNE = "La liste n'a pas pu être relue (pas de connexion, ou serveur indisponible). Réessayez plus tard.";
    static final String SIGNALEMENTS_SANS_SESSION = "Connectez-vous pour voir vos signalements.";
    static final String SIGNALEMENTS_NOUVELLE = "Nouvelle";
    /**
     * Two %s slots after "Envoyé le" and after the comma. SIGNALEMENTS_REPONSE_DU has a single %s.
     * SIGNALEMENTS_REPONSE is its slot-free form.
     */
    static final String SIGNALEMENTS_ENVOYE_LE = "Envoyé le %s, %s";
    static final String SIGNALEMENTS_REPONSE = "Réponse de l'assistance";
    static final String SIGNALEMENTS_REPONSE_DU = "Réponse de l'assistance du %s";
    // Question Oui/Non quand un trajet privé se termine sur un lieu Pro
    // mémorisé ou de la liste de l'employeur.
    static final String SIGNAL_TITRE = "Trajet Pro ?";
    /**
     * SIGNAL_MESSAGE and SIGNAL_MESSAGE_LISTE share one %s for the place name. They differ only in
     * where the place came from: the user's own stored places or the employer's list.
     * MEMOIRE_PROPOSEE and MEMOIRE_LISTE_PROPOSEE draw the same distinction for suggestions.
     */
    static final String SIGNAL_MESSAGE = "Ce trajet privé s'est terminé à un lieu Pro que vous avez mémorisé : %s. Était-ce un trajet Pro ?";
    static final String SIGNAL_MESSAGE_LISTE = "Ce trajet privé s'est terminé à un lieu de la liste de votre employeur : %s. Était-ce un trajet Pro ?";
    static final String SIGNAL_OUI = "Oui, trajet Pro";
    static final String SIGNAL_NON = "Non";
    static final String SIGNAL_RECLASSE = "Trajet passé en Pro. Vérifiez le lieu et le motif dans sa fiche.";
    static final String SIGNAL_EXPIRE = "Cette question n'est plus disponible. Vous pouvez passer le trajet en Pro depuis sa fiche.";
    static final String SIGNAL_NOTIF = "Trajet terminé. Était-ce un trajet Pro ?";
    /**
     * Paired with SIGNAL_RECLASSE. If the trip is already in the employer's log book, this text
     * replaces the confirmation and says the employer decides the switch to Pro.
     */
    static final String SIGNAL_DEJA_DEPOSE = "Ce trajet est déjà dans le carnet de l'employeur : le passage en Pro est décidé par l'employeur.";
    static final String COMPTE_TITRE = "Compte";
    static final String PLUS_COMPTE = "Compte";
    /**
     * One %d for the count still waiting. For example, 2 gives "Connecté, 2 en attente d'envoi".
     * PLUS_TOUT_ENVOYE is the count-free form, and PLUS_NON_CONNECTE is the text when there is no
     * session.
     */
    static final String PLUS_EN_ATTENTE = "Connecté, %d en attente d'envoi";
    static final String PLUS_TOUT_ENVOYE = "Connecté, tous les trajets sont envoyés";
    static final String PLUS_NON_CONNECTE = "Non connecté";
    /**
     * A five-step setup counter with a written total of 5. The CONFIG_* texts that follow hold the
     * content of the setup screens.
     */
    static final String CONFIG_ETAPE = "Étape %d sur 5";
    static final String CONFIG_RELEVE_TITRE = "Premier relevé du compteur";
    static final String CONFIG_RELEVE_TEXTE = "Notez le kilométrage affiché au compteur de votre voiture, avec sa photo. C'est le point de départ de votre carnet : l'appli s'ouvre ensuite.";
    static final String CONFIG_VEHICULE_TITRE = "Votre véhicule";
    /**
     * One %s for the vehicle the employer planned, shown with the CONFIG_VEHICULE_OUI and
     * CONFIG_VEHICULE_NON answers. CONFIG_VEHICULE_AUCUN is the text when no vehicle is set.
     */
    static final String CONFIG_VEHICULE_PREVU = "Votre employeur a prévu : %s.";
    static final String CONFIG_VEHICULE_OUI = "C'est bien mon véhicule";
    static final String CONFIG_VEHICULE_NON = "Ce n'est pas le bon";
    static final String CONFIG_VEHICULE_PAS_LE_BON = "Dites-le à votre employeur : il fera corriger le véhicule.";
    static final String CONFIG_VEHICULE_AUCUN = "Votre véhicule n'est pas encore indiqué : votre employeur s'en occupe. Vous pouvez déjà enregistrer vos trajets.";
    static final String CONFIG_DOMICILE_TITRE = "Votre domicile";
    static final String CONFIG_DOMICILE_TEXTE = "Près de chez vous, l'appli écrit « Domicile » dans un trajet Pro, à la place de votre adresse. Votre domicile reste sur ce téléphone.";
    static final String CONFIG_TRAVAIL_TITRE = "Votre lieu de travail";
    static final String CONFIG_TRAVAIL_TEXTE = "Un trajet privé entre votre domicile et votre lieu de travail est inscrit tout seul comme domicile-travail. Votre lieu de travail reste sur ce téléphone ; il ne part avec un trajet Pro que si vous le choisissez comme lieu de départ ou d'arrivée.";
    // Configuration assistée au premier lancement.
    static final String CONFIG_POSITION = "Position : pendant un trajet, le téléphone mesure les kilomètres avec sa position, sans la garder ni l'envoyer. Pour un trajet Pro, elle sert aussi à proposer les adresses de départ et d'arrivée, envoyées avec le trajet. Hors trajet, l'appli ne lit pas la position.";
    /**
     * Presents the "always" location permission as optional and limited to auto-start. AUTO_INFO,
     * AUTO_ECRAN_SUIVANT and AUTO_REFUSE explain the same permission at more length, so they must
     * not contradict this text.
     */
    static final String CONFIG_POSITION_TOUJOURS = "Position « Toujours », facultative : seulement pour que le trajet démarre tout seul à la connexion de la voiture. Elle ne sert que pendant ce trajet, jusqu'à sa fin.";
    static final String CONFIG_NOTIFICATIONS = "Notifications : l'appli affiche le trajet en cours et vous rappelle le motif d'un trajet Pro et le relevé du compteur. Elles restent sur ce téléphone.";
    static final String CONFIG_BLUETOOTH = "Démarrage automatique, si vous le voulez : choisissez le Bluetooth de votre voiture, et le trajet démarrera tout seul quand le téléphone s'y connecte.";
    static final String CONFIG_BLUETOOTH_CHOISIR = "Choisir le Bluetooth de la voiture";
    /**
     * CONFIG_NFC and CONFIG_NFC_ABSENT cover the two states of a phone with or without NFC.
     * NFC_ABSENT and NFC_COUPE, further down, are shorter status lines for the same hardware.
     */
    static final String CONFIG_NFC = "NFC : pour démarrer un trajet en posant le téléphone sur le badge PRO ou PRIVÉ de la plaque. Activez le NFC dans les réglages du téléphone.";
    static final String CONFIG_NFC_ABSENT = "Ce téléphone n'a pas de NFC : vous démarrerez vos trajets depuis l'appli.";
    static final String CONFIG_NFC_OUVRIR = "Ouvrir les réglages NFC";
    static final String CONFIG_PROXIMITE = "Appareils à proximité : pour reconnaître le Bluetooth de votre voiture, et seulement lui. L'appli ne cherche aucun autre appareil.";
    static final String CONFIG_BATTERIE = "Batterie : pour que le téléphone n'arrête pas l'appli pendant un trajet, laissez Galrovo App sans restriction de batterie.";
    static final String CONFIG_BATTERIE_OUVRIR = "Ouvrir le réglage";
    static final String CONFIG_OUVRIR_REGLAGES = "Ouvrir les réglages";
    static final String CONFIG_AUTORISER = "Autoriser";
    static final String CONFIG_CONTINUER = "Continuer";
    static final String CONFIG_PLUS_TARD = "Plus tard";
    static final String CONFIG_PAS_MAINTENANT = "Pas maintenant";
    static final String CONFIG_AUTORISATIONS_TITRE = "Autorisations";
    static final String CONFIG_REFUSEE = "Autorisation refusée. Vous pourrez l'activer plus tard dans les réglages du téléphone : Applis, Galrovo App, Autorisations.";
    // Démarrage automatique à la connexion de la voiture.
    static final String AUTO_TITRE = "Démarrage automatique";
    static final String AUTO_ACTIVER = "Activer le démarrage automatique";
    static final String AUTO_ECRAN_SUIVANT = "À l'écran suivant, choisissez l'option qui autorise la position tout le temps.";
    /**
     * Describes the fallback when the "always" permission is refused. The "Tu prends la route ?"
     * notification keeps proposing the trip. VOITURE_DEPART_TITRE holds the same question as a
     * separate field, so a new wording needs both edited.
     */
    static final String AUTO_REFUSE = "Sans la position « Toujours », le démarrage automatique reste coupé : la notification « Tu prends la route ? » continue de vous proposer le trajet.";
    static final String AUTO_ETEINT_POSITION = "Démarrage automatique coupé : l'autorisation de la position « Toujours » a été retirée. Vous pouvez la redemander une fois dans Plus > Ma voiture.";
    static final String AUTO_ETEINT_DOMICILE = "Démarrage automatique coupé : votre domicile n'est plus indiqué, ou n'est pas trouvé dans la base d'adresses. Indiquez-le, puis réactivez l'option dans Plus > Ma voiture.";
    /**
     * The \n\n sequences split the text into four paragraphs. Both characters are real line feeds
     * in the compiled string, so the layout depends on a text view that shows newlines. The
     * paragraphs cover the permission, its use only during a trip, how trips are classified by the
     * home location, and how to turn it off.
     */
    static final String AUTO_INFO = "Pour démarrer un trajet sans toucher au téléphone quand il se connecte à votre voiture, l'appli doit pouvoir utiliser la position du téléphone même quand l'appli est fermée ou que vous ne l'utilisez pas.\n\nElle ne s'en sert que pendant un trajet : de la connexion de votre voiture à la fin du trajet. Hors trajet, elle ne lit pas la position. La position sert à mesurer la distance et, pour un trajet Pro, à proposer les adresses de départ et d'arrivée ; elle n'est ni gardée ni envoyée.\n\nUn trajet qui part de votre domicile démarre en Privé, sans aucun lieu. Les autres démarrent en Pro : vous pouvez les passer en Privé à tout moment.\n\nVotre employeur ne peut pas activer cette option à votre place. Vous pouvez la couper dans Plus > Ma voiture.";
    static final String AUTO_REGLE = "Un trajet qui part de votre domicile démarre en Privé. Un trajet qui arrive à votre domicile passe en Privé en entier : s'il était professionnel, ouvrez-le et touchez « C'était un trajet professionnel », puis indiquez les adresses. Scanner le badge de la plaque fixe le type du trajet.";
    static final String AUTO_RETIRER_DANS_REGLAGES = "Vous pouvez aussi retirer l'autorisation « Toujours » dans les réglages.";
    static final String AUTO_DOMICILE_D_ABORD = "Indiquez d'abord votre domicile.";
    static final String AUTO_PAS_MAINTENANT = "Pas maintenant";
    static final String AUTO_REGLER_BATTERIE = "Régler la batterie";
    /**
     * The last auto-start setup step, about setting the app's battery use to unrestricted.
     * AUTO_MANQUE_BATTERIE is the status text shown when that setting is still missing.
     */
    static final String AUTO_BATTERIE = "Dernier réglage : pour qu'Android laisse l'appli démarrer le trajet quand elle est fermée, mettez la batterie de Galrovo App sur « Non restreinte ». À l'écran suivant, ouvrez la rubrique de la batterie et choisissez cette option. Sans ce réglage, la notification « Tu prends la route ? » continue de vous proposer le trajet.";
    static final String AUTO_PLUS_DE_DEMANDE = "L'appli ne redemande plus la position « Toujours ». Pour activer l'option, autorisez-la vous-même dans les réglages de Galrovo App (autorisations, position), puis revenez ici.";
    static final String AUTO_RESUME_ACTIF = "Activé : le trajet démarre seul quand le téléphone se connecte à la voiture.";
    static final String AUTO_MANQUE_CONDITIONS = "Position, localisation ou notifications coupées : le trajet ne peut pas démarrer seul, la notification « Tu prends la route ? » le remplace.";
    static final String AUTO_MANQUE_BATTERIE = "La batterie de l'appli n'est pas sur « Non restreinte » : le trajet ne peut pas démarrer seul, la notification « Tu prends la route ? » le remplace.";
    static final String AUTO_COUPER = "Couper le démarrage automatique";
    /**
     * AUTO_COUPE_RENDUE confirms that the option was switched off. AUTO_RESUME_COUPE and
     * AUTO_RESUME_ACTIF are the two steady-state summaries of the same option.
     */
    static final String AUTO_COUPE_RENDUE = "Option coupée. L'appli rend l'autorisation de la position « Toujours » à Android dès qu'elle est fermée.";
    static final String AUTO_RESUME_COUPE = "Coupé : quand le téléphone se connecte à la voiture, la notification « Tu prends la route ? » vous propose le trajet.";
    static final String AUTO_ARRIVEE_PRIVE = "Arrivée au domicile : trajet passé en Privé";
    static final String AUTO_NOTIF_PRIVE = "Trajet Privé démarré";
    static final String AUTO_NOTIF_PRO = "Trajet Pro démarré";
    static final String AUTO_PASSER_PRIVE = "Passer en Privé";
    static final String AUTO_PASSER_PRO = "Passer en Pro";
    /**
     * One %s, filled inside guillemets with the name the phone's own system gives the permission.
     */
    static final String AUTO_LIBELLE_SYSTEME = "Sur ce téléphone, elle s'appelle « %s ».";
    static final String SOURCE_VOITURE = "Téléphone, démarré à la connexion de la voiture";
    static final String VOITURE_AUCUN_APPAIRE = "Aucun appareil Bluetooth appairé. Appairez d'abord le téléphone à la voiture dans les réglages Bluetooth d'Android.";
    static final String VOITURE_CHANGER = "Changer de voiture";
    static final String VOITURE_AUCUNE = "Aucune voiture choisie : rien ne se déclenche.";
    static final String VOITURE_CHOISIE = "Voiture : %s";
    static final String VOITURE_CHOISIR = "Choisir ma voiture";
    static final String VOITURE_OUBLIER = "Ne plus utiliser la voiture";
    /**
     * The full car-Bluetooth help. It includes a 30-second no-movement rule before a trip ends on
     * disconnect and a 2-minute window for "Reprendre". These figures are literal text, separate
     * from VOITURE_FIN_TEXTE and ACCUEIL_REPRISE, which also describe the resume window.
     */
    static final String VOITURE_AIDE = "Choisissez l'appareil Bluetooth de votre voiture, déjà appairé au téléphone. Quand le téléphone s'y connecte sans trajet en cours, une notification propose PRO ou PRIVÉ ; ignorée, elle ne lance rien. Quand il s'en déconnecte pendant un trajet, le trajet se termine dès que plus aucun déplacement n'est mesuré pendant 30 secondes ; il est daté de la déconnexion, avec les km à ce moment-là. « Reprendre » le rouvre pendant 2 minutes. Le nom et l'adresse Bluetooth de la voiture restent sur le téléphone, jamais envoyés ; ils sont effacés si vous ne l'utilisez plus, si vous vous déconnectez du compte ou si vous désinstallez l'appli.";
    static final String SOURCE_APPLI = "Téléphone, démarré depuis l'appli";
    static final String BADGE_ECRIRE_PRO = "Écrire PRO";
    static final String BADGE_ECRIRE_PRIVE = "Écrire PRIVÉ";
    /**
     * One %s for the badge side, such as PRO_COURT or PRIVE_COURT, placed after "Approchez le
     * badge".
     */
    static final String BADGE_APPROCHER = "Approchez le badge %s du dos du téléphone.";
    /**
     * Two %s slots: the pictogram side to place the phone on, then the content the badge must
     * carry before it gets locked. For example, "PRO (mallette bleue)" and "PRO" would fit the
     * first and second slot.
     */
    static final String BADGE_APPROCHER_VERROU = "Posez le dos du téléphone sur le pictogramme %s de la plaque : le badge qui s'y trouve ne sera verrouillé que s'il porte %s.";
    static final String BADGE_INCOMPATIBLE = "Ce badge n'est pas compatible (NTAG213 ou NTAG215 conseillés).";
    static final String BADGE_NON_VERROUILLABLE = "Ce badge ne peut pas être verrouillé : il ne convient pas à une plaque (NTAG213 ou NTAG215 conseillés).";
    static final String BADGE_TROP_PETIT = "Ce badge est trop petit.";
    /**
     * Order matters. The first %s is what the badge carries and the second is what was expected.
     * For example, "PRIVÉ" then "PRO" gives "Ce badge porte PRIVÉ, pas PRO : rien n'est
     * verrouillé." Swapped arguments would reverse the meaning without any error.
     */
    static final String BADGE_DIFFERENT = "Ce badge porte %s, pas %s : rien n'est verrouillé.";
    static final String BADGE_VERROUILLER = "Verrouiller ce badge (définitif)";
    /**
     * Two %s slots: the badge content, then the pictogram it should sit under.
     * BADGE_VERROUILLER_OUI is the confirming answer, and the text says the lock is permanent.
     */
    static final String BADGE_VERROUILLER_QUESTION = "Le badge %s est-il bien sous le pictogramme %s de la plaque ? Une fois verrouillé, il ne pourra plus jamais être réécrit.";
    static final String BADGE_VERROUILLER_OUI = "Oui, verrouiller";
    static final String BADGE_VERROUILLE = "Badge %s verrouillé. Éloignez-le du téléphone.";
    static final String BADGE_VERROUILLE_DEJA = "Ce badge est verrouillé : il ne peut plus être écrit.";
    /**
     * BADGE_ECRIT_A_RELIRE and BADGE_ECRIT_A_VERIFIER cover the two stages between writing and
     * locking. The badge is first written and must be read again. Once reread, it is ready to
     * check and lock. BADGE_ECRIT_A_VERIFIER takes the content and then the pictogram.
     */
    static final String BADGE_ECRIT_A_RELIRE = "Badge écrit. Éloignez-le puis reposez-le pour le relire avant de le verrouiller.";
    static final String BADGE_ECRIT_A_VERIFIER = "Badge %s écrit et relu, pas encore verrouillé. Vérifiez qu'il est bien sous le pictogramme %s, puis verrouillez-le.";
    static final String BADGE_RELU_DIFFERENT = "Le badge relu ne porte pas ce qui vient d'être écrit : recommencez, badge bien à plat contre le téléphone.";
    static final String BADGE_ECHEC = "Écriture interrompue : gardez le badge contre le téléphone et recommencez.";
    /**
     * The pictogram descriptions include the colour and symbol of each side. This gives readable
     * values for the pictogram slots of BADGE_APPROCHER_VERROU, BADGE_VERROUILLER_QUESTION and
     * BADGE_ECRIT_A_VERIFIER.
     */
    static final String PICTO_PRO = "PRO (mallette bleue)";
    static final String PICTO_PRIVE = "PRIVÉ (maison rouge)";
    /**
     * Source labels for a trip. SOURCE_BADGE takes one %s, and SOURCE_PLAQUE takes the plate
     * number and then the side. SOURCE_MAIN, SOURCE_APPLI, SOURCE_VOITURE and SOURCE_TELEPHONE
     * have fixed text.
     */
    static final String SOURCE_BADGE = "Téléphone, badge %s";
    static final String SOURCE_PLAQUE = "Téléphone, plaque %s, côté %s";
    static final String SOURCE_MAIN = "Ajouté à la main par le conducteur";
    static final String TITRE = "Carnet de bord";
    /**
     * The %s comes first and the %d second, for example "1.4" then 27 giving "Galrovo App 1.4
     * (27)". A String in the %d position throws IllegalFormatConversionException.
     */
    static final String VERSION_APPLI = "Galrovo App %s (%d)";
    static final String RIEN_CE_MOIS = "Aucun trajet ce mois-ci.";
    /**
     * Both slots are %s, so the km value arrives already formatted. The separator is a literal
     * middle dot U+00B7 surrounded by spaces.
     */
    static final String DEPUIS = "depuis %s · %s km";
    static final String PLUS_COMPTEUR = "Relevé du compteur";
    static final String PLAQUE_AUTRE_SOCIETE_TITRE = "Plaque d'une autre société";
    static final String PLAQUE_AUTRE_SOCIETE = "Cette plaque appartient à une autre société : ce trajet ne peut pas y être rattaché.";
    static final String AUCUN_RELEVE_CE_MOIS = "Aucun relevé ce mois-ci.";
    static final String AUCUN_TRAJET_LIGNE = "Aucun trajet en cours. Scannez la plaque pour démarrer.";
    static final String EN_COURS = "en cours";
    static final String EN_COURS_DEPUIS = "depuis %s";
    static final String EN_COURS_DUREE = "Trajet en cours, %s";
    /**
     * States a display cap of 200 recent trips as plain text. The cap's value is not tied to any
     * constant in this class.
     */
    static final String RECENTS_BORNE = "Seuls les 200 trajets les plus récents sont affichés.";

    static final String PERMISSION_TITRE = "Autorisations";
    /**
     * The main location-permission explanation. It asks for "while using the app" and precise
     * location, and lists what leaves the phone. PERMISSION_REFUSEE is the text shown when those
     * permissions are missing.
     */
    static final String PERMISSION_TEXTE = "Pour mesurer la distance, l'appli utilise le GPS du téléphone pendant le trajet seulement, une fois le trajet lancé. Choisissez « Pendant l'utilisation de l'appli » et la position exacte. Aucune position n'est gardée ni envoyée : seuls les heures et les km (et, en Pro, les lieux saisis ou proposés par l'appli) partent vers l'espace de votre employeur une fois votre compte connecté. Les notifications affichent le trajet en cours et son bouton Terminer.";
    static final String AUTORISATIONS_OK = "Autorisations accordées. Vous pouvez lancer le trajet.";
    static final String OUVRIR_REGLAGES = "Ouvrir les réglages";
    static final String TERMINER_EN_COURS = "Terminer le trajet en cours";
    static final String NOTIF_EN_COURS = "Trajet en cours";

    static final String PERMISSION_REFUSEE = "Sans la position exacte et les notifications, l'appli ne peut pas enregistrer de trajet. Vous pouvez les autoriser dans les réglages.";
    /**
     * Three %d slots in order: sent, still to send, refused. For example, 5, 2 and 0 give "5
     * trajet(s) envoyé(s), 2 à envoyer, 0 refusé(s)." The "(s)" wording covers both singular and
     * plural, so there is no _UN variant.
     */
    static final String ETAT_ENVOI = "%d trajet(s) envoyé(s), %d à envoyer, %d refusé(s).";
    static final String ENVOYER = "Envoyer maintenant";
    static final String ENVOI_DEMANDE = "Envoi demandé : il part dans une à deux minutes, dès que le réseau est là.";
    static final String ENVOI_EN_COURS = "Ce trajet est en cours d'envoi : réessayez dans un instant.";
    static final String DEPOSE = "envoyé";
    static final String DEJA_DEPOSE = "Ce trajet est déjà dans le carnet de l'employeur : il ne peut plus être supprimé, seulement passé en privé.";
    /**
     * The plural takes %d and PERIME_UN has 1 written in. Both state the two-month age after which
     * never-sent trips are removed.
     */
    static final String PERIMES = "%d trajets jamais partis ont été retirés du téléphone : ils s'étaient terminés il y a plus de deux mois.";
    static final String PERIME_UN = "1 trajet jamais parti a été retiré du téléphone : il s'était terminé il y a plus de deux mois.";
    static final String LANCER = "Lancer";
    /**
     * Long and short mode names. PRO_LONG holds the same text as TOTAL_PRO, and PRIVE_LONG the
     * same as MOIS_PRIVE. They are still separate fields, so a label edit touches only one screen.
     */
    static final String PRO_LONG = "Professionnel";
    static final String PRIVE_LONG = "Privé";
    static final String PRO_COURT = "PRO";
    static final String PRIVE_COURT = "PRIVÉ";
    static final String NFC_ABSENT = "Ce téléphone n'a pas de NFC.";
    static final String NFC_COUPE = "Le NFC est coupé.";
    static final String POSITION_COUPEE = "La localisation du téléphone est coupée.";
    static final String ECONOMIE_BATTERIE = "L'économiseur de batterie peut couper le GPS écran éteint : désactivez-le pendant les trajets.";
    static final String NOTIFICATIONS_COUPEES = "Les notifications de l'appli sont coupées. Elles doivent rester visibles pendant un trajet : c'est le signe qu'un enregistrement est en cours.";
    /**
     * TERMINER is in capitals, and NOTIF_AIDE quotes it the same way ("Touchez TERMINER").
     * Rewording the button means editing that hint too. TERMINER_LE_TRAJET and TERMINER_EN_COURS
     * are longer, mixed-case variants.
     */
    static final String TERMINER = "TERMINER";
    static final String TERMINER_LE_TRAJET = "Terminer le trajet";
    static final String NOTIF_CANAL = "Trajet en cours";
    static final String NOTIF_AIDE = "Touchez TERMINER à l'arrivée.";
    /**
     * Says an automatic stop happens after 10 minutes without movement. REMARQUE_FIN_AUTO is the
     * short note for the same event.
     */
    static final String NOTIF_FIN_AUTO = "Trajet terminé automatiquement après 10 minutes sans déplacement.";
    static final String NOTIF_ARRET = "Votre trajet est toujours en cours. Le terminer ?";
    static final String NOTIF_ARRET_CONTINUER = "Continuer";
    // Canal distinct de celui du trajet en cours.
    static final String NOTIF_CANAL_INFO = "Informations";
    /**
     * The REMARQUE_* fragments are lower case and have no final period, so they read as fragments
     * inside a sentence. FIN_CAUSE takes one %s after "Fin :". REMARQUE_SIMULE states that the
     * simulated-position flag is seen only by the user.
     */
    static final String RIEN_AUJOURD_HUI = "Aucun trajet aujourd'hui.";
    static final String REMARQUE_FIN_AUTO = "fin automatique";
    static final String REMARQUE_INTERROMPU = "enregistrement interrompu";
    static final String REMARQUE_SIMULE = "position simulée détectée (visible par vous seul, jamais envoyée)";
    static final String FIN_CAUSE = "Fin : %s";

    static final String TRAJETS_PRECEDENTS = "Trajets précédents";
    /**
     * Describes the recent-trips list: Pro trips of the last 2 months, newest first. RECENTS_AUCUN
     * is the empty-list text and uses the same 2-month span.
     */
    static final String RECENTS_AIDE = "Trajets Pro des 2 derniers mois encore sur ce téléphone, du plus récent au plus ancien. Touchez un trajet pour voir ou corriger ses lieux et son motif. Les lieux sont proposés par l'appli puis envoyés automatiquement ; vous pouvez les corriger ou les effacer tant que le mois n'est pas validé ; ensuite, la correction passe par votre employeur.";
    static final String RECENTS_AUCUN = "Aucun trajet Pro sur ce téléphone depuis 2 mois.";
    static final String PASSER_PRO_TITRE = "Passer en pro";
    static final String CHANGER_EN_PRIVE = "Passer en privé";
    static final String CHANGER_EN_PRO = "Passer en pro";
    /**
     * Two %s slots: the mode of the trip currently running, then the mode of the trip to start.
     * For example, "privé" then "pro" gives "Terminer le trajet privé en cours et lancer un trajet
     * pro ?"
     */
    static final String CHANGER_MODE = "Terminer le trajet %s en cours et lancer un trajet %s ?";
    static final String PASSE_EN_PRIVE = "Trajet passé en privé.";
    static final String PASSE_EN_PRO = "Trajet passé en pro.";
    /**
     * PASSER_PRO_AIDE covers a trip still on the phone, which switches directly.
     * PASSER_PRO_VALIDER is its button. For a trip already filed, PASSER_PRO_ENVOYER and the
     * request outcomes down to PASSER_PRO_ECHEC apply.
     */
    static final String PASSER_PRO_AIDE = "Un trajet privé n'a aucune position : indiquez l'adresse de départ et celle d'arrivée, puis le motif.";
    // Variante quand le trajet est déjà dans le carnet de l'employeur.
    static final String PASSER_PRO_AIDE_DEPOSE = "Ce trajet est déjà dans votre carnet : indiquez l'adresse de départ, celle d'arrivée et le motif. Votre employeur valide la demande ; d'ici là, le trajet reste privé.";
    static final String PASSER_PRO_LIEUX = "Indiquez l'adresse de départ et celle d'arrivée.";
    static final String PASSER_PRO_VALIDER = "Passer en pro";
    static final String PASSER_PRO_ENVOYER = "Envoyer à l'employeur";
    static final String PASSER_PRO_SANS_COMPTE = "Connectez-vous à votre compte pour envoyer la demande.";
    static final String PASSER_PRO_HORS_LIGNE = "Pas de réseau pour l'instant : réessayez dans un moment, votre saisie reste.";
    static final String PASSER_PRO_DEJA_DEMANDE = "Une demande est déjà en attente pour ce trajet.";
    static final String PASSER_PRO_DEMANDE_ENVOYEE = "Demande envoyée : votre employeur va l'accepter ou la refuser.";
    static final String PASSER_PRO_ECHEC = "La demande n'a pas pu être envoyée. Réessayez, ou signalez-le si cela continue.";
    // Liste des motifs proposés sur le téléphone.
    static final String MOTIF_AUTRE = "Autre";
    /**
     * MOTIF_AUTRE is the fixed last entry and MOTIF_AUTRE_SAISIR is its label with an ellipsis,
     * for free text. LISTE_MOTIFS_NOTE and MOTIFS_LISTE_AUTRE state that "Autre" is always offered
     * last and never needs adding.
     */
    static final String MOTIF_AUTRE_SAISIR = "Autre…";
    static final String MOTIF_NOM = "Motif";
    static final String LISTE_MOTIFS_TITRE = "Mes motifs";
    static final String LISTE_MOTIFS_AIDE = "Les motifs proposés dans le menu « Motif », sur ce téléphone comme sur l'espace web.";
    static final String LISTE_MOTIFS_NOTE = "« Autre » est toujours proposé en dernier, pour écrire un motif. Retirer un motif de la liste ne change aucun trajet.";
    /**
     * Both keep a %d slot. For example, 1 through LISTE_MOTIFS_RESUME_UN gives "1 motif proposé",
     * and 7 through LISTE_MOTIFS_RESUME gives "7 motifs proposés".
     */
    static final String LISTE_MOTIFS_RESUME = "%d motifs proposés";
    static final String LISTE_MOTIFS_RESUME_UN = "%d motif proposé";
    static final String AJOUTER_MOTIF = "Ajouter un motif";
    /**
     * The list rules shown to the user: at least one entry, at most 60 characters per entry, at
     * most 30 entries, no duplicates. These numbers are message text. Editing them does not change
     * any check.
     */
    static final String MOTIFS_LISTE_VIDE = "Gardez au moins un motif dans la liste.";
    static final String MOTIFS_LISTE_LONGUEUR = "Un motif compte 60 caractères au plus.";
    static final String MOTIFS_LISTE_TROP = "La liste compte déjà 30 motifs : retirez-en un avant d'en ajouter.";
    static final String MOTIFS_LISTE_DOUBLON = "Ce motif est déjà dans la liste.";
    static final String MOTIFS_LISTE_SANS_COMPTE = "Connectez-vous à votre compte pour modifier la liste.";
    static final String MOTIFS_LISTE_HORS_LIGNE = "Pas de réseau pour l'instant : la liste n'a pas changé. Réessayez dans un moment.";
    static final String LISTE_MOTIFS_ENREGISTREE = "Liste des motifs enregistrée.";
    static final String MOTIFS_LISTE_ECHEC = "La liste n'a pas pu être enregistrée. Réessayez, ou signalez-le si cela continue.";
    /**
     * MOTIF_MATIN and MOTIF_SOIR differ by scope. One covers Pro trips without a reason in
     * general, the other only today's trips. PLUS_RAPPELS_MOTIF_RESUME says reminders come at the
     * end of a trip, at 19 h and at 8 h.
     */
    static final String MOTIF_MATIN = "Des trajets Pro attendent leur motif.";
    static final String MOTIF_SOIR = "Des trajets Pro d'aujourd'hui attendent leur motif.";
    static final String MOTIF_RAPPEL_TITRE = "Motifs à compléter";
    static final String MOTIFS_TITRE = "Motifs à compléter";
    static final String MOTIFS_AIDE = "Ces trajets Pro n'ont pas encore de motif. Votre employeur ne les voit qu'une fois le motif indiqué.";
    static final String MOTIFS_AUCUN = "Tous vos trajets Pro ont un motif.";
    /**
     * The plural takes %d and SANS_MOTIF_UN has 1 written in. SANS_MOTIF_AUCUN is the zero case
     * with its own sentence. For example, 0 needs that field, because the plural would read "sans
     * motif, 0 trajets à compléter".
     */
    static final String SANS_MOTIF = "sans motif, %d trajets à compléter";
    static final String SANS_MOTIF_UN = "sans motif, 1 trajet à compléter";
    static final String SANS_MOTIF_AUCUN = "Aucun trajet Pro sans motif ce mois-ci.";
    static final String INDIQUER_DOMICILE = "Indiquer mon domicile";
    /**
     * JOURNAL_ILLISIBLE and ECRITURE_ECHOUEE report storage failures on the phone, for reading and
     * for writing. SESSION_PERDUE tells the user that nothing is lost and sending will resume.
     */
    static final String JOURNAL_ILLISIBLE = "Le carnet enregistré n'a pas pu être relu (clé du téléphone perdue) : il a été mis de côté et un carnet vide a été ouvert.";
    static final String ECRITURE_ECHOUEE = "Le carnet n'a pas pu être enregistré sur le téléphone. Le dernier trajet risque d'être perdu.";
    static final String SESSION_PERDUE = "La session a expiré : reconnectez-vous. Rien n'est perdu, l'envoi reprendra.";
    static final String PLUS_MOIS = "Mois sur le téléphone (PDF, CSV)";
    static final String EXPORTS_TITRE = "Exporter un mois";
    static final String EXPORTS_SOUS_TITRE = "PDF ou CSV";
    static final String EXPORTS_AIDE = "Le fichier est créé sur votre téléphone, sans aucun lieu, et vous choisissez où l'enregistrer ou à qui l'envoyer.";
    static final String BADGE_NUMERO = "N° de la plaque (TRG-AAMMJJ-NNN) ou du badge";
    /**
     * Two %s slots: a description such as a pictogram name, then the number after "n°".
     * BADGE_DESCRIPTION_SANS_NUMERO takes only the first.
     */
    static final String BADGE_DESCRIPTION = "%s n° %s";
    static final String BADGE_DESCRIPTION_SANS_NUMERO = "%s sans numéro";
    /**
     * Spells out the accepted number format: the plate pattern or a badge number of at most 24
     * characters, using letters, digits and the dash only. The pattern shown to the user is also
     * repeated in BADGE_NUMERO.
     */
    static final String BADGE_NUMERO_INVALIDE = "Numéro : celui de la plaque (TRG-AAMMJJ-NNN) ou celui d'un badge, 24 caractères au plus, lettres, chiffres et tiret seulement.";
    static final String BADGE_INCONNU = "Ce badge n'est pas un badge Galrovo, ou il n'a pas pu être lu.";
    static final String BADGE_SANS_NUMERO = "Badge sans numéro : le trajet est enregistré sans numéro de badge. Faites remplacer ce badge.";
    static final String BADGE_SANS_NUMERO_ESSAI = "Sans numéro, le badge ne sert qu'aux essais : ses trajets ne porteront aucun numéro de badge.";
    /**
     * One %s each, for the badge content read back. The two fields differ only in whether the
     * badge is locked.
     */
    static final String BADGE_LU_VERROUILLE = "Badge %s, verrouillé.";
    static final String BADGE_LU_MODIFIABLE = "Badge %s, pas verrouillé.";
    static final String CHOISIR_VEHICULE = "Quel véhicule conduisez-vous ?";
    static final String CHOISIR_VEHICULE_RELEVE = "Quel véhicule relevez-vous ?";
    static final String COMPTEUR_PREMIER_A_FAIRE = "Premier relevé du compteur";
    static final String MENU_COMPTEUR = "Compteur";
    static final String MENU_BADGES = "Badges NFC";
    static final String LIEUX = "Lieux et motif";
    static final String LIEUX_TITRE = "Mes lieux";
    /**
     * States that places are erased from the phone 2 months after the trip. LIEUX_TROP_ANCIENS
     * uses the same 2-month cut-off for refusing edits.
     */
    static final String LIEUX_AIDE = "À remplir à l'arrêt, jamais en conduisant. N'écrivez pas votre domicile : cochez la case, l'adresse ne part pas. Les lieux s'effacent du téléphone 2 mois après le trajet.";
    static final String LIEUX_ENREGISTRES = "Lieux enregistrés";
    static final String LIEUX_AUCUN = "Aucun lieu enregistré. Ils s'ajoutent quand vous validez l'arrivée d'un trajet Pro, ou ici.";
    /**
     * Lists the reasons no place was suggested: position missing or imprecise, trip resumed, or no
     * known address nearby. This is the explanatory form of the short LIEU_A_ECRIRE.
     */
    static final String LIEUX_NON_TROUVES = "Aucun lieu n'est enregistré ici pour ce trajet. Si l'appli ne l'a pas proposé, c'est que la position manquait ou était imprécise, que le trajet a été repris, ou qu'aucune adresse connue n'est proche : écrivez-le vous-même.";
    static final String LIEUX_PROPOSES_AIDE = "Adresse approximative proposée par l'appli. Les lieux sont proposés par l'appli puis envoyés automatiquement ; vous pouvez les corriger ou les effacer tant que le mois n'est pas validé (le numéro aussi).";
    static final String LIEUX_PROPOSES_FICHE = "Adresse approximative proposée par l'appli d'après la position. Les lieux sont proposés par l'appli puis envoyés automatiquement ; vous pouvez les corriger ou les effacer tant que le mois n'est pas validé, dans « Lieux et motif ».";
    static final String LIEUX_SANS_DOMICILE_ENVOI = "Aucun domicile indiqué : un trajet Pro qui part de chez vous ou y arrive enverra votre adresse à votre employeur. Indiquez-le pour que l'appli écrive « Domicile » à la place.";
    static final String LIEUX_DOMICILE_INTROUVABLE = "Votre domicile n'est pas dans la base d'adresses de l'appli : près de chez vous, l'adresse partirait au lieu de « Domicile ». Choisissez-le à nouveau : Plus, « Mon domicile ».";
    static final String AJOUTER_UN_LIEU = "Ajouter un lieu";
    static final String LIEU_DEPART = "Départ (facultatif)";
    static final String LIEU_ARRIVEE = "Arrivée (facultatif)";
    static final String LIEU_DOMICILE_DEPART = "Départ de mon domicile (l'adresse ne part pas)";
    static final String LIEU_DOMICILE_ARRIVEE = "Arrivée à mon domicile (l'adresse ne part pas)";
    static final String LIEU_MOTIF = "Motif (facultatif)";
    static final String DEPART_NON_TROUVE = "Départ à indiquer";
    static final String ARRIVEE_NON_TROUVEE = "Arrivée à indiquer";
    /**
     * Two %s slots separated by a real line feed: departure, then arrival. Each lands on its own
     * line in a view that shows newlines.
     */
    static final String MOTIF_NOTIF_LIEUX = "Départ : %s\nArrivée : %s";
    static final String MOTIF_NOTIF_LIEU_VIDE = "à indiquer dans l'appli";
    /**
     * MOTIF_NOTIF_TITRE takes one %s for the km, and MOTIF_NOTIF_PUBLIC carries the same message
     * without it. The outcome texts down to MOTIF_NOTIF_REPRENABLE each name one reason a reason
     * typed from a notification was not stored, or confirm that it was.
     */
    static final String MOTIF_NOTIF_TITRE = "Trajet Pro terminé, %s km : indiquez le motif.";
    static final String MOTIF_NOTIF_PUBLIC = "Trajet Pro terminé : indiquez le motif.";
    static final String MOTIF_NOTIF_REPONDRE = "Indiquer le motif";
    static final String MOTIF_NOTIF_OUVRIR = "Ouvrir le trajet";
    static final String MOTIF_NOTIF_ENREGISTRE = "Motif enregistré.";
    static final String MOTIF_NOTIF_ECHEC = "Le motif n'a pas pu être enregistré : ouvrez le trajet dans l'appli.";
    static final String MOTIF_NOTIF_CHANGE = "Ce trajet a changé depuis la notification : ouvrez-le dans l'appli pour indiquer le motif.";
    static final String MOTIF_NOTIF_INTROUVABLE = "Ce trajet n'est plus sur le téléphone : indiquez le motif dans l'onglet Trajets.";
    static final String MOTIF_NOTIF_REPRENABLE = "Le trajet peut encore reprendre : ouvrez-le dans l'appli pour indiquer le motif.";
    static final String LIEU_CHANGER_MOTIF = "Changer le motif";
    static final String MOTIFS_LISTE_AUTRE = "« Autre » est toujours proposé en dernier : inutile de l'ajouter.";
    // Mémoire des lieux, jamais envoyée.
    static final String MEMOIRE_AIDE = "Quand vous validez l'arrivée et le motif d'un trajet Pro, l'appli les retient pour vous les proposer à votre prochaine arrivée au même endroit. Tout reste sur ce téléphone, chiffré, hors des sauvegardes : rien n'est envoyé, ni à votre employeur ni à Galrovo. Un lieu sans nouvelle visite pendant 12 mois est effacé. Jamais pour un trajet Privé, ni près de votre domicile.";
    static final String MEMOIRE_VIDE = "Aucun lieu mémorisé.";
    static final String MEMOIRE_PROPOSEE = "Dans votre mémoire";
    static final String MEMOIRE_LISTE_PROPOSEE = "Dans la liste de votre employeur";
    /**
     * One %d for the size of the employer's place list. For example, 14 gives "Liste de votre
     * employeur : 14 lieux. …".
     */
    static final String MEMOIRE_LISTE = "Liste de votre employeur : %d lieux. Elle est tenue par votre gestionnaire et reste en lecture seule, chiffrée sur ce téléphone ; elle sert à proposer l'arrivée de vos trajets Pro et n'est jamais montrée à un autre employeur.";
    /**
     * One %s after "dernier passage :". MEMOIRE_UTILISER, MEMOIRE_IGNORER and MEMOIRE_SUPPRIMER
     * are the actions offered on a stored place.
     */
    static final String MEMOIRE_UTILISE = "dernier passage : %s";
    static final String MEMOIRE_UTILISER = "Utiliser";
    static final String MEMOIRE_IGNORER = "Ignorer";
    static final String MEMOIRE_SUPPRIMER = "Supprimer";
    static final String MEMOIRE_TOUT_EFFACER = "Tout effacer";
    static final String MEMOIRE_TOUT_EFFACER_CONFIRMER = "Effacer tous les lieux mémorisés de ce téléphone ?";
    static final String MEMOIRE_SANS_DOMICILE = "Pour mémoriser un lieu, indiquez d'abord votre domicile : Plus, « Mon domicile ».";
    static final String MEMOIRE_ILLISIBLE = "La mémoire des lieux ne peut pas être lue pour l'instant. Réessayez dans un moment.";
    // Lieu de travail : paramètre local, jamais envoyé.
    static final String TRAVAIL_TITRE = "Mon lieu de travail";
    /**
     * One %s for the chosen workplace. TRAVAIL_NON_DIT and TRAVAIL_A_INDIQUER cover the unset
     * state.
     */
    static final String TRAVAIL_ACTUEL = "Lieu de travail : %s";
    static final String TRAVAIL_NON_DIT = "Aucun lieu de travail indiqué.";
    static final String TRAVAIL_A_INDIQUER = "À indiquer, pour reconnaître vos trajets domicile-travail.";
    static final String TRAVAIL_INDIQUER = "Indiquer";
    static final String TRAVAIL_AIDE = "Un trajet privé entre votre domicile et votre lieu de travail est inscrit au carnet comme domicile-travail, comme le demande l'administration fiscale. Votre lieu de travail reste sur ce téléphone.";
    static final String TRAVAIL_NOTE = "Reste sur ce téléphone. Il sert à reconnaître vos trajets domicile-travail et il est proposé en tête des lieux d'un trajet Pro.";
    static final String TRAVAIL_RAPPEL_ACCUEIL = "Indiquez votre lieu de travail, pour que vos trajets domicile-travail soient reconnus tout seuls.";
    static final String RAPPEL_DOMICILE = "Indiquez votre domicile : sinon, un trajet Pro qui part de chez vous enverra votre adresse à votre employeur.";
    static final String TRAVAIL_ENREGISTRER = "Enregistrer ce lieu de travail";
    static final String TRAVAIL_ENREGISTRE = "Lieu de travail enregistré sur ce téléphone.";
    static final String TRAVAIL_EFFACER = "Effacer mon lieu de travail";
    static final String TRAVAIL_EFFACER_CONFIRMER = "Effacer votre lieu de travail ? Vos trajets domicile-travail ne seront plus reconnus.";
    /**
     * TRAVAIL_NUMERO_AIDE and DOMICILE_NUMERO_AIDE say that without a house number the whole
     * street counts as the place.
     */
    static final String TRAVAIL_NUMERO_AIDE = "Sans numéro, toute la rue compte comme votre lieu de travail.";
    static final String DOMICILE = "Domicile";
    static final String DOMICILE_NUMERO = "Numéro (facultatif)";
    static final String DOMICILE_NUMERO_AIDE = "Sans numéro, toute la rue compte comme votre domicile.";
    /**
     * Gives a 300 m radius for writing "Domicile" instead of the address, and lists the regions
     * covered by the bundled address base. LICENCES_RECHERCHE repeats the 300 m figure.
     */
    static final String DOMICILE_AIDE = "Pour un trajet Pro, l'appli propose le départ et l'arrivée d'après la position, avec la base d'adresses publique livrée dans l'appli (Luxembourg, provinces belges de Luxembourg et de Liège, Moselle, Meurthe-et-Moselle, Meuse, région de Trèves) : la recherche se fait sur le téléphone, aucune position n'est gardée ni envoyée. Près de votre domicile (300 m), elle propose « Domicile », jamais l'adresse. Votre domicile reste sur ce téléphone, jamais envoyé ; il est effacé si vous vous déconnectez du compte ou désinstallez l'appli. Sans domicile indiqué, les lieux sont proposés quand même et un trajet qui part de chez vous enverrait votre adresse à votre employeur. Les lieux sont proposés par l'appli puis envoyés automatiquement ; vous pouvez les corriger ou les effacer tant que le mois n'est pas validé, dans « Lieux et motif ».";
    static final String DOMICILE_AIDE_COURTE = "Près de chez vous, l'appli écrit « Domicile » dans le trajet, à la place de l'adresse. Votre domicile reste sur ce téléphone.";
    /**
     * DOMICILE_NON_DIT and DOMICILE_AUCUN differ. The first covers a home not yet entered. The
     * second covers a home the user chose not to give, through DOMICILE_PAS_DE_DOMICILE and
     * DOMICILE_PAS_CONFIRMER.
     */
    static final String DOMICILE_NON_DIT = "Aucun domicile indiqué : les lieux sont proposés, adresse de chez vous comprise.";
    static final String DOMICILE_AUCUN = "Pas de domicile indiqué, à votre demande : les lieux sont proposés, adresse de chez vous comprise.";
    static final String SUR_LE_TELEPHONE = "Sur le téléphone aujourd'hui";
    static final String DOMICILE_CHOISIE = "Rue choisie : %s";
    static final String LIEU_A_ECRIRE = "Lieu à écrire : l'appli n'a pas pu le trouver.";
    static final String LIEUX_TROP_ANCIENS = "Ce trajet a plus de 2 mois : ses lieux et son motif ne se modifient plus sur le téléphone, rien n'est enregistré.";
    static final String LIEUX_TRAJET_CHANGE = "Ce trajet a changé pendant la saisie (repris ou modifié) : rien n'est enregistré. Rouvrez-le une fois terminé.";

    // Entrées du menu Plus.
    static final String PLUS_RECENTS = "Mes trajets récents";
    static final String PLUS_BADGES = "Badges NFC";
    static final String PLUS_VOITURE = "Bluetooth de la voiture";
    static final String PLUS_AUCUNE_VOITURE = "Aucune voiture choisie";
    static final String PLUS_SANS_PLAQUE = "Démarrer sans plaque";
    /**
     * %s first, then %d. For example, "Domicile indiqué" and 3 give "Domicile indiqué, 3 lieux".
     */
    static final String PLUS_LIEUX_RESUME = "%s, %d lieux";
    static final String SECTION_VOITURE = "Ma voiture";
    static final String SECTION_LIEUX = "Mes lieux";
    static final String SECTION_COMPTE = "Compte";
    static final String SECTION_ASSISTANCE = "Assistance";
    static final String SECTION_EXPORTS = "Exports";
    static final String SECTION_ATELIER = "Atelier";
    static final String PLUS_DOMICILE = "Mon domicile (lieux Pro)";
    static final String PLUS_DOMICILE_INDIQUE = "Domicile indiqué";
    static final String PLUS_DOMICILE_ABSENT = "Domicile non renseigné";
    static final String DOMICILE_TITRE = "Mon domicile";
    /**
     * DOMICILE_INTROUVABLE, LIEUX_DOMICILE_INTROUVABLE and DOMICILE_CARTE_INTROUVABLE describe the
     * same state, a stored home missing from the address base, in wording for different screens.
     * All three say the address would be sent instead of "Domicile".
     */
    static final String DOMICILE_INTROUVABLE = "Ce domicile n'est plus dans la base d'adresses de l'appli : près de chez vous, l'adresse partirait au lieu de « Domicile ». Choisissez-le à nouveau.";
    static final String DOMICILE_AUTRE_RUE = "Choisir une autre rue";
    static final String DOMICILE_PRECISER = "D'autres rues correspondent : précisez le nom ou ajoutez la localité.";
    static final String DOMICILE_RIEN = "Aucune rue trouvée. Vérifiez l'orthographe, ou tapez une partie du nom.";
    static final String DOMICILE_NUMERO_INCONNU = "Ce numéro n'existe pas dans cette rue d'après la base. Corrigez-le, ou laissez le champ vide.";
    static final String DOMICILE_ENREGISTRE = "Domicile enregistré sur ce téléphone.";
    static final String DOMICILE_ENREGISTRER = "Enregistrer ce domicile";
    static final String DOMICILE_EFFACER = "Effacer mon choix";
    static final String DOMICILE_EFFACER_CONFIRMER = "Effacer votre choix de domicile ? Tant que vous n'en indiquez pas un autre, un trajet Pro qui part de chez vous enverra votre adresse à votre employeur.";
    static final String DOMICILE_NOTE = "Reste sur ce téléphone. Près de chez vous, l'appli écrit « Domicile » dans le trajet, à la place de l'adresse.";
    // Carte d'avertissement quand aucun domicile n'est indiqué.
    static final String DOMICILE_CARTE_TITRE = "Domicile non renseigné";
    /**
     * The warning card says that without a home, the address leaves with a Pro trip that starts or
     * ends there and is kept for several years. It also says the address can be edited or erased
     * before the reason is entered.
     */
    static final String DOMICILE_CARTE_TEXTE = "Sans domicile indiqué, un trajet Pro qui part de chez vous ou y arrive envoie votre adresse, et votre employeur pourra la voir. Indiquez votre domicile pour que l'appli écrive « Domicile » à la place. Vous pouvez aussi modifier ou effacer l'adresse avant de saisir le motif. Cette adresse est gardée plusieurs années.";
    static final String DOMICILE_CARTE_INTROUVABLE = "Votre domicile n'est pas dans la base d'adresses de l'appli : près de chez vous, l'adresse partirait à votre employeur. Choisissez-le à nouveau.";
    static final String DOMICILE_ACTUEL = "Domicile : %s";
    static final String DOMICILE_PAS_DE_DOMICILE = "Je n'indique pas de domicile";
    static final String ADRESSE_RECHERCHE = "Rue, avec ou sans numéro (par exemple : 12 rue de la Poste)";
    static final String DOMICILE_PAS_CONFIRMER = "Sans domicile, un trajet Pro qui part de chez vous ou y arrive enverra votre adresse à votre employeur, automatiquement avec le trajet. Continuer ?";
    // Repli quand la base d'adresses locale ne peut pas servir.
    static final String ADRESSES_INDISPONIBLES = "La base d'adresses de l'appli n'a pas pu être lue : aucun lieu n'est proposé, écrivez-les vous-même.";
    static final String ADRESSES_REFUSEES_ACCUEIL = "Les lieux de vos trajets ne peuvent pas être proposés pour l'instant : écrivez-les dans la fiche du trajet. L'appli réessaie toute seule dans quelques minutes.";
    static final String ADRESSES_CHARGEMENT = "Chargement de la base d'adresses…";
    static final String SUGGESTION_BASE = "base d'adresses de l'appli";
    static final String SUGGESTION_MES_LIEUX = "un de mes lieux";
    static final String MOTIF_PRIVE = "Ce trajet est privé : il n'a pas de motif.";

    static final String TRAJET_TITRE = "Trajet";
    /**
     * Four %s slots, read in order around "," "à" and "," and ending in "km". For example,
     * arguments a, b, c and "12,4" give "a, b à c, 12,4 km".
     */
    static final String FICHE_RESUME = "%s, %s à %s, %s km";
    static final String FICHE_DEPART = "Départ, %s";
    static final String FICHE_ARRIVEE = "Arrivée, %s";
    static final String FICHE_DOMICILE = "Votre domicile : l'adresse ne part pas";
    static final String FICHE_LIEU_INDICE = "Adresse, un de mes lieux, ou Domicile";
    static final String FICHE_MOTIF = "Motif du déplacement";
    static final String FICHE_MOTIF_INDICE = "Par exemple : rendez-vous client";
    static final String FICHE_MODIFIER = "Modifier";
    static final String FICHE_ENREGISTREE = "Trajet enregistré.";
    static final String FICHE_INTROUVABLE = "Ce trajet n'est plus sur ce téléphone.";
    /**
     * A confirmation before switching a trip to Private. It warns that places and reason are
     * erased and that the employer keeps only the month's km.
     */
    static final String FICHE_PASSER_PRIVE_CONFIRMER = "Passer ce trajet en privé ? Ses lieux et son motif sont effacés : votre employeur n'en verra plus que les kilomètres du mois.";
    static final String LIEU_PROPOSE = "%s (proposé par l'appli)";
    static final String PROPOSE_PAR_L_APPLI = "proposé par l'appli";
    // Saisie à la main depuis un contact.
    static final String AJOUT_DEPUIS_CONTACT = "Depuis un contact";
    /**
     * AJOUT_CONTACTS_AVEC_ADRESSE and MEMOIRE_CONTACT_AVERTISSEMENT both ask for a client or site,
     * not a relative. The second also says only the address is kept and the contact name stays
     * local.
     */
    static final String AJOUT_CONTACTS_AVEC_ADRESSE = "Choisissez un client ou un site, pas un proche. Seuls les contacts qui ont une adresse peuvent être choisis.";
    static final String LIEU_MOTIF_TITRE = "Motif pour %s";
    static final String MEMOIRE_AJOUTER_CONTACT = "Ajouter l'adresse d'un contact";
    static final String MEMOIRE_CONTACT_CHOISIR = "Choisir";
    static final String MEMOIRE_CONTACT_AJOUTE = "Lieu mémorisé sur ce téléphone.";
    static final String MEMOIRE_CONTACT_AVERTISSEMENT = "Choisissez un client ou un site, pas un proche. Seule l'adresse est retenue, sur ce téléphone ; le nom du contact sert d'intitulé local et n'est jamais envoyé.";
    static final String MEMOIRE_CONTACT_SANS_ADRESSE = "Ce contact n'a pas d'adresse lisible : rien n'est mémorisé.";
    static final String MEMOIRE_CONTACT_HORS_BASE = "Cette adresse ne peut pas être mémorisée : elle n'est pas dans la base d'adresses de l'appli (Luxembourg, avec son numéro), ou elle est près de votre domicile.";
    static final String MEMOIRE_CONTACT_INDISPONIBLE = "Le choix d'un contact n'est pas disponible sur ce téléphone.";
    static final String LIEU_AJOUTE = "Ajouté par vous";
    static final String LIEU_DE_TRAVAIL = "Lieu de travail";
    static final String LIEU_MOTIF_ACTUEL = "Motif : %s";
    /**
     * One %s after "utilisé en". LIEU_SANS_MOTIF and LIEU_AUCUN_MOTIF hold the same text "Aucun
     * motif" as two fields.
     */
    static final String LIEU_RETENU = "Retenu par l'appli, utilisé en %s";
    static final String LIEU_SANS_MOTIF = "Aucun motif";
    static final String LIEU_AUCUN_MOTIF = "Aucun motif";
    static final String LIEU_CONTACT = "Depuis un contact";
    static final String LIEU_CHOISIR_MOTIF = "Choisir le motif";
    static final String PLUS_MEMOIRE = "Mes lieux mémorisés";
    // Licences des données de la base d'adresses livrée dans l'appli.
    static final String PLUS_LICENCES = "Licences des données";
    static final String LICENCES_TITRE = "Licences des données";
    static final String LICENCES_AIDE = "Base d'adresses publique livrée dans l'appli pour proposer les lieux des trajets Pro. Elle ne contient que des rues, des numéros et des localités, sans nom d'établissement ni de personne. La recherche se fait sur le téléphone : aucune position n'est envoyée.";
    static final String LICENCES_RECHERCHE = "Les lieux d'un trajet Pro sont trouvés sur le téléphone, dans cette base d'adresses publique livrée avec l'appli : aucune position n'est gardée ni envoyée. Près de votre domicile (300 m), l'appli propose « Domicile » à la place de l'adresse. Votre domicile est effacé si vous vous déconnectez du compte ou désinstallez l'appli. Les lieux proposés partent automatiquement avec le trajet ; vous pouvez les corriger tant que le mois n'est pas validé.";
    static final String LICENCES_SOURCE = "Source";
    static final String LICENCES_ATTRIBUTION = "Attribution";
    static final String LICENCES_LICENCE = "Licence";
    static final String LICENCES_ZONE = "Zone";
    static final String LICENCES_NOMBRE = "Adresses";
    static final String LICENCES_DATE = "Date des données";
    /**
     * LICENCES_TEXTE takes the licence name in its %s. LICENCES_SANS_NAVIGATEUR takes the address
     * in its %s when no browser can open it, like MOT_DE_PASSE_OUBLIE_SANS_NAVIGATEUR.
     */
    static final String LICENCES_TEXTE = "Lire le texte de la licence %s";
    static final String LICENCES_SANS_NAVIGATEUR = "Aucun navigateur n'est installé pour ouvrir le texte de la licence. Vous le trouverez à cette adresse : %s";
    // Rappels du motif à compléter.
    static final String PLUS_RAPPELS_MOTIF = "Rappels du motif";
    static final String MOTIF_CANAL = "Rappels du motif";
    static final String PLUS_RAPPELS_MOTIF_RESUME = "À la fin d'un trajet Pro, à 19 h et à 8 h : réglables dans Android";
    static final String MOTIF_TITRE = "Motif du trajet";
    static final String PRO_EN_COURS = "Trajet professionnel en cours";
    static final String PRIVE_EN_COURS = "Trajet privé en cours";
    static final String MOTIF_CHOISIR = "Choisissez un motif";
    static final String MOTIF_A_CHOISIR = "Choisissez un motif dans la liste, ou « Autre » pour l'écrire.";
    static final String MOTIF_VIDE = "Écrivez le motif.";
    static final String MOTIF_NON_VIDABLE = "Le motif d'un trajet déjà envoyé ne peut pas être vidé : corrigez-le, ou passez le trajet en privé.";
    static final String AUCUN_TRAJET = "Aucun trajet en cours";
    // Retours après un scan de la plaque ou une notification.
    static final String CONFIRM_PRO = "Trajet professionnel lancé";
    static final String CONFIRM_PRIVE = "Trajet privé lancé";
    static final String CONFIRM_DEJA_PRO = "Trajet professionnel déjà en cours";
    static final String CONFIRM_DEJA_PRIVE = "Trajet privé déjà en cours";
    static final String CONFIRM_FIXE_PRO = "Trajet en cours : professionnel";
    static final String CONFIRM_FIXE_PRIVE = "Trajet en cours : privé";
    static final String CONFIRM_TERMINE = "Trajet terminé";
    static final String CONFIRM_ANNULE = "Trajet annulé";
    static final String CONFIRM_RIEN = "Aucun trajet en cours";
    static final String CONFIRM_ECHEC = "Le trajet n'a pas pu démarrer. Ouvrez l'appli pour voir pourquoi.";
    static final String CONFIRM_REPRIS = "Trajet repris, il continue sans interruption";
    /**
     * The CONFIRM_* texts above and the REPRISE_* texts here give one outcome each for a scan,
     * notification or resume action: not resumable, another trip running, no location permission,
     * trip gone, or trip already filed. Most of them end by pointing to scanning the plate.
     */
    static final String CONFIRM_REPRISE_IMPOSSIBLE = "Trop tard pour reprendre : le trajet reste terminé. Scannez la plaque pour lancer un nouveau trajet.";
    static final String REPRISE_AUTRE_TRAJET = "Un autre trajet est en cours : il continue. Terminez-le avant de reprendre l'ancien.";
    static final String REPRISE_AUTORISATION = "L'appli n'a plus l'autorisation de localisation : ouvrez Galrovo App pour la redonner, puis lancez un nouveau trajet.";
    static final String REPRISE_INTROUVABLE = "Ce trajet n'est plus sur le téléphone : il ne peut pas reprendre. Scannez la plaque pour lancer un nouveau trajet.";
    static final String REPRISE_DEJA_ENVOYE = "Ce trajet est déjà dans votre carnet : il ne peut plus reprendre. Scannez la plaque pour lancer un nouveau trajet.";
    static final String CORRECTION_REFUSEE = "passage en privé refusé par le serveur (mois déjà validé ?)";
    /**
     * One %s after "Refusé par le serveur :". The REFUS_* fragments below start lower case with no
     * final period, so they fit that slot. For example, REFUS_VEHICULE gives "Refusé par le
     * serveur : aucun véhicule affecté ce jour-là, à voir avec votre gestionnaire".
     */
    static final String REFUS_TRAJET = "Refusé par le serveur : %s";
    static final String REFUS_PLAQUE = "cette plaque appartient à une autre société : ce trajet n'a pas été enregistré";
    static final String REFUS_VEHICULE = "aucun véhicule affecté ce jour-là, à voir avec votre gestionnaire";
    static final String REFUS_MOIS_VALIDE = "mois déjà validé (pour corriger, voyez votre employeur)";
    static final String REFUS_CHEVAUCHEMENT = "ce trajet chevauche un autre trajet sur ce véhicule : il n'a pas été enregistré";
    static final String RENOMMER_MOTIF = "Renommer le motif";
    static final String RETIRER_LE_NUMERO = "Retirer le numéro";
    static final String AJOUT_TITRE = "Ajouter un trajet";
    static final String AJOUT_VEHICULE = "Véhicule";
    static final String AJOUT_CHOISIR_ADRESSE = "Choisissez l'adresse dans la liste proposée.";
    static final String AJOUT_AUCUNE_ADRESSE = "Aucune adresse trouvée. Vérifiez l'orthographe, ou tapez moins de mots.";
    static final String AJOUT_PRES_DU_DOMICILE = "Cette adresse est trop près de votre domicile, ou introuvable dans la base : elle n'est pas retenue.";
    static final String AJOUT_DATE = "Date";
    static final String AJOUT_HEURE_DEPART = "Heure de départ";
    static final String AJOUT_HEURE_ARRIVEE = "Heure d'arrivée";
    static final String AJOUT_KM = "Kilomètres";
    static final String AJOUT_DEPART = "Départ (facultatif)";
    static final String AJOUT_ARRIVEE = "Arrivée (facultatif)";
    static final String AJOUT_MOTIF = "Motif";
    static final String AJOUT_NOM = "Nom du lieu";
    static final String AJOUT_NOM_AIDE = "Un client ou un site, pas un proche.";
    static final String AJOUT_SANS_NOM = "Donnez un nom au lieu.";
    static final String AJOUT_ADRESSE = "Adresse : numéro, rue, localité";
    static final String AJOUT_VALIDER = "Valider";
    /**
     * The help for adding a trip by hand says it is marked with the SOURCE_MAIN text and cannot be
     * edited once sent. AJOUT_FIGE repeats that second rule on its own.
     */
    static final String AJOUT_AIDE = "Le téléphone s'est coupé, ou vous ne l'aviez pas avec vous ? Ce trajet sera marqué « Ajouté à la main par le conducteur ». Une fois envoyé, il ne se modifie plus.";
    static final String AJOUT_FIGE = "Un trajet ajouté à la main ne se modifie plus une fois envoyé.";
    static final String AJOUT_ENREGISTRER = "Enregistrer le trajet";
    static final String AJOUT_TRAJET_FAIT = "Trajet ajouté : il part dès que le réseau est là.";
    static final String AJOUT_FAIT = "Lieu ajouté.";
    static final String AJOUT_ERREUR_VEHICULE = "Choisissez le véhicule.";
    /**
     * The input rules shown to the user: not in the future, arrival after departure, km from 0,1
     * to 2 000. The last uses a French decimal comma and a space as the thousands separator. These
     * figures are plain text, not the checks themselves.
     */
    static final String AJOUT_ERREUR_FUTUR = "Ce trajet ne peut pas être dans le futur.";
    static final String AJOUT_ERREUR_HEURES = "L'arrivée doit être après le départ.";
    static final String AJOUT_ERREUR_KM = "Indiquez un nombre de kilomètres de 0,1 à 2 000.";
    static final String AJOUT_ERREUR_CHEVAUCHE = "Ce trajet chevauche un autre trajet sur ce véhicule : il n'a pas été enregistré.";
    static final String AJOUT_ERREUR_MOIS_VALIDE = "Ce mois est validé : pour le corriger, voyez votre employeur.";
    /**
     * One %s for when the trip will appear in the list unless it is resumed. REPRENDRE is the
     * label of the resume action.
     */
    static final String ACCUEIL_REPRISE = "Trajet terminé à la déconnexion de la voiture. Il arrivera dans vos trajets à %s, sauf si vous le reprenez d'ici là.";
    static final String REPRENDRE = "Reprendre";
    // Nouveautés de chaque version.
    static final String NOUVEAUTES_TITRE = "Nouveautés";
    static final String NOUVEAUTES_RESUME = "Ce qui change à chaque version";
    /**
     * Two %s slots: the version after "Version", then the text after "du".
     */
    static final String NOUVEAUTES_VERSION = "Version %s du %s";
    static final String NOUVEAUTES_INDISPONIBLES = "Les nouveautés ne sont pas disponibles.";

    // Signalement d'un problème ou d'une idée.
    static final String SIGNALER = "Signaler";
    static final String SIGNALER_TITRE = "Signaler un problème ou une idée";
    static final String SIGNALER_BUG = "Un problème (bug)";
    static final String SIGNALER_AMELIORATION = "Une amélioration";
    static final String SIGNALER_TEXTE = "Votre message";
    /**
     * Tells the user which details are added automatically to a report (the screen, the app
     * version and the time) and that no position or screenshot is attached.
     */
    static final String SIGNALER_AIDE = "Décrivez ce qui s'est passé ou ce que vous voudriez. L'écran, la version de l'appli et l'heure sont ajoutés d'office ; aucune position ni capture d'écran. N'y mettez pas d'adresse ni d'informations personnelles.";
    static final String SIGNALER_VIDE = "Écrivez quelques mots avant d'envoyer.";
    static final String SIGNALER_ENVOYER = "Envoyer";
    /**
     * SIGNALER_MERCI and SIGNALER_HORS_LIGNE are the two thank-you texts. One is for a report
     * waiting for the next sync, the other for a report kept until an account is connected.
     */
    static final String SIGNALER_MERCI = "Merci : le signalement part à la prochaine synchronisation.";
    static final String SIGNALER_HORS_LIGNE = "Merci : le signalement est gardé sur le téléphone et partira une fois votre compte connecté.";

    static final String EXPORT_PDF = "Exporter en PDF";
    static final String EXPORT_CSV = "Exporter en CSV";
    static final String EXPORT_PDF_MOIS = "Carnet du mois en PDF";
    static final String EXPORT_CSV_MOIS = "Trajets du mois en CSV";
    /**
     * The export header says the plate number and side are recorded when a trip starts from the
     * badge. EXPORT_ESSAI marks the export as a trial without fiscal value. EXPORT_FAIT and
     * EXPORT_ECHEC report the outcome.
     */
    static final String EXPORT_ENTETE = "Trajets enregistrés par l'appli du conducteur sur son téléphone. Quand le trajet démarre au scan du badge de la plaque, le numéro de la plaque et son côté (PRO ou PRIVÉ), rattachés au véhicule, sont inscrits avec le trajet.";
    static final String EXPORT_ESSAI = "Essai : ce carnet n'a aucune valeur fiscale.";
    static final String EXPORT_FAIT = "Carnet exporté.";
    static final String EXPORT_ECHEC = "L'export a échoué.";

    /**
     * The bare "Téléphone" source label. SOURCE_APPLI and SOURCE_VOITURE extend it with how the
     * trip started, and SOURCE_BADGE and SOURCE_PLAQUE add the badge or plate details.
     */
    static final String SOURCE_TELEPHONE = "Téléphone";
}
