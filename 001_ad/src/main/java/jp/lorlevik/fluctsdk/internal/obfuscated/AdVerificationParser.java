/*
 * Walks the Extension nodes of a parsed VAST ad and turns each Verification element found under an
 * Extension of type AdVerifications into an AdVerification. The constructor only stores the node
 * list, and each getVerifications call parses it afresh. The path runs from collectVerifications
 * to parseExtension to parseVerification, which uses parseVerificationResource and
 * parseTrackingEvent for child elements. Nodes with unexpected names or missing required
 * attributes are skipped silently. A malformed resource URL, however, throws out of the whole
 * parse.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.omsdk.AdVerificationErrorReason;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * A parser of the `AdVerifications` extension elements of a VAST ad
 *
 */
class AdVerificationParser {

    /**
     * Holds the vendor keys whose JavaScript resources are kept. Only OMID's key is compared,
     * against the vendor field of each parsed JavaScriptResource.
     */
    private enum VerificationVendor {

        OMID("omid");

        @NonNull
        final String vendorKey;

        VerificationVendor(@NonNull final String vendorKey) {
            this.vendorKey = vendorKey;
        }

    }

    /**
     * Builds a new list on every call. An ad without extensions gives an empty list, never null.
     */
    @NonNull
    List<AdVerification> getVerifications() {
        return collectVerifications(extensions);
    }

    /**
     * Null when the ad has no extensions, which collectVerifications treats as an empty input.
     */
    @Nullable
    private final NodeList extensions;

    AdVerificationParser(@NonNull final VastAd vast) {
        this(vast.extensions);
    }

    private AdVerificationParser(@Nullable final NodeList extensions) {
        this.extensions = extensions;
    }

    /**
     * Concatenates the per-extension results in document order. Extensions of other types return
     * null and contribute nothing.
     */
    @NonNull
    private static List<AdVerification> collectVerifications(@Nullable final NodeList extensions) {
        final List<AdVerification> verifications = new ArrayList<AdVerification>();
        if (extensions != null) {
            for (int i = 0; i < extensions.getLength(); i++) {
                final List<AdVerification> ve = parseExtension(extensions.item(i));
                if (ve != null) {
                    verifications.addAll(ve);
                }
            }
        }
        return verifications;
    }

