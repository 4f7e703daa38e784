/*
 * Checks a signed update manifest and brings the device's files in line with it. baixaManifesto
 * fetches manifest.json and its signature, and leManifesto verifies the ECDSA P-256 signature over
 * the raw bytes before parsing them with the small Json reader and checking every path and hash.
 * planeja compares the files on disk with the manifest through CacheHash, and baixaTudo downloads
 * what is missing on worker threads. Files up to blocoMin come whole through baixaArquivo with
 * Range resume; larger ones are fetched in blocks whose completion is logged, so a restart skips
 * them. Config holds the counters and the CDN switch that the workers share, and apaga removes
 * entries listed for deletion.
 */
package com.jalnodor.mobile.cliente;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * NUCLEO DO ATUALIZADOR: manifesto assinado, conferencia de caminhos e download
 * com retomada e sha256.
 *
 * Principios:
 *  1. A chave PUBLICA esta EMBUTIDA no app. O manifesto so e aceito se a assinatura
 *     bater.
 *  2. Nada e colocado no lugar antes de conferir o sha256.
 *  3. Caminhos passam numa lista-branca; nunca saem da sandbox.
 *
 * Faz rede e I/O.
 */
public final class AtualizadorNucleo {
    /**
     * Only static members; the class is never instantiated.
     */
    private AtualizadorNucleo() {}

    /**
     * Raised for rejections that a retry does not cure: bad signature, refused path or host,
     * oversized or wrong-hash download. baixaTudo treats it as final, except for CDN defects and
     * one extra try of a small file from the origin.
     */
    public static final class ErroSeguranca extends Exception {
        public ErroSeguranca(String m) { super(m); }
    }

    /** Relatorio de progresso para a barra de status. */
    public interface Progresso {
        /** Tudo em bytes: feitos, total, bytes/s, nome do arquivo atual. */
        void bytes(long feitos, long total, double bytesPorSegundo, String atual);
        /** Mensagem curta sem numero (preparando, conferindo...). */
        void texto(String msg);
        /**
         * Polled before each buffer is written in baixaArquivo and baixaBloco; true turns the
         * download into an IOException, and baixaTudo then stops retrying and records the error.
         */
        boolean cancelado();
    }

    /**
     * Shared by every worker thread. This code only reads the plain fields, while the workers
     * change cdnDesligada and the atomic counters concurrently.
     */
    public static final class Config {
        public String produto;            // tem de ser igual ao "product" do manifesto
        /**
         * Copied after the fixed key prefix in assinaturaConfere; any length other than 32 makes
         * it throw.
         */
        public byte[] chaveX, chaveY;     // ECDSA P-256, 32 bytes cada (BIG-ENDIAN)
        public String urlBase;            // termina com "/"
        public String urlCdn;             // opcional; null = baixa so da origem
        public boolean permiteHttpLocal;  // aceita http so para 10.0.2.2 e 127.0.0.1
        /**
         * Number of worker threads in baixaTudo; a value below 1 still starts one thread.
         */
        public int paralelos = 8;         // downloads simultaneos
        /**
         * Default 4 MiB. A 10 MiB file becomes blocks of 4, 4 and 2 MiB.
         */
        public long bloco = 4L << 20;     // tamanho de cada bloco de um arquivo grande
        /**
         * A file is split only when its size is strictly greater than this, so a file of exactly 8
         * MiB downloads whole.
         */
        public long blocoMin = 8 << 20;   // arquivos maiores que isso sao baixados por blocos
        /**
         * Once true, usaCdn refuses the CDN for every file; cdnFalhou sets it and nothing here
         * clears it.
         */
        public volatile boolean cdnDesligada;
        /** Arquivos tirados da CDN sem acerto entre eles. */
        public final AtomicInteger cdnFalhasSeguidas = new AtomicInteger();
        /**
         * arquivosCdn and arquivosOrigem count finished files by the source that completed them;
         * pedidosCdn counts every request sent to the CDN, failed ones included.
         */
        public final AtomicInteger arquivosCdn = new AtomicInteger();
        public final AtomicInteger arquivosOrigem = new AtomicInteger();
        public final AtomicInteger pedidosCdn = new AtomicInteger();
    }

    // ============ Manifesto ============

    public static final class Manifesto {
        /**
         * leManifesto accepts only 1.
         */
        public int format;
        public String product;
        public long version;
        /**
         * leManifesto rejects a manifest whose list is empty or missing.
         */
        public List<Arquivo> files = new ArrayList<Arquivo>();
        public List<String> delete = new ArrayList<String>();
        public App app;                  // bloco do APK; nulo em manifesto sem app
        /**
         * The same bytes that assinaturaConfere verified.
         */
        public byte[] corpo;           // bytes ORIGINAIS assinados
        public String assinatura;      // base64
    }

    public static final class App {
        public String pacote, versionName, apkSha256;
        public long versionCode, minVersionCode, apkSize;
    }

    /**
     * One manifest entry. interno chooses between filesDir and raizExterna in destino and prefixes
     * the cache and duplicate keys with "i:" or "e:".
     */
    public static final class Arquivo {
        public String path;
        public long size;
        public String sha256;
        public boolean interno;
        /** Este arquivo nao usa mais a CDN (defeito grave, repetido ou resposta fria). */
        volatile boolean semCdn;
        /**
         * Counts light CDN defects on this file; cdnFalhou changes it only while synchronized on
         * the Arquivo.
         */
        int falhasCdn; // defeitos da CDN NESTE arquivo (sob o lock do arquivo)
    }

