/*
 * Parses one VAST Icon element into public fields. Size and position attributes become Floats,
 * duration and offset become VastTime values, and the first child of each resource kind is kept.
 * View-tracking texts from anywhere under the icon are collected. Click-through and click-tracking
 * texts come only from inside the first IconClicks block. None of these texts are checked with
 * UrlValidator.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.models.VastTime;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Corresponds to &lt;Icon /&gt;
 */
public class VastIcon {
    /**
     * Read with getAttribute, so a missing attribute gives an empty string, not null; apiFramework
     * behaves the same way.
     */
    public String program;

    public Float width;

    public Float height;

    /**
     * Only the numeric reading of the attribute is stored; the raw attribute text is not kept.
     */
    public Float xPosition;

    public Float yPosition;

    @Nullable
    public VastTime duration;

    @Nullable
    public VastTime offset;

    public String apiFramework;

    public Float pxRatio;

    /**
     * Possible resources of the icon:
     *  - StaticResource
     *  - IFrameResource
     *  - HTMLResource
     */
    @Nullable
    public StaticResource staticResource;

    @Nullable
    public String iFrameResource;

    @Nullable
    public String htmlResource;

    /**
     * After construction this is a list, possibly empty, holding raw texts in document order,
     * blank ones included.
     */
    public List<String> iconViewTrackings;

    public List<String> iconClickTrackings;

    @Nullable
    public String iconClickThrough;

    /**
     * Each resource lookup keeps the first matching descendant. Several resource kinds can be set
     * at once, and none takes priority here.
     */
    public VastIcon(Element iconElement) {

        program = iconElement.getAttribute("program");

        width = Utils.tryParseFloat(iconElement.getAttribute("width"));
        height = Utils.tryParseFloat(iconElement.getAttribute("height"));

        xPosition = Utils.tryParseFloat(iconElement.getAttribute("xPosition"));
        yPosition = Utils.tryParseFloat(iconElement.getAttribute("yPosition"));

        // duration and offset fall back to an unknown time
        duration = VastTime.parse(iconElement.getAttribute("duration"), VastTime.VAST_LINEAR_UNKNOWN_TIME);
        offset = VastTime.parse(iconElement.getAttribute("offset"), VastTime.VAST_LINEAR_UNKNOWN_TIME);

        apiFramework = iconElement.getAttribute("apiFramework");

        pxRatio = Utils.tryParseFloat(iconElement.getAttribute("pxratio"));

        NodeList nodeList = iconElement.getElementsByTagName("StaticResource");

        Node staticResourceNode = nodeList.item(0);
        if (staticResourceNode != null) {
            staticResource = new StaticResource((Element) staticResourceNode);
        }

        nodeList = iconElement.getElementsByTagName("IFrameResource");
        Node iFrameResourceNode = nodeList.item(0);
        if (iFrameResourceNode != null) {
            iFrameResource = iFrameResourceNode.getTextContent();
        }

        nodeList = iconElement.getElementsByTagName("HTMLResource");
        Node htmlResourceNode = nodeList.item(0);
        if (htmlResourceNode != null) {
            htmlResource = htmlResourceNode.getTextContent();
        }

        iconViewTrackings = new ArrayList<>();
        // The search covers the whole icon element, so IconViewTracking elements at any depth are
        // collected.
        nodeList = iconElement.getElementsByTagName("IconViewTracking");
        if (nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i += 1) {
                Node viewTrackingNode = nodeList.item(i);
                iconViewTrackings.add(viewTrackingNode.getTextContent());
            }
        }

        iconClickTrackings = new ArrayList<>();
        nodeList = iconElement.getElementsByTagName("IconClicks");

        // Only the first IconClicks block is read. Without one, iconClickThrough stays null and
        // iconClickTrackings stays empty.
        Node iconClicks = nodeList.item(0);
        if (iconClicks != null) {
            // The cast holds because getElementsByTagName only returns elements. The searches from
            // here on are limited to the IconClicks block, not the whole icon.
            nodeList = ((Element) iconClicks).getElementsByTagName("IconClickThrough");
            Node iconClickThroughNode = nodeList.item(0);
            if (iconClickThroughNode != null) {
                iconClickThrough = iconClickThroughNode.getTextContent();
            }

            nodeList = ((Element) iconClicks).getElementsByTagName("IconClickTracking");
            for (int i = 0; i < nodeList.getLength(); i += 1) {
                Node clickTrackingNode = nodeList.item(i);
                iconClickTrackings.add(clickTrackingNode.getTextContent());
            }
        }
    }
}