    /**
     * Returns null for nodes that are not Extension elements, such as whitespace text between
     * elements, and for extensions whose type is not AdVerifications. A matching extension returns
     * a list, possibly empty.
     */
    @Nullable
    private static List<AdVerification> parseExtension(@NonNull final Node extensionNode) {
        if (!"Extension".equals(extensionNode.getNodeName())) {
            return null;
        }

        final Node typeAttr = extensionNode.getAttributes().getNamedItem("type");
        if ((typeAttr != null) && "AdVerifications".equals(typeAttr.getNodeValue())) {
            final List<AdVerification> list = new ArrayList<AdVerification>();
            final NodeList childNodes = extensionNode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                final Node n = childNodes.item(i);
                // Only AdVerifications child elements are descended into. Each of their children
                // is tried as a Verification, and the ones that don't qualify are dropped.
                if ("AdVerifications".equals(n.getNodeName())) {
                    final NodeList c = n.getChildNodes();
                    for (int j = 0; j < c.getLength(); j++) {
                        final AdVerification av = parseVerification(c.item(j));
                        if (av != null) {
                            list.add(av);
                        }
                    }
                }
            }
            return list;
        }
        return null;
    }

    @Nullable
    private static AdVerification parseVerification(@NonNull final Node verificationNode) {

        if (!"Verification".equals(verificationNode.getNodeName())) {
            return null;
        }

        // A Verification without a vendor attribute is dropped whole, even if it carries resources
        // or tracking events.
        final Node vendor = verificationNode.getAttributes().getNamedItem("vendor");
        if (vendor == null) {
            return null;
        }

        final List<AdVerification.JavascriptResource> jsResources =
                new ArrayList<AdVerification.JavascriptResource>();

        final List<AdVerification.TrackingEvent> trackingEvents =
                new ArrayList<AdVerification.TrackingEvent>();

        final List<String> verificationParameters = new ArrayList<String>();

        final List<AdVerificationErrorReason> errorReasons =
                new ArrayList<AdVerificationErrorReason>();

        final NodeList childNodes = verificationNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final AdVerification.JavascriptResource r;
            final Node n = childNodes.item(i);
            // Children are matched by exact element name. Text nodes, comments and unknown
            // elements fall to default and are ignored. Repeated elements accumulate, so two
            // JavaScriptResource children give two entries.
            switch (n.getNodeName()) {
                case "JavaScriptResource":
                    r = parseVerificationResource(n);
                    if (r != null) {
                        // A resource with any vendor other than omid is not kept and adds a
                        // NOT_SUPPORTED reason instead. For example, one omid resource and one
                        // other resource yield one resource and one error reason.
                        if (VerificationVendor.OMID.vendorKey.equals(r.vendor)) {
                            jsResources.add(r);
                        } else {
                            errorReasons.add(AdVerificationErrorReason.NOT_SUPPORTED);
                        }
                    }
                    break;

                case "TrackingEvents":
                    final NodeList trackingEventNodes = n.getChildNodes();
                    for (int j = 0; j < trackingEventNodes.getLength(); j++) {
                        final AdVerification.TrackingEvent t =
                                parseTrackingEvent(trackingEventNodes.item(j));
                        if (t != null) {
                            trackingEvents.add(t);
                        }
                    }
                    break;

                case "VerificationParameters":
                    // Only the first child node's value is read. An empty VerificationParameters
                    // element adds nothing.
                    if (n.hasChildNodes()) {
                        verificationParameters.add(n.getFirstChild().getNodeValue());
                    }
                    break;

                default:
                    break;
            }
        }

        // The AdVerification is built even when every list is empty.
        return new AdVerification(
                vendor.getNodeValue(),
                jsResources,
                trackingEvents,
                verificationParameters,
                errorReasons);
    }

    /**
     * Returns null unless the resource has an apiFramework attribute and some content.
     * browserOptional has three states: absent gives null, otherwise Boolean.valueOf, so any value
     * but a case-insensitive true becomes false.
     */
    @Nullable
    private static AdVerification.JavascriptResource parseVerificationResource(
            @NonNull final Node resourceNode) {
        final NamedNodeMap attributes = resourceNode.getAttributes();
        final Node apiFramework = attributes.getNamedItem("apiFramework");
        if (apiFramework == null || !resourceNode.hasChildNodes()) {
            return null;
        }
        final Node browserOptional = attributes.getNamedItem("browserOptional");
        final URL url;
        try {
            // A value that is not a well-formed URL is rethrown as IllegalStateException. That
            // aborts the entire getVerifications call rather than skipping just this resource.
            url = new URL(resourceNode.getFirstChild().getNodeValue());
        } catch (final MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }

        return new AdVerification.JavascriptResource(
                apiFramework.getNodeValue(),
                (browserOptional != null) ?
                        Boolean.valueOf(browserOptional.getNodeValue()) :
                        null,
                url);
    }

    /**
     * Requires a Tracking element with an event attribute, otherwise returns null. A Tracking
     * element with no content yields an empty URL string rather than null.
     */
    @Nullable
    private static AdVerification.TrackingEvent parseTrackingEvent(
            @NonNull final Node trackingEventNode) {

        if (!trackingEventNode.getNodeName().equals("Tracking")) {
            return null;
        }

        final Node event = trackingEventNode.getAttributes().getNamedItem("event");
        if (event == null) {
            return null;
        }
        final Node eventUrl = trackingEventNode.getFirstChild();

        return new AdVerification.TrackingEvent(
                event.getNodeValue(),
                (eventUrl != null) ? eventUrl.getNodeValue() : "");
    }
}
