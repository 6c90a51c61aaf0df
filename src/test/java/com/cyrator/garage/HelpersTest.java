/*
 * Checks two small helper classes directly: ProfilingApiModelOutline's factory and cast methods,
 * and the Records hash and text form.
 */
package com.cyrator.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;

import androidx.core.os.ProfilingApiModelOutline;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test public void outlineCastsAndKeepsArgumentOrder() {
        // A null passes through the cast, and an object of another type throws ClassCastException
        // rather than giving null.
        assertNull(ProfilingApiModelOutline.toOnHeaderDecodedListener(null));
        assertThrows(ClassCastException.class, () -> ProfilingApiModelOutline.toOnHeaderDecodedListener("x"));
        // Bounds take the lower insets first and the upper second.
        WindowInsetsAnimation.Bounds bounds = ProfilingApiModelOutline.newWindowInsetsAnimationBounds(
                Insets.of(1, 2, 3, 4), Insets.of(5, 6, 7, 8));
        assertEquals(Insets.of(1, 2, 3, 4), bounds.getLowerBound());
        assertEquals(Insets.of(5, 6, 7, 8), bounds.getUpperBound());
        assertEquals(250, ProfilingApiModelOutline.newWindowInsetsAnimation(8, null, 250).getDurationMillis());
    }

    @Test public void recordHelpersRenderAndHash() {
        assertEquals("String[a=1, b=x]",
                Records.toString(new Object[]{1, "x"}, String.class, "a;b"));
        assertEquals("String[]", Records.toString(new Object[0], String.class, ""));
        // Worked as 7 * 31 plus the value's hash; a null value adds 0, since Objects.hashCode
        // gives 0 for null.
        assertEquals(7 * 31 + Objects.hashCode("x"), Records.hash(7, "x"));
        assertEquals(7 * 31, Records.hash(7, null));
    }
}
