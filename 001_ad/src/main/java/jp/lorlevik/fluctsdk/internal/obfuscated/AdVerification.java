/*
 * Describes one ad verification entry and turns it into an OM SDK VerificationScriptResource.
 * createDefaultContext passes the library's two factory methods to createContext, which checks the
 * entry's shape and picks one of them. ContextFactory lets tests swap those methods out. The other
 * methods read the stored lists, giving the first error reason and the URLs of events keyed
 * "verificationNotExecuted". All lists are kept as passed and are neither copied nor changed here.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.iab.omid.library.fluctjp.adsession.VerificationScriptResource;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;

class AdVerification {
    @NonNull
    private final String partner;

    @NonNull
    private final List<JavascriptResource> javascriptResources;

    @NonNull
    private final List<TrackingEvent> verificationEvents;

    @NonNull
    private final List<String> verificationParameters;

    @NonNull
    private final List<AdVerificationErrorReason> errorReasons;

    AdVerification(@NonNull String partner, @NonNull List<JavascriptResource> resources,
                   @NonNull List<TrackingEvent> events, @NonNull List<String> parameters,
                   @NonNull List<AdVerificationErrorReason> errorReasons) {
        this.partner = partner;
        this.javascriptResources = resources;
        this.verificationEvents = events;
        this.verificationParameters = parameters;
        this.errorReasons = errorReasons;
    }

    /**
     * Requires exactly one script resource and throws before parameters are looked at; the
     * parameter count then picks the factory method. For example, one resource with one parameter
     * gives createWithParams(partner, url, parameter), and one resource with no parameters gives
     * createFromUrl(url) with the partner left out. Two parameters throw IllegalArgumentException.
     */
    @NonNull
    @VisibleForTesting
    VerificationScriptResource createContext(@NonNull ContextFactory factory) {
        if (!hasSingleResource()) {
            throw new IllegalArgumentException("<" + "JavascriptResource" + "/> must declare as a single item.");
        }
        if (verificationParameters.size() == 1) {
            return factory.createWithParams(partner, javascriptResources.get(0).url, verificationParameters.get(0));
        } else if (verificationParameters.size() == 0) {
            return factory.createFromUrl(javascriptResources.get(0).url);
        }
        throw new IllegalArgumentException("<" + "VerificationParameters" + "/> must declare as a single-item or nothing.");
    }

    /**
     * Returns only the first reason; on an empty list get(0) throws IndexOutOfBoundsException, so
     * call hasErrorReasons first.
     */
    @NonNull
    public AdVerificationErrorReason getErrorReason() {
        return errorReasons.get(0);
    }

    /**
     * @return true when exactly one JavaScriptResource is declared
     */
    public boolean hasSingleResource() {
        return javascriptResources.size() == 1;
    }

    public boolean hasErrorReasons() {
        return errorReasons.size() > 0;
    }

    @NonNull
    public VerificationScriptResource createDefaultContext() {
        return createContext(new ContextFactory() {
            @NonNull
            @Override
            public VerificationScriptResource createWithParams(String partner, URL url, String parameter) {
                return VerificationScriptResource.createVerificationScriptResourceWithParameters(partner, url, parameter);
            }

            @NonNull
            @Override
            public VerificationScriptResource createFromUrl(URL url) {
                return VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
            }
        });
    }

    @NonNull
    public List<String> getNotExecutedEvents() {
        return collectEvents("verificationNotExecuted");
    }

    /**
     * Returns the value of every event whose key equals ev, in list order and with duplicates
     * kept; no match gives an empty list, never null.
     */
    @NonNull
    private List<String> collectEvents(@NonNull String ev) {
        List<String> urls = new ArrayList<>();
        for (int index = 0; index < verificationEvents.size(); ++index) {
            TrackingEvent event = verificationEvents.get(index);
            if (ev.equals(event.key)) {
                urls.add(event.value);
            }
        }

        return urls;
    }

    public static class JavascriptResource {
        @NonNull
        public final String vendor;
        @Nullable
        public final Boolean flag;
        @NonNull
        public final URL url;

        public JavascriptResource(@NonNull String vendor, @Nullable Boolean flag, @NonNull URL url) {
            this.vendor = vendor;
            this.flag = flag;
            this.url = url;
        }
    }

    /**
     * A key/value pair: collectEvents matches on key and returns value.
     */
    public static class TrackingEvent {
        @NonNull
        public final String key;
        @NonNull
        public final String value;

        public TrackingEvent(@NonNull String key, @NonNull String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Wraps the two VerificationScriptResource factory methods so tests can see which one
     * createContext chooses.
     */
    @VisibleForTesting
    public interface ContextFactory {
        @NonNull
        VerificationScriptResource createWithParams(String partner, URL url, String param);

        @NonNull
        VerificationScriptResource createFromUrl(URL url);
    }

}
