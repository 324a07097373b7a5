/*
 * Holds 11-value gain curves for the equalizer: fixed presets plus three user curves. getCurve
 * picks one by mode number, and the setters copy new values into the user curves in place, so a
 * reference already returned by getCurve sees later changes.
 */
package com.belnefen.library;

import java.util.ArrayList;
import java.util.Arrays;

public final class PeqTables
{
    /**
     * zeroCurve is also what getCurve returns for any mode without a case.
     */
    public static final float[] zeroCurve = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f
    };

    public static final float[] flatCurve = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f
    };

    public static final float[] vShapeCurve = {
        0.f,
        2.8f,
        2.3f,
        1.7f,
        1.5f,
        -1.0f,
        -1.0f,
        0.f,
        1.4f,
        2.1f,
        2.3f
    };

    public static final float[] softVShapeCurve = {
        0.f,
        2.5f,
        1.7f,
        0.8f,
        1.4f,
        -1.0f,
        -1.0f,
        0.f,
        0.8f,
        1.8f,
        2.3f
    };

    public static final float[] midBoostCurve = {
        0.0f,
        -1.0f,
        -0.8f,
        -0.1f,
        1.2f,
        2.4f,
        2.4f,
        1.2f,
        0.0f,
        -0.8f,
        -1.0f
    };

    public static final float[] strongVShapeCurve = {
        0.f,
        3.2f,
        2.5f,
        1.8f,
        0.9f,
        -0.4f,
        -0.7f,
        0.3f,
        1.5f,
        2.2f,
        2.7f
    };

    public static final float[] bassBoostCurve = {
        0.f,
        3.5f,
        2.6f,
        2.2f,
        1.5f,
        0.7f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f
    };

    public static final float[] trebleBoostCurve = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.7f,
        1.5f,
        2.2f,
        2.6f,
        3.4f
    };

    public static final float[] trebleCutCurve = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        -0.9f,
        -1.8f,
        -2.4f,
        -2.8f,
        -3.6f
    };

    /**
     * Not final: the setUserCurve methods overwrite these arrays element by element rather than
     * replacing them.
     */
    private static float[] userCurve1 = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f
    };

    private static float[] userCurve2 = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f
    };

    private static float[] userCurve3 = {
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f,
        0.f
    };

    private static final int modeIndexMap[] = {4, 5, 6, 7, 8, 9, 10, 11, 81, 1, 2, 3};

    private static final ArrayList allCurves = new ArrayList<>(Arrays.asList(flatCurve,
                                                                             vShapeCurve,
                                                                             softVShapeCurve,
                                                                             midBoostCurve,
                                                                             strongVShapeCurve,
                                                                             bassBoostCurve,
                                                                             trebleBoostCurve,
                                                                             trebleCutCurve,
                                                                             zeroCurve,
                                                                             userCurve1,
                                                                             userCurve2,
                                                                             userCurve3));


    /**
     * Modes 4 to 11 give the fixed presets and 1 to 3 the user curves; any other value, such as 0,
     * gives zeroCurve. The shared array itself is returned, so a caller writing into it changes
     * what later calls return.
     */
    public static float[] getCurve(int mode)
    {
        float[] ret = zeroCurve;

        switch (mode) {
        case 4: ret = flatCurve; break;
        case 5: ret = vShapeCurve; break;
        case 6: ret = softVShapeCurve; break;
        case 7: ret = midBoostCurve; break;
        case 8: ret = strongVShapeCurve; break;
        case 9: ret = bassBoostCurve; break;
        case 10: ret = trebleBoostCurve; break;
        case 11: ret = trebleCutCurve; break;
        case 1: ret = userCurve1; break;
        case 2: ret = userCurve2; break;
        case 3: ret = userCurve3; break;
        }

        return ret;
    }

    /**
     * Copies exactly 11 values; a shorter lvl throws ArrayIndexOutOfBoundsException partway, with
     * the earlier values already copied, and extra values are ignored. The other two setters
     * follow the same rule.
     */
    public static void setUserCurve1(float[] lvl) {
        for (int i = 0; i < userCurve1.length; ++i) {
            userCurve1[i] = lvl[i];
        }
    }

    public static void setUserCurve2(float[] lvl) {
        for (int i = 0; i < userCurve2.length; ++i) {
            userCurve2[i] = lvl[i];
        }
    }

    public static void setUserCurve3(float[] lvl) {
        for (int i = 0; i < userCurve3.length; ++i) {
            userCurve3[i] = lvl[i];
        }
    }
}
