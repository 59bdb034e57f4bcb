/*
 * Parses a binary address package and answers place-name queries from it: reverse geocoding of a
 * coordinate, and street search and matching from typed text. lire accepts the bytes only when
 * their SHA-256 matches the expected digest, and then the constructor reads a JSON header for the
 * grid, the locality and street tables, and an index of compressed tiles. Tiles are inflated on
 * demand by decoder. plusProche goes through an LRU cache guarded by the instance monitor, while
 * the street-to-tile table and the search keys are built lazily under their own locks. proposer
 * chooses a home, house-number, street or locality label from distance thresholds, and the text
 * helpers split house numbers from street names and compare names after normalisation.
 */
package lu.galrovo.solo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class Adresses {

	/**
	 * Largest reported position precision, in metres, for which proposer still gives a
	 * house-number label.
	 */
	static final double PRECISION_M = 25.0;

	/**
	 * A point within this many metres of any home coordinate is labelled as home.
	 */
	static final double DOMICILE_M = 300.0;

	static final String NUMERO = "numero", RUE = "rue", LOCALITE = "localite", DOMICILE = "domicile";

	/**
	 * House-number and street labels need the nearest address within 30 m and 150 m respectively;
	 * 2 000 m is the search radius, and beyond it proposer returns null.
	 */
	static final double NUMERO_M = 30.0, RUE_M = 150.0, LOCALITE_M = 2_000.0;

	/**
	 * Mean Earth radius in metres, used by distance.
	 */
	private static final double R = 6_371_000.0;

	/**
	 * Maximum number of decoded tiles kept in cache before the least recently used one is evicted.
	 */
	private static final int CARREAUX_GARDES = 64;

	/**
	 * Lowercase hex digest, in the form produced by sha256, that a package can be checked against
	 * in lire.
	 */
	static final String EMPREINTE_ZONE = "62681cf1d575cfbae3d5b08c8dc731ddd5ed2713c1edc3eab8d3cfbdedd2e989";

	/**
	 * The digest is checked before any parsing. Runtime exceptions raised while reading malformed
	 * bytes in the constructor become IllegalArgumentException; a null octets array is rejected up
	 * front.
	 */
	static Adresses lire(byte[] octets, String empreinte) {
		if (octets == null || !empreinte.equals(sha256(octets))) {
			throw new IllegalArgumentException("paquet d'adresses : empreinte inattendue");
		}
		try {
			return new Adresses(octets);
		} catch (IndexOutOfBoundsException | ClassCastException | NumberFormatException
				| NullPointerException e) {
			throw new IllegalArgumentException("paquet d'adresses illisible", e);
		}
	}

	private final byte[] octets;
	/**
	 * Parsed JSON header; it must be an object holding at least lat0, lon0, pas, lignes and
	 * colonnes.
	 */
	final Map<String, Object> entete;
	/**
	 * Grid origin: row r and column c cover latitudes lat0 + r·pas and longitudes lon0 + c·pas
	 * upward, with pas degrees per cell on both axes.
	 */
	private final double lat0;
	private final double lon0;
	private final double pas;
	private final int lignes;
	private final int colonnes;
	final String[] localites;
	final String[] rues;
	/**
	 * For each street, an index into localites; the constructor checks it is in range.
	 */
	final int[] localiteDeRue;
	/**
	 * Byte offset of the tile data; the offsets in index are relative to it.
	 */
	private final int debut;

	/**
	 * Layout: "TRGA", version byte 1, header length and UTF-8 JSON, then localities, streets with
	 * their locality index, and tile entries (key, offset, length), followed by the compressed
	 * tiles.
	 */
	private Adresses(byte[] octets) {
		this.octets = octets;
		if (octets.length < 5
				|| !"TRGA".equals(new String(octets, 0, 4, StandardCharsets.US_ASCII))) {
			throw new IllegalArgumentException("paquet d'adresses : en-tête inconnu");
		}
		Curseur lecteur = new Curseur(octets, 4);
		if (lecteur.u8() != 1) {
			throw new IllegalArgumentException("paquet d'adresses : version inconnue");
		}
		// A header that is not a JSON object raises ClassCastException, which lire reports as
		// unreadable.
		entete = (Map) Json.lire(lecteur.utf8(lecteur.entier()));
		lat0 = nombre("lat0");
		lon0 = nombre("lon0");
		pas = nombre("pas");
		lignes = (int) nombre("lignes");
		colonnes = (int) nombre("colonnes");
		// The form !(pas > 0) also rejects NaN.
		if (!(pas > 0) || lignes <= 0 || colonnes <= 0) {
			throw new IllegalArgumentException("paquet d'adresses : grille invalide");
		}
		localites = new String[lecteur.compte()];
		for (int i = 0; i < localites.length; i++) {
			localites[i] = lecteur.chaine();
		}
		int rues = lecteur.compte();
		this.rues = new String[rues];
		localiteDeRue = new int[rues];
		for (int r = 0; r < rues; r++) {
			this.rues[r] = lecteur.chaine();
			localiteDeRue[r] = lecteur.entier();
			// entier never returns a negative value, so only the upper bound needs checking.
			if (localiteDeRue[r] >= localites.length) {
				throw new IllegalArgumentException("paquet d'adresses : localité inconnue");
			}
		}
		int carreaux = lecteur.compte();
		for (int c = 0; c < carreaux; c++) {
			int clef = lecteur.entier();
			// Java evaluates arguments left to right, so offset is read before length; a repeated
			// key replaces the earlier entry.
			index.put(clef, new int[] { lecteur.entier(), lecteur.entier() });
		}
		debut = lecteur.p;
		for (int[] carreau : index.values()) {
			// The sum is done in long so that large offsets cannot overflow and slip past the
			// check.
			if ((long) debut + carreau[0] + carreau[1] > octets.length) {
				throw new IllegalArgumentException("paquet d'adresses : carreau hors du fichier");
			}
		}
	}

	/**
	 * A missing key causes NullPointerException and a non-number causes ClassCastException; lire
	 * converts both during construction.
	 */
	private double nombre(String cle) {
		return ((Number) entete.get(cle)).doubleValue();
	}

	/**
	 * Integral numbers print without a fraction (3.0 gives "3", 2.5 gives "2.5"); a missing key or
	 * another type gives "".
	 */
	String texte(String cle) {
		Object valeur = entete.get(cle);
		if (valeur instanceof Number) {
			double nombre = ((Number) valeur).doubleValue();
			return nombre == Math.rint(nombre) ? Long.toString((long) nombre) : Double.toString(nombre);
		}
		return valeur instanceof String ? (String) valeur : "";
	}

	String nomRue(int rue) {
		return rues[rue];
	}

	String localiteDeLaRue(int rue) {
		return localites[localiteDeRue[rue]];
	}

	/**
	 * Equirectangular approximation. For example, 0.001° of longitude at latitude 49.6° gives
	 * 1.745e-5 rad × cos 49.6° (0.648) × R ≈ 72 m.
	 */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dx = (lon2 - lon1) * Math.PI / 180.0 * StrictMath.cos((lat1 + lat2) / 2.0 * Math.PI / 180.0);
		double dy = (lat2 - lat1) * Math.PI / 180.0;
		return Math.sqrt(dx * dx + dy * dy) * R;
	}

	/**
	 * The radius is converted to cells using about 111 km per degree, narrowed by cos(lat) for
	 * columns. With pas 0.01 and 2 000 m at latitude 49.6°: rc = ceil(1.80) = 2 and rco =
	 * ceil(2.78) = 3, so up to 5×7 cells are scanned. The method is synchronized because reads of
	 * the access-ordered cache modify it.
	 */
	private synchronized Trouvee plusProche(double lat, double lon, double rayon) {
		double ligneVoulue = Math.floor((lat - lat0) / pas);
		double colonneVoulue = Math.floor((lon - lon0) / pas);
		double rc = Math.ceil(rayon / 111_000.0 / pas);
		double rco = Math.ceil(rayon / (111_000.0 * StrictMath.cos(Math.PI * lat / 180)) / pas);
		int l0 = (int) Math.max(0, ligneVoulue - rc);
		int l1 = (int) Math.min(lignes - 1, ligneVoulue + rc);
		int c0 = (int) Math.max(0, colonneVoulue - rco);
		int c1 = (int) Math.min(colonnes - 1, colonneVoulue + rco);
		Adresse meilleure = null;
		double meilleureDistance = Double.POSITIVE_INFINITY;
		// A box clamped entirely outside the grid leaves l0 > l1 or c0 > c1, so nothing is scanned
		// and the result is null.
		for (int ligne = l0; ligne <= l1; ligne++) {
			for (int colonne = c0; colonne <= c1; colonne++) {
				// The key is row × colonnes + column, the inverse of the division in decoder.
				for (Adresse adresse : carreau(ligne * colonnes + colonne)) {
					double d = distance(lat, lon, adresse.lat, adresse.lon);
					// The strict comparison keeps the first address found when distances are
					// equal.
					if (d < meilleureDistance) {
						meilleure = adresse;
						meilleureDistance = d;
					}
				}
			}
		}
		return meilleure == null || meilleureDistance > rayon
				? null : new Trouvee(meilleure, meilleureDistance);
	}

	/**
	 * Checks in order: a non-finite position gives null; home within 300 m; no address within 2
	 * 000 m gives null; a house number needs the flag, a non-empty number, 30 m and a precision of
	 * 25 or less; then street within 150 m; otherwise locality. Each entry in domiciles is {lat,
	 * lon}.
	 */
	Proposition proposer(double lat, double lon, double precision, boolean numero,
			List<double[]> domiciles) {
		if (!Double.isFinite(lat) || !Double.isFinite(lon)) {
			return null;
		}
		if (domiciles != null) {
			for (double[] domicile : domiciles) {
				if (distance(lat, lon, domicile[0], domicile[1]) <= DOMICILE_M) {
					return new Proposition(DOMICILE, "Domicile");
				}
			}
		}
		Trouvee trouvee = plusProche(lat, lon, LOCALITE_M);
		if (trouvee == null) {
			return null;
		}
		String rue = rues[trouvee.adresse.rue];
		String localite = localites[localiteDeRue[trouvee.adresse.rue]];
		if (!trouvee.adresse.numero.isEmpty() && numero
				&& trouvee.distanceM <= NUMERO_M && precision <= PRECISION_M) {
			return new Proposition(NUMERO, trouvee.adresse.numero + " " + rue + ", " + localite);
		}
		if (trouvee.distanceM <= RUE_M) {
			return new Proposition(RUE, rue + ", " + localite);
		}
		return new Proposition(LOCALITE, localite);
	}

	/**
	 * Builds the search keys ahead of time so that the first chercherRues call does not pay for
	 * it.
	 */
	void preparerRecherche() {
		rechercheRues();
	}

	private final Object verrouRecherche = new Object();

	/**
	 * One key per street, "normalised street | normalised locality", built once.
	 */
	private String[] rechercheRues;

	private String[] rechercheRues() {
		synchronized (verrouRecherche) {
			if (rechercheRues == null) {
				String[] cles = new String[rues.length];
				for (int r = 0; r < rues.length; r++) {
					cles[r] = normaliser(rues[r]) + " | " + normaliser(localiteDeLaRue(r));
				}
				rechercheRues = cles;
			}
			return rechercheRues;
		}
	}

	/**
	 * Every space-separated word of the normalised query must occur in the street's key. Streets
	 * whose own name contains the whole query come first, and each group is sorted by key, then by
	 * index, and cut to max. For example, "gare lux" matches "rue de la gare | luxembourg" but
	 * ranks in the second group.
	 */
	List<Integer> chercherRues(String texte, int max) {
		String recherche = normaliser(texte);
		// Queries shorter than two normalised characters return an empty list.
		if (recherche.length() < 2) {
			return Collections.emptyList();
		}
		String[] cles = rechercheRues();
		String[] morceaux = recherche.split(" ");
		List<Integer> trouvees = new ArrayList<>();
		List<Integer> certaines = new ArrayList<>();
		rues:
		for (int r = 0; r < rues.length; r++) {
			String cle = cles[r];
			for (String morceau : morceaux) {
				if (!cle.contains(morceau)) {
					continue rues;
				}
			}
			// Normalised names hold only a-z, 0-9 and single spaces, so the first " | " is always
			// the separator.
			int separateur = cle.indexOf(" | ");
			(cle.substring(0, separateur).contains(recherche) ? certaines : trouvees).add(r);
		}
		Comparator<Integer> ordre = (a, b) -> {
			int parCle = cles[a].compareTo(cles[b]);
			return parCle != 0 ? parCle : Integer.compare(a, b);
		};
		certaines.sort(ordre);
		trouvees.sort(ordre);
		certaines.addAll(trouvees);
		// The cut list is copied so the caller does not get a view over the working list.
		return certaines.size() > max ? new ArrayList<>(certaines.subList(0, max)) : certaines;
	}

	private final Object verrouCarreauxRues = new Object();

	/**
	 * For each street, the ascending, distinct keys of the tiles that hold at least one of its
	 * addresses.
	 */
	private int[][] carreauxDesRues;

	/**
	 * Decodes every tile once, directly and without the cache. Because index iterates keys in
	 * ascending order and each tile is visited once, comparing with the last added key is enough
	 * to avoid duplicates.
	 */
	private int[][] carreauxDesRues() {
		synchronized (verrouCarreauxRues) {
			if (carreauxDesRues == null) {
				List<List<Integer>> carreaux = new ArrayList<>(rues.length);
				for (int r = 0; r < rues.length; r++) {
					carreaux.add(new ArrayList<>());
				}
				for (int carreau : index.keySet()) {
					for (Adresse adresse : decoder(carreau)) {
						List<Integer> carreauxDeLaRue = carreaux.get(adresse.rue);
						if (carreauxDeLaRue.isEmpty() || carreauxDeLaRue.get(carreauxDeLaRue.size() - 1) != carreau) {
							carreauxDeLaRue.add(carreau);
						}
					}
				}
				int[][] tables = new int[rues.length][];
				for (int r = 0; r < tables.length; r++) {
					List<Integer> carreauxDeLaRue = carreaux.get(r);
					tables[r] = new int[carreauxDeLaRue.size()];
					for (int i = 0; i < tables[r].length; i++) {
						tables[r][i] = carreauxDeLaRue.get(i);
					}
				}
				carreauxDesRues = tables;
			}
			return carreauxDesRues;
		}
	}

	/**
	 * Shares the instance monitor with plusProche, since the cache is not thread-safe.
	 */
	synchronized void oublierCarreaux() {
		cache.clear();
	}

	synchronized int carreauxEnMemoire() {
		return cache.size();
	}

	/**
	 * A house number starts with a digit followed by letters, digits or hyphens; at the end of the
	 * text it may be at most six characters, and the preceding part must not start with a digit.
	 */
	private static final Pattern NUMERO_PUIS_RESTE = Pattern.compile("^(\\d[0-9A-Za-z-]*)[,\\s]+(\\S.*)$");
	private static final Pattern RESTE_PUIS_NUMERO =
			Pattern.compile("^(\\D.*?)[,\\s]+(\\d[0-9A-Za-z-]{0,5})$");
	private static final Pattern NUMERO_PUIS_RUE = Pattern.compile("^(\\d[0-9A-Za-z-]*)\\s+(\\S.*)$");
	private static final Pattern NUMERO_AVANT = Pattern.compile("^(\\d[0-9A-Za-z-]*)[,\\s]+(\\S.*)$");
	private static final Pattern NUMERO_APRES = Pattern.compile("^(\\S.*?)[,\\s]+(\\d[0-9A-Za-z-]*)$");

	/**
	 * "12A rue X" gives ["12A", "rue X"], "rue X, 12" gives ["12", "rue X"], and "rue X" gives
	 * ["", "rue X"]; null is treated as "".
	 */
	static String[] numeroEtRue(String cible) {
		String valeur = cible == null ? "" : cible.trim();
		Matcher numeroReste = NUMERO_PUIS_RESTE.matcher(valeur);
		if (numeroReste.matches()) {
			return new String[] { numeroReste.group(1), numeroReste.group(2) };
		}
		Matcher resteNumero = RESTE_PUIS_NUMERO.matcher(valeur);
		if (resteNumero.matches()) {
			return new String[] { resteNumero.group(2), resteNumero.group(1) };
		}
		return new String[] { "", valeur };
	}

	/**
	 * Decomposes, drops combining marks, lowercases, and turns each run of other characters into
	 * one space. For example, "Rue de l'Église" becomes "rue de l eglise".
	 */
	static String normaliser(String texte) {
		if (texte == null) {
			return "";
		}
		return Normalizer.normalize(texte, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
				.replaceAll("[^a-z0-9]+", " ").trim();
	}

	/**
	 * Exact, case-sensitive match on both names; returns the first matching index, or -1.
	 */
	int trouverRue(String nom, String localite) {
		for (int r = 0; r < rues.length; r++) {
			if (rues[r].equals(nom) && localiteDeLaRue(r).equals(localite)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Addresses come in ascending tile-key order, then in stored order within each tile.
	 */
	List<Adresse> adressesDeLaRue(int rue) {
		List<Adresse> adresses = new ArrayList<>();
		for (int carreau : carreauxDesRues()[rue]) {
			for (Adresse adresse : decoder(carreau)) {
				if (adresse.rue == rue) {
					adresses.add(adresse);
				}
			}
		}
		return adresses;
	}

	/**
	 * Case-insensitive match that returns the stored spelling, so "12a" can return "12A"; blank or
	 * null input gives null.
	 */
	String numeroConnu(int rue, String cible) {
		String saisie = cible == null ? "" : cible.trim();
		if (saisie.isEmpty()) {
			return null;
		}
		for (Adresse adresse : adressesDeLaRue(rue)) {
			if (adresse.numero.equalsIgnoreCase(saisie)) {
				return adresse.numero;
			}
		}
		return null;
	}

	/**
	 * When the number matches, returns only that address's point; otherwise, including an empty or
	 * unknown number, returns every point of the street. Returns null for an unknown street or one
	 * without addresses.
	 */
	List<double[]> domicile(String numero, String rue, String localite) {
		int rang = trouverRue(rue, localite);
		if (rang < 0) {
			return null;
		}
		List<Adresse> adresses = adressesDeLaRue(rang);
		if (adresses.isEmpty()) {
			return null;
		}
		String saisie = numero == null ? "" : numero.trim();
		List<double[]> retenues = new ArrayList<>();
		if (!saisie.isEmpty()) {
			for (Adresse adresse : adresses) {
				if (adresse.numero.equalsIgnoreCase(saisie)) {
					retenues.add(new double[] { adresse.lat, adresse.lon });
					return retenues;
				}
			}
		}
		for (Adresse adresse : adresses) {
			retenues.add(new double[] { adresse.lat, adresse.lon });
		}
		return retenues;
	}

	/**
	 * Splits at the last ", ", which needs text on both sides. For example, "12 Rue X, Ville"
	 * gives ["12", "Rue X", "Ville"] and "Rue X, Ville" gives ["", "Rue X", "Ville"].
	 */
	static String[] analyser(String texte) {
		if (texte == null) {
			return null;
		}
		int separateur = texte.lastIndexOf(", ");
		if (separateur <= 0 || separateur + 2 >= texte.length()) {
			return null;
		}
		String rue = texte.substring(0, separateur);
		String localite = texte.substring(separateur + 2);
		Matcher numero = NUMERO_PUIS_RUE.matcher(rue);
		if (numero.matches()) {
			return new String[] { numero.group(1), numero.group(2), localite };
		}
		return new String[] { "", rue, localite };
	}

	/**
	 * Built without locking and published through the volatile field once complete; concurrent
	 * callers may each build an equivalent map. putIfAbsent keeps the lowest index for names that
	 * normalise alike.
	 */
	private volatile Map<String, Integer> rangsParNom;

	int rangNormalise(String rue, String localite) {
		Map<String, Integer> rangs = rangsParNom;
		if (rangs == null) {
			rangs = new HashMap<>();
			for (int r = 0; r < rues.length; r++) {
				rangs.putIfAbsent(normaliser(rues[r]) + "|" + normaliser(localiteDeLaRue(r)), r);
			}
			rangsParNom = rangs;
		}
		Integer rang = rangs.get(normaliser(rue) + "|" + normaliser(localite));
		return rang == null ? -1 : rang;
	}

	/**
	 * Returns one point only when the text carries a house number, the street matches exactly, and
	 * that number is known on it; otherwise null.
	 */
	List<double[]> pointsDuLieu(String lieu) {
		String[] analyse = analyser(lieu);
		if (analyse == null || analyse[0].isEmpty()) {
			return null;
		}
		int rang = trouverRue(analyse[1], analyse[2]);
		if (rang < 0) {
			return null;
		}
		String numero = numeroConnu(rang, analyse[0]);
		List<double[]> points = numero == null ? null
				: domicile(numero, analyse[1], analyse[2]);
		return points == null || points.size() != 1 ? null : points;
	}

	/**
	 * Returns {label, "1"} when the normalised street and town match a known street, keeping the
	 * number only if it exists there. Otherwise it returns {"number street, town", "0"} rebuilt
	 * from the pieces, and both inputs empty give {"", "0"}.
	 */
	String[] adresseDeLaBase(String texte, String ville) {
		String adresse = texte == null ? "" : texte.trim();
		String localite = ville == null ? "" : ville.trim();
		Matcher avant = NUMERO_AVANT.matcher(adresse);
		Matcher apres = NUMERO_APRES.matcher(adresse);
		String numero = "";
		if (avant.matches()) {
			numero = avant.group(1);
			adresse = avant.group(2);
		} else if (apres.matches()) {
			adresse = apres.group(1);
			numero = apres.group(2);
		}
		if (!normaliser(adresse).isEmpty()) {
			int rang = rangNormalise(adresse, localite);
			if (rang >= 0) {
				String connu = numero.isEmpty() ? null : numeroConnu(rang, numero);
				return new String[] { (connu == null ? "" : connu + " ") + rues[rang] + ", "
						+ localiteDeLaRue(rang), "1" };
			}
		}
		if (!numero.isEmpty()) {
			adresse = adresse.isEmpty() ? numero : numero + " " + adresse;
		}
		if (!adresse.isEmpty()) {
			localite = localite.isEmpty() ? adresse : adresse + ", " + localite;
		}
		return new String[] { localite, "0" };
	}

	/**
	 * A decoded point; rue indexes rues and numero may be empty.
	 */
	final static class Adresse {
		final double lat;
		final double lon;
		final int rue;
		final String numero;

		Adresse(double lat, double lon, int rue, String numero) {
			this.lat = lat;
			this.lon = lon;
			this.rue = rue;
			this.numero = numero;
		}
	}

	/**
	 * niveau is one of NUMERO, RUE, LOCALITE or DOMICILE.
	 */
	final static class Proposition {
		final String niveau;
		final String texte;

		Proposition(String niveau, String texte) {
			this.niveau = niveau;
			this.texte = texte;
		}
	}

	private static final class Trouvee {
		final Adresse adresse;
		final double distanceM;

		Trouvee(Adresse adresse, double distanceM) {
			this.adresse = adresse;
			this.distanceM = distanceM;
		}
	}

	/**
	 * Tile key mapped to {offset from debut, compressed length}; the sorted order is what
	 * carreauxDesRues relies on.
	 */
	private final TreeMap<Integer, int[]> index = new TreeMap<>();

	/**
	 * Access order plus removeEldestEntry makes an LRU holding at most 64 tiles. It is only
	 * touched from methods synchronized on this instance.
	 */
	private final LinkedHashMap<Integer, List<Adresse>> cache =
			new LinkedHashMap<Integer, List<Adresse>>(64, .75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<Integer, List<Adresse>> oldest) {
					return size() > CARREAUX_GARDES;
				}
			};

	/**
	 * Callers must hold the instance monitor; plusProche does.
	 */
	private List<Adresse> carreau(int clef) {
		List<Adresse> carreau = cache.get(clef);
		if (carreau == null) {
			carreau = decoder(clef);
			cache.put(clef, carreau);
		}
		return carreau;
	}

	/**
	 * Payload: a count, then per address u16 dy, u16 dx (fractions of the cell, 0 to 65 535
	 * mapping to 0 to 1), the street index and the number. For example, row 3 with dy 32 768 and
	 * pas 0.01 gives lat0 + 3.5 × 0.01. An absent key yields an empty list.
	 */
	private List<Adresse> decoder(int clef) {
		int[] position = index.get(clef);
		if (position == null) {
			return Collections.emptyList();
		}
		byte[] data = inflate(octets, debut + position[0], position[1]);
		Curseur lecteur = new Curseur(data, 0);
		int nombre = lecteur.compte();
		int ligne = clef / colonnes;
		int colonne = clef % colonnes;
		List<Adresse> adresses = new ArrayList<>(nombre);
		for (int c = 0; c < nombre; c++) {
			double dy = lecteur.u16() / 65_535.0;
			double dx = lecteur.u16() / 65_535.0;
			int rue = lecteur.entier();
			String numero = lecteur.chaine();
			if (rue >= rues.length) {
				throw new IllegalArgumentException("paquet d'adresses : rue inconnue");
			}
			adresses.add(new Adresse(
					lat0 + (ligne + dy) * pas, lon0 + (colonne + dx) * pas, rue, numero));
		}
		return adresses;
	}

	private static byte[] inflate(byte[] source, int position, int length) {
		// true selects raw deflate data without a zlib header or checksum.
		Inflater inflater = new Inflater(true);
		try {
			// Sans en-tête zlib, l'Inflater attend un octet de plus en fin d'entrée.
			inflater.setInput(Arrays.copyOfRange(source, position, position + length + 1));
			ByteArrayOutputStream sortie = new ByteArrayOutputStream(Math.max(64, length * 4));
			byte[] tampon = new byte[8_192];
			while (!inflater.finished()) {
				int lu = inflater.inflate(tampon);
				// An empty read while the inflater still wants input or a dictionary means the
				// data ended early, and the loop would otherwise never finish.
				if (lu == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("paquet d'adresses : carreau tronqué");
				}
				sortie.write(tampon, 0, lu);
			}
			return sortie.toByteArray();
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("paquet d'adresses : carreau illisible", e);
		} finally {
			// Frees the inflater's native memory even when inflating fails.
			inflater.end();
		}
	}

	static String sha256(byte[] octets) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(octets);
			StringBuilder resultat = new StringBuilder(64);
			for (byte octet : digest) {
				// & 15 masks the sign extension of the shift; forDigit produces lowercase hex.
				resultat.append(Character.forDigit(octet >> 4 & 15, 16))
						.append(Character.forDigit(octet & 15, 16));
			}
			return resultat.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Big-endian reader over a byte array; reading past the end raises
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final class Curseur {
		final byte[] b;
		int p;

		Curseur(byte[] bytes, int position) {
			b = bytes;
			p = position;
		}

		int u8() {
			return b[p++] & 0xFF;
		}

		int u16() {
			int valeur = (b[p] & 0xFF) << 8 | b[p + 1] & 0xFF;
			p += 2;
			return valeur;
		}

		/**
		 * The four bytes are read as unsigned, so values above Integer.MAX_VALUE are rejected and
		 * the result is never negative.
		 */
		int entier() {
			long valeur = ((long) b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16
					| (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
			p += 4;
			if (valeur > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("paquet d'adresses : nombre trop grand");
			}
			return (int) valeur;
		}

		/**
		 * Each element takes at least one byte, so a count larger than the bytes left is rejected
		 * before any array is sized from it.
		 */
		int compte() {
			int valeur = entier();
			if (valeur > b.length - p) {
				throw new IllegalArgumentException("paquet d'adresses : nombre d'éléments invalide");
			}
			return valeur;
		}

		/**
		 * The length prefix is one byte, so a string holds at most 255 UTF-8 bytes.
		 */
		String chaine() {
			return utf8(u8());
		}

		String utf8(int longueur) {
			if (longueur > b.length - p) {
				throw new IndexOutOfBoundsException("chaîne hors du fichier");
			}
			String texte = new String(b, p, longueur, StandardCharsets.UTF_8);
			p += longueur;
			return texte;
		}
	}

	/**
	 * Small JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Double, plus
	 * strings, Boolean and null.
	 */
	static final class Json {
		private final String s;
		private int i;

		private Json(String texte) {
			s = texte;
		}

		static Object lire(String texte) {
			Json lecteur = new Json(texte);
			Object valeur = lecteur.valeur();
			lecteur.blancs();
			// The whole text must be consumed, apart from trailing whitespace.
			if (lecteur.i != texte.length()) {
				throw new IllegalArgumentException("JSON : texte en trop");
			}
			return valeur;
		}

		private void blancs() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object valeur() {
			blancs();
			if (i >= s.length()) {
				throw new IllegalArgumentException("JSON : fin inattendue");
			}
			char c = s.charAt(i);
			if (c == '{') {
				return objet();
			}
			if (c == '[') {
				return tableau();
			}
			if (c == '"') {
				return texte();
			}
			// Literals are matched by prefix only, without checking what follows.
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int fin = i;
			// Any run of these characters is handed to Double.parseDouble, which throws
			// NumberFormatException on forms such as "1-2".
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (fin == i) {
				throw new IllegalArgumentException("JSON : caractère inattendu en " + i);
			}
			return Double.parseDouble(s.substring(fin, i));
		}

		private Map<String, Object> objet() {
			Map<String, Object> resultat = new LinkedHashMap<>();
			i++;
			blancs();
			if (i < s.length() && s.charAt(i) == '}') {
				i++;
				return resultat;
			}
			while (true) {
				blancs();
				if (i >= s.length() || s.charAt(i) != '"') {
					throw new IllegalArgumentException("JSON : nom attendu en " + i);
				}
				String cle = texte();
				blancs();
				attendre(':');
				// A repeated key keeps the later value.
				resultat.put(cle, valeur());
				blancs();
				if (i < s.length() && s.charAt(i) == ',') {
					i++;
					continue;
				}
				break;
			}
			attendre('}');
			return resultat;
		}

		private List<Object> tableau() {
			List<Object> resultat = new ArrayList<>();
			i++;
			blancs();
			if (i < s.length() && s.charAt(i) == ']') {
				i++;
				return resultat;
			}
			while (true) {
				resultat.add(valeur());
				blancs();
				if (i < s.length() && s.charAt(i) == ',') {
					i++;
					continue;
				}
				break;
			}
			attendre(']');
			return resultat;
		}

		private String texte() {
			StringBuilder resultat = new StringBuilder();
			i++;
			while (i < s.length()) {
				char c = s.charAt(i++);
				if (c == '"') {
					return resultat.toString();
				}
				if (c != '\\') {
					resultat.append(c);
					continue;
				}
				char echappement = s.charAt(i++);
				switch (echappement) {
					case 'u':
						resultat.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					case 'n':
						resultat.append('\n');
						break;
					case 'r':
						resultat.append('\r');
						break;
					case 't':
						resultat.append('\t');
						break;
					case 'b':
						resultat.append('\b');
						break;
					case 'f':
						resultat.append('\f');
						break;
					default:
						resultat.append(echappement);
				}
			}
			throw new IllegalArgumentException("JSON : texte non fermé");
		}

		/**
		 * Consumes c or throws, reporting the current position.
		 */
		private void attendre(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("JSON : « " + c + " » attendu en " + i);
			}
			i++;
		}
	}
}
