package bible.storage;

import android.text.method.LinkMovementMethod;

/**
 * One shared link movement for the commentary texts, whose HTML may hold links.
 */
public class LinkMovement extends LinkMovementMethod {
    private static LinkMovement instance;

    public static LinkMovement getInstance() {
        if (instance == null) {
            instance = new LinkMovement();
        }
        return instance;
    }
}
