/*
 * Text helpers for index letters, durations and integer checks. getInitialChar maps a string's
 * first character to an uppercase ASCII letter, a Hangul initial consonant jamo, or '#', and
 * sameInitial compares two strings by that result. formatDuration shares one static buffer,
 * Formatter and argument array across calls, so calls must not overlap or their output could mix.
 */
package com.belnefen.utils;

import java.lang.Character.UnicodeBlock;
import java.util.Formatter;
import java.util.Locale;

public final class TextHelper
{
    static final Object[] formatArgs = new Object[5];
    static StringBuilder formatBuffer;
    static Formatter formatter;

    static
    {
        formatBuffer = new StringBuilder();
        formatter = new Formatter(formatBuffer, Locale.getDefault());
    }

    public static char getInitialChar(String text)
    {
        // text must be non-empty, since charAt(0) throws on an empty string.
        char c = text.charAt(0);
        boolean isAsciiLetter;
        if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            isAsciiLetter = true;
        else
            isAsciiLetter = false;
        if(isAsciiLetter)
        {
            // Subtracting 32 turns lowercase ASCII into uppercase, e.g. 'b' (98) becomes 'B' (66).
            if(c >= 'a' && c <= 'z')
                c = (char)(c - 32);
        } else
        {
            UnicodeBlock block = UnicodeBlock.of(c);
            boolean isHangul;
            if(UnicodeBlock.HANGUL_SYLLABLES.equals(block) || UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(block) || UnicodeBlock.HANGUL_JAMO.equals(block))
                isHangul = true;
            else
                isHangul = false;
            if(isHangul)
            {
                // Offset from U+AC00, the first precomposed Hangul syllable. Each initial
                // consonant spans 21 vowels × 28 finals = 588 syllables, so offset / 588 is the
                // initial's index.
                int offset = c - 44032;
                // Adjacent indexes such as 0 and 1 share a result, so U+AC00 (offset 0) and U+AE4C
                // (offset 588) both give U+3131. Characters from the two jamo blocks lie below
                // U+AC00 and so have a negative offset; U+3131 gives -31439 / 588 = -53, which
                // falls to the default '#'.
                switch(offset / 588)
                {
                case 0:
                case 1:
                    c = '\u3131';
                    break;

                case 2:
                    c = '\u3134';
                    break;

                case 3:
                case 4:
                    c = '\u3137';
                    break;

                case 5:
                    c = '\u3139';
                    break;

                case 6:
                    c = '\u3141';
                    break;

                case 7:
                case 8:
                    c = '\u3142';
                    break;

                case 9:
                case 10:
                    c = '\u3145';
                    break;

                case 11:
                    c = '\u3147';
                    break;

                case 12:
                case 13:
                    c = '\u3148';
                    break;

                case 14:
                    c = '\u314A';
                    break;

                case 15:
                    c = '\u314B';
                    break;

                case 16:
                    c = '\u314C';
                    break;

                case 17:
                    c = '\u314D';
                    break;

                case 18:
                    c = '\u314E';
                    break;

                default:
                    c = '#';
                    break;
                }
            } else
            {
                // Digits, punctuation and other scripts all group under '#'.
                c = '#';
            }
        }
        return c;
    }

    public static boolean sameInitial(String first, String second)
    {
        // Both strings must be non-empty, since each goes through getInitialChar.
        return getInitialChar(first) == getInitialChar(second);
    }

    public static String formatDuration(long seconds)
    {
        formatBuffer.setLength(0);// clear buffer so old content doesn't persist
        formatArgs[0] = Long.valueOf(seconds / 3600L);
        // Only arguments 2 and 5 appear in the pattern, giving total minutes and leftover seconds,
        // so 3725 seconds yields "62:05". Hours are never split out.
        formatArgs[1] = Long.valueOf(seconds / 60L);
        formatArgs[2] = Long.valueOf(seconds / 60L % 60L);
        formatArgs[3] = Long.valueOf(seconds);
        formatArgs[4] = Long.valueOf(seconds % 60L);
        // The String is built from the buffer's current contents, so a later call that clears the
        // buffer does not change it.
        return formatter.format("%2$d:%5$02d", formatArgs).toString();
    }

    public static boolean isInteger(String str)
    {
        boolean valid;
		try
        {
            // Accepts an optional sign and decimal digits within int range; null, empty or
            // overflowing text such as "3000000000" returns false.
            Integer.parseInt(str);
            valid = true;
        }
        catch(NumberFormatException e)
        {
            valid = false;
        }
        return valid;
    }

}
