/*
 * Part of the WeChat stand-in: the platform finds nodes by text through the system's
 * accessibility connection, which Robolectric doesn't have; this shadow searches the node's own
 * subtree instead (containment, as the platform does). Registered in robolectric.properties.
 */
package stub;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

@Implements(AccessibilityNodeInfo.class)
public class WxNodeShadow extends ShadowAccessibilityNodeInfo {
    @RealObject AccessibilityNodeInfo real;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
        List<AccessibilityNodeInfo> out = new ArrayList<>();
        find(real, text, out);
        return out;
    }

    static void find(AccessibilityNodeInfo n, String text, List<AccessibilityNodeInfo> out) {
        if (n.getText() != null && n.getText().toString().contains(text)) out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) find(n.getChild(i), text, out);
    }
}
