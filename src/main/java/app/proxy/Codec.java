package app.proxy;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset the backend handshake text is encoded with. */
public final class Codec {
    public static Charset charset;

    private Codec() {
    }

    public static void init() {
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }
    }
}
