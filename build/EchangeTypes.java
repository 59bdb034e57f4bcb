/*
 * Swaps resource type ids 0x01 and 0x0a inside a packaged resource archive. main copies each zip
 * entry into memory, patches resources.arsc through table, paquet and typeChunk, and compiled XML
 * through xml, then writes the entry out again. All of these edit one little-endian ByteBuffer
 * over the entry's bytes. ref and valeur rewrite references whose top byte is 0x7f, and type maps
 * 0x01 and 0x0a onto each other while leaving other ids alone. No byte is added or removed, so
 * every stored offset stays valid.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Étape de construction : aapt v1 donne toujours le type 0x01 à attr, alors que R.java place bool
 * en 0x7f01. aapt a reçu bool en 0x0a ; ce programme échange les types 0x01 et 0x0a dans le paquet
 * de ressources (resources.arsc et XML compilés), sur place, tailles inchangées.
 *
 * Usage : java EchangeTypes.java entree.ap_ sortie.ap_
 */
public final class EchangeTypes {
    private static final int A = 0x01, B = 0x0a;

    public static void main(String[] args) throws IOException {
        try (ZipInputStream entree = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream sortie = new ZipOutputStream(new FileOutputStream(args[1]))) {
            ZipEntry e;
            while ((e = entree.getNextEntry()) != null) {
                byte[] octets = lire(entree);
                // The buffer wraps octets, so each put in the helpers changes the very bytes that
                // sortie.write sends out below.
                ByteBuffer b = ByteBuffer.wrap(octets).order(ByteOrder.LITTLE_ENDIAN);
                // Any other entry longer than 8 bytes whose first short is 0x0003 is treated as
                // compiled XML; every remaining entry is copied unchanged.
                if (e.getName().equals("resources.arsc")) table(b);
                else if (octets.length > 8 && b.getShort(0) == 0x0003) xml(b, 0, octets.length);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // ZipOutputStream needs the size, compressed size and CRC before putNextEntry for
                // a STORED entry. The CRC is computed after patching, so it matches the rewritten
                // bytes.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(octets);
                    n.setSize(octets.length);
                    n.setCompressedSize(octets.length);
                    n.setCrc(crc.getValue());
                }
                sortie.putNextEntry(n);
                sortie.write(octets);
                sortie.closeEntry();
            }
        }
    }

    private static byte[] lire(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        in.transferTo(o);
        return o.toByteArray();
    }

    private static int type(int t) {
        // For example, type(0x01) gives 0x0a, type(0x0a) gives 0x01, and type(0x05) gives 0x05.
        return t == A ? B : t == B ? A : t;
    }

    /** Une référence du paquet 0x7f change de type ; les autres restent. */
    private static void ref(ByteBuffer b, int p) {
        int v = b.getInt(p);
        // Keeps the package byte and the low 16 bits and replaces only the type byte: 0x7f010003
        // becomes 0x7f0a0003. A value such as 0x01010000 is left as it is because its top byte is
        // not 0x7f.
        if (v >>> 24 == 0x7f) b.putInt(p, (v & 0xff00ffff) | type((v >> 16) & 0xff) << 16);
    }

    /** Res_value : taille(2) res0(1) type(1) donnée(4). */
    private static void valeur(ByteBuffer b, int p) {
        int t = b.get(p + 3) & 0xff;
        // Only values of kinds 1, 2, 7 and 8 carry an id in their data word; values of any other
        // kind are not touched.
        if (t == 1 || t == 2 || t == 7 || t == 8) ref(b, p + 4);
    }

    private static void table(ByteBuffer b) {
        // Starts right after the table header, whose size is read at offset 2, then steps from
        // chunk to chunk by the size stored at offset 4.
        int p = b.getShort(2) & 0xffff;
        while (p < b.limit()) {
            int genre = b.getShort(p) & 0xffff, taille = b.getInt(p + 4);
            if (genre == 0x0200) paquet(b, p, taille);
            p += taille;
        }
    }

    private static void paquet(ByteBuffer b, int debut, int taille) {
        // Les noms des types : l'entrée i nomme le type i + 1.
        int pool = debut + b.getInt(debut + 268);
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        // Swapping the first and tenth offsets makes type 0x01 carry the name type 0x0a had, and
        // the reverse, without moving any string bytes.
        int oa = b.getInt(offsets + 4 * (A - 1)), ob = b.getInt(offsets + 4 * (B - 1));
        b.putInt(offsets + 4 * (A - 1), ob);
        b.putInt(offsets + 4 * (B - 1), oa);
        int p = debut + (b.getShort(debut + 2) & 0xffff);
        while (p < debut + taille) {
            int genre = b.getShort(p) & 0xffff, t = b.getInt(p + 4);
            // A chunk of kind 0x0202 holds its type id at byte 8, so that byte is renumbered.
            if (genre == 0x0202) b.put(p + 8, (byte) type(b.get(p + 8) & 0xff));
            else if (genre == 0x0201) typeChunk(b, p);
            p += t;
        }
    }

    private static void typeChunk(ByteBuffer b, int p) {
        b.put(p + 8, (byte) type(b.get(p + 8) & 0xff));
        int entetes = b.getShort(p + 2) & 0xffff;
        int nombre = b.getInt(p + 12), entrees = p + b.getInt(p + 16);
        for (int i = 0; i < nombre; i++) {
            int o = b.getInt(p + entetes + 4 * i);
            // An offset of -1 marks a slot with no entry.
            if (o == -1) continue;
            int e = entrees + o;
            int tailleEntree = b.getShort(e) & 0xffff, drapeaux = b.getShort(e + 2) & 0xffff;
            // With flag bit 1 clear, the entry holds one value right after its header. Otherwise
            // it holds a parent reference at +8, a count at +12, and that many 12-byte items, each
            // a name reference followed by a value.
            if ((drapeaux & 1) == 0) {
                valeur(b, e + tailleEntree);
                continue;
            }
            ref(b, e + 8);
            int n = b.getInt(e + 12);
            for (int k = 0, m = e + tailleEntree; k < n; k++, m += 12) {
                ref(b, m);
                valeur(b, m + 4);
            }
        }
    }

    private static void xml(ByteBuffer b, int debut, int fin) {
        int p = debut + (b.getShort(debut + 2) & 0xffff);
        while (p < fin) {
            int genre = b.getShort(p) & 0xffff, taille = b.getInt(p + 4);
            if (genre == 0x0180) {
                // This chunk is a list of 4-byte ids after its 8-byte header, and each id goes
                // through ref.
                for (int q = p + 8; q < p + taille; q += 4) ref(b, q);
            } else if (genre == 0x0102) {
                int ext = p + (b.getShort(p + 2) & 0xffff);
                // The attribute start and size come from the element's extension. Each attribute's
                // value sits 12 bytes into the attribute.
                int debutAttr = b.getShort(ext + 8) & 0xffff, tailleAttr = b.getShort(ext + 10) & 0xffff;
                int nombre = b.getShort(ext + 12) & 0xffff;
                for (int k = 0; k < nombre; k++) valeur(b, ext + debutAttr + k * tailleAttr + 12);
            } else if (genre == 0x0104) {
                valeur(b, p + (b.getShort(p + 2) & 0xffff) + 4);
            }
            p += taille;
        }
    }
}
