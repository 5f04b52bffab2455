// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, not on Maven
// Central): only the members the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
