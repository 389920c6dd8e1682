package cn.rongcloud.rtc.media.http;

/**
 * An HTTP request for HttpClient: url, method, headers and an optional text body. Built through
 * Request.Builder and not changed afterwards.
 */
public class Request {

    private final String url;
    private final String method;
    private final Headers headers;
    private final String body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Upper case, "GET" unless the builder was given another method.
     */
    public String getMethod() {
        return method;
    }

    public Headers getHeaders() {
        return headers;
    }

    /**
     * Null when the request has no body. Sent as UTF-8.
     */
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Request{" +
                "method='" + method + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    public static class Builder {

        private String url;
        private String method = "GET";
        private Headers headers = new Headers();
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            if (method != null) {
                this.method = method.toUpperCase();
            }
            return this;
        }

        /**
         * Replaces any value set before under the same name. A null value is kept here but not
         * sent: HttpClient skips headers without a value.
         */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * @throws IllegalStateException when no url was given
         */
        public Request build() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new Request(this);
        }
    }
}
