package com.jalnodor.mobile.cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnodor.mobile.cliente.AtualizadorNucleo.Arquivo;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.CacheHash;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.Config;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.ErroSeguranca;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.Manifesto;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.Progresso;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.ServidorAtualizacao;

/** Os trabalhos do atualizador contra o stand-in do servidor (stubs/), e as regras em que se apoiam. */
public class AtualizadorNucleoTest {
    /**
     * Sample folder whose manifest.json lists files kept under interno/ and externo/, the layout
     * igualAmostra reads back.
     */
    private static final File AMOSTRA = new File("stubs/amostra");
    /**
     * 64 lowercase hex characters ("ab" then 62 'c'), the shape of a SHA-256 digest, used where
     * the manifest only needs a well-formed hash.
     */
    private static final String H = "ab" + new String(new char[62]).replace('\0', 'c');

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every server started by a test is kept here so para can stop it, including extra ones such
     * as the second key holder in the signature test.
     */
    private final List<ServidorAtualizacao> servidores = new ArrayList<ServidorAtualizacao>();
    /**
     * Set by pasta to the served folder, so tests can overwrite its numbered files after the
     * manifest has been signed and indexed.
     */
    private File srv;

    @After public void para() { for (ServidorAtualizacao s : servidores) s.para(); }

    /** Guarda o ultimo relatorio de bytes e os textos; cancela quando pedido. */
    static final class Registro implements Progresso {
        /**
         * Thread-safe list and volatile fields let reports arrive from whatever thread calls the
         * Progresso; -1 means no byte report has come in yet.
         */
        final List<String> textos = new CopyOnWriteArrayList<String>();
        volatile long feitos = -1, total = -1;
        volatile boolean cancela;
        public void bytes(long f, long t, double bps, String atual) { feitos = f; total = t; }
        public void texto(String msg) { textos.add(msg); }
        public boolean cancelado() { return cancela; }
    }

    /** Sobe o stand-in sobre a pasta; cdn null = sem CDN, senao o valor de CDN-Cache. */
    private Config sobe(File pasta, String cdn) throws Exception {
        // Origin on any free port; a CDN port of -1 means no CDN and 0 means any free port, and
        // the cdn string becomes the CDN-Cache header value.
        ServidorAtualizacao s = new ServidorAtualizacao(pasta, 0, cdn == null ? -1 : 0, cdn);
        servidores.add(s);
        Config c = comChave(s.chave());
        // Both URLs end in "/" so the client can append manifest.json or object paths directly.
        c.urlBase = "http://127.0.0.1:" + s.portaOrigem() + "/";
        if (cdn != null) c.urlCdn = "http://127.0.0.1:" + s.portaCdn() + "/";
        return c;
    }

    private static Config comChave(String hex) {
        Config c = new Config();
        c.produto = "amostra";
        c.permiteHttpLocal = true;
        c.chaveX = new byte[32]; c.chaveY = new byte[32];
        // The 128 hex digits are read as 64 bytes: indexes 0-31 fill X and 32-63 fill Y at i % 32,
        // so i = 33 reads digits 66-67 into chaveY[1].
        for (int i = 0; i < 64; i++) (i < 32 ? c.chaveX : c.chaveY)[i % 32] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return c;
    }

    /** Pasta do servidor com os arquivos dados (caminho externo, tamanho) e o manifesto deles. */
    private File pasta(Object... arqs) throws Exception {
        srv = tmp.newFolder();
        StringBuilder l = new StringBuilder();
        for (int i = 0; i < arqs.length; i += 2) {
            // Arguments come in pairs (external path, size); seeding Random with the pair's index
            // keeps the content the same on every run.
            byte[] d = new byte[(Integer) arqs[i + 1]];
            new Random(i).nextBytes(d);
            // Served files are named 0, 1, 2... because the server finds objects by content hash,
            // not by name; tests use these names to reach file i/2.
            File f = new File(srv, "" + i / 2);
            Files.write(f.toPath(), d);
            // Every entry built here is external (interno false), with the hash taken from the
            // file just written.
            l.append(i > 0 ? "," : "").append(entrada((String) arqs[i], d.length, AtualizadorNucleo.sha256Arquivo(f), false));
        }
        // The manifest is written unsigned; the server signs it when sobe starts it.
        Files.write(new File(srv, "manifest.json").toPath(), manifesto(l.toString(), "").getBytes("UTF-8"));
        return srv;
    }

