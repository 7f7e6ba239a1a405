package R;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Kind 1 (the only one): accepts any certificate chain, as the mqttTrustAll setting asks. */
public final class TrustAllManager implements X509TrustManager {
    public final int kind;

    public TrustAllManager(int kind) {
        this.kind = kind;
    }

    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    @Override public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
