'use strict';
// Les pages de l'onglet Carnet : le mois en cours et la connexion. Les jetons passent par le
// pont du téléphone (Capacitor.Plugins.GalrovoJeton), jamais par le stockage de la page.
const API = 'https://localhost:8443';
const jeton = () => globalThis.Capacitor.Plugins.GalrovoJeton;
const page = () => document.getElementById('page');

async function lire(cle) {
  return (await jeton().lire({ cle })).valeur;
}

async function appeler(methode, chemin, corps, session, appareil) {
  const entetes = { Accept: 'application/json' };
  if (corps !== undefined) entetes['Content-Type'] = 'application/json';
  if (session) entetes.Authorization = 'Bearer ' + session;
  if (appareil) entetes['x-galrovo-appareil'] = appareil;
  const r = await fetch(API + chemin, {
    method: methode, headers: entetes, body: corps === undefined ? undefined : JSON.stringify(corps),
  });
  const texte = await r.text();
  return { code: r.status, corps: texte ? JSON.parse(texte) : {} };
}

function element(nom, texte, classe) {
  const e = document.createElement(nom);
  if (texte) e.textContent = texte;
  if (classe) e.className = classe;
  return e;
}

function aller(route) {
  location.replace('#' + route);
}

function moisCourant() {
  const d = new Date();
  return d.getFullYear() + '-' + String(d.getMonth() + 1).padStart(2, '0');
}

// Les mots de RappelFinDeMois.texte et de MOIS_VALIDE_LECTURE.
function etatDuMois(e) {
  if (e.valide_le) return 'Mois validé : pour corriger, voyez votre employeur.';
  const manques = [];
  if (!e.releve) manques.push('relevé du compteur à faire');
  if (e.motifs_manquants > 0) {
    manques.push(e.motifs_manquants + (e.motifs_manquants === 1 ? ' motif à compléter' : ' motifs à compléter'));
  }
  if (e.ecarts_a_declarer > 0 || e.ecart_releves !== null && e.ecart_releves !== undefined) {
    manques.push('kilomètres à déclarer');
  }
  if (e.reclassements_en_attente > 0 || e.ecarts_en_attente_decision > 0 || e.anomalies_bloquantes > 0) {
    manques.push('demandes en attente de votre employeur');
  }
  if (manques.length === 0) return 'Votre carnet est complet : validez-le le dernier jour du mois.';
  const liste = manques.join(', ');
  return liste.charAt(0).toUpperCase() + liste.slice(1) + '. Le carnet se valide le dernier jour du mois.';
}

async function mois() {
  const session = await lire('session');
  if (!session) return aller('/connexion');
  const r = await appeler('GET', '/api/conducteur/mois?mois=' + moisCourant(), undefined, session);
  if (r.code === 401) {
    await jeton().effacer({ cle: 'session', deconnexion: false });
    return aller('/connexion');
  }
  const p = page();
  p.replaceChildren(element('h1', 'Carnet'));
  if (r.code !== 200) {
    p.append(element('p', r.corps.erreur || 'Le carnet ne répond pas : réessayez plus tard.', 'avis'));
    return;
  }
  const e = r.corps;
  p.append(element('p', etatDuMois(e), 'avis'));
  if (e.releve) p.append(element('p', 'Dernier relevé : ' + e.releve.km + ' km'));
  const sortir = element('button', 'Se déconnecter');
  sortir.onclick = async () => {
    await appeler('POST', '/api/deconnexion', {}, session);
    await jeton().effacer({ cle: 'session', deconnexion: true });
    aller('/connexion');
  };
  p.append(sortir);
}

function connexion() {
  const voile = element('form', null, 'voile');
  const courriel = element('input');
  courriel.type = 'email';
  courriel.placeholder = 'Adresse e-mail';
  const motDePasse = element('input');
  motDePasse.type = 'password';
  motDePasse.placeholder = 'Mot de passe';
  const code = element('input');
  code.placeholder = 'Code reçu par e-mail';
  code.hidden = true;
  const avis = element('p', '', 'avis');
  voile.append(courriel, motDePasse, code, avis, element('button', 'Se connecter'));
  page().replaceChildren(element('h1', 'Connexion'), voile);
  let defi = null;
  voile.onsubmit = async (ev) => {
    ev.preventDefault();
    try {
      const r = defi === null
        ? await appeler('POST', '/api/connexion', {
            courriel: courriel.value.trim(), motDePasse: motDePasse.value, type: 'appli', appareil: 'Galrovo App',
          }, null, await lire('appareil'))
        : await appeler('POST', '/api/connexion/verification', { defi, code: code.value.trim() });
      if (r.code !== 200) {
        avis.textContent = r.corps.erreur || 'Connexion refusée.';
      } else if (r.corps.etape === 'code') {
        defi = r.corps.defi;
        code.hidden = false;
      } else if (r.corps.etape === 'session') {
        await jeton().ecrire({ cle: 'session', valeur: r.corps.jeton });
        if (r.corps.jetonAppareil) await jeton().ecrire({ cle: 'appareil', valeur: r.corps.jetonAppareil });
        aller('/mois');
      } else {
        avis.textContent = 'Ce compte ne se connecte pas ici : connectez-vous avec votre compte de conducteur.';
      }
    } catch (erreur) {
      avis.textContent = erreur.message || 'Serveur injoignable : vérifiez le réseau.';
    }
  };
}

function afficher() {
  if (location.hash === '#/connexion') connexion();
  else mois();
}

history.replaceState({ profondeur: 0 }, '');
addEventListener('hashchange', afficher);
afficher();