    /** Nome de arquivo permitido (sem barras). */
    private static final Pattern NOME = Pattern.compile("^[A-Za-z0-9_][A-Za-z0-9_.\\-]{0,120}$");
    /**
     * Lowercase only, matching what hex() produces, so a manifest hash written in uppercase is
     * refused.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");

    /** Rejeita caminho fora da sandbox ou de arquivo inesperado. */
    public static void confereCaminho(String caminho, boolean interno) throws ErroSeguranca {
        // A missing or non-string path reaches here as null, because str() returns null.
        if (caminho == null) throw new ErroSeguranca("caminho vazio");
        String nome;
        // Only one "pack/" prefix is stripped. The remainder must match NOME, which allows no
        // slash, so "pack/a/b.epk" is refused.
        if (caminho.startsWith("pack/")) nome = caminho.substring(5);
        else nome = caminho; // raiz
        // NOME forbids a leading dot or hyphen but allows dots later, hence the separate ".."
        // check. The ".parcial" suffix is kept for in-progress downloads, so a manifest cannot
        // name one.
        if (!NOME.matcher(nome).matches() || nome.contains("..") || nome.endsWith(".parcial"))
            throw new ErroSeguranca("caminho recusado: " + caminho);
        // The extension is taken after the last dot and lowercased: "Dados.EPK" gives "epk", and a
        // name without a dot gives an empty extension.
        String ext = nome.contains(".") ? nome.substring(nome.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        boolean naPack = caminho.startsWith("pack/");
        boolean ok;
        // Internal entries may be Index, .epk or .eix under pack/, or arvores.dsp or locale.cfg at
        // the root. External entries must sit under pack/ with .epk, .eix or .dgr. For example,
        // "pack/x.dgr" marked internal is refused.
        if (interno) ok = naPack
            ? (nome.equals("Index") || ext.equals("epk") || ext.equals("eix"))
            : (nome.equals("arvores.dsp") || nome.equals("locale.cfg"));
        else ok = naPack && (ext.equals("epk") || ext.equals("eix") || ext.equals("dgr"));
        if (!ok) throw new ErroSeguranca("caminho nao permitido " + (interno ? "(interno)" : "(externo)") + ": " + caminho);
    }

    // ====== Conversao do formato de assinatura ======
    // A assinatura chega crua (r|s, 64 bytes, base64); o provedor so verifica no formato
    // DER (SEQUENCE de dois INTEGER). A seguranca continua sendo o ECDSA P-256 sobre os
    // bytes ORIGINAIS do manifesto.

    /** Codifica um trecho de numero r/s como INTEGER DER com bit de sinal. */
    private static byte[] inteiroDer(byte[] v, int ini) {
        // Always reads exactly 32 bytes starting at ini: r at 0, s at 32.
        int tam = 32, i = ini, f = ini + tam;
        while (i < f - 1 && v[i] == 0) i++;                      // tira zeros a esquerda
        // DER integers are signed. If the top bit is set, a 0x00 is prepended: r starting with
        // 0x9A becomes 33 content bytes with header 02 21.
        boolean neg = (v[i] & 0x80) != 0;                        // pad se o bit alto estiver ligado
        int len = (f - i) + (neg ? 1 : 0);
        byte[] r = new byte[2 + len];
        // The length is at most 33, so a single length byte is enough.
        r[0] = 0x02; r[1] = (byte) len;                          // tag INTEGER, tamanho
        if (neg) r[2] = 0x00;                                    // prefixo 0x00 (positivo)
        System.arraycopy(v, i, r, 2 + (neg ? 1 : 0), f - i);
        return r;
    }

    /** Pre-cabecalho fixo do SubjectPublicKeyInfo de uma chave EC P-256. */
    private static final byte[] SPKI_P256 = {
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D,
        0x02, 0x01, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01,
        0x07, 0x03, 0x42, 0x00, 0x04
    };

    /** Confere a assinatura CRUA (base64, r|s 64 bytes) vinda do servidor. */
    public static boolean assinaturaConfere(byte[] corpo, String sigB64, byte[] x, byte[] y) throws ErroSeguranca {
        byte[] sig;
        try { sig = Base64.getDecoder().decode(sigB64.trim()); }
        catch (IllegalArgumentException e) { throw new ErroSeguranca("assinatura ilegivel"); }
        // Checked before the key, so a wrong-length signature is reported as an ErroSeguranca
        // rather than a plain false.
        if (sig.length != 64) throw new ErroSeguranca("assinatura com tamanho invalido"); // P-256 cru tem sempre 64 bytes
        if (x == null || y == null || x.length != 32 || y.length != 32)
            throw new ErroSeguranca("chave publica invalida no app");
        // Any GeneralSecurityException, including a key the provider rejects, yields false, and
        // leManifesto then reports a non-matching signature.
        try {
            // The public key is the fixed prefix followed by X and then Y, 32 bytes each.
            byte[] spki = new byte[SPKI_P256.length + 64];
            System.arraycopy(SPKI_P256, 0, spki, 0, SPKI_P256.length);
            System.arraycopy(x, 0, spki, SPKI_P256.length, 32);
            System.arraycopy(y, 0, spki, SPKI_P256.length + 32, 32);
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            byte[] r = inteiroDer(sig, 0), s = inteiroDer(sig, 32);
            byte[] der = new byte[2 + r.length + s.length];
            // Each INTEGER is at most 35 bytes, so the SEQUENCE content is at most 70 bytes and
            // fits a one-byte length.
            der[0] = 0x30; der[1] = (byte) (r.length + s.length);
            System.arraycopy(r, 0, der, 2, r.length);
            System.arraycopy(s, 0, der, 2 + r.length, s.length);
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pub);
            v.update(corpo);
            return v.verify(der);
        } catch (GeneralSecurityException e) { return false; }
    }

