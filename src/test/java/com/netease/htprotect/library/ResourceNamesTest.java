/*
 * Checks the lookup tables of platform resource names: attributeNames maps android.R.attr ids to
 * their names and styleNames maps android.R.style ids, while an id from the app package range
 * gives null.
 */
package com.netease.htprotect.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import com.netease.htprotect.resourceids.AndroidResourceNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceNamesTest {

    @Test
    public void knownIdsHaveNamesAndOthersNone() {
        SparseArray attributes = AndroidResourceNames.attributeNames();
        assertEquals("theme", attributes.get(android.R.attr.theme));
        assertEquals("layout_width", attributes.get(android.R.attr.layout_width));
        assertNull(attributes.get(0x7f010000));

        SparseArray styles = AndroidResourceNames.styleNames();
        assertEquals("Widget.Material.Toolbar", styles.get(android.R.style.Widget_Material_Toolbar));
        // An attribute id looked up among the styles gives null, so the two tables don't share
        // entries.
        assertNull(styles.get(android.R.attr.theme));
    }
}
