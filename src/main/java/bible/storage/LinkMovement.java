package bible.storage;

import android.text.method.LinkMovementMethod;

/**
 * The link movement of the commentary texts, whose HTML may hold links. getInstance is the
 * framework's: one shared LinkMovementMethod.
 */
public class LinkMovement extends LinkMovementMethod {
}
