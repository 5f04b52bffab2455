/*
 * Models one companion ad read from a DOM element. The element constructor parses size attributes
 * to Floats, keeps the first child of each resource kind, and collects the click and tracking URLs
 * that pass UrlValidator. hasMedia reports whether any resource is present. merge relies on
 * hasMedia: it folds the URL lists of a companion without media into this one and rejects a
 * companion that has media.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.vast.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Corresponds to &lt;Companion /&gt;
 */
public class CompanionAd {
    /**
     * Filled by Utils.tryParseFloat from the attribute text; the element constructor sets the
     * other Float fields below the same way.
     */
    public Float width;

    public Float height;

    /**
     * Element.getAttribute returns an empty string, not null, for a missing attribute. After
     * element parsing this field, apiFramework and adSlotId are therefore empty rather than null.
     */
    @Nullable
    public String id;

    public Float assetWidth;

    public Float assetHeight;

    public Float expandedWidth;

    public Float expandedHeight;

    @Nullable
    public String apiFramework;

    @Nullable
    public String adSlotId;

    public Float pxRatio;

    /**
     * Possible resources of the companion ad:
     *  - StaticResource
     *  - IFrameResource
     *  - HTMLResource
     */
    @Nullable
    public StaticResource staticResource;

    /**
     * Raw text content of the first IFrameResource descendant, whitespace included, since
     * getTextContent does not trim.
     */
    @Nullable
    public String iFrameResource;

    @Nullable
    public String htmlResource;

    /**
     * Kept as the DOM node rather than its text, so later code can read its children or attributes
     * from the parsed document.
     */
    @Nullable
    public Node adParameters;

    @Nullable
    public String altText;

    @Nullable
    public String clickThrough;

    /**
     * Only texts accepted by UrlValidator, in document order; duplicates are kept.
     */
    @NonNull
    public List<String> clickTrackings;

    /**
     * Maps each Tracking element's event attribute to its valid URLs in document order. A Tracking
     * element without an event attribute lands under the empty-string key.
     */
    @NonNull
    public Map<String, List<String>> trackingEvents;

    @VisibleForTesting
    public CompanionAd() {

    }

    /**
     * @param companionAd
     * @return `true` if the companion ad has valid media like IFrameResource, HTMLResource or StaticResource file.
     */
    public static boolean hasMedia(@NonNull CompanionAd companionAd) {

        // An iFrame or HTML resource counts even when its text is empty, because only null is
        // tested. A static resource counts only when its url is set.
        if (companionAd.iFrameResource != null || companionAd.htmlResource != null) {
            return true;
        }

        StaticResource r = companionAd.staticResource;
        if (r != null && r.url != null) {
            return true;
        }

        return false;
    }

    /**
     * Merges click and tracking URLs from another CompanionAd into this one. The other CompanionAd
     * must not have any media.
     *
     * @param otherCompanionAd
     * @return this CompanionAd
     */
    public CompanionAd merge(CompanionAd otherCompanionAd) {
        // A companion ad with iFrameResource/staticResource/htmlResource cannot be merged.
        if( CompanionAd.hasMedia(otherCompanionAd)){
            // Thrown before any list is touched, so a rejected merge leaves this instance
            // unchanged.
            throw new IllegalArgumentException("`<CompanionAd/>` with media files cannot be merged");
        }

        Utils utils = new Utils();

        clickTrackings = utils.mergeLists(clickTrackings, otherCompanionAd.clickTrackings);

        // Only event types present in the other companion are visited. Keys that exist only here
        // keep their lists. A key new to this instance passes null as the first list to
        // mergeLists.
        for(String eventType: otherCompanionAd.trackingEvents.keySet()) {
            trackingEvents.put(
                    eventType,
                    utils.mergeLists( trackingEvents.get(eventType),
                    otherCompanionAd.trackingEvents.get(eventType))
            );
        }
        // Returning this allows chaining, e.g. a.merge(b).merge(c).
        return this;
    }