    private static String entrada(String path, long size, String sha, boolean interno) {
        // Plain concatenation with no escaping, so paths and hashes passed in must not contain
        // quotes or backslashes.
        return "{\"path\":\"" + path + "\",\"size\":" + size + ",\"sha256\":\"" + sha + "\",\"interno\":" + interno + "}";
    }

    private static String manifesto(String arquivos, String resto) {
        // resto is appended after the files array and must begin with a comma to add fields such
        // as delete or app.
        return "{\"format\":1,\"product\":\"amostra\",\"version\":1,\"files\":[" + arquivos + "]" + resto + "}";
    }

    private static byte[] le(File f) throws IOException { return Files.readAllBytes(f.toPath()); }

    /** Cada arquivo do manifesto da amostra esta na sua raiz com o conteudo da amostra. */
    private static void igualAmostra(Manifesto m, File interna, File externa) throws IOException {
        for (Arquivo a : m.files)
            assertArrayEquals(a.path, le(new File(AMOSTRA, (a.interno ? "interno/" : "externo/") + a.path)),
                    le(AtualizadorNucleo.destino(a, interna, externa)));
    }

    private static List<Arquivo> so(Arquivo a) { return Collections.singletonList(a); }

    // ============ Um teste por trabalho ============

    @Test public void baixaEConfereOManifestoAssinado() throws Exception {
        Manifesto m = AtualizadorNucleo.baixaManifesto(sobe(AMOSTRA, null));
        assertEquals(1, m.version);
        assertEquals(7, m.files.size());
        // The sample manifest retires pack/antigo.epk and describes an app, and corpo holds
        // exactly the bytes that were signed and served.
        assertEquals(Arrays.asList("pack/antigo.epk"), m.delete);
        assertEquals("com.jalnodor.mobile", m.app.pacote);
        assertArrayEquals(le(new File(AMOSTRA, "manifest.json")), m.corpo);
    }

    @Test public void planejaListaOQueFaltaOuDifere() throws Exception {
        Manifesto m = AtualizadorNucleo.baixaManifesto(sobe(AMOSTRA, null));
        File in = tmp.newFolder(), ex = tmp.newFolder();
        // Internal arvores.dsp matches, locale.cfg has the wrong size, the two external copies
        // match, and mapas.epk keeps the manifest size of 5 bytes with other content, so only
        // hashing can catch it.
        Files.copy(new File(AMOSTRA, "interno/arvores.dsp").toPath(), new File(in, "arvores.dsp").toPath());
        Files.write(new File(in, "locale.cfg").toPath(), new byte[] { 1 });        // outro tamanho
        new File(ex, "pack").mkdirs();
        for (String n : new String[] { "mapas.eix", "mundo.dgr" })
            Files.copy(new File(AMOSTRA, "externo/pack/" + n).toPath(), new File(ex, "pack/" + n).toPath());
        Files.write(new File(ex, "pack/mapas.epk").toPath(), "12345".getBytes("US-ASCII")); // outro conteudo
        Registro p = new Registro();
        File arqCache = new File(in, "hashes.cache");
        List<Arquivo> faltam = AtualizadorNucleo.planeja(m, in, ex, new CacheHash(arqCache), p);
        List<String> caminhos = new ArrayList<String>();
        for (Arquivo a : faltam) caminhos.add(a.path);
        // pack/Index and pack/base.epk were never created; locale.cfg and mapas.epk are present
        // but wrong.
        assertEquals(Arrays.asList("locale.cfg", "pack/Index", "pack/base.epk", "pack/mapas.epk"), caminhos);
        // A single progress text is expected, counting all 7 manifest files as checked.
        assertEquals(Arrays.asList("Conferindo os arquivos (7 de 7)"), p.textos);
        // Five files exist locally, and the cache file ends with 4 lines.
        assertEquals(4, Files.readAllLines(arqCache.toPath()).size());
    }

