/*
 * A resource holding one URL, kept as its external-form string and parsed back into a java.net.URL
 * on each read inside transactionWrapped.
 */
package solvelor;

import java.net.URL;
import java.util.concurrent.Callable;

public class URLResource extends Resource {
    
    private String url;
    
    public java.net.URL getUrl() {
        return transactionWrapped(new Callable<java.net.URL>() {
            public java.net.URL call() throws Exception {
                fetch();
                return new java.net.URL(url);
            }
        });
    }
    
    public void setUrl(final java.net.URL value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                // value must be non-null; its external form is what getUrl later parses with new
                // URL(url).
                url = value.toExternalForm();
            }
        });
    }

    @Override
    public String toString() {
        return super.toString() + "Url: " + getUrl() + "\n";
    }
}
