/*
 * Exemplo: faz a parte do app numa atualizacao com AtualizadorNucleo.
 * java -cp target/classes exemplo/Atualiza.java URL_ORIGEM URL_CDN|- CHAVE PRODUTO PASTA_INTERNA PASTA_EXTERNA
 * CHAVE = 128 digitos hex da chave publica (X e depois Y), como o stand-in do servidor imprime.
 */
import com.jalnodor.mobile.cliente.AtualizadorNucleo;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.Arquivo;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.Config;
import com.jalnodor.mobile.cliente.AtualizadorNucleo.Manifesto;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class Atualiza {
    public static void main(String[] a) {
        // Exactly six arguments; anything else prints usage and exits with code 2.
        if (a.length != 6) {
            System.err.println("uso: Atualiza URL_ORIGEM URL_CDN|- CHAVE PRODUTO PASTA_INTERNA PASTA_EXTERNA");
            System.exit(2);
        }
        Config c = new Config();
        c.urlBase = a[0];
        // A single "-" leaves urlCdn null, so everything is fetched from the origin.
        c.urlCdn = "-".equals(a[1]) ? null : a[1];
        // The 128-digit key is split in half: the first 64 hex digits give the 32 bytes of X, the
        // rest give Y.
        c.chaveX = bytesHex(a[2].substring(0, 64));
        c.chaveY = bytesHex(a[2].substring(64));
        c.produto = a[3];
        c.permiteHttpLocal = true;
        File interna = new File(a[4]), externa = new File(a[5]);
        try {
            Manifesto m = AtualizadorNucleo.baixaManifesto(c);
            System.out.println("manifesto versao " + m.version + ", " + m.files.size() + " arquivos");
            if (m.app != null)
                System.out.println("app " + m.app.pacote + " " + m.app.versionName + " (versionCode "
                        + m.app.versionCode + ", minimo " + m.app.minVersionCode + ")");
            interna.mkdirs();
            // The hash cache lives in the internal folder, which is created first so the cache
            // file can be written there.
            AtualizadorNucleo.CacheHash cache = new AtualizadorNucleo.CacheHash(new File(interna, "hashes.cache"));
            AtualizadorNucleo.Progresso p = new AtualizadorNucleo.Progresso() {
                public void bytes(long feitos, long total, double bps, String atual) {
                    System.out.println(feitos + " de " + total + " bytes, " + (long) bps + " B/s"
                            + (atual != null ? ", " + atual : ""));
                }
                public void texto(String msg) { System.out.println(msg); }
                public boolean cancelado() { return false; }
            };
            // Order matters: planeja checks local files against the manifest and returns only
            // those missing or different, baixaTudo fetches just those, and apaga runs last so it
            // cannot remove something still being downloaded.
            List<Arquivo> faltam = AtualizadorNucleo.planeja(m, interna, externa, cache, p);
            System.out.println("faltam " + faltam.size() + " arquivos, " + AtualizadorNucleo.soma(faltam) + " bytes");
            AtualizadorNucleo.baixaTudo(c, faltam, interna, externa, cache, p);
            System.out.println("apagados: " + AtualizadorNucleo.apaga(m, interna, externa));
            System.out.println("arquivos da CDN: " + c.arquivosCdn.get() + ", da origem: " + c.arquivosOrigem.get()
                    + ", pedidos a CDN: " + c.pedidosCdn.get());
        } catch (AtualizadorNucleo.ErroSeguranca e) {
            System.out.println("recusado: " + e.getMessage());
            // Both rejection and I/O failure end with exit code 1, after a "recusado" or "falha"
            // message.
            System.exit(1);
        } catch (IOException e) {
            System.out.println("falha: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Two hex digits per byte: "0aff" gives {0x0a, (byte) 0xff}; an odd trailing digit is ignored
     * by the integer division.
     */
    private static byte[] bytesHex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