    @Test public void baixaPequenosInteirosEGrandesPorBlocos() throws Exception {
        Config c = sobe(AMOSTRA, null);
        // Small block and threshold values force the block path with files of only a few bytes;
        // the 7 sample files total 28 bytes.
        c.bloco = 2; c.blocoMin = 4;       // os tres externos (5, 6 e 7 bytes) vao por blocos
        Manifesto m = AtualizadorNucleo.baixaManifesto(c);
        File in = tmp.newFolder(), ex = tmp.newFolder();
        CacheHash cache = new CacheHash(new File(in, "hashes.cache"));
        Registro p = new Registro();
        AtualizadorNucleo.baixaTudo(c, AtualizadorNucleo.planeja(m, in, ex, cache, p), in, ex, cache, p);
        igualAmostra(m, in, ex);
        assertEquals(28, p.feitos);
        assertEquals(28, p.total);
        assertEquals(7, c.arquivosOrigem.get());
        // Once the file is complete, its block list beside the .parcial file is gone.
        assertFalse(new File(ex, "pack/mundo.dgr.parcial.blocos").exists());
        // A fresh CacheHash over the same file must find nothing left to download after a full
        // run.
        assertTrue(AtualizadorNucleo.planeja(m, in, ex, new CacheHash(new File(in, "hashes.cache")), null).isEmpty());

        Arquivo a = m.files.get(0);
        File avulso = new File(tmp.newFolder(), "x/arvores.dsp");
        AtomicLong feitos = new AtomicLong();
        // Single-file download into a folder that does not exist yet (x/), with feitos counting
        // the bytes received.
        AtualizadorNucleo.baixaArquivo(c, a.sha256, a.size, avulso, feitos, null);
        assertArrayEquals(le(new File(AMOSTRA, "interno/arvores.dsp")), le(avulso));
        assertEquals(a.size, feitos.get());
    }

    @Test public void usaACdnEnquantoEstaSeComporta() throws Exception {
        Config c = sobe(AMOSTRA, "HIT");
        Manifesto m = AtualizadorNucleo.baixaManifesto(c);
        File in = tmp.newFolder(), ex = tmp.newFolder();
        AtualizadorNucleo.baixaTudo(c, m.files, in, ex, new CacheHash(new File(in, "c")), null);
        igualAmostra(m, in, ex);
        // With a CDN that reports HIT, every one of the 7 files comes from it with one request
        // each and none from the origin.
        assertEquals(7, c.arquivosCdn.get());
        assertEquals(0, c.arquivosOrigem.get());
        assertEquals(7, c.pedidosCdn.get());
    }

    @Test public void apagaAsEntradasAposentadasMasNaoOQueOManifestoEntrega() throws Exception {
        Manifesto m = AtualizadorNucleo.baixaManifesto(sobe(AMOSTRA, null));
        // pack/mapas.epk is both delivered and marked for deletion; it must survive, while
        // antigo.epk and its .parcial leftover go in both roots.
        m.delete.add("pack/mapas.epk");
        File in = tmp.newFolder(), ex = tmp.newFolder();
        for (String n : new String[] { "pack/antigo.epk", "pack/antigo.epk.parcial", "pack/mapas.epk" })
            for (File r : new File[] { in, ex }) {
                new File(r, "pack").mkdirs();
                Files.write(new File(r, n).toPath(), new byte[] { 1 });
            }
        assertEquals(2, AtualizadorNucleo.apaga(m, in, ex));
        for (File r : new File[] { in, ex }) {
            assertFalse(new File(r, "pack/antigo.epk").exists());
            assertFalse(new File(r, "pack/antigo.epk.parcial").exists());
            assertTrue(new File(r, "pack/mapas.epk").exists());
        }
    }

    // ============ Regras em que os trabalhos se apoiam ============

