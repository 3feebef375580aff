package http;

import java.util.List;
import java.util.Map;

/**
 * The status, headers and body of an HTTP reply. A 2xx/3xx reply carries its body in
 * {@link #getBody()}; an error status carries it in {@link #getErrorBody()} instead.
 */
public class RestResponse {

    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final Object body;
    private final Object errorBody;

    RestResponse(int statusCode, Map<String, List<String>> headers, Object body, Object errorBody) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.errorBody = errorBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The first value of a header (name matched ignoring case), or null. */
    public String getHeader(String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    /** The reply body (String or byte[]), or null for an error status. */
    public Object getBody() {
        return body;
    }

    /** The body of an error reply (always a String), or null. */
    public Object getErrorBody() {
        return errorBody;
    }
}
