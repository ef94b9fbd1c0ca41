package dk.cyvatec.tagreader;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Repairs UTF-8 text that was decoded as ISO-8859-1.
 */
public final class TextEncodingFixer {

    /** The text read again as UTF-8 when its ISO-8859-1 bytes are valid UTF-8, else unchanged. */
    public static String fix(String text) {
        try {
            // newDecoder reports malformed input rather than replacing it, so text that is not
            // UTF-8 throws and comes back unchanged. For example, "Ã©" becomes "é".
            return Charset.forName("UTF-8").newDecoder()
                    .decode(ByteBuffer.wrap(text.getBytes("ISO-8859-1"))).toString();
        } catch (Exception e) {
            return text;
        }
    }

}