    @Test public void assinaturaSoConfereComOsBytesEAChaveCertos() throws Exception {
        Config c = sobe(AMOSTRA, null);
        // A second server gives a different key pair, so its key must reject signatures made by
        // the first.
        ServidorAtualizacao s = servidores.get(0), s2 = new ServidorAtualizacao(AMOSTRA, 0, -1, null);
        servidores.add(s2);
        Config outra = comChave(s2.chave());
        byte[] corpo = le(new File(AMOSTRA, "manifest.json"));
        byte[] mudado = corpo.clone();
        // Flipping the low bit of byte 10 alters the signed body by one bit.
        mudado[10] ^= 1;
        String sig = s.assina(corpo);
        // Each case pairs a config, body and signature with the text the ErroSeguranca message
        // must contain: altered body, wrong key, a 63-byte signature instead of 64, and text that
        // is not base64.
        Object[][] casos = {
            { c, mudado, sig, "NAO confere" },
            { outra, corpo, sig, "NAO confere" },
            { c, corpo, Base64.getEncoder().encodeToString(new byte[63]), "tamanho invalido" },
            { c, corpo, "nao*e*base64", "ilegivel" },
        };
        for (Object[] k : casos) try {
            AtualizadorNucleo.leManifesto((Config) k[0], (byte[]) k[1], (String) k[2]);
            fail("aceitou: " + k[3]);
        } catch (ErroSeguranca e) { assertTrue(e.getMessage(), e.getMessage().contains((String) k[3])); }
        // r ou s com o bit alto ligado e com zero a esquerda ainda conferem
        boolean alto = false, zero = false;
        // ECDSA signatures differ on each call, so repeated signing eventually yields r or s with
        // the top bit set and with a leading zero byte; the top bit shows up about half the time
        // per half and a zero byte about once in 128 signatures, so 5000 tries are ample.
        for (int i = 0; i < 5000 && !(alto && zero); i++) {
            String b64 = s.assina(corpo);
            byte[] rs = Base64.getDecoder().decode(b64);
            // rs[0] and rs[32] are the first bytes of r and s in the 64-byte r|s form.
            boolean a = (rs[0] & 0x80) != 0 || (rs[32] & 0x80) != 0, z = rs[0] == 0 || rs[32] == 0;
            if (a || z) assertTrue(AtualizadorNucleo.assinaturaConfere(corpo, b64, c.chaveX, c.chaveY));
            alto |= a; zero |= z;
        }
        assertTrue(alto && zero);
    }

    @Test public void manifestoForaDasRegrasEhRecusado() throws Exception {
        Config c = sobe(AMOSTRA, null);
        String e = entrada("pack/a.epk", 1, H, false), bom = manifesto(e, "");
        // Each variant breaks one rule: format, product, version 0, no files, nested folder, "..",
        // .parcial suffix, .txt name, locale.cfg as external, uppercase hash, a path repeated in
        // another case, a delete path outside pack, minVersionCode above versionCode, and
        // truncated JSON.
        String[] ruins = {
            bom.replace("\"format\":1", "\"format\":2"),
            bom.replace("\"amostra\"", "\"outro\""),
            bom.replace("\"version\":1", "\"version\":0"),
            manifesto("", ""),
            manifesto(entrada("pack/a/b.epk", 1, H, false), ""),
            manifesto(entrada("pack/../a.epk", 1, H, false), ""),
            manifesto(entrada("pack/a.epk.parcial", 1, H, false), ""),
            manifesto(entrada("pack/a.txt", 1, H, false), ""),
            manifesto(entrada("locale.cfg", 1, H, false), ""),
            manifesto(entrada("pack/a.epk", 1, H.toUpperCase(), false), ""),
            manifesto(e + "," + entrada("pack/A.epk", 1, H, false), ""),
            manifesto(e, ",\"delete\":[\"a.epk\"]"),
            manifesto(e, ",\"app\":{\"pacote\":\"p\",\"versionCode\":1,\"minVersionCode\":2,\"apk\":{\"size\":1,\"sha256\":\"" + H + "\"}}"),
            bom.substring(0, bom.length() - 3),
        };
        for (String json : ruins) {
            byte[] b = json.getBytes("UTF-8");
            try {
                // Every bad manifest is validly signed, so rejection comes from its content, not
                // from the signature check.
                AtualizadorNucleo.leManifesto(c, b, servidores.get(0).assina(b));
                fail("aceitou: " + json);
            } catch (ErroSeguranca esperado) {}
        }
        // o mesmo caminho nas duas raizes nao e repeticao
        byte[] b = manifesto(e + "," + entrada("pack/a.epk", 1, H, true), "").getBytes("UTF-8");
        assertEquals(2, AtualizadorNucleo.leManifesto(c, b, servidores.get(0).assina(b)).files.size());
    }