    /** Verifica a assinatura e interpreta o manifesto. */
    public static Manifesto leManifesto(Config c, byte[] corpo, String sigB64) throws ErroSeguranca {
        // The signature is checked first, so unsigned bytes never reach the Json parser.
        if (!assinaturaConfere(corpo, sigB64, c.chaveX, c.chaveY))
            throw new ErroSeguranca("assinatura do manifesto NAO confere");

        Object raiz;
        // Every parser failure, including reading past the end of truncated input, is rethrown as
        // ErroSeguranca.
        try { raiz = new Json(new String(corpo, "UTF-8")).valor(); }
        catch (Exception e) { throw new ErroSeguranca("manifesto ilegivel: " + e.getMessage()); }
        if (!(raiz instanceof Map)) throw new ErroSeguranca("manifesto nao e um objeto");
        @SuppressWarnings("unchecked")
        Map<String, Object> o = (Map<String, Object>) raiz;

        Manifesto m = new Manifesto();
        m.corpo = corpo; m.assinatura = sigB64.trim();
        // A missing or non-numeric field becomes -1 through num(), which fails the format and
        // version checks below; a number like 1.0 is truncated to 1.
        m.format = (int) num(o.get("format"));
        m.product = str(o.get("product"));
        m.version = num(o.get("version"));
        if (m.format != 1 || !c.produto.equals(m.product))
            throw new ErroSeguranca("manifesto de outro produto/formato (" + m.product + ")");
        if (m.version < 1) throw new ErroSeguranca("versao invalida");

        Object fs = o.get("files");
        if (!(fs instanceof List) || ((List<?>) fs).isEmpty()) throw new ErroSeguranca("manifesto vazio");
        HashSet<String> vistos = new HashSet<String>();
        for (Object fo : (List<?>) fs) {
            if (!(fo instanceof Map)) throw new ErroSeguranca("entrada invalida");
            @SuppressWarnings("unchecked")
            Map<String, Object> f = (Map<String, Object>) fo;
            Arquivo a = new Arquivo();
            a.path = str(f.get("path"));
            a.size = num(f.get("size"));
            a.sha256 = str(f.get("sha256"));
            // Only a JSON true counts; an absent value or the string "true" leaves the entry
            // external.
            a.interno = Boolean.TRUE.equals(f.get("interno"));

            // The path is checked before size and hash, so a bad path is reported even when the
            // other fields are also wrong.
            confereCaminho(a.path, a.interno);
            if (a.size < 0 || a.sha256 == null || !HEX64.matcher(a.sha256).matches())
                throw new ErroSeguranca("entrada invalida: " + a.path);
            // Duplicate detection is case-insensitive within each root: "pack/A.epk" and
            // "pack/a.epk", both internal, collide. The same path once internal and once external
            // is allowed.
            if (!vistos.add((a.interno ? "i:" : "e:") + a.path.toLowerCase(Locale.ROOT)))
                throw new ErroSeguranca("arquivo repetido: " + a.path);
            m.files.add(a);
        }

        Object ds = o.get("delete");
        if (ds instanceof List) {
            for (Object d : (List<?>) ds) {
                // A non-string entry becomes null and is refused. Deletion is confined to pack/
                // with a NOME-valid name, whatever the extension.
                String p = str(d);
                // so remocao dentro da pack/
                if (p == null || p.contains("..") || !p.startsWith("pack/") ||
                        !NOME.matcher(p.substring(5)).matches())
                    throw new ErroSeguranca("caminho de apagar recusado: " + p);
                m.delete.add(p);
            }
        }
        // The APK block is optional. If its "apk" object is missing, apkSize stays 0 and the check
        // below refuses the block.
        Object ao = o.get("app");
        if (ao instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> a = (Map<String, Object>) ao;
            App app = new App();
            app.pacote = str(a.get("pacote"));
            app.versionCode = num(a.get("versionCode"));
            app.minVersionCode = num(a.get("minVersionCode"));
            app.versionName = str(a.get("versionName"));
            Object apk = a.get("apk");
            if (apk instanceof Map) {
                app.apkSize = num(((Map<?, ?>) apk).get("size"));
                app.apkSha256 = str(((Map<?, ?>) apk).get("sha256"));
            }
            if (app.pacote == null || app.versionCode < 1 || app.minVersionCode > app.versionCode
                    || app.apkSize <= 0 || app.apkSha256 == null || !HEX64.matcher(app.apkSha256).matches())
                throw new ErroSeguranca("bloco do APK invalido no manifesto");
            m.app = app;
        }
        return m;
    }

