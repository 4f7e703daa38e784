/*
 * STAND-IN do servidor de atualizacao do jogo (origem e CDN). Nao faz parte da biblioteca: serve
 * so para rodar o exemplo e os testes nesta maquina. Gera um par de chaves EC P-256 novo, assina
 * PASTA/manifest.json (r|s cru em base64) e serve manifest.json, manifest.json.sig e os objetos
 * o/<2 hex>/<sha256> dos outros arquivos de PASTA, com Range. A porta da CDN serve os mesmos
 * objetos e acrescenta o cabecalho CDN-Cache.
 *
 * Uso: java stubs/ServidorAtualizacao.java PASTA PORTA_ORIGEM [PORTA_CDN [CDN-Cache]]
 * A primeira linha impressa e a chave publica: 128 digitos hex, X e depois Y.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorAtualizacao {
    private static final Pattern OBJETO = Pattern.compile("^/o/([0-9a-f]{2})/(\\1[0-9a-f]{62})$");
    private static final Pattern FAIXA = Pattern.compile("^bytes=(\\d+)-(\\d*)$");

    private final KeyPair par;
    private final byte[] manifesto, assinatura;
    private final Map<String, File> objetos = new HashMap<String, File>();
    private final HttpServer origem, cdn;

    /** portaCdn < 0: sem CDN; porta 0: qualquer porta livre. */
    public ServidorAtualizacao(File pasta, int portaOrigem, int portaCdn, String cdnCache) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        par = g.generateKeyPair();
        manifesto = Files.readAllBytes(new File(pasta, "manifest.json").toPath());
        assinatura = assina(manifesto).getBytes("US-ASCII");
        indexa(pasta);
        origem = abre(portaOrigem, null);
        cdn = portaCdn < 0 ? null : abre(portaCdn, cdnCache == null ? "HIT" : cdnCache);
    }

    /** Assina com a chave deste servidor: SHA256withECDSA, r|s cru (64 bytes) em base64. */
    public String assina(byte[] corpo) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(par.getPrivate());
        s.update(corpo);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** Chave publica em hex: X e Y, 32 bytes cada. */
    public String chave() {
        ECPublicKey k = (ECPublicKey) par.getPublic();
        return String.format("%064x%064x", k.getW().getAffineX(), k.getW().getAffineY());
    }

    public int portaOrigem() { return origem.getAddress().getPort(); }
    public int portaCdn() { return cdn.getAddress().getPort(); }

    public void para() {
        origem.stop(0);
        if (cdn != null) cdn.stop(0);
    }

    private void indexa(File f) throws Exception {
        if (f.isDirectory()) {
            for (File x : f.listFiles()) indexa(x);
        } else if (!f.getName().equals("manifest.json") && !f.getName().equals("manifest.json.sig")) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(Files.readAllBytes(f.toPath()));
            objetos.put(String.format("%064x", new BigInteger(1, md.digest())), f);
        }
    }

    private HttpServer abre(int porta, final String cdnCache) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange t) throws IOException {
                try { responde(t, cdnCache); } finally { t.close(); }
            }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    private void responde(HttpExchange t, String cdnCache) throws IOException {
        String p = t.getRequestURI().getPath();
        if (!"GET".equals(t.getRequestMethod())) { t.sendResponseHeaders(405, -1); return; }
        if (p.equals("/manifest.json")) { envia(t, manifesto); return; }
        if (p.equals("/manifest.json.sig")) { envia(t, assinatura); return; }
        Matcher m = OBJETO.matcher(p);
        File f = m.matches() ? objetos.get(m.group(2)) : null;
        if (f == null || !f.isFile()) { t.sendResponseHeaders(404, -1); return; }
        if (cdnCache != null) t.getResponseHeaders().set("CDN-Cache", cdnCache);
        long total = f.length(), ini = 0, fim = total - 1;
        String r = t.getRequestHeaders().getFirst("Range");
        Matcher fx = r == null ? null : FAIXA.matcher(r.trim());
        if (fx != null && fx.matches()) {
            ini = Long.parseLong(fx.group(1));
            if (!fx.group(2).isEmpty()) fim = Math.min(fim, Long.parseLong(fx.group(2)));
            if (ini > fim) {
                t.getResponseHeaders().set("Content-Range", "bytes */" + total);
                t.sendResponseHeaders(416, -1);
                return;
            }
            t.getResponseHeaders().set("Content-Range", "bytes " + ini + "-" + fim + "/" + total);
            t.sendResponseHeaders(206, fim - ini + 1);
        } else t.sendResponseHeaders(200, total == 0 ? -1 : total);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            in.seek(ini);
            OutputStream out = t.getResponseBody();
            byte[] b = new byte[64 * 1024];
            long falta = fim - ini + 1;
            int n;
            while (falta > 0 && (n = in.read(b, 0, (int) Math.min(b.length, falta))) > 0) {
                out.write(b, 0, n);
                falta -= n;
            }
        } finally { in.close(); }
    }

    private static void envia(HttpExchange t, byte[] corpo) throws IOException {
        t.sendResponseHeaders(200, corpo.length == 0 ? -1 : corpo.length);
        t.getResponseBody().write(corpo);
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 2) {
            System.err.println("uso: java stubs/ServidorAtualizacao.java PASTA PORTA_ORIGEM [PORTA_CDN [CDN-Cache]]");
            System.exit(2);
        }
        ServidorAtualizacao s = new ServidorAtualizacao(new File(a[0]), Integer.parseInt(a[1]),
                a.length > 2 ? Integer.parseInt(a[2]) : -1, a.length > 3 ? a[3] : null);
        System.out.println(s.chave());
        System.out.println("origem: http://127.0.0.1:" + s.portaOrigem() + "/"
                + (s.cdn != null ? "  CDN: http://127.0.0.1:" + s.portaCdn() + "/" : ""));
    }
}