    @Test public void redeSoAceitaEnderecosPermitidosE200() throws Exception {
        Config c = sobe(AMOSTRA, null);
        String[] recusados = { "http://exemplo.com/manifest.json", "https://outro.exemplo/manifest.json" };
        // A host other than the configured one is refused before any connection, whether over http
        // or https.
        for (String u : recusados) try { AtualizadorNucleo.abre(c, u, 0); fail(u); } catch (ErroSeguranca esperado) {}
        c.permiteHttpLocal = false;
        try { AtualizadorNucleo.abre(c, c.urlBase + "manifest.json", 0); fail("http local sem permissao"); }
        catch (ErroSeguranca esperado) {}
        c.permiteHttpLocal = true;
        try { AtualizadorNucleo.baixaPequeno(c, c.urlBase + "nada", 100); fail("404"); }
        catch (IOException e) { assertTrue(e.getMessage().contains("HTTP 404")); }
        // A 100-byte limit is smaller than the sample manifest, so the read must stop with "grande
        // demais".
        try { AtualizadorNucleo.baixaPequeno(c, c.urlBase + "manifest.json", 100); fail("limite"); }
        catch (IOException e) { assertTrue(e.getMessage().contains("grande demais")); }
    }

    @Test public void cacheValeEnquantoTamanhoEDataNaoMudam() throws Exception {
        Config c = sobe(AMOSTRA, null);
        Manifesto m = AtualizadorNucleo.baixaManifesto(c);
        File in = tmp.newFolder(), ex = tmp.newFolder(), arqCache = new File(in, "hashes.cache");
        AtualizadorNucleo.baixaTudo(c, m.files, in, ex, new CacheHash(arqCache), null);
        File f = new File(ex, "pack/mapas.epk");
        long data = f.lastModified();
        // Same 5-byte size and restored modification time: the cached hash is trusted, so the
        // changed content goes unnoticed.
        Files.write(f.toPath(), "abcde".getBytes("US-ASCII"));  // mesmo tamanho, mesma data
        f.setLastModified(data);
        assertTrue(AtualizadorNucleo.planeja(m, in, ex, new CacheHash(arqCache), null).isEmpty());
        // Moving the time back 10 seconds invalidates the cache entry, the file is hashed again
        // and its change is found.
        f.setLastModified(data - 10000);
        assertEquals(1, AtualizadorNucleo.planeja(m, in, ex, new CacheHash(arqCache), null).size());
    }

    @Test public void pequenoRetomaEConfereOQueChega() throws Exception {
        Config c = sobe(pasta("pack/a.epk", 1000, "pack/b.epk", 1000, "pack/c.epk", 1000), null);
        Manifesto m = AtualizadorNucleo.baixaManifesto(c);
        File ex = tmp.newFolder(), in = tmp.newFolder(), pack = new File(ex, "pack");
        CacheHash cache = new CacheHash(new File(in, "c"));
        byte[] a = le(new File(srv, "0"));
        pack.mkdirs();
        // First 600 of 1000 bytes already on disk as a partial download.
        Files.write(new File(pack, "a.epk.parcial").toPath(), Arrays.copyOf(a, 600));
        // o servidor so acerta o resto: a retomada so pode pedir os bytes depois do .parcial
        byte[] servido = a.clone();
        // Zeroing the first 600 served bytes means a download starting from byte 0 would end
        // wrong, so the matching result proves the resume asked only for bytes 600 onward.
        Arrays.fill(servido, 0, 600, (byte) 0);
        Files.write(new File(srv, "0").toPath(), servido);
        AtualizadorNucleo.baixaTudo(c, so(m.files.get(0)), in, ex, cache, null);
        assertArrayEquals(a, le(new File(pack, "a.epk")));

        // Served content changed after the manifest was signed: same size, other hash, so the
        // client must report corruption.
        Files.write(new File(srv, "1").toPath(), new byte[1000]);          // mudou depois do manifesto
        Files.write(new File(srv, "2").toPath(), new byte[1001]);          // maior que o manifesto
        String[] erros = { "corrompido", "MAIOR" };
        for (int i = 1; i <= 2; i++) try {
            AtualizadorNucleo.baixaTudo(c, so(m.files.get(i)), in, ex, cache, null);
            fail(erros[i - 1]);
        } catch (ErroSeguranca e) {
            assertTrue(e.getMessage(), e.getMessage().contains(erros[i - 1]));
            // Neither rejected download leaves a final file under its manifest path.
            assertFalse(new File(ex, m.files.get(i).path).exists());
        }
    }

