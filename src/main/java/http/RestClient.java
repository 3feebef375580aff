package http;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes {@link RestRequest}s; one shared instance, whose socket factory (if set) is used for all
 * https requests.
 */
public class RestClient {

    private static final RestClient INSTANCE = new RestClient();

    private volatile SSLSocketFactory socketFactory;

    private RestClient() {
    }

    public static RestClient getInstance() {
        return INSTANCE;
    }

    public void setSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public RestRequest get(String url) {
        return new RestRequest("GET", url, socketFactory);
    }

    public RestRequest post(String url) {
        return new RestRequest("POST", url, socketFactory);
    }
}
