package offline.study.bible.everwckji;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The verse text on the verse card. Its size is set by the card from the text's length, so the
 * view itself adds nothing to a TextView; it is inflated from the card's layouts.
 */
public class KaqtiProphes extends AppCompatTextView {

    public KaqtiProphes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