    /**
     * Missing or non-numeric values return -1, which the size and version checks reject;
     * fractional values are truncated.
     */
    private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : -1; }
    private static String str(Object o) { return o instanceof String ? (String) o : null; }

    // ============ Rede ============

    /** Abre conexao validando o endereco contra a lista-branca (sem seguir redirecionamentos). */
    public static HttpURLConnection abre(Config c, String url, long desde) throws IOException, ErroSeguranca {
        URL u = new URL(url);
        // These are the only hosts for which plain http can be allowed.
        boolean local = "10.0.2.2".equals(u.getHost()) || "127.0.0.1".equals(u.getHost());
        // https is required unless permiteHttpLocal is set and the host is one of the two local
        // addresses.
        if (!"https".equals(u.getProtocol()) &&
                !(c.permiteHttpLocal && "http".equals(u.getProtocol()) && local))
            throw new ErroSeguranca("conexao insegura recusada: " + u.getProtocol() + "://" + u.getHost());
        // Destinos PERMITIDOS: a origem e, se houver, a CDN.
        boolean permitido = u.getHost().equalsIgnoreCase(new URL(c.urlBase).getHost())
            || (c.urlCdn != null && u.getHost().equalsIgnoreCase(new URL(c.urlCdn).getHost()));
        if (!permitido)
            throw new ErroSeguranca("endereco nao permitido: " + u.getHost());

        HttpURLConnection h = (HttpURLConnection) u.openConnection();
        h.setInstanceFollowRedirects(false); // redirecionamento nao passa pela lista-branca
        h.setConnectTimeout(15000);
        h.setReadTimeout(30000);
        h.setUseCaches(false);
        // Asks for uncompressed bodies, so the byte counts and Range offsets refer to the stored
        // bytes that the sizes and hashes describe.
        h.setRequestProperty("Accept-Encoding", "identity");
        h.setRequestProperty("User-Agent", "DOM2Mobile-Atualizador");
        // With desde 0 no Range is sent; baixaBloco passes 0 and sets its own bounded Range
        // afterwards.
        if (desde > 0) h.setRequestProperty("Range", "bytes=" + desde + "-");
        return h;
    }

    /** Baixa uma pequena resposta inteira (limite de seguranca). */
    public static byte[] baixaPequeno(Config c, String url, int max) throws IOException, ErroSeguranca {
        HttpURLConnection h = abre(c, url, 0);
        try {
            int st = h.getResponseCode();
            // Only 200 is accepted; with redirects disabled, a 3xx also ends here as an error.
            if (st != 200) throw new IOException("HTTP " + st + " em " + url);
            InputStream in = h.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                // Checked after each chunk, so the buffer holds at most one 16 KiB read beyond max
                // before failing.
                if (out.size() > max) throw new IOException("resposta grande demais: " + url);
            }
            return out.toByteArray();
        } finally { h.disconnect(); }
    }

    public static Manifesto baixaManifesto(Config c) throws IOException, ErroSeguranca {
        // Manifest limited to 8 MiB, signature to 4096 bytes; both fetched from the origin only,
        // never from the CDN.
        byte[] corpo = baixaPequeno(c, c.urlBase + "manifest.json", 8 << 20);
        byte[] sig = baixaPequeno(c, c.urlBase + "manifest.json.sig", 4096);
        // The signature file is base64 text, so ASCII decoding is enough; leManifesto trims
        // surrounding whitespace.
        return leManifesto(c, corpo, new String(sig, "US-ASCII"));
    }

    // ============ Hash ============

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        // Two lowercase hex digits per byte, masked to avoid negative values, giving the form
        // HEX64 expects.
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Streams the file in 1 MiB reads, so large files are never held in memory.
     */
    public static String sha256Arquivo(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[1 << 20];
                int n;
                while ((n = in.read(b)) > 0) md.update(b, 0, n);
            } finally { in.close(); }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /** Cache do sha256 por arquivo, valido enquanto tamanho e data de modificacao nao mudam. */
    public static final class CacheHash {
        /**
         * Backing file, one line per entry: key, size, modification time and sha separated by
         * tabs.
         */
        private final File arq;
        /**
         * Keys are "i:" or "e:" plus the manifest path; each value is the whole split line.
         */
        private final Map<String, String[]> mapa = new HashMap<String, String[]>();
        public CacheHash(File arq) {
            this.arq = arq;
            // A missing or unreadable cache file leaves the map empty, so every file is simply
            // hashed again. Lines without exactly four fields are skipped.
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(arq), "UTF-8"));
                try {
                    String l;
                    while ((l = r.readLine()) != null) {
                        String[] p = l.split("\t");
                        if (p.length == 4) mapa.put(p[0], p);
                    }
                } finally { r.close(); }
            } catch (IOException ignorar) {}
        }
        /**
         * Returns the cached hash only when both size and modification time match as strings;
         * otherwise it rehashes and updates the map. It returns null when f is not a regular file.
         * Changes reach disk only through salva.
         */
        public synchronized String sha(String chave, File f) throws IOException {
            if (!f.isFile()) return null;
            String tam = String.valueOf(f.length()), data = String.valueOf(f.lastModified());
            String[] c = mapa.get(chave);
            if (c != null && c[1].equals(tam) && c[2].equals(data)) return c[3];
            String h = sha256Arquivo(f);
            mapa.put(chave, new String[] { chave, tam, data, h });
            return h;
        }
        /**
         * Records a hash already verified by a download without reading the file again. Size and
         * time are read now, so this must come after the file has its final name.
         */
        public synchronized void grava(String chave, File f, String sha) {
            mapa.put(chave, new String[] { chave, String.valueOf(f.length()),
                String.valueOf(f.lastModified()), sha });
        }
        /**
         * Rewrites the whole map into a ".parcial" file and then renames it over the cache; write
         * errors are ignored and only cost rehashing later.
         */
        public synchronized void salva() {
            try {
                File tmp = new File(arq.getPath() + ".parcial");
                Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
                try {
                    for (String[] c : mapa.values())
                        w.write(c[0] + "\t" + c[1] + "\t" + c[2] + "\t" + c[3] + "\n");
                } finally { w.close(); }
                tmp.renameTo(arq);
            } catch (IOException ignorar) {}
        }
    }

    /**
     * Resolve onde um item do manifesto mora: itens internos na raiz interna, os outros
     * na externa. path = caminho relativo tal como o servidor manda; a sandbox ja foi
     * conferida (confereCaminho).
     */
    public static File destino(Arquivo a, File filesDir, File raizExterna) {
        // The path was already restricted by confereCaminho, so it stays under the chosen root.
        return new File(a.interno ? filesDir : raizExterna, a.path);
    }

    /** Compara o que ja esta no aparelho com o manifesto e devolve o que falta baixar. */
    public static List<Arquivo> planeja(Manifesto m, File filesDir, File raizExterna,
                                        CacheHash cache, Progresso p) throws IOException {
        List<Arquivo> faltam = new ArrayList<Arquivo>();
        int i = 0;
        for (Arquivo a : m.files) {
            // Reports every tenth file and the last one.
            if (p != null && (++i % 10 == 0 || i == m.files.size()))
                p.texto("Conferindo os arquivos (" + i + " de " + m.files.size() + ")");
            File f = destino(a, filesDir, raizExterna);
            // Only a file of the expected size is hashed; a missing or wrong-size file gives null
            // and is therefore listed.
            String h = f.isFile() && f.length() == a.size
                    ? cache.sha((a.interno ? "i:" : "e:") + a.path, f) : null;
            // a.sha256 is never null after leManifesto, so comparing it with a null hash is simply
            // false.
            if (!a.sha256.equals(h)) faltam.add(a);
        }
        // Saves the hashes computed in this pass so the next run can skip rehashing unchanged
        // files.
        cache.salva();
        return faltam;
    }

    // ============ Download ============

    public static long soma(List<Arquivo> l) { long t = 0; for (Arquivo a : l) t += a.size; return t; }

    /** Baixa um arquivo inteiro da origem. */
    public static void baixaArquivo(Config c, String sha, long tamanho, File fin, AtomicLong feitosGlobal,
                                    Progresso p) throws IOException, ErroSeguranca {
        // Always downloads from the origin base.
        baixaArquivo(c, c.urlBase, sha, tamanho, fin, feitosGlobal, p);
    }

    /**
     * Baixa um arquivo: GET com Range a partir do que ja esta no .parcial, grava e confere
     * o sha256. Nome definitivo so existe DEPOIS do hash bater.
     * Soma os bytes em feitosGlobal e os tira de volta se falhar.
     */
    public static void baixaArquivo(Config c, String base, String sha, long tamanho, File fin,
                                    AtomicLong feitosGlobal, Progresso p)
            throws IOException, ErroSeguranca {
        File dir = fin.getParentFile();
        // mkdirs returns false when the folder already exists, which is accepted.
        if (dir != null && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("nao criei a pasta " + dir);
        File parc = new File(fin.getPath() + ".parcial");

        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        // An existing .parcial is the resume point; one longer than the expected size is discarded
        // and the download starts over.
        long ja = parc.isFile() ? parc.length() : 0;
        if (ja > tamanho) { parc.delete(); ja = 0; }
        // Retomada: o hash continua a partir dos bytes que ja estao no .parcial.
        if (ja > 0) {
            // Feeds the bytes already on disk into the digest, so the final hash covers the whole
            // file without reading it again at the end.
            FileInputStream fis = new FileInputStream(parc);
            try {
                byte[] b = new byte[1 << 20]; long falta = ja; int n;
                while (falta > 0 && (n = fis.read(b, 0, (int) Math.min(b.length, falta))) > 0) {
                    md.update(b, 0, n);
                    falta -= n;
                }
            } finally { fis.close(); }
            // Resumed bytes count as progress, and contado includes them so a failure takes them
            // back out.
            feitosGlobal.addAndGet(ja);
        }
        long contado = ja;
        // On any failure below, everything this call added to feitosGlobal is subtracted before
        // rethrowing, keeping the shared total equal to bytes actually kept.
        try {
        // If the .parcial already has the full size, no request is made and only its hash is
        // checked.
        if (ja < tamanho) {
            HttpURLConnection h = abre(c, urlObjeto(base, sha), ja);
            // The request counts as CDN only when base is exactly the urlCdn string, as baixaTudo
            // passes it.
            boolean viaCdn = base.equals(c.urlCdn);
            if (viaCdn) c.pedidosCdn.incrementAndGet();
            try {
                int st = h.getResponseCode();
                // Appending needs both 206 and an existing prefix. For example, with ja=1000 and a
                // 200 reply, the 1000 bytes are removed from progress, the digest is reset and the
                // body is written from offset 0.
                boolean anexa = st == 206 && ja > 0;
                if (!anexa && st != 200) throw new IOException("HTTP " + st + " ao baixar " + fin.getName());
                if (!anexa && ja > 0) { feitosGlobal.addAndGet(-ja); contado = 0; ja = 0; md.reset(); } // servidor mandou tudo de novo
                InputStream in = h.getInputStream();
                RandomAccessFile out = new RandomAccessFile(parc, "rw");
                try {
                    // A full 200 body truncates the .parcial so no stale tail remains.
                    if (anexa) out.seek(ja); else out.setLength(0);
                    byte[] b = new byte[64 * 1024];
                    long tot = ja; int n;
                    while ((n = in.read(b)) > 0) {
                        if (p != null && p.cancelado()) throw new IOException("cancelado");
                        // A body longer than the manifest size is a security error, not a retry.
                        if (tot + n > tamanho)
                            throw new ErroSeguranca(fin.getName() + " veio MAIOR que o manifesto");
                        out.write(b, 0, n); md.update(b, 0, n);
                        tot += n; contado += n; feitosGlobal.addAndGet(n);
                    }
                    out.getFD().sync(); // nunca colocar no lugar bytes que nao chegaram ao disco
                    // A short body keeps the .parcial, so the next attempt resumes from it.
                    if (tot != tamanho) throw new IOException("download incompleto de " + fin.getName()
                            + " (" + tot + " de " + tamanho + ")");
                } finally { out.close(); }
            } finally { h.disconnect(); }
        } else if (tamanho == 0) new FileOutputStream(parc).close();

        // Hash bate -> so entao o nome definitivo existe.
        String got = hex(md.digest());
        // A mismatch deletes the .parcial, so a retry starts from zero instead of resuming corrupt
        // bytes.
        if (!got.equals(sha)) {
            parc.delete();
            throw new ErroSeguranca(fin.getName() + " chegou corrompido (hash nao confere)");
        }
        // renameTo is the only step that creates the final name, and it runs only after the hash
        // matched.
        if (!parc.renameTo(fin))
            throw new IOException("nao consegui colocar " + fin + " no lugar");
        } catch (IOException | ErroSeguranca | RuntimeException erro) { feitosGlobal.addAndGet(-contado); throw erro; }
    }

    /**
     * Objects are addressed by content, not by manifest path.
     */
    public static String urlObjeto(Config c, String sha) {
        return urlObjeto(c.urlBase, sha);
    }

    /**
     * The address is base + "o/" + the first two hex digits + "/" + the full hash; "ab12…" becomes
     * base + "o/ab/ab12…".
     */
    public static String urlObjeto(String base, String sha) {
        return base + "o/" + sha.substring(0, 2) + "/" + sha;
    }

    // ====== Defeitos da CDN ======
    // CDN_FALHAS_POR_ARQUIVO defeitos leves, ou um grave, tiram aquele arquivo da CDN;
    // CDN_FALHAS_PARA_DESLIGAR arquivos tirados sem acerto entre eles desligam a CDN.
    static final int CDN_FALHAS_POR_ARQUIVO = 2;
    /**
     * With the per-file limit of 2, a file leaves the CDN after two light defects or one hard one;
     * three files leaving with no CDN success in between disable the CDN entirely.
     */
    static final int CDN_FALHAS_PARA_DESLIGAR = 3;

    /** Resposta fria da CDN (CDN-Cache diferente de HIT). */
    static final class CdnFria extends IOException {
        /**
         * A subclass of IOException, so baixaTudo catches it before the general IOException.
         * cdnFria takes the file off the CDN without counting toward cdnFalhasSeguidas.
         */
        CdnFria(String st) { super("CDN ainda sem o arquivo (CDN-Cache " + st + ")"); }
    }

    /**
     * Evaluated on each attempt, so a file taken off the CDN, or a CDN switched off, falls back to
     * the origin on the next try.
     */
    static boolean usaCdn(Config c, Arquivo a) {
        return c.urlCdn != null && !c.urlCdn.isEmpty() && !c.cdnDesligada && !a.semCdn;
    }

    /**
     * Under the file lock, a light defect only counts until the second one, while deVez marks the
     * file at once. The early return for a file already marked ensures each file raises
     * cdnFalhasSeguidas at most once, outside the lock.
     */
    static void cdnFalhou(Config c, Arquivo a, boolean deVez) {
        synchronized (a) {
            if (a.semCdn) return;
            if (!deVez && ++a.falhasCdn < CDN_FALHAS_POR_ARQUIVO) return;
            a.semCdn = true;
        }
        if (c.cdnFalhasSeguidas.incrementAndGet() >= CDN_FALHAS_PARA_DESLIGAR)
            c.cdnDesligada = true; // varios arquivos sem acerto entre eles
    }

    /** Resposta fria: o arquivo deixa a CDN de vez. */
    static void cdnFria(Arquivo a) { a.semCdn = true; }

    // ====== Grande por blocos ======

    /** Estado de um arquivo grande em montagem (partes + lista de blocos prontos). */
    private static final class Grande {
        /**
         * Shared by every block task of one file; prontos and faltam change only while
         * synchronized on this object.
         */
        Arquivo a;
        File fin, parc, lista;
        final BitSet prontos = new BitSet();
        int nBlocos, faltam;
        /**
         * Counts assemblies whose hash failed with no CDN involved; finalizaGrande allows one redo
         * and fails on the next.
         */
        int refeito; // vezes que o hash falhou sem CDN no meio
        volatile boolean teveCdn; // algum bloco veio pela CDN
    }

    /**
     * The last block may be shorter. For a 10 MiB file with 4 MiB blocks, block 2 starts at 8 MiB
     * and has min(10, 12) - 8 = 2 MiB.
     */
    private static long tamBloco(Config c, Arquivo a, int b) {
        long ini = b * c.bloco;
        return Math.min(a.size, ini + c.bloco) - ini;
    }

    /** Baixa um bloco na posicao certa do .parcial (Range com a faixa do bloco). */
    private static void baixaBloco(Config c, String base, Grande g, int b, AtomicLong feitos,
                                   Progresso p) throws IOException, ErroSeguranca {
        // fim is inclusive, as the Range header expects.
        long ini = b * c.bloco, fim = ini + tamBloco(c, g.a, b) - 1;
        // Opened with offset 0 so abre adds no open-ended Range; the bounded Range is set on the
        // next line.
        HttpURLConnection h = abre(c, urlObjeto(base, g.a.sha256), 0);
        h.setRequestProperty("Range", "bytes=" + ini + "-" + fim);
        boolean viaCdn = base.equals(c.urlCdn);
        if (viaCdn) c.pedidosCdn.incrementAndGet();
        long contado = 0; // estes bytes ficaram anotados no 'feitos'
        // Bytes credited by this block are taken back on any failure, and the connection is always
        // closed.
        try {
        int st = h.getResponseCode();
        // so aceitamos 206 com EXATAMENTE o intervalo pedido: 206 de outra faixa gravaria
        // bytes em lugar errado e faria o hash do arquivo inteiro falhar no fim.
        String cr = h.getHeaderField("Content-Range");
        if (st != 206 || cr == null || !cr.startsWith("bytes " + ini + "-" + fim + "/"))
            throw new IOException("servidor nao devolveu o bloco " + b + " de " + g.fin.getName()
                    + " (HTTP " + st + ", " + cr + ")");
        // So a CDN marca CDN-Cache; resposta fria sai antes de gravar.
        String estado = viaCdn ? h.getHeaderField("CDN-Cache") : null;
        // Only a CDN reply is inspected. A missing header is accepted, while any value other than
        // HIT ends the attempt before a byte is written.
        if (estado != null && !estado.equalsIgnoreCase("HIT"))
            throw new CdnFria(estado);
        InputStream in = h.getInputStream();
        RandomAccessFile out = new RandomAccessFile(g.parc, "rw");
        try {
            // preparaGrande already sized the .parcial to the full length, so any block can be
            // written at its own offset in any order.
            out.seek(ini);
            byte[] buf = new byte[64 * 1024]; long falta = fim - ini + 1;
            int n;
            // Reads at most the bytes still owed, so extra bytes in the body are never written
            // past the block.
            while (falta > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, falta))) > 0) {
                if (p != null && p.cancelado()) throw new IOException("cancelado");
                out.write(buf, 0, n); falta -= n;
                contado += n; feitos.addAndGet(n);
            }
            if (falta != 0) throw new IOException("bloco " + b + " de " + g.fin.getName() + " veio incompleto");
            out.getFD().sync(); // bytes no disco ANTES de marcar o bloco como pronto
        } finally { out.close(); }
        } catch (IOException | RuntimeException erro) { feitos.addAndGet(-contado); throw erro; } finally { h.disconnect(); }
    }

    /** Confere o sha de um grande montado. Se nao bater, zera tudo para refazer: com CDN no
     *  meio ela sai deste arquivo; sem CDN, so se refaz uma vez e depois vira erro. */
    private static boolean finalizaGrande(Config c, Grande g, AtomicLong feitos,
                                          CacheHash cache) throws IOException, ErroSeguranca {
        // Blocks arrive out of order, so there is no running digest; the assembled file is read
        // again in full.
        String got = sha256Arquivo(g.parc);
        if (!got.equals(g.a.sha256)) {
            g.parc.delete();
            g.lista.delete();
            // Every block of the file was credited, so its whole size comes back out before the
            // blocks are fetched again.
            feitos.addAndGet(-g.a.size);
            // If the CDN delivered any block and the file is still allowed on it, the failure is
            // charged to the CDN as a hard defect and the redo goes to the origin. Otherwise the
            // first redo is free and the second mismatch throws.
            if (g.teveCdn && !g.a.semCdn) cdnFalhou(c, g.a, true); // CDN entregou algo errado: duro
            else if (g.refeito++ > 0) throw new ErroSeguranca(g.fin.getName()
                + " chegou corrompido (hash nao confere)");
            g.teveCdn = false;
            // A fresh pre-sized .parcial and an empty block list must exist before the caller
            // re-queues the blocks.
            RandomAccessFile f = new RandomAccessFile(g.parc, "rw");
            try { f.setLength(g.a.size); } finally { f.close(); }
            new FileOutputStream(g.lista).close();
            g.prontos.clear();
            g.faltam = g.nBlocos;
            return false; // devolve para a fila
        }
        if (!g.parc.renameTo(g.fin))
            throw new IOException("nao consegui colocar " + g.fin + " no lugar");
        g.lista.delete();
        // Recorded after the rename so the cached size and time belong to the final file.
        cache.grava((g.a.interno ? "i:" : "e:") + g.a.path, g.fin, g.a.sha256);
        // Success through the CDN resets the run of failed files.
        if (g.teveCdn && !g.a.semCdn) { c.arquivosCdn.incrementAndGet(); c.cdnFalhasSeguidas.set(0); }
        else c.arquivosOrigem.incrementAndGet();
        return true;
    }

    /**
     * Baixa tudo de verdade: grandes por blocos, pequenos inteiros, em paralelo, com
     * progresso em bytes e velocidade. Falha de bloco grande repete so o bloco;
     * retomada apos queda nao rebaixa bloco pronto.
     */
    public static void baixaTudo(Config c, List<Arquivo> lista, File filesDir, File raizExterna, CacheHash cache,
                                 final Progresso p) throws IOException, ErroSeguranca {
        // Counts the full size of every listed file; preparaGrande and resumed downloads credit
        // bytes already on disk, so progress starts above zero.
        final long total = soma(lista);
        final AtomicLong feitos = new AtomicLong(0);

        final LinkedBlockingQueue<Tarefa> fila = new LinkedBlockingQueue<Tarefa>();
        // Counts tasks not yet finished rather than tasks queued. A task in progress still counts,
        // so idle workers keep polling while an assembly may still re-queue blocks.
        final AtomicInteger pendentes = new AtomicInteger(0);
        // The first fatal error; written and read only while synchronized on the array, and it
        // stops every worker.
        final Exception[] erro = new Exception[1];
        // Name of the file most recently taken, read without locking by the monitor for display
        // only.
        final String[] atual = new String[1];

        List<Tarefa> pequenos = new ArrayList<Tarefa>();
        for (Arquivo a : lista) {
            File fin = destino(a, filesDir, raizExterna);
            if (a.size > c.blocoMin) {
            Grande g = preparaGrande(c, a, fin, feitos);
            // All blocks were already ready, so a single task with block -1 goes straight to
            // assembly.
            if (g.faltam == 0) { fila.add(new Tarefa(a, g, -1)); }
            else for (int b = 0; b < g.nBlocos; b++) if (!g.prontos.get(b)) fila.add(new Tarefa(a, g, b));
            } else pequenos.add(new Tarefa(a, null, -1));
        }
        fila.addAll(pequenos); // pequenos depois dos blocos dos grandes
        pendentes.set(fila.size());
        // Worker threads loop on the queue until an error appears or pendentes reaches zero.
        Thread[] t = new Thread[Math.max(1, c.paralelos)];
        for (int k = 0; k < t.length; k++) {
            t[k] = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        synchronized (erro) { if (erro[0] != null) return; }
                        if (pendentes.get() <= 0) return;
                        Tarefa x;
                        try { x = fila.poll(200, TimeUnit.MILLISECONDS); }
                        catch (InterruptedException ie) { return; }
                        if (x == null) continue; // outro worker segura tarefa em voo: pode voltar
                        atual[0] = x.a.path;
                        File fin = destino(x.a, filesDir, raizExterna);
                        // Attempt number. CDN defects decrement it before the increment at the
                        // end, so they never use up origin attempts.
                        int tent = 1;
                        while (true) {
                            boolean viaCdn = usaCdn(c, x.a);
                            String base = viaCdn ? c.urlCdn : c.urlBase;
                            try {
                                if (x.g == null) { // pequeno
                                    baixaArquivo(c, base, x.a.sha256, x.a.size, fin, feitos, p);
                                    // The hash was verified inside baixaArquivo, so it is cached
                                    // without rehashing.
                                    cache.grava((x.a.interno ? "i:" : "e:") + x.a.path, fin, x.a.sha256);
                                    if (viaCdn) { c.arquivosCdn.incrementAndGet(); c.cdnFalhasSeguidas.set(0); }
                                    else c.arquivosOrigem.incrementAndGet();
                                    break; // sucesso
                                }
                                boolean ultimo;
                                if (x.bloco >= 0) {
                                    baixaBloco(c, base, x.g, x.bloco, feitos, p);
                                    // Set only after the block was written, so finalizaGrande
                                    // knows the CDN took part.
                                    if (viaCdn) x.g.teveCdn = true; // bloco veio pela CDN
                                    // Marking the block, appending it durably to the list and
                                    // decrementing faltam happen together, so exactly one worker
                                    // sees faltam reach zero and performs the assembly.
                                    synchronized (x.g) {
                                        x.g.prontos.set(x.bloco);
                                        // grava o bloco pronto na lista (retomada apos queda)
                                        FileOutputStream la = new FileOutputStream(x.g.lista, true);
                                        try {
                                            la.write((x.bloco + "\n").getBytes("US-ASCII"));
                                            la.getFD().sync();
                                        } finally { la.close(); }
                                        x.g.faltam--;
                                        ultimo = x.g.faltam == 0;
                                    }
                                    // Other blocks are still missing; this block task is done.
                                    if (!ultimo) break;
                                    // If the assembly below throws and is retried, the loop
                                    // returns through the branch for block -1 and does not fetch
                                    // the block again.
                                    x.bloco = -1;
                                } else {
                                    ultimo = true; // todos os blocos ja prontos: montar
                                }
                                if (ultimo && !finalizaGrande(c, x.g, feitos, cache)) {
                                    // hash nao bateu: refaz todos os blocos
                                    pendentes.addAndGet(x.g.nBlocos);
                                    for (int b = 0; b < x.g.nBlocos; b++) fila.add(new Tarefa(x.a, x.g, b));
                                }
                                break; // arquivo resolvido (ou remontando)
                            } catch (ErroSeguranca bloqueio) {
                                // A security error through the CDN takes the file off the CDN
                                // without using an attempt. From the origin it is final for large
                                // files, on a second try, or when it is not a hash mismatch; a
                                // small file with a bad hash gets one more try.
                                if (viaCdn) { cdnFalhou(c, x.a, true); --tent; } // defeito da CDN: nao conta tentativa
                                else if (x.g != null || tent >= 2 || bloqueio.getMessage() == null
                                        || !bloqueio.getMessage().contains("corrompido")) {
                                    // bloqueio de seguranca NAO e transitorio
                                    synchronized (erro) { if (erro[0] == null) erro[0] = bloqueio; }
                                    return;
                                }
                                // pequeno corrompido vindo da origem: tenta mais uma vez
                            } catch (CdnFria frio) {
                                // The retry goes straight to the origin, since cdnFria marked the
                                // file.
                                cdnFria(x.a); --tent; // frio cai na origem no proximo turno, sem espera
                            } catch (IOException retentavel) {
                                // A transfer error through the CDN is a light defect, followed by
                                // a 500 ms pause. From the origin, the sixth failure or a
                                // cancellation is final; otherwise the wait is 1000 << min(tent,
                                // 4) ms: 2 s, 4 s, 8 s, then 16 s.
                                if (viaCdn && (p == null || !p.cancelado())) {
                                    cdnFalhou(c, x.a, false); --tent;
                                    try { Thread.sleep(500); }
                                    catch (InterruptedException ie) { return; }
                                } else {
                                    if (tent >= 6 || (p != null && p.cancelado())) {
                                        synchronized (erro) { if (erro[0] == null) erro[0] = retentavel; }
                                        return;
                                    }
                                    // nova tentativa com espera exponencial
                                    try { Thread.sleep(1000L << Math.min(tent, 4)); }
                                    catch (InterruptedException ie) { return; }
                                }
                            }
                            // Reached only after a failure that allows another try.
                            tent++;
                        }
                        // Decremented only after the task is fully resolved; a fatal return skips
                        // it and leaves pendentes above zero.
                        pendentes.decrementAndGet();
                    }
                }
            }, "dom2-baixa-" + k);
            t[k].start();
        }

        // Monitor: bytes/s numa janela das ultimas 13 amostras.
        long[] hist = new long[13], histT = new long[13];
        int hi = 0;
        boolean vivo = true;
        while (vivo) {
            vivo = false;
            // The monitor keeps sampling until every worker has ended, then reports once more.
            for (Thread th : t) if (th.isAlive()) { vivo = true; }
            long agora = System.currentTimeMillis(), f = feitos.get();

            hist[hi % 13] = f; histT[hi % 13] = agora; hi++;
            // Until the ring fills, the oldest sample is slot 0; afterwards it is the slot written
            // next. For example, at hi=14 slot 1 is the oldest and 12 intervals back.
            int velho = hi >= 13 ? hi % 13 : 0;
            double dt = (agora - histT[velho]) / 1000.0;
            // The rate stays zero until the samples are at least 0.2 s apart, avoiding spikes from
            // tiny intervals.
            double bps = dt > 0.2 ? (f - hist[velho]) / dt : 0;

            if (p != null) p.bytes(f, total, bps, atual[0]);
            if (vivo) try { Thread.sleep(250); } catch (InterruptedException ie) { break; }
        }
        // Keeps the hashes recorded by finished downloads even when the run fails below.
        cache.salva();
        // Only ErroSeguranca and IOException are ever stored, so each is rethrown with its own
        // type.
        synchronized (erro) {
            if (erro[0] instanceof ErroSeguranca) throw (ErroSeguranca) erro[0];
            if (erro[0] instanceof IOException) throw (IOException) erro[0];
        }
        // No error but tasks left unfinished, for example after a worker returned on interruption.
        if (pendentes.get() > 0) throw new IOException("download interrompido");
        // The final report shows completion, with zero rate and no current file.
        if (p != null) p.bytes(total, total, 0, null);
    }

    /**
     * One unit of queue work; bloco is changed to -1 by the worker that turns its block task into
     * the assembly.
     */
    private static final class Tarefa {
        Arquivo a;
        Grande g;   // null = arquivo pequeno (baixaArquivo inteiro)
        int bloco;  // indice do bloco; -1 = montar agora
        Tarefa(Arquivo a, Grande g, int bloco) { this.a = a; this.g = g; this.bloco = bloco; }
    }

    /** Cria/retoma o estado de um arquivo grande: .parcial no tamanho certo + lista de blocos
     *  prontos (recuperacao de queda). Credita os bytes de blocos ja prontos em feitos. */
    private static Grande preparaGrande(Config c, Arquivo a, File fin, AtomicLong feitos) throws IOException {
        Grande g = new Grande();
        g.a = a; g.fin = fin;
        g.parc = new File(fin.getPath() + ".parcial");
        g.lista = new File(fin.getPath() + ".parcial.blocos");
        // Rounds up: a 10 MiB file with 4 MiB blocks gives 3.
        g.nBlocos = (int) ((a.size + c.bloco - 1) / c.bloco);
        File dir = fin.getParentFile();
        if (dir != null && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("nao criei a pasta " + dir);
        // -1 means there is no .parcial.
        long tem = g.parc.isFile() ? g.parc.length() : -1;
        // A .parcial larger than the file is discarded along with its list.
        if (tem > a.size) { g.parc.delete(); g.lista.delete(); tem = -1; }
        // The list is trusted only when the .parcial already has the full pre-sized length.
        // Unparsable lines and out-of-range numbers are ignored.
        if (tem >= 0 && g.lista.isFile() && tem == a.size) {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(g.lista), "US-ASCII"));
            try {
                String l;
                while ((l = r.readLine()) != null) try {
                    int b = Integer.parseInt(l.trim());
                    if (b >= 0 && b < g.nBlocos) g.prontos.set(b);
                } catch (NumberFormatException ignorar) {}
            } finally { r.close(); }
        } else if (tem > 0 && !g.lista.isFile()) {
            // .parcial sem lista (download inteiro interrompido): blocos cobertos pelo que
            // ja esta no disco contam como prontos.
            for (int b = 0; b < g.nBlocos; b++) if ((b + 1) * c.bloco <= tem) g.prontos.set(b);
        } else {
            // Covers no .parcial, or a list next to a wrong-sized .parcial. For the branch above:
            // a 9 MiB .parcial without a list and 4 MiB blocks marks blocks 0 and 1 ready (ending
            // at 4 and 8 MiB) but not block 2.
            g.lista.delete(); // sem .parcial ou lista que nao serve
        }
        RandomAccessFile f = new RandomAccessFile(g.parc, "rw"); // .parcial EXISTE mesmo antes dos 1os blocos
        // Grows or shrinks the .parcial to exactly the file size, so block writes at any offset
        // stay inside the file.
        try { if (f.length() != a.size) f.setLength(a.size); } finally { f.close(); }
        // Reescreve a lista so com os blocos prontos.
        Writer w = new OutputStreamWriter(new FileOutputStream(g.lista), "US-ASCII");
        try {
        // Rewriting drops duplicates and invalid lines. An empty list still exists, so after a
        // crash the first branch above applies.
        for (int b = g.prontos.nextSetBit(0); b >= 0; b = g.prontos.nextSetBit(b + 1)) w.write(b + "\n");
        } finally { w.close(); }
        // Ready blocks count as progress from the start, using each block's real length.
        for (int b = g.prontos.nextSetBit(0); b >= 0; b = g.prontos.nextSetBit(b + 1))
            feitos.addAndGet(tamBloco(c, a, b));
        g.faltam = g.nBlocos - g.prontos.cardinality();
        return g;
    }

    /** Remove do disco o que o manifesto atual nao referencia mais. Retorna quantos apagou. */
    public static int apaga(Manifesto m, File filesDir, File raizExterna) {
        // Paths the manifest still delivers, compared with exact case.
        HashSet<String> atuais = new HashSet<String>();
        for (Arquivo a : m.files) atuais.add(a.path);
        int n = 0;
        for (String d : m.delete) {
            if (atuais.contains(d)) continue; // nunca apagar o que o manifesto entrega
            // Tried under both roots, whatever root the file originally used.
            for (File base : new File[] { filesDir, raizExterna }) {
                File f = new File(base, d);
                // Only regular files actually deleted are counted; a leftover .parcial is removed
                // as well but not counted.
                if (f.isFile() && f.delete()) n++;
                new File(f.getPath() + ".parcial").delete();
            }
        }
        return n;
    }

    // ============ JSON minimo (so leitura) ============

    static final class Json {
        /**
         * i is the read cursor, moved forward by each helper as it consumes input.
         */
        private final String s; private int i = 0;
        Json(String s) { this.s = s; }
        /**
         * The input must hold exactly one value plus whitespace; anything after it is rejected.
         */
        Object valor() { Object v = val(); esp(); if (i != s.length()) throw new IllegalArgumentException("lixo depois do JSON"); return v; }
        private void esp() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
        private Object val() {
            esp(); if (i >= s.length()) throw new IllegalArgumentException("fim inesperado");
            char ch = s.charAt(i);
            if (ch == '{') {
                i++; LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>(); esp();
                // Reading past the end throws StringIndexOutOfBoundsException, which leManifesto
                // also turns into ErroSeguranca.
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) { esp(); String k = texto(); esp();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("esperava ':'");
                    // A repeated key overwrites the earlier value and keeps its first position in
                    // the map.
                    m.put(k, val()); esp();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw new IllegalArgumentException("esperava ',' ou '}'"); }
            }
            if (ch == '[') {
                i++; ArrayList<Object> l = new ArrayList<Object>(); esp();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) { l.add(val()); esp(); char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw new IllegalArgumentException("esperava ',' ou ']'"); }
            }
            if (ch == '"') return texto();
            // Literals are matched by prefix only: "trueX" returns true and leaves X for the
            // caller to reject.
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int ini = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(ini, i);
            if (n.isEmpty()) throw new IllegalArgumentException("valor invalido na posicao " + ini);
            // A dot or exponent gives a Double, otherwise a Long: "7" is 7L, and num() truncates
            // "7.9" to 7.
            if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
            return Long.valueOf(n);
        }
        private String texto() {
            // Used both for object keys and for string values.
            if (s.charAt(i) != '"') throw new IllegalArgumentException("esperava texto");
            i++; StringBuilder b = new StringBuilder();
            while (true) {
                char ch = s.charAt(i++);
                if (ch == '"') return b.toString();
                if (ch != '\\') { b.append(ch); continue; }
                switch (s.charAt(i++)) {
                    case 'n': b.append('\n'); break; case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break; case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    // Four hex digits become one char, so a character outside the BMP arrives as
                    // two escaped surrogates.
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    // Any other escaped character, including quote, backslash and slash, is
                    // appended as itself.
                    default: b.append(s.charAt(i - 1));
                }
            }
        }
    }
}
