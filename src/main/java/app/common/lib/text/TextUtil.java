package app.common.lib.text;

import java.util.Locale;

/**
 * Text building helpers.
 */
public class TextUtil
{
    /**
     * Appends String.format(locale, format, args) and then the separator to sb.
     */
    public static void appendFormatted(Locale locale, String format, Object[] args, StringBuilder sb, String separator)
    {
        sb.append(String.format(locale, format, args)).append(separator);
    }
}
