/*
 * Walks the nested classes of four listed classes by reflection and compares each static int field
 * with the id that Resources.getIdentifier finds for the same name and type in the app's package.
 */
package com.dorrinex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Every constant of the hand-written R classes is the id that the linked resource table gives. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void handWrittenIdsMatchTheLinkedTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int checked = 0;
        for (String r : new String[] {"com.sdk.api.R", "com.pridevik.watcher.R", "androidx.recyclerview.R",
                "com.google.accompanist.drawablepainter.R"}) {
            for (Class<?> type : Class.forName(r).getDeclaredClasses()) {
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getDeclaredFields()) {
                    // Only static int fields are compared; fields of other types, such as arrays,
                    // are skipped.
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                    // getIdentifier returns 0 when no resource has that name and type.
                    int linked = res.getIdentifier(f.getName(), type.getSimpleName(), pkg);
                    if (linked == 0) continue; // not defined by any resource file
                    assertEquals(r + "." + type.getSimpleName() + "." + f.getName(), f.getInt(null), linked);
                    checked++;
                }
            }
        }
        // At least one match must be found, so the test fails if every lookup came back 0.
        assertTrue(checked > 0);
    }
}
