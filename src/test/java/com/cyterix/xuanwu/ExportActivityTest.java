/*
 * Builds ExportActivity through resume with a bare intent and checks only that its messages view
 * is shown.
 */
package com.cyterix.xuanwu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    @Test
    public void exportScreenShowsItsMessages() {
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        assertTrue(export.findViewById(R.id.messages).isShown());
    }
}