    /**
     * getElementsByTagName searches all descendants in document order, so each lookup below takes
     * the first match anywhere under the element. More than one resource kind can be set at once.
     */
    public CompanionAd(Element companionAdElement) {
        width = Utils.tryParseFloat(companionAdElement.getAttribute("width"));

        height = Utils.tryParseFloat(companionAdElement.getAttribute("height"));

        id = companionAdElement.getAttribute("id");

        assetWidth = Utils.tryParseFloat(companionAdElement.getAttribute("assetWidth"));

        assetHeight = Utils.tryParseFloat(companionAdElement.getAttribute("assetHeight"));

        expandedWidth = Utils.tryParseFloat(companionAdElement.getAttribute("expandedWidth"));

        expandedHeight = Utils.tryParseFloat(companionAdElement.getAttribute("expandedHeight"));

        apiFramework = companionAdElement.getAttribute("apiFramework");

        adSlotId = companionAdElement.getAttribute("adslotID");

        pxRatio = Utils.tryParseFloat(companionAdElement.getAttribute("pxratio"));

        NodeList nodeList = companionAdElement.getElementsByTagName("StaticResource");

        Node staticResourceNode = nodeList.item(0);
        if (staticResourceNode != null) {
            // The cast holds because getElementsByTagName only returns elements.
            staticResource = new StaticResource((Element) staticResourceNode);
        }

        nodeList = companionAdElement.getElementsByTagName("IFrameResource");
        Node iFrameResourceNode = nodeList.item(0);
        if (iFrameResourceNode != null) {
            iFrameResource = iFrameResourceNode.getTextContent();
        }

        nodeList = companionAdElement.getElementsByTagName("HTMLResource");
        Node htmlResourceNode = nodeList.item(0);
        if (htmlResourceNode != null) {
            htmlResource = htmlResourceNode.getTextContent();
        }

        nodeList = companionAdElement.getElementsByTagName("AdParameters");
        adParameters = nodeList.item(0);

        nodeList = companionAdElement.getElementsByTagName("AltText");
        Node altTextNode = nodeList.item(0);
        if (altTextNode != null) {
            altText = altTextNode.getTextContent();
        }

        nodeList = companionAdElement.getElementsByTagName("CompanionClickThrough");
        Node companionClickThroughNode = nodeList.item(0);
        if (companionClickThroughNode != null) {
            clickThrough = companionClickThroughNode.getTextContent();
        }

        clickTrackings = new ArrayList<>();
        nodeList = companionAdElement.getElementsByTagName("CompanionClickTracking");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String text = node.getTextContent();
            // Texts that fail validation are dropped silently instead of failing the parse.
            if (UrlValidator.isValid(text)) {
                clickTrackings.add(text);
            }
        }

        trackingEvents = new HashMap<>();
        nodeList = companionAdElement.getElementsByTagName("TrackingEvents");
        // Only the first TrackingEvents block is read; Tracking elements in any later block are
        // ignored.
        Node trackingEventsNode = nodeList.item(0);
        if (trackingEventsNode != null) {
            NodeList trackingNodes = ((Element) trackingEventsNode).getElementsByTagName("Tracking");
            for (int i = 0; i < trackingNodes.getLength(); i += 1) {
                Element trackingElement = (Element) trackingNodes.item(i);
                String trackingUrl =  trackingElement.getTextContent();
                if (trackingUrl != null && UrlValidator.isValid(trackingUrl)) {
                    String eventName = trackingElement.getAttribute("event");
                    // Example: two valid Tracking elements with event "start" give one list of two
                    // URLs under "start".
                    List<String> eventList = trackingEvents.get(eventName);
                    if( eventList ==null) {
                        eventList = new ArrayList<>();
                        trackingEvents.put(eventName, eventList);
                    }
                    eventList.add(trackingUrl);
                }
            }
        }
    }
}