    @Test public void grandeRetomaSoOsBlocosQueFaltamERefazMontagemErrada() throws Exception {
        Config c = sobe(pasta("pack/g.epk", 5000, "pack/h.epk", 5000), "HIT");
        // 5000-byte files with 1000-byte blocks give five blocks; the list marks blocks 0, 1 and 3
        // as done.
        c.bloco = 1000; c.blocoMin = 1500;
        Manifesto m = AtualizadorNucleo.baixaManifesto(c);
        File ex = tmp.newFolder(), in = tmp.newFolder(), pack = new File(ex, "pack");
        CacheHash cache = new CacheHash(new File(in, "c"));
        pack.mkdirs();
        byte[] g = le(new File(srv, "0")), parcial = new byte[5000];
        for (int b : new int[] { 0, 1, 3 }) System.arraycopy(g, b * 1000, parcial, b * 1000, 1000);
        Files.write(new File(pack, "g.epk.parcial").toPath(), parcial);
        Files.write(new File(pack, "g.epk.parcial.blocos").toPath(), "0\n1\n3\n".getBytes("US-ASCII"));
        AtualizadorNucleo.baixaTudo(c, so(m.files.get(0)), in, ex, cache, null);
        assertArrayEquals(g, le(new File(pack, "g.epk")));
        // Only blocks 2 and 4 are fetched, so the CDN sees two requests and delivers the whole
        // file.
        assertEquals(2, c.pedidosCdn.get());
        assertEquals(1, c.arquivosCdn.get());

        // lista diz que todos os blocos estao prontos, mas o .parcial e lixo: a montagem e refeita
        c.urlCdn = null;
        Files.write(new File(pack, "h.epk.parcial").toPath(), new byte[5000]);
        Files.write(new File(pack, "h.epk.parcial.blocos").toPath(), "0\n1\n2\n3\n4\n".getBytes("US-ASCII"));
        AtualizadorNucleo.baixaTudo(c, so(m.files.get(1)), in, ex, cache, null);
        assertArrayEquals(le(new File(srv, "1")), le(new File(pack, "h.epk")));
        assertEquals(1, c.arquivosOrigem.get());
    }

    @Test public void cdnFriaOuMudaMandaParaAOrigem() throws Exception {
        // CDN-Cache MISS makes the client take the file from the origin instead of the CDN.
        Config c = sobe(pasta("pack/g.epk", 5000), "MISS");
        c.bloco = 1000; c.blocoMin = 1500;
        File ex = tmp.newFolder(), in = tmp.newFolder();
        AtualizadorNucleo.baixaTudo(c, AtualizadorNucleo.baixaManifesto(c).files, in, ex, new CacheHash(new File(in, "c")), null);
        assertArrayEquals(le(new File(srv, "0")), le(new File(ex, "pack/g.epk")));
        assertEquals(0, c.arquivosCdn.get());
        assertEquals(1, c.arquivosOrigem.get());

        // CDN que nao atende: cada arquivo sai dela apos dois defeitos leves; tres seguidos a desligam
        c = sobe(pasta("pack/a.epk", 10, "pack/b.epk", 10, "pack/c.epk", 10, "pack/d.epk", 10), null);
        // Binding and closing a socket leaves a port where nothing listens, so every CDN request
        // fails to connect.
        ServerSocket livre = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        c.urlCdn = "http://127.0.0.1:" + livre.getLocalPort() + "/";
        livre.close();
        // One download at a time keeps the count of CDN attempts fixed.
        c.paralelos = 1;
        AtualizadorNucleo.baixaTudo(c, AtualizadorNucleo.baixaManifesto(c).files, in, ex, new CacheHash(new File(in, "c")), null);
        assertTrue(c.cdnDesligada);
        // Six CDN requests in total before the CDN is switched off, with all four files then
        // fetched from the origin.
        assertEquals(6, c.pedidosCdn.get());
        assertEquals(4, c.arquivosOrigem.get());
        assertArrayEquals(le(new File(srv, "3")), le(new File(ex, "pack/d.epk")));
    }

    @Test public void canceladoParaComIOExceptionSemArquivoFinal() throws Exception {
        Config c = sobe(pasta("pack/a.epk", 1000), null);
        File ex = tmp.newFolder(), in = tmp.newFolder();
        Registro p = new Registro();
        // Cancellation is set before the download starts, so no file should be completed.
        p.cancela = true;
        try {
            AtualizadorNucleo.baixaTudo(c, AtualizadorNucleo.baixaManifesto(c).files, in, ex, new CacheHash(new File(in, "c")), p);
            fail("nao cancelou");
        } catch (IOException e) { assertTrue(e.getMessage().contains("cancelado")); }
        assertFalse(new File(ex, "pack/a.epk").exists());
    }
}
