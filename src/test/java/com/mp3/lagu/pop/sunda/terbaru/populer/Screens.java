/*
 * Gives each screen as a row of its simple name and activity class, the rows StartScreenTest's
 * parameterized runner passes to its constructor.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import java.util.Arrays;
import java.util.Collection;

/**
 * The screens in the build, for the tests that run over each of them.
 */
final class Screens
{
    static Collection<Object[]> all()
    {
        return Arrays.asList(new Object[][] {
            {"Audio430843", Audio430843.class},
            {"Audio430845", Audio430845.class},
            {"Audio430846", Audio430846.class},
            {"Audio430847", Audio430847.class},
            {"Audio430922", Audio430922.class}});
    }
}
